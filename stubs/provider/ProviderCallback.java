// Stand-in for the GreedyGame ads SDK (not served): told how an ad unit's init goes.
package provider;

import ad.process.AdContainer;
import config.UnitConfig;

public interface ProviderCallback {
    void onInitComplete(UnitConfig unitConfig);

    void onInitFailed(UnitConfig unitConfig, String error);

    void onAdReady(UnitConfig unitConfig, AdContainer adContainer);
}
