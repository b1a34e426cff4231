/*
 * Receives a signal call's outcome together with the SignalSource that produced it: a typed result
 * on success, or a string result and throwable on error.
 */
package ad.process;

import request.SignalSource;
import result.CallResult;

import org.jetbrains.annotations.NotNull;

public interface SignalCallback<T, R> {
    void onSuccess(@NotNull SignalSource<T, R> source, @NotNull CallResult<R> result);

    void onError(@NotNull SignalSource<T, R> source, @NotNull CallResult<String> result, @NotNull Throwable error);
}
