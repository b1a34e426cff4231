package selmerel.live.cricket.scores.bdcrictime;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host device's secure settings: Robolectric's, plus the ANDROID_ID that every real device has
 * (robolectric.properties installs this shadow for all tests and the start command).
 */
@Implements(Settings.Secure.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSecure {

    static final String ANDROID_ID = "5f1e3a9c2b7d4e60";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return orDeviceId(name, ShadowSettings.ShadowSecure.getString(resolver, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        return orDeviceId(name, ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle));
    }

    private static String orDeviceId(String name, String value) {
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }
}
