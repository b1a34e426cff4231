// Stand-in for the GreedyGame ads SDK (not served): the registry of ad controllers and partner
// loaders. The stand-in creates no controllers and keeps no loaders, so it finds none.
package ad.process;

import com.greedygame.core.network.model.responses.Ad;
import com.greedygame.sdkx.core.PartnerAdLoader;
import com.greedygame.sdkx.core.n_2;

import config.AdUnit;

public final class AdRegistry {

    public static final AdRegistry INSTANCE = new AdRegistry();
    public static final AdRegistry instance = INSTANCE;

    private AdRegistry() {
    }

    public n_2 getController(AdUnit unit) {
        return null;
    }

    public void register(Ad ad, PartnerAdLoader loader) {
    }
}
