// Stand-in for the GreedyGame ads SDK (not served): the controller behind an interstitial ad unit.
package ad.process;

import com.greedygame.sdkx.core.n_2;

public interface InterstitialImplementation extends n_2 {
    void useReadyAd();

    void requestNewAd();
}
