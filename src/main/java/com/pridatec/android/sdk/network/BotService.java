/*
 * Declares the bot service's REST calls for Retrofit, each path resolved against the client's base
 * URL and each returning a Call that the caller must execute or enqueue. getMessage returns the
 * raw ResponseBody, which must be closed after reading, and getEncryptedConfig expects a plain
 * string body.
 */
package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.models.Bot;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface BotService {

    @GET("bots/setup/encrypted")
    Call<String> getEncryptedConfig();

    @GET(value = "bots/config")
    Call<Bot> getConfig();

    @GET(value = "bots/config/{name}")
    Call<Bot> getBotByName(@Path("name") String name);

    @GET(value = "conversations/{messageId}")
    Call<ResponseBody> getMessage(@Path("messageId") String messageId);

    @GET(value = "bots/details/{token}")
    Call<Bot> getBot(@Path("token") String token);

    @GET(value = "bots/{user}")
    Call<List<Bot>> getBotsForUser(@Path("user") String userId);

    /**
     * Placement follows the path names, not parameter order: userId fills {user} and the parameter
     * named token fills {action}.
     */
    @GET(value = "bots/log/{action}/{user}")
    Call<Integer> log(@Path("user") String userId, @Path("action") String token);

    @DELETE(value = "bots/{user}/{token}")
    Call<Boolean> deleteBotForUser(@Path("user") String user, @Path("token") String token);

    @GET(value = "lookup")
    Call<List<Bot>> lookupBots(@Query("q") String query, @Query("limit") int limit, @Query("skip") int skip);

    /**
     * The three explore variants differ only in which query parameters they send; int limit and
     * skip are always sent when declared, so 0 goes out as limit=0.
     */
    @GET(value = "explore")
    Call<List<Bot>> getBotsByQuery(@Query("q") String query);

    @GET(value = "explore")
    Call<List<Bot>> getBotsByQueryLimit(@Query("q") String query, @Query("limit") int limit);

    @GET(value = "explore")
    Call<List<Bot>> getBotsByQueryLimitOffset(@Query("q") String query, @Query("limit") int limit, @Query("skip") int offset);
}
