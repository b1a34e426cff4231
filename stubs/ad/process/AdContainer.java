// Stand-in for the GreedyGame ads SDK (not served): holds one ad while it is prepared. The stand-in
// prepares none, so a container is never ready.
package ad.process;

import com.greedygame.core.network.model.responses.Ad;

public class AdContainer {

    private final Ad ad;

    public AdContainer(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    public Ad ad() {
        return ad;
    }

    public boolean isReady() {
        return false;
    }
}
