// Stand-in for the GreedyGame ads SDK (not served): a network request of the SDK, as seen by its
// callback.
package request;

public interface SignalSource<T, R> {
}
