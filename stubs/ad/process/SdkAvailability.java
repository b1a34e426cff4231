// Stand-in for the GreedyGame ads SDK (not served): tells which partner ad SDKs are present. None
// is: this build carries only stand-ins.
package ad.process;

public final class SdkAvailability {

    private SdkAvailability() {
    }

    public static boolean hasAdmobSdk() {
        return false;
    }

    public static boolean hasFacebookSdk() {
        return false;
    }

    public static boolean hasMopubSdk() {
        return false;
    }
}
