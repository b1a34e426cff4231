// Stand-in for the GreedyGame ads SDK (not served): told how an ad's preparation goes.
package listeners;

import com.greedygame.core.models.core.NativeMediatedAsset;

public interface AdLoadListener {
    void onAdReady();

    void onNativeAssetReady(NativeMediatedAsset nativeMediatedAsset);

    void onError(String error);
}
