// Stand-in for the GreedyGame ads SDK (not served): the ad presenters' destroy listener.
package lifecycle;

public interface DestroyListener extends InternalDestroyListener {
}
