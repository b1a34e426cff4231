// Stand-in for the GreedyGame ads SDK (not served): an ad unit: id (empty when none), format, count
// and refresh policy.
package config;

import com.greedygame.core.ad.models.b_2;
import com.greedygame.core.models.general.RefreshPolicy;

public class AdUnit {

    private final String id;
    private final b_2 format;
    private final int count;
    private final RefreshPolicy refreshPolicy;

    public AdUnit(String id, b_2 format, int count, RefreshPolicy refreshPolicy) {
        this.id = id == null ? "" : id;
        this.format = format;
        this.count = count;
        this.refreshPolicy = refreshPolicy;
    }

    public String getId() {
        return id;
    }
}
