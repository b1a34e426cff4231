// Stand-in for Firebase Installations (the served one registers every id with Google's installations server over the
// network): hands out an installation id made on this device and kept in its preferences, one per Firebase app, so the
// same id comes back on every call and after a restart. Nothing is registered anywhere.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstallations {

    private static final String PREFERENCES = "com.google.firebase.installations";
    private static final Object LOCK = new Object();

    private final FirebaseApp app;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
    }

    @NonNull
    public static FirebaseInstallations getInstance(@NonNull FirebaseApp app) {
        return new FirebaseInstallations(app);
    }

    /**
     * The stored id of this app's installation; the first call makes and stores it.
     */
    @NonNull
    public Task<String> getId() {
        synchronized (LOCK) {
            SharedPreferences preferences = app.getApplicationContext()
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(app.getPersistenceKey(), null);
            if (id == null) {
                id = createId();
                preferences.edit().putString(app.getPersistenceKey(), id).commit();
            }
            return Tasks.forResult(id);
        }
    }

    /**
     * 22 characters of URL-safe Base64 over 128 random bits behind the 4-bit prefix 0111, the shape of an installation id.
     */
    private static String createId() {
        byte[] bytes = new byte[17];
        new SecureRandom().nextBytes(bytes);
        bytes[0] = (byte) (0x70 | (bytes[0] & 0x0f));
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, 22);
    }
}
