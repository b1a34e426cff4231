package com.pridatec.android.sdk.network;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import retrofit2.converter.jackson.JacksonConverterFactory;

import com.pridatec.android.sdk.Pridatec;

import retrofit2.Retrofit;

public class RetrofitInstance {

    private static Retrofit retrofit;


    /**
     * The first call builds the instance and caches it; later calls return the same instance, with
     * the client read only once.
     */
    public static Retrofit getRetrofitInstance() {

        if (retrofit == null) {
            // Retrofit uses the first converter factory that accepts a type, so Jackson is tried
            // before ScalarsConverterFactory. The base URL must end in "/" for relative paths to resolve
            // under it.
            retrofit = new Retrofit.Builder()
                    .client(Pridatec.getOkHttpClient())
                    .baseUrl("https://api.chatbots.example/v1/")
                    .addConverterFactory(JacksonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post) // Android's default, also off Dalvik
                    .build();
        }

        return retrofit;
    }


}
