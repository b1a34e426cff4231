// Stand-in for the GreedyGame ads SDK (not served): the SDK's error reporter. The stand-in sends no
// reports: it writes them to the log.
package com.greedygame.sdkx.core

import com.greedygame.commons.utils.Logger
import com.greedygame.core.GreedyGameAds

fun GreedyGameAds.iQReporter(): IQReporter = IQReporter

object IQReporter {
    fun report(throwable: Throwable, doesCountForPublisher: Boolean, tag: String, uid: String?) {
        Logger.logError(tag, "not reported (no ad server), uid: $uid, " +
                "counts for publisher: $doesCountForPublisher", throwable)
    }
}
