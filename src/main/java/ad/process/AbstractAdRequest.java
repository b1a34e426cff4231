/*
 * Abstract base for ad requests that passes its builder straight to AdRequestSupport's
 * constructor.
 */
package ad.process;

import com.greedygame.sdkx.core.az;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAdRequest extends AdRequestSupport {
    public AbstractAdRequest(@NotNull az.a_2 builder) {
        super(builder);
    }
}
