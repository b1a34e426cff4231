package selmerel.live.cricket.scores.bdcrictime;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.LogUtils;

public class Application extends android.app.Application {

    /**
     * Builds a home-screen shortcut to SingleBotActivity. The stored flag is set once the
     * broadcast is sent, whether or not any launcher acts on it.
     */
    public void createShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(), SingleBotActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); //the created shortcut opens SingleBotActivity when clicked
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name)); //the shortcut's name
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);  //prevent duplicate shortcut
        getApplicationContext().sendBroadcast(addIntent);

        saveShortcutFlag();
    }

    /**
     * Writes true under the class name plus ".preferences.shortcut". This key must match the one
     * read in isShortcutCreated. Nothing is stored when the preferences are null.
     */
    public void saveShortcutFlag() {
        if (Pridatec.getSharedPreferences(this) != null) {
            SharedPreferences.Editor sharedPreferencesEditor = Pridatec.getSharedPreferences(this).edit();
            sharedPreferencesEditor.putBoolean(Application.class.getName() + ".preferences.shortcut", true).apply();
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Returns false when the preferences are unavailable, so the shortcut is requested again on
     * each start.
     */
    public boolean isShortcutCreated() {
        boolean breturn = false;
        SharedPreferences sharedPreferences = Pridatec.getSharedPreferences(this);
        if (sharedPreferences != null) {
            breturn = sharedPreferences.getBoolean(Application.class.getName() + ".preferences.shortcut", false);
        }
        return breturn;
    }

    @AddTrace(name = "onCreateTrace", enabled = true /* optional */)
    @Override
    public void onCreate() {
        Trace myTrace = FirebasePerformance.startTrace("onCreateTrace");

        /****************************SELMEREL SETTINGS & FCM */
        try {
            // Kept in its own try so a Firebase failure still lets Pridatec start and the shortcut
            // step run.
            try {
                FirebaseApp.initializeApp(this);
            } catch (Exception e) { e.printStackTrace(); }

            com.pridatec.android.sdk.Pridatec.initAsync(this);

            /**
             * Create home shortcut
             */
            try {
                // The stored flag limits the shortcut request to one time per install, as long as
                // preferences can be written.
                if (!isShortcutCreated()) {
                    createShortcut();
                }
            } catch (Exception e) {
                LogUtils.e(this, Application.class.getName(), "error in shortcut create - " + e.getMessage());
                e.printStackTrace();
            }

        } catch (Exception e) {
            LogUtils.e(this, Application.class.getName(), "error in pre initialize - " + e.getMessage());
            e.printStackTrace();
        }
        // Reached even when setup throws, because both catch blocks only log.
        super.onCreate();

        // Stopped last so the trace spans setup and super.onCreate.
        myTrace.stop();
    }

    /**
     * This method is for use in emulated process environments. It will never be called on a production Android device,
     * where processes are removed by simply killing them; no user code (including this callback) is executed when
     * the process is killed.
     */
    @Override
    public void onTerminate() {

        if (Pridatec.getInstance(this) != null) {
            Pridatec.getInstance(this).cleanup();
        }

        super.onTerminate();
    }
}
