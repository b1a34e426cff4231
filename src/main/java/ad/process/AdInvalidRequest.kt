/*
 * Builds the loader that sends an ad-invalid signal, and ties the signal to the AdInvalidSignal
 * class.
 */
package ad.process

import com.greedygame.core.network.model.responses.SignalResponse
import com.greedygame.core.signals.AdInvalidSignal
import signals.SignalModel

class AdInvalidRequest(private val signalModel: AdInvalidSignal, callback: SignalCallback<SignalModel, SignalResponse>? = null)
    : SignalRequest(
        signalModel, callback
) {

    /**
     * The loader gets the signal passed to the constructor, so its session, campaign and error
     * fields are sent as given.
     */
    override fun createRequest(): SignalLoader<SignalModel>? {
        return SignalLoader(
                adAvailableSignal = signalModel,
                classType = AdInvalidSignal::class.java
        )
    }

}
