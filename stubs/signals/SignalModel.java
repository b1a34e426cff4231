// Stand-in for the GreedyGame ads SDK (not served): the base of the SDK's tracking signals.
package signals;

import signal.SignalData;

public abstract class SignalModel implements SignalData {
}
