// Stand-in for the GreedyGame ads SDK (not served): the install tracker address. The stand-in
// tracks nothing, so it has none.
package ad.process;

public final class InstallUrls {

    private InstallUrls() {
    }

    public static String getInstallTrackerUrl() {
        return "";
    }
}
