/*
 * Signal request for an impression signal. It passes the model and the optional callback to
 * SignalRequest, keeps the model, and creates a SignalLoader typed to ImpressionSignal from that
 * model whenever a loader is needed.
 */
package ad.process;

import com.greedygame.core.network.model.responses.SignalResponse;
import com.greedygame.core.signals.ImpressionSignal;

import signal.SignalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImpressionRequest extends SignalRequest {
    @NotNull
    public final ImpressionSignal model;

    public ImpressionRequest(@NotNull ImpressionSignal model, @Nullable SignalCallback<SignalData, SignalResponse> callback) {
        super(model, callback);
        this.model = model;
    }

    @Override
    @Nullable
    public SignalLoader<SignalData> createSignalLoader() {
        return new SignalLoader<>(this.model, ImpressionSignal.class);
    }
}
