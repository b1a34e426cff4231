/*
 * Signal request for a UII click signal. It passes the model and the optional callback to
 * SignalRequest, keeps the model, and builds a SignalLoader typed to UiiClickSignal from it.
 */
package ad.process;

import com.greedygame.core.network.model.responses.SignalResponse;
import com.greedygame.core.signals.UiiClickSignal;

import signal.SignalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UiiClickRequest extends SignalRequest {
    @NotNull
    public final UiiClickSignal model;

    public UiiClickRequest(@NotNull UiiClickSignal model, @Nullable SignalCallback<SignalData, SignalResponse> callback) {
        super(model, callback);
        this.model = model;
    }

    @Override
    @Nullable
    public SignalLoader<SignalData> createSignalLoader() {
        return new SignalLoader<>(this.model, UiiClickSignal.class);
    }
}
