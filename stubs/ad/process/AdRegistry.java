// Stand-in for the GreedyGame ads SDK (not served): the registry of ad controllers and partner
// loaders. The stand-in creates no controllers and keeps no loaders, so it finds none; only test
// code places a controller under a unit id in `controllers`.
package ad.process;

import com.greedygame.core.network.model.responses.Ad;
import com.greedygame.sdkx.core.PartnerAdLoader;
import com.greedygame.sdkx.core.n_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import config.AdUnit;

public final class AdRegistry {

    public static final AdRegistry INSTANCE = new AdRegistry();
    public static final AdRegistry instance = INSTANCE;

    /** Test knob (filled by tests only): controllers by unit id. */
    public final Map<String, n_2> controllers = new ConcurrentHashMap<>();

    private AdRegistry() {
    }

    public n_2 getController(AdUnit unit) {
        return controllers.get(unit.getId());
    }

    public void register(Ad ad, PartnerAdLoader loader) {
    }
}
