/*
 * Gives subclasses a Retrofit BotService, built in onCreate on the shared Pridatec OkHttp client
 * with a scalars converter for String and primitive bodies. Each of the two objects is built only
 * while still null, and both are built before super.onCreate runs.
 */
package com.pridatec.android.sdk.fragments;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.network.BotService;

import retrofit2.Retrofit;

/**
 * This class takes care of network interactions
 */
public class BaseFragment extends Fragment {

    public BotService botService;

    public Retrofit retrofit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .client(Pridatec.getOkHttpClient())
                    .baseUrl("https://api.example/v1/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }

        if (botService == null) {
            // The service reuses the same Retrofit instance, so its calls share that base URL and
            // client.
            botService = retrofit.create(BotService.class);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
