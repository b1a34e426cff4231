/*
 * Signal request for an install referrer signal. Unlike the sibling requests, it declares its
 * callback as non-null. It builds its loader from the kept model typed to InstallReferrerSignal.
 */
package ad.process;

import android.net.Uri;

import com.greedygame.core.network.model.responses.SignalResponse;
import com.greedygame.core.signals.InstallReferrerSignal;

import signal.SignalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InstallReferrerRequest extends SignalRequest {
    @NotNull
    public final InstallReferrerSignal model;

    public InstallReferrerRequest(@NotNull InstallReferrerSignal model,
                                  @NotNull SignalCallback<SignalData, SignalResponse> callback) {
        super(model, callback);
        this.model = model;
    }

    @Override
    @Nullable
    public SignalLoader<SignalData> createSignalLoader() {
        return new SignalLoader<>(this.model, InstallReferrerSignal.class);
    }

    /**
     * Replaces the inherited tracker address with one parsed from InstallUrls, so this signal goes
     * to the install tracker endpoint.
     */
    @Override
    @NotNull
    public Uri getTrackerUrl() {
        return Uri.parse(InstallUrls.getInstallTrackerUrl());
    }
}
