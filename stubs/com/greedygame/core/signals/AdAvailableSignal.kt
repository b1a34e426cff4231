// Stand-in for the GreedyGame ads SDK (not served): the signal sent when an ad is ready.
package com.greedygame.core.signals

import signals.SignalModel

class AdAvailableSignal(val sessionId: String, val campaignId: String) : SignalModel()
