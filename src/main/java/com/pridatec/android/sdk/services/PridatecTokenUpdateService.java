/*
 * Registers the device token passed to the constructor with the backend for the current user id.
 * execute takes the shared OkHttp client on first use and, when a user id is set, runs post on the
 * io scheduler. post sends a JSON body with the token and source "firebase" and the API token as a
 * header. The response text goes into the stream field and is logged.
 */
package com.pridatec.android.sdk.services;

import io.reactivex.schedulers.Schedulers;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

import text.StringUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import io.reactivex.Single;

public class PridatecTokenUpdateService {

    private static String TAG = PridatecTokenUpdateService.class.getSimpleName();

    private String deviceToken;

    private OkHttpClient client;

    /**
     * Written from the io thread by execute; it holds the last response body, an error JSON
     * string, or null.
     */
    public String stream = null;

    public PridatecTokenUpdateService(String token) {
        this.deviceToken = token;
    }

    private String post(String url, String token, String apiKey) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("token", token);
            jso.put("source", "firebase");

            RequestBody body = RequestBody.create(Pridatec.JSON, jso.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("api_token", apiKey)
                    .build();

            // Runs synchronously through the Firebase Performance OkHttp wrapper. The status code
            // is not checked, so a non-2xx body is returned like any other.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            ResponseBody responseBody = response.body();
            String ret = "";
            if (responseBody != null) {
                ret = responseBody.string();
                LogUtils.d(TAG, "ret value:" + ret);
                responseBody.close();
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure in building, sending or reading turns into this fixed JSON string
            // instead of an exception.
            return "{\"message\":\"Error occurred while connecting to the network...\"}";
        }
    }

    public void execute() {

        if (client == null) {
            // The client is taken from Pridatec's shared client on the first execute() call.
            client = Pridatec.getOkHttpClient();
        }

        // Without a stored user id there is no endpoint path to post to, so nothing is sent.
        if (!StringUtils.isNullOrEmpty(Pridatec.getUserId())) {

            Single.fromCallable(() -> {
                // The user id is read again inside the callable, on the io thread, when the
                // request is built.
                String url = "https://api.sdk-backend.example/v1/users/token/" + Pridatec.getUserId();

                try {
                    String apiKey = Pridatec.getApiToken();
                    stream = post(url, this.deviceToken, apiKey);

                } catch (Exception e) {
                    e.printStackTrace();
                    stream = null;
                }

                return stream;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                            s ->
                                    LogUtils.d(TAG, "postback payload from PridatecTokenUpdateService: " + s),
                            e ->
                                    LogUtils.d(TAG, "error occurred while registering the device token..."));

        } else {
            LogUtils.d(TAG, "ignoring update request as no userId found on device");
        }
    }
}
