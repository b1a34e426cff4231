// Stand-in for the GreedyGame ads SDK (not served): the base of the SDK's signal requests.
package ad.process;

import com.greedygame.sdkx.core.az;

public abstract class AdRequestBase {
    public AdRequestBase(az.a_2 builder) {
    }
}
