// Stand-in for the GreedyGame ads SDK (not served): told when the SDK is destroyed. The stand-in
// SDK is never destroyed, so this is never called.
package lifecycle;

public interface InternalDestroyListener {
    void onDestroy();
}
