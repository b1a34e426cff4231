/*
 * Abstract base for signal requests that hands its builder unchanged to AdRequestBase.
 */
package ad.process;

import com.greedygame.sdkx.core.az;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSignalRequest extends AdRequestBase {
    public AbstractSignalRequest(@NotNull az.a_2 builder) {
        super(builder);
    }
}
