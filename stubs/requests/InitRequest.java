// Stand-in for the GreedyGame ads SDK (not served): the ad (bid) request. The stand-in talks to no
// server: executing it reports an error to its callback on the main looper, unless it was
// cancelled. Only test code sets `fill`: then the request answers 200 with that bid response.
package requests;

import android.os.Handler;
import android.os.Looper;

import com.greedygame.core.models.core.BidModel;
import com.greedygame.core.network.model.responses.BidResponse;

import java.io.IOException;

import ad.process.SignalCallback;
import request.SignalSource;
import result.CallResult;

public class InitRequest implements SignalSource<BidModel, BidResponse> {

    /** Test knob (set by tests only): the bid response a request answers with. */
    public static volatile BidResponse fill;

    private final SignalCallback<BidModel, BidResponse> callback;
    private volatile boolean cancelled;

    private InitRequest(Builder builder) {
        this.callback = builder.callback;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(() -> {
            BidResponse response = fill;
            if (!cancelled && callback != null && response != null) {
                callback.onSuccess(this, new CallResult<>(200, response));
            } else if (!cancelled && callback != null) {
                callback.onError(this, new CallResult<>(0, "no ad server"),
                        new IOException("the ad SDK stand-in has no ad server"));
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public static class Builder {
        private SignalCallback<BidModel, BidResponse> callback;

        public Builder setCallback(SignalCallback<BidModel, BidResponse> callback) {
            this.callback = callback;
            return this;
        }

        public InitRequest build() {
            return new InitRequest(this);
        }
    }
}
