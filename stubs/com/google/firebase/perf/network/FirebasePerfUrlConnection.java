// Stand-in for Firebase Performance Monitoring's URLConnection wrapper (the served library reports request timings to
// Google): hands the connection back as it is and measures nothing.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
