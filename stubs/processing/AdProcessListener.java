// Stand-in for the GreedyGame ads SDK (not served): the listener of ad processing for a unit.
package processing;

import ad.process.AdProcessorListener;

public interface AdProcessListener extends AdProcessorListener {
}
