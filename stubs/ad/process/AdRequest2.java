// Stand-in for the GreedyGame ads SDK (not served): a native ad request: ad, mediating partner,
// asset.
package ad.process;

import com.greedygame.core.models.core.NativeMediatedAsset;
import com.greedygame.core.network.model.responses.Partner;

public class AdRequest2<T> {

    private final T ad;
    private final Partner mediationInfo;
    private final NativeMediatedAsset asset;

    public AdRequest2(T ad, Partner mediationInfo, NativeMediatedAsset asset) {
        this.ad = ad;
        this.mediationInfo = mediationInfo;
        this.asset = asset;
    }

    public NativeMediatedAsset getAsset() {
        return asset;
    }
}
