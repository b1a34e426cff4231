// Stand-in for Firebase Performance Monitoring's OkHttp wrapper (the served library reports request timings to Google):
// runs the call with OkHttp as it is and measures nothing.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
