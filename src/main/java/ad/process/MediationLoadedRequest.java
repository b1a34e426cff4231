/*
 * Signal request for a mediation loaded signal. It forwards the model and the optional callback to
 * SignalRequest and keeps the model in its own field. When a loader is requested, it wraps that
 * model in a SignalLoader typed to MediationLoadedSignal.
 */
package ad.process;

import com.greedygame.core.network.model.responses.SignalResponse;
import com.greedygame.core.signals.MediationLoadedSignal;

import signal.SignalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MediationLoadedRequest extends SignalRequest {
    @NotNull
    public final MediationLoadedSignal model;

    public MediationLoadedRequest(@NotNull MediationLoadedSignal mediationLoadedSignal,
                                  @Nullable SignalCallback<SignalData, SignalResponse> callback) {
        super(mediationLoadedSignal, callback);
        this.model = mediationLoadedSignal;
    }

    @Override
    @Nullable
    public SignalLoader<SignalData> createSignalLoader() {
        return new SignalLoader<>(this.model, MediationLoadedSignal.class);
    }
}
