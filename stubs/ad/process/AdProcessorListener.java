// Stand-in for the GreedyGame ads SDK (not served): the listener of the ad processor.
package ad.process;

public interface AdProcessorListener {
}
