// Stand-in for the GreedyGame ads SDK (not served): a tracking signal request. The stand-in sends
// no signals anywhere: send() only logs the signal it drops.
package ad.process

import android.net.Uri
import com.greedygame.commons.utils.Logger
import com.greedygame.core.network.model.responses.SignalResponse
import signal.SignalData
import signals.SignalModel

abstract class SignalRequest(private val model: SignalModel, callback: SignalCallback<*, SignalResponse>?) {

    open fun createSignalLoader(): SignalLoader<SignalData>? = null

    open fun createRequest(): SignalLoader<SignalModel>? = null

    open fun getTrackerUrl(): Uri = Uri.EMPTY

    fun send() {
        Logger.log("SignalRequest", "not sent (no ad server): " + model.javaClass.simpleName)
    }
}
