// Stand-in for the GreedyGame ads SDK (not served): the signal sent when an ad cannot be served.
package com.greedygame.core.signals

import signals.SignalModel

class AdInvalidSignal(
        val sessionId: String? = null,
        val campaignId: String? = null,
        val errorMsg: String? = null,
        val reason: String? = null
) : SignalModel()
