/*
 * Counts and then fetches Conversation rows for the current sender id, starting just before the
 * last sync date or from the clear-conversation date, and rebroadcasts each new incoming row as a
 * local intent. onHandleIntent works out the window and runs a count query. Its callback moves to
 * an io worker and calls process, which sizes and runs the fetch, filters the rows and sends the
 * broadcasts. Both methods share state through Pridatec's static settings: the last sync date, the
 * clear-conversation date, the user id and the syncing flag. Every exit path sends
 * "message.sync.finished" and clears the syncing flag.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Message;
import com.parse.CountCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Pulls Conversation rows for the current sender created since the sync start point and
 * rebroadcasts each new incoming one as a local "com.pridatec.message.received" intent. Every path
 * ends by broadcasting "message.sync.finished" and clearing the syncing flag.
 */
public class PridatecSync {

    private static final String TAG = PridatecSync.class.getSimpleName();

    /**
     * Seconds subtracted from the last sync date before querying. A sync last run at 10:00:00
     * queries from 09:59:30, so rows written shortly before that run are looked at again.
     */
    private static final int LATENCY_CONISDERATION_SECS = 30;

    /**
     * Largest page fetched in one sync, used in process when the count is 20 or more.
     */
    private static final int MAX_FETCH_COUNT = 20;

    /**
     * Extra key on each rebroadcast message intent; process always sets it to false.
     */
    public static final String INTENT_KEY_DELAY = "delay";

    /**
     * Runs on an io worker after the count query returns, and count sets the page size. 1
     * to 19 fetches exactly that many rows. 0 or less skips the fetch, and advances the last sync
     * date only when the count query did not fail. 20 or more caps the fetch at MAX_FETCH_COUNT,
     * so with 35 new rows only the newest 20 are read, because the query sorts createdAt
     * descending.
     */
    private void process(final Context context, final ParseQuery query, final String tag, final DateTime syncDate,
                         final String senderId, int count, final ParseException parseException, final String botToken,
                         final boolean _markUnRead) {

        // Set only on the count <= 0 branch, so the fetch is skipped and a bare finish broadcast
        // goes out at the bottom.
        boolean nothingToFetch = false;
        if (count > 0 && count < MAX_FETCH_COUNT) {
            LogUtils.d(TAG, "sync started with " + count + " messages for " + senderId);
            query.setLimit(count);
        } else if (count <= 0) {

            LogUtils.d(TAG, "skipping, no new messages to sync for " + senderId);
            // A failed count query leaves the last sync date unchanged, so the next sync searches
            // the same window again.
            if (parseException == null) {
                Pridatec.setLastSyncDate(new DateTime());
            }
            nothingToFetch = true;
        } else {
            LogUtils.d(TAG, "too many messages to sync, syncing last " + MAX_FETCH_COUNT + " for "+senderId);
            query.setLimit(MAX_FETCH_COUNT);
        }
        // Limits the fetched columns to those read below, so the rest of each row is never
        // downloaded.
        query.selectKeys(new ArrayList<String>(Arrays.asList("bot_token", "to", "createdAt", "clientId", "incoming", "message")));
        if (!nothingToFetch) {
            try {
                // A blocking find is acceptable here because process always runs on an io worker.
                List<ParseObject> result = query.find();
                if (result != null) {
                    Pridatec.setConnected(true);
                    LogUtils.d(TAG, "Retrieved " + result.size() + " conversations, condition: " + Pridatec.getSenderId() + ", syncDate: " + syncDate.toString());

                    if (result.size() > 0) {
                        // The query sorts newest first; reversing makes the broadcasts go out
                        // oldest to newest.
                        Collections.reverse(result);
                    }

                    int syncedCount = 0;
                    for (final ParseObject parseObject : result) {

                        String _messageId = parseObject.getObjectId();
                        // Looks the row up by object id in the local message repository; a row
                        // found there counts as already known and is skipped below.
                        final Message message = Pridatec.getMessageRepository(context).find(ObjectFilters.eq("id", _messageId)).firstOrDefault();

                        // Runs only while no user id is stored. It adopts the row's "to" value
                        // when the stored id is non-null and differs from it; otherwise it only
                        // logs.
                        if (StringUtils.isNullOrEmpty(Pridatec.getUserId())) {
                            String _to = "";
                            if (parseObject.has("to")) {
                                _to = parseObject.getString("to");
                            }
                            if (!StringUtils.isNullOrEmpty(_to)) {
                                if (Pridatec.getUserId() != null && !Pridatec.getUserId().equalsIgnoreCase(_to)) {
                                    LogUtils.d(TAG, "re-setting userId " + _to + " for sender: " + senderId);
                                    Pridatec.setUserId(_to);
                                } else {
                                    LogUtils.d(TAG, "matching userId " + _to + " for sender: " + senderId);
                                }
                            }
                        }

                        DateTime _clearConvoDate = Pridatec.getClearConvoDate();
                        // A row passes when its creation time is zero or negative, when no
                        // clear-conversation date is set, or when it is after that date.
                        final boolean notCleared = parseObject.getCreatedAt().getTime() <= 0 || _clearConvoDate == null || new DateTime(parseObject.getCreatedAt().getTime()).isAfter(_clearConvoDate);

                        // Any row that carries an "incoming" key is treated as outgoing and is not
                        // rebroadcast.
                        final boolean _outgoing = parseObject.has("incoming");

                        // A row is rebroadcast only when it is not in the local repository, passes
                        // the clear-date check and has no "incoming" key.
                        if (message == null && notCleared && !_outgoing) {
                            final String _botToken = parseObject.getString("bot_token");
                            if (_botToken != null && !_botToken.isEmpty()) {
                                Intent msgIntent = new Intent("com.pridatec.message.received");

                                try {
                                    String _incoming = "";
                                    if (parseObject.has("message")) {

                                        // The body sits two JSON levels deep:
                                        // {"message":{"data":"{\"message\":\"hi\"}"}} gives "hi".
                                        // A missing key gives "", and a parse error is logged and
                                        // also leaves "".
                                        try {
                                            JSONObject _inJso = new JSONObject(parseObject.getString("message"));
                                            _incoming = _inJso.getJSONObject("message").has("data") ?
                                                    new JSONObject(_inJso.getJSONObject("message").getString("data")).has("message") ?
                                                            new JSONObject(_inJso.getJSONObject("message").getString("data")).getString("message") : "" : "";
                                        } catch (Exception e) {
                                            LogUtils.e(context, TAG, "error parsing body for message id: " + _messageId + ", message: " + e.getMessage());
                                        }
                                    }

                                    String _userId = "";
                                    if (parseObject.has("to")) {
                                        _userId = parseObject.getString("to");
                                    }

                                    msgIntent.putExtra("userId", _userId);
                                    msgIntent.putExtra("bot_token", _botToken);
                                    // An empty body means the intent has no "message" extra, so
                                    // the receiver has only the id to go on.
                                    if (!_incoming.isEmpty()) {
                                        LogUtils.d(TAG, "sending incoming message with body from sync for id: " + _messageId);
                                        msgIntent.putExtra("message", _incoming);
                                    } else {
                                        LogUtils.d(TAG, "requesting incoming message fetch from sync for id: " + _messageId);
                                    }

                                    // createdAt is attached as epoch milliseconds, and only when
                                    // it is positive.
                                    if (parseObject.getCreatedAt() != null && parseObject.getCreatedAt().getTime() > 0) {
                                        msgIntent.putExtra("createdAt", parseObject.getCreatedAt().getTime());
                                    }

                                    msgIntent.putExtra("id", parseObject.getObjectId());

                                    msgIntent.putExtra(INTENT_KEY_DELAY, false);

                                    // the caller's unread flag only applies to messages of its own bot
                                    boolean markUnRead = true;
                                    if (!StringUtils.isNullOrEmpty(_botToken)) {
                                        if (!StringUtils.isNullOrEmpty(botToken)) {
                                            if (_botToken.equalsIgnoreCase(botToken)) {
                                                markUnRead = _markUnRead;
                                            }
                                        }
                                    }

                                    msgIntent.putExtra("unread", markUnRead);

                                    if (!StringUtils.isNullOrEmpty(tag)) {
                                        msgIntent.putExtra("tag", tag);
                                    }

                                    // The broadcast is local to the app and uses the application
                                    // context, so it does not depend on the caller's context
                                    // staying alive.
                                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(msgIntent);

                                    // Counts only rows whose broadcast was sent; a row that throws
                                    // is logged and the loop moves on.
                                    syncedCount++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtils.e(context, TAG, "error in sync, message: " + e.getMessage(), "sync_error");
                                }
                            } else {

                                LogUtils.w(TAG, "invalid bot token for id: " + _messageId);
                            }
                        } else {
                            LogUtils.w(TAG, "ignoring invalid or existing message with " + _messageId + ", outgoing: " + _outgoing);
                        }
                    }

                    Intent _intent = new Intent("message.sync.finished");
                    if (!StringUtils.isNullOrEmpty(tag)) {
                        _intent.putExtra("tag", tag);
                    }

                    // The synced count extra and the analytics event are added only when at least
                    // one row was broadcast.
                    if (syncedCount > 0) {
                        _intent.putExtra("number_of_messages_synced", syncedCount);

                        Bundle params = new Bundle();
                        params.putInt("number_of_messages", syncedCount);
                        FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_successful", params);
                    }

                    // The last sync date and the syncing flag are updated before the finish
                    // broadcast is sent.
                    Pridatec.setLastSyncDate(new DateTime());
                    Pridatec.setSyncing(false);

                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(_intent);

                    LogUtils.d(TAG, "finishing sync with intent - " + _intent);
                } else {

                    LogUtils.d(TAG, "no new messages to sync");
                    if (parseException != null) {
                        LogUtils.w(TAG, parseException.getMessage());
                    }

                    Intent _intent = new Intent("message.sync.finished");
                    if (!StringUtils.isNullOrEmpty(tag)) {
                        _intent.putExtra("tag", tag);
                    }

                    Pridatec.setLastSyncDate(new DateTime());
                    Pridatec.setSyncing(false);

                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(_intent);

                    LogUtils.d(TAG, "finishing sync with intent - " + _intent);
                }
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error occurred while syncing for " + Pridatec.getSenderId() + ", message: " + e.getMessage(), "sync_error");
                Intent _intent = new Intent("message.sync.finished");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(_intent);
                Pridatec.setSyncing(false);
            }
        } else {
            // Reached when count <= 0; the finish intent carries no tag.
            Intent _intent = new Intent("message.sync.finished");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(_intent);
            Pridatec.setSyncing(false);
        }
    }

    /**
     * Runs the sync off the caller's thread on the io scheduler. The returned flag is
     * only logged.
     */
    public void execute(final Context context, Intent intent) {
        Single.fromCallable(() -> onHandleIntent(context, intent))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        b -> LogUtils.d(TAG, "finished sync call with result: " + b));
    }

    /**
     * Returns before the count query finishes, so the result reflects only whether Parse was
     * initialized.
     */
    public boolean onHandleIntent(final Context context, Intent startIntent) {
        // A null start intent becomes an empty one, so unread defaults to true, the bot token is
        // null and the tag is "".
        Intent intent = startIntent == null ? new Intent() : startIntent;
        boolean result = true;

        try {
            // checkInit throws when Parse is not set up. result then becomes false and the request
            // drops into the invalid-request branch at 400.
            Parse.checkInit();
        } catch (RuntimeException e) {
            // for some reason we hit this and parse isn't initialized
            LogUtils.w(TAG, "for some reason we hit this and parse isn't initialized, skipping sync");
            result = false;
        }

        LogUtils.d(TAG, "processing start sync intent: " + intent.toString());

        final String senderId = Pridatec.getSenderId();

        final boolean _markUnRead = intent.getBooleanExtra("unread", true);
        final String botToken = intent.getStringExtra("bot_token");
        String tag = "";
        try {
            if (intent.hasExtra("tag")) {
                tag = intent.getStringExtra("tag");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String _tag = tag;

        DateTime _lastSyncDate = Pridatec.getLastSyncDate();

        // When the clear-conversation date is after the last sync date, the sync starts from
        // the clear date instead of the last sync date.
        boolean _clearFlag = _lastSyncDate != null && Pridatec.getClearConvoDate() != null && Pridatec.getClearConvoDate().isAfter(_lastSyncDate);

        // With no last sync date there is nothing to clear against, so the window starts 30
        // seconds before now.
        DateTime _syncFrom = _lastSyncDate == null ? new DateTime() : _lastSyncDate;

        // The clear date is used as is, with no latency margin; otherwise the margin is applied.
        // For example, a last sync at 10:00 and a clear at 10:05 give a window from 10:05:00.
        _syncFrom = _clearFlag ? Pridatec.getClearConvoDate() : _syncFrom.minusSeconds(LATENCY_CONISDERATION_SECS);

        if (!senderId.isEmpty() && result) {

            try {
                final DateTime _syncDate = _syncFrom;
                LogUtils.d(TAG, "sync intent received for " + senderId + " with CLEAR FLAG: " + _clearFlag + ", syncFrom: " + _syncDate.toString());
                final ParseQuery<ParseObject> query = ParseQuery.getQuery("Conversation");
                query.addDescendingOrder("createdAt");
                query.whereEqualTo("clientId", senderId);
                // The bound is inclusive. Together with the 30-second margin, rows near the edge
                // can come back again; the repository check in process drops those that are
                // already stored.
                query.whereGreaterThanOrEqualTo("createdAt", _syncDate.toDate());
                // The count runs in the background first; process reuses this same query object to
                // fetch rows, limited by that count.
                query.countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, ParseException parseException) {
                        // The callback is moved onto an io worker because process blocks on
                        // query.find().
                        Schedulers.io().createWorker().schedule(() -> process(context, query, _tag, _syncDate, senderId, count, parseException, botToken, _markUnRead));

                    }
                });

            } catch (Exception e) {
                LogUtils.e(context, TAG, "error occurred while syncing for " + Pridatec.getSenderId() + ", message: " + e.getMessage());
                Intent _intent = new Intent("message.sync.finished");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(_intent);
                Pridatec.setSyncing(false);
            }
        } else {
            Intent _intent = new Intent("message.sync.finished");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(_intent);
            LogUtils.d(TAG, "invalid sync request - no sender id found or is syncing or parse isn't initialized");
            Pridatec.setSyncing(false);
        }

        return result;
    }
}
