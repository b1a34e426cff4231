// Stand-in for the GreedyGame ads SDK (not served): the callback handed to an ad load.
package listener;

public interface AdLoadCallback {
}
