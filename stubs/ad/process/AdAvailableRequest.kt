// Stand-in for the GreedyGame ads SDK (not served): the request that sends an ad-available signal.
package ad.process

import com.greedygame.core.signals.AdAvailableSignal

class AdAvailableRequest(signal: AdAvailableSignal) : SignalRequest(signal, null)
