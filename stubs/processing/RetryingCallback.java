// Stand-in for the GreedyGame ads SDK (not served): a request callback that retries by a policy.
// The stand-in's requests never reach a server, so there is nothing to retry: results are passed
// on.
package processing;

import ad.process.SignalCallback;
import request.SignalSource;
import result.CallResult;

public class RetryingCallback<T, R> implements SignalCallback<T, R> {

    private final DefaultRequestPolicy.Builder policy;
    private final SignalCallback<T, R> callback;

    public RetryingCallback(DefaultRequestPolicy.Builder policy, SignalCallback<T, R> callback) {
        this.policy = policy;
        this.callback = callback;
    }

    @Override
    public void onSuccess(SignalSource<T, R> source, CallResult<R> result) {
        callback.onSuccess(source, result);
    }

    @Override
    public void onError(SignalSource<T, R> source, CallResult<String> result, Throwable error) {
        callback.onError(source, result, error);
    }
}
