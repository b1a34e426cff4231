// Stand-in for the GreedyGame ads SDK (not served): the outcome of caching an ad's assets.
package cache;

import com.greedygame.commons.models.CacheStatus;

public interface CacheResult {
    CacheStatus getStatus();

    String getError();
}
