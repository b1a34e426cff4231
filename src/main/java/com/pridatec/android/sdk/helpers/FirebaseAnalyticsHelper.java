/*
 * Wraps a FirebaseAnalytics instance behind a lazily created shared helper. sendEvent adds the
 * user id and a language to each event's bundle before logging it, and updateUserId passes a user
 * id through to analytics. Both methods catch exceptions and only log them.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;

import java.lang.ref.WeakReference;

public class FirebaseAnalyticsHelper {

    private static final String TAG = "FirebaseAnalyticsHelper";

    /**
     * Keeps the context exactly as passed to the constructor. sendEvent uses it to read the system
     * language when no language is set.
     */
    private final WeakReference<Context> mContext;
    private final FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseAnalyticsHelper singleton;

    public FirebaseAnalyticsHelper(FirebaseAnalytics firebaseAnalytics, Context context) {
        this.mFirebaseAnalytics = firebaseAnalytics;
        this.mContext = new WeakReference<>(context);
    }

    /**
     * Creates the helper only when none exists or it lacks an analytics instance. Later calls
     * return the existing helper and ignore their context, so the first caller's context is the
     * one kept.
     */
    public static FirebaseAnalyticsHelper getInstance(Context context) {
        if (singleton == null || singleton.mFirebaseAnalytics == null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
            singleton = new FirebaseAnalyticsHelper(firebaseAnalytics, context);
        }

        return singleton;
    }

    public void sendEvent(String eventName) {
        sendEvent(eventName, null);
    }

    /**
     * Returns true only for a non-empty id with a ready shared helper, and it sets the id on the
     * shared helper's analytics instance rather than on this object's fields.
     */
    public boolean updateUserId(String userId) {
        try {
            if (userId != null && !userId.isEmpty() && singleton != null && singleton.mFirebaseAnalytics != null) {
                singleton.mFirebaseAnalytics.setUserId(userId);
                return true;
            }
            LogUtils.w(TAG, "ignoring invalid update user id req, fa");
        }
        catch (Exception e) {
            LogUtils.w(TAG, "error setting user id, contact support@sdk-vendor.example");
        }

        return false;
    }

    /**
     * A caller's bundle is filled in place, not copied. When no language is set it falls back to
     * the system language, and that language is saved through Pridatec.setLanguage only while a
     * user id exists.
     */
    public void sendEvent(String eventName, Bundle parameters) {

        try {
            Bundle bundle = parameters != null ? parameters : new Bundle();

            if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                bundle.putString("userId", Pridatec.getUserId());
            }
            String lang = Pridatec.getLanguage();
            if (lang == null || lang.isEmpty()) {
                lang = Pridatec.getSystemLanguage(mContext.get());
                if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                    LogUtils.d(TAG, "setting lang for faster load time");
                    Pridatec.setLanguage(lang);
                }
            }
            bundle.putString("lang", lang);
            if (mFirebaseAnalytics != null) {
                LogUtils.d(TAG, "sending " + eventName + " to firebase" + ", bundle size: " + bundle.size());
                mFirebaseAnalytics.logEvent(eventName, bundle);
            } else {
                LogUtils.w(TAG, "could not send " + eventName + " to firebase");
            }

        } catch (Exception e) {
            LogUtils.w(TAG, "could not send " + eventName + " to firebase, error: " + e);
        }
    }

}
