// Stand-in for the GreedyGame ads SDK (not served): told of a partner ad's error codes.
package ad.process;

public interface AdEventListener {
    void onErrorCodes(String errorCodes);
}
