/*
 * Sends one init bid request for a unit, queues the ads it returns and prepares them one at a time
 * through the lazily built AdProcessor, reporting each ready ad and the end of the run to the
 * ProviderCallback. startRequest cancels any earlier request, wraps this handler in a
 * RetryingCallback and arms an optional timeout timer. onSuccess or onError stops that timer.
 * Every prepared or failed ad calls prepareNextAd again, so the queue drains in order until
 * onInitComplete fires.
 */
package com.greedygame.sdkx.core

import android.os.CountDownTimer
import android.text.format.DateUtils
import androidx.annotation.VisibleForTesting
import ad.process.AdContainer
import ad.process.AdInvalidRequest
import processing.AdProcessListener
import ad.process.AdProcessor
import processing.DefaultRequestPolicy
import processing.RetryingCallback
import ad.process.SignalCallback
import config.UnitConfig
import lifecycle.InternalDestroyListener
import provider.ProviderCallback
import requests.InitRequest
import requests.Request
import responses.NetworkResponse
import com.greedygame.commons.utils.Logger
import com.greedygame.core.AppConfig
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.models.core.BidModel
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.BidResponse
import com.greedygame.core.signals.AdInvalidSignal
import java.io.File
import java.net.HttpURLConnection
import java.util.ArrayDeque

/**
 * Handler Class for sdkx providers.
 * @param [appConfig] Application configuration object
 * @param [unitConfig] Application unit configuration object
 * @param [providerCallback] Callback for all provider init status.
 * @param [listener] Listener for ad status callbacks.
 */

internal class InitHandler(private val appConfig: AppConfig, private val unitConfig: UnitConfig,
                           private val providerCallback: ProviderCallback, private val listener: AdProcessListener): InternalDestroyListener, SignalCallback<BidModel, BidResponse> {

    /**
     * Kept so a later startRequest or the timeout can cancel it; it is cleared on success, error
     * and timeout.
     */
    var activeRequest: InitRequest? = null

    /**
     * Stays null when requestTimeout() is 0, because startTimer then builds no timer.
     */
    private var timeoutTimer: CountDownTimer? = null

    private var bidResponse: BidResponse? = null

    init {
        // Registers for onDestroy, which clears the queue and the stored response.
        GreedyGameAds.addInternalDestroyListener(this)
    }
    val tag = "InitHandler ${unitConfig.unitId()}"

    /**
     * Ads awaiting preparation, taken from the head by poll in prepareNextAd.
     */
    val adQueue: ArrayDeque<Ad> = ArrayDeque()

    /**
     * Lazy, so the processor is first built when an ad is actually loaded.
     */
    val loader by lazy {
        AdProcessor.Builder(appConfig.context()).setAppConfig(appConfig)
                .setUnitConfig(unitConfig)
                .setListener(listener).build()
    }

    /**
     * The timer is cancelled first so a late timeout cannot fire after a response has arrived.
     */
    override fun onSuccess(request: Request<BidModel, BidResponse>, response: NetworkResponse<BidResponse>) {
        activeRequest = null
        cancelTimer()

        // A 204 status or a null body counts as failure.
        if (response.code() != HttpURLConnection.HTTP_NO_CONTENT && response.body() != null) {
            Logger.log(tag, "init Success")
            bidResponse = response.body()

            val list  = bidResponse?.ads()
            when{
                // A null list queues nothing, so prepareNextAd finds the queue empty and reports
                // onInitComplete without onInitFailed.
                list == null -> {

                }
                // An empty list reports failure and returns before prepareNextAd runs.
                list.isEmpty() -> {
                    notifyInitFailed("No valid ads where available to serve")
                    return
                }
                else -> {
                    adQueue.addAll(list)
                }
            }


        } else {
            notifyInitFailed("Init Failed due to invalid response or no content")
            return
        }
        prepareNextAd()
    }

    override fun onError(request: Request<BidModel, BidResponse>, response: NetworkResponse<String>, t: Throwable) {
        Logger.logError(tag, "init Failed ", t)
        cancelTimer()
        activeRequest = null
        notifyInitFailed("Init Failed due to invalid response or no content")
    }

    @VisibleForTesting
    fun getCampaignPath(campaignId: String): String {
        // For campaignId "c1" this gives the absolute path of "c1" under storageBasePath.
        return File(SDKHelper.INSTANCE.storageBasePath, campaignId).absolutePath
    }

    @VisibleForTesting
    fun onAdPrepared(adContainer: AdContainer) {
        // Ad ready is reported only when the partner and its fill type are non-null; otherwise it
        // is just logged, and the queue advances either way.
        adContainer.ad().partner()?.fillType()?.run {
            notifyAdReady(adContainer)
        } ?: Logger.log(tag, "Fill type Invalid after ad prepared. ")

        prepareNextAd()
    }

    @VisibleForTesting
    fun onAdPreparationFailed(error: String) {
        // A failed ad still advances the queue, so one bad ad does not stall the rest.
        prepareNextAd()
        Logger.log(tag, "Ad Prep Failed $error")
    }

    fun startRequest(initRequestBuilder: InitRequest.Builder) {

        activeRequest?.run {
            Logger.log(tag, "Found active request.Cancelling $this")
            cancel()
        }
        val netConfig = DefaultRequestPolicy.Builder().setTimeout(5000)
                .setBackoff(32)
                .setRetryCount(3)

        activeRequest = initRequestBuilder.setCallback(RetryingCallback(netConfig, this)).build()
        // The timer is built before execute but only started after execute returns.
        startTimer()
        activeRequest?.execute()
        timeoutTimer?.start()
    }

    @VisibleForTesting
    fun prepareNextAd() {
        if (adQueue.isEmpty()) {
            providerCallback.onInitComplete(unitConfig)
            return
        }
        // skip ads that are no longer valid
        var ad = adQueue.poll()
        // Invalid ads are dropped: for a queue of an invalid ad followed by a valid one, the first
        // is discarded and the second is loaded.
        while (ad != null && ad.isValid().not())
            ad = adQueue.poll()
        // Reached when every remaining ad was invalid.
        if (ad == null) {
            providerCallback.onInitComplete(unitConfig)
            return
        }

        Logger.log(tag, "Preparing ad ${ad?.id()}")
        val adContainer = AdContainer(ad)
        // The !! throws if campaignId() is null; the processor reports back through onAdPrepared
        // or onAdPreparationFailed.
        loader.load(adContainer, getCampaignPath(ad.campaignId()!!), ::onAdPrepared, ::onAdPreparationFailed)
    }

    fun cancelTimer() {
        timeoutTimer?.cancel()
        timeoutTimer = null
    }


    fun startTimer() {
        if (appConfig.requestTimeout() == 0) return
        cancelTimer()
        // requestTimeout() is in seconds, so 10 gives a 10000 ms countdown that ticks once per
        // second.
        timeoutTimer = object : CountDownTimer(appConfig.requestTimeout() * DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS){
            override fun onFinish() {
                Logger.logWarning(tag, "Ad Request timed out as per setting." +
                        "Cancelling request for ${unitConfig.unitId()}")
                // On expiry this cancels the request, sends an invalid-ad signal and advances the
                // queue, which reports onInitComplete when the queue is empty.
                activeRequest?.cancel()
                activeRequest = null
                val invalidSignal = AdInvalidSignal(reason = "Request Timed out wrt pub config")
                AdInvalidRequest(invalidSignal).send()
                onAdPreparationFailed("Request Timed out wrt pub config")
            }

            override fun onTick(millisUntilFinished: Long) {
                Logger.log(tag, "network request timeout pending time $millisUntilFinished")
            }

        }
    }

    override fun onDestroy() {
        adQueue.clear()
        bidResponse = null
    }

    /**
     * Failure is always followed by completion, so the provider always sees the run end.
     */
    fun notifyInitFailed(error: String){
        Logger.log(tag, "init Failed $error")
        providerCallback.onInitFailed(unitConfig, error)
        providerCallback.onInitComplete(unitConfig)
    }

    fun notifyAdReady(adContainer: AdContainer){
        providerCallback.onAdReady(unitConfig, adContainer)
    }
}
