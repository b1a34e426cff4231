/*
 * Receives a call outcome: a typed result on success, or a string result plus the throwable on
 * error.
 */
package ad.process;

import result.CallResult;

import org.jetbrains.annotations.NotNull;

public interface ResultCallback<R> {
    void onSuccess(@NotNull CallResult<R> result);

    void onError(@NotNull CallResult<String> result, @NotNull Throwable error);
}
