// Stand-in for the GreedyGame ads SDK (not served): mediation helpers: an ad's template and its
// partner's mediation type (by the partner type's prefix; server-to-server when unknown).
package mediation;

import com.greedygame.core.network.model.responses.Ad;
import com.greedygame.core.network.model.responses.Partner;
import com.greedygame.mystique2.models.MediationType;
import com.greedygame.sdkx.core.AdType;

import models.Template;

public final class MediationUtils {

    private MediationUtils() {
    }

    public static Template createTemplate(Ad ad) {
        return new Template();
    }

    public static MediationType getMediationType(Partner partner) {
        AdType type = AdType.from(partner);
        if (type != null) {
            for (MediationType mediationType : MediationType.values()) {
                if (type.name().startsWith(mediationType.name())) {
                    return mediationType;
                }
            }
        }
        return MediationType.S2S;
    }
}
