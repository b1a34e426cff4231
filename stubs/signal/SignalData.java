// Stand-in for the GreedyGame ads SDK (not served): the data a tracking signal carries.
package signal;

public interface SignalData {
}
