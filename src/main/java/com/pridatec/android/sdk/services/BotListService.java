/*
 * Fetches a bot list over HTTP and passes the raw response text to local listeners as a
 * "bot.list.received" broadcast with a "bots" extra. execute builds the URL, adding the user id
 * when one is set and a featured query when requested. The request runs on the io scheduler, and
 * the result is delivered on the main thread. A shared counter tracks runs: each run increments
 * it, only a non-empty response decrements it, isRunning reports whether it is at least one, and
 * stop resets it to zero. The OkHttp client is taken from Pridatec on first use and reused
 * afterwards.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.schedulers.Schedulers;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

import text.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class BotListService {
  
  private static String TAG = "BotListService";
  
  /**
   * Set inside the first execute run before get is called; get depends on it being non-null.
   */
  private static OkHttpClient client;
  private static final AtomicInteger count = new AtomicInteger();
  
  public static void execute(Context context) {
    execute(context, false);
  }
  
  /**
   * Catches every exception itself and returns a fixed JSON error message instead, so the caller
   * still gets non-empty text on a network failure. A null body leaves the result as the empty
   * string.
   */
  private static String get(String url) {

    String resp = "";

    try {

      Request request = new Request.Builder().url(url).get().build();
      ResponseBody body = FirebasePerfOkHttpClient.execute(client.newCall(request)).body();
      if (body != null) {
        resp = body.string();
        LogUtils.d(TAG, "ret value:" + resp);
        body.close();
      }

    } catch (Exception e) {

      e.printStackTrace();

      resp = "{\"message\":\"Error occured while connecting to the network...\"}";
    }

    return resp;

  }
  
  private static void handleBotListReceived(String bots, Context context) {

    Intent intent = new Intent("bot.list.received");
    intent.putExtra("bots", bots);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
  
  public static boolean isRunning() {
    
    return count.get() >= 1;
  }
  
  private static Object tryToGet(JSONObject object, String key){
    
    if(object.has(key)){
      return object.opt(key);
    }
    
    return null;
  }

  public static void execute(Context context, boolean featured) {

    // The network call runs on the io scheduler and the result is handled on the main thread, where
    // the local broadcast is sent.
    io.reactivex.Single.fromCallable(() -> {
      
      count.incrementAndGet();
      String stream;

      String url = "https://ganglia.pridatec.com/v1/bots";

      if(!StringUtils.isEmpty(Pridatec.getUserId())){  
        url = "https://ganglia.pridatec.com/v1/bots/" + Pridatec.getUserId();
      }
      
      if(client == null) {
        client = Pridatec.getOkHttpClient();
      }

      // With featured true the URL ends in "?featured=true"; false adds nothing.
      if (featured) {

        url = url + "?featured=" + featured;
      
      }

      try {
        
        stream = get(url);

      } catch (Exception e) {
        
        e.printStackTrace();
        stream = null;
      }

      return stream;

    }).subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(resp -> {

      // An empty response neither decrements the counter nor broadcasts, so isRunning stays true
      // for that run until stop resets the count.
      if (!resp.isEmpty()) {
        
        count.decrementAndGet();

        handleBotListReceived(resp, context);
      }

    }, throwable -> {

      LogUtils.d(TAG, "error occurred while receiving bot list...");
      
    });
  }
  
  public static void stop() {
    
    count.set(0);
  }
}
