// Stand-in for the GreedyGame ads SDK (not served): the base of the SDK's ad requests.
package ad.process;

import com.greedygame.sdkx.core.az;

public abstract class AdRequestSupport {
    public AdRequestSupport(az.a_2 builder) {
    }
}
