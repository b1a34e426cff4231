/*
 * Signal request for an ad reward signal. It hands the model and the optional callback to
 * SignalRequest, keeps the model, and builds a SignalLoader over it typed to AdRewardSignal when
 * asked.
 */
package ad.process;

import com.greedygame.core.network.model.responses.SignalResponse;
import com.greedygame.core.signals.AdRewardSignal;

import signal.SignalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdRewardRequest extends SignalRequest {
    @NotNull
    public final AdRewardSignal model;

    public AdRewardRequest(@NotNull AdRewardSignal model, @Nullable SignalCallback<SignalData, SignalResponse> callback) {
        super(model, callback);
        this.model = model;
    }

    @Override
    @Nullable
    public SignalLoader<SignalData> createSignalLoader() {
        return new SignalLoader<>(this.model, AdRewardSignal.class);
    }
}
