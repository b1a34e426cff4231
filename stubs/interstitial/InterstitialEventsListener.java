// Stand-in for the GreedyGame ads SDK (not served): the app-facing listener of an interstitial ad
// unit.
package interstitial;

import listener.AdLoadCallback;
import listener.InterstitialListener;

public interface InterstitialEventsListener extends InterstitialListener, AdLoadCallback {
}
