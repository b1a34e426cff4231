/*
 * Turns a fetched ad into one ready to show. After checking its campaign and session ids, the ad's
 * partner type picks a route: partner SDK loaders, server-side native assets, banner or
 * interstitial markup, or a VAST video. The routes end in processAd, which sends an ad-available
 * signal and calls the success callback, or in reportError, which sends an ad-invalid signal and
 * calls the failure callback. The processor passes itself as a listener to the partner and native
 * loaders, so their results come back through the overridden callbacks. load fills lateinit
 * fields, so it must run before anything else, and instances come only from Builder.
 */
package ad.process

import adconfig.AdConfig
import android.content.Context
import android.view.ViewGroup
import banner.BannerSize
import banner.BannerViewFactory
import cache.CacheRequest
import cache.CacheResult
import com.greedygame.commons.IllegalBuildingException
import com.greedygame.commons.models.CacheStatus
import com.greedygame.commons.utils.Logger
import com.greedygame.core.AppConfig
import com.greedygame.core.models.core.NativeMediatedAsset
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.signals.AdAvailableSignal
import com.greedygame.core.signals.AdInvalidSignal
import com.greedygame.network.Request
import com.greedygame.sdkx.core.AdType
import com.greedygame.sdkx.core.NativeAdProcessor
import com.greedygame.sdkx.core.PartnerAdLoader
import com.greedygame.sdkx.core.SdkCore
import listeners.AdLoadListener
import net.pubnative.player.model.VASTModel
import unitconfig.UnitConfig
import vast.VastParser

/**
 * The constructor is private, and its non-null assertions depend on Builder.build having rejected
 * any missing dependency first.
 */
class AdProcessor private constructor(builder: Builder): AdLoadListener, AdEventListener {

    companion object {
        val TAG = "AdProcessor"
    }

    /**
     * This reads the lateinit adContainer, so calling it before load throws
     * UninitializedPropertyAccessException.
     */
    fun getAd() = adContainer.ad
    private val context = builder.context
    private val appConfig: AppConfig = builder.appConfig!!
    private val adConfig = builder.adConfig!!
    private val sdkCore = builder.sdkCore!!
    private val listener: AdProcessorListener = builder.listener!!
    private val unitConfig : UnitConfig = builder.unitConfig!!
    /**
     * One shared registry that every partner loader is recorded in before it starts loading.
     */
    private val adRegistry = AdRegistry.instance

    private lateinit var successCallback: (ad: AdContainer) -> Unit
    private lateinit var failureCallback: (reason: String) -> Unit
    private lateinit var adContainer: AdContainer
    private lateinit var campaignBasePath: String


    // Public method for processor to load the ads.
    fun load(adContainer: AdContainer, campaignBasePath: String, success: (AdContainer) -> Unit, failure: (String) -> Unit) {
        // The callbacks and container are stored before validation, because reportError below
        // already needs them.
        successCallback = success
        failureCallback = failure
        this.adContainer = adContainer
        this.campaignBasePath = campaignBasePath
        // TextUtils.isEmpty treats both null and "" as empty, so either one fails here.
        if (android.text.TextUtils.isEmpty(getAd().campaignId)) {
            this.reportError("Campaign Id is not valid");
            return;
        }

        val sessionId = getAd().sessionId;
        if (sessionId == null || sessionId.isEmpty()) {
            this.reportError("Session Id Not Available")
            return
        }
        Logger.debug(TAG, "Preparing ad ${getAd().sessionId}")
        // Each group of partner types shares one route. For example, FACEBOOK_BANNER goes to
        // loadFacebook, and an unknown partner is reported as an invalid response.
        when (AdType.from(getAd().partner)) {
            AdType.ADMOB, AdType.ADMOB_BANNER, AdType.ADMOB_INTERSTITIAL,
            AdType.ADMOB_APP_OPEN, AdType.ADMOB_REWARDED_AD, AdType.ADMOB_REWARDED_INTERSTITIAL -> this.loadAdmob()
            AdType.FACEBOOK, AdType.FACEBOOK_BANNER, AdType.FACEBOOK_INTERSTITIAL
                , AdType.FACEBOOK_REWARDED -> this.loadFacebook()
            AdType.MOPUB -> this.loadMopub()
            AdType.S2S -> this.configureS2S()
            AdType.S2S_INTERSTITIAL -> this.loadS2SInterstitial()
            AdType.S2S_BANNER -> this.loadS2SBanner()
            AdType.S2S_VIDEO -> this.loadVastVideo()
            else -> this.reportError("Invalid Response")
        }


    }

    /**
     * Callbacks come from the partner loader and the native processor, which were given this
     * instance as their listener.
     */
    override fun onAdReady() {
        this.processAd(getAd())
    }

    override fun onErrorCodes(errorCodes: String) {
        this.reportError(errorCodes)
    }

    override fun onError(error: String) {
        this.reportError(error)
    }

    override fun onNativeAssetReady(nativeMediatedAsset: NativeMediatedAsset) {
        // Only ADMOB, FACEBOOK and S2S assets are cached first; other types go straight to
        // processAd.
        when (AdType.from(getAd().partner)) {
            AdType.ADMOB, AdType.FACEBOOK, AdType.S2S -> this.downloadNativeAssets(nativeMediatedAsset)
            else -> this.processAd(getAd())
        }
    }

    private fun processAd(ad: Ad) {
        Logger.debug(TAG, "Ad processed: ${ad.sessionId}")

        // If an id is null, a placeholder text takes its place so the signal can still be built.
        val campaignId = ad.campaignId ?: "null_campaign_id";
        val sessionId = ad.sessionId ?: "null_session_id";

        val signal = AdAvailableSignal(
                sessionId = sessionId,
                campaignId = campaignId,
        )
        // The signal is sent before the success callback runs.
        AdAvailableRequest(signal).send()
        successCallback(adContainer)
    }

    private fun downloadNativeAssets(asset: NativeMediatedAsset) {
        Logger.debug(TAG, "Downloading native assets for ${getAd().sessionId}")
        val assetList = asset.assetUrls;
        val cacheRequest = CacheRequest(assetList, AppConfig.cacheDirectory, Request.Priority.IMMEDIATE)
        sdkCore.cacheAssets(cacheRequest, getCacheListener {
            // Caching success and caching failure both go on to processNativeAd; a failure is only
            // logged and does not stop the ad.
            if(it.status == CacheStatus.SUCCESS) {
                Logger.debug(TAG, "Asset cache success ${getAd().sessionId}")
                this.processNativeAd(asset)
            } else {
                Logger.debug(TAG, "Asset cache failed: ${it.error} ${getAd().sessionId}")
                this.processNativeAd(asset)
            }
        })

    }

    /**
     * Wraps a lambda in the SdkCore.CacheListener interface so downloadNativeAssets can pass its
     * handling code inline.
     */
    private fun getCacheListener(block: (CacheResult) -> Unit): SdkCore.CacheListener {
        return object : SdkCore.CacheListener {
            override fun onCacheResult(cacheResModel: CacheResult) {
                block.invoke(cacheResModel)
            }
        }
    }

    private fun reportError(err: String) {
        // An empty message is replaced only in the signal. The failure callback still gets the
        // original err, even when it is empty.
        val error = if (err.isNotEmpty()) err else "Campaign Unavailable"
        Logger.debug(TAG, "[ERROR] ${getAd().sessionId} Ad processing error: $err")
        val campaignId = getAd().campaignId ?: "null"
        val sessionId = getAd().sessionId ?: "null"
        val signal = AdInvalidSignal(
                sessionId = sessionId,
                campaignId = campaignId,
                errorMsg = error
        )
        AdInvalidRequest(signal).send()
        failureCallback(err)
    }

    private fun loadVastVideo() {
        // A VAST ad needs non-empty markup to parse; null or "" is reported before any parsing
        // starts.
        if(getAd().nativeMediatedAsset.markup == null || getAd().nativeMediatedAsset.markup!!.isEmpty()) {
            this.reportError("Invalid Response")
            return
        }
        val parser = VastParser(context)
        parser.setListener(object : VastParser.Listener {
            override fun onError(errorCode: Int) {
                // The parser's code is added to the message. For example, code 3 gives
                // "CampaignErrorCodes.INVALID_VAST_XML 3".
                reportError("CampaignErrorCodes.INVALID_VAST_XML $errorCode")
            }
            override fun onSuccess(model: VASTModel?) {
                // After a successful parse, the ad's native assets are cached through the same
                // path used for native ads.
                downloadNativeAssets(getAd().nativeMediatedAsset)
            }
        }).execute(getAd().nativeMediatedAsset.markup)
    }

    private fun processNativeAd(asset: NativeMediatedAsset) {
            Logger.debug(TAG, "Processing Native Ads hashcode: ${asset.hashCode()} ${getAd().sessionId}")
            // The native processor reports back through this instance's callbacks, and it uses
            // campaignBasePath, which load stored.
            NativeAdProcessor.Builder(context).setSdkCore(sdkCore).setAd(getAd()).setAsset(asset).setListener(this)
                    .setCampaignBasePath(campaignBasePath)
                    .build().process()
    }

    private fun loadS2SBanner() {
        // Missing or empty markup ends the banner route with an invalid-response error.
        val asset = if (getAd().nativeMediatedAsset.markup != null && getAd().nativeMediatedAsset.markup!!.isNotEmpty()){
            getAd().nativeMediatedAsset.markup
        } else {
            this.reportError("Invalid Response")
            return
        }

        // The banner size comes from the partner's type. An invalid size stops the route before
        // any view is created.
        val type = BannerSize.from(getAd().partner?.type)
        if(type == BannerSize.invalid()) {
            this.reportError("s2s banner type is invalid. Received type - ")
            return
        }

        val bannerView = BannerViewFactory.create(getAd(), object : BannerViewFactory.Listener {
            override fun onLoaded() {
                processAd(getAd())
            }

            override fun onError(errors: List<String>) {
                // An empty error list returns without reporting anything.
                if(errors.isEmpty()) {
                    return
                }
                val errorMsg = android.text.TextUtils.join("\n",errors)
                reportError(errorMsg)
            }
        })

        // The view is sized from the banner dimensions, converted with toInt, which drops any
        // fractional part.
        bannerView?.layoutParams = ViewGroup.LayoutParams(type.width.toInt(),type.height.toInt())
    }

    private fun loadS2SInterstitial() {
        val asset = if (getAd().nativeMediatedAsset.markup != null && getAd().nativeMediatedAsset.markup!!.isNotEmpty()){
            getAd().nativeMediatedAsset.markup
        } else {
            this.reportError("Invalid Response")
            return
        }
        // Unlike the banner route, no size check is made and no layout params are set on the
        // created view.
        BannerViewFactory.create(getAd(),object: BannerViewFactory.Listener {
            override fun onLoaded() {
                processAd(getAd())
            }

            override fun onError(errors: List<String>) {
                if(errors.isEmpty()) {
                    return
                }
                val errorMsg = android.text.TextUtils.join("\n",errors)
                reportError(errorMsg)
            }
        })
    }

    private fun configureS2S() {
        Logger.debug(TAG, "Configuring S2S Campaign")
        val asset = this.getAd().nativeMediatedAsset
        // Extras are applied before validation, so the check sees the asset with them merged in.
        asset.applyExtras(this.getAd().extras)

        if (!asset.isValid()) {
            this.reportError("Native Mediated Asset is null")
            return
        }
        this.downloadNativeAssets(this.getAd().nativeMediatedAsset)
    }

    private fun loadAdmob() {
        // isAdmobAvailable reports its own error, so a false result just skips loading here.
        if(isAdmobAvailable()) loadPartnerAd()
    }

    private fun loadMopub() {
        // The monetization switch is checked before SDK presence, so each failure gets its own
        // message.
        if(appConfig.isMopubEnabled()) {
            if(SdkAvailability.hasMopubSdk()) {
                this.loadPartnerAd()
            } else {
                this.reportError("Mopub sdk not found")
            }
        } else {
            this.reportError("Partner not enabled for monetization")
        }
    }

    private fun loadFacebook() {
        if(isFacebookAvailable()) loadPartnerAd()
    }

    private fun isAdmobAvailable(): Boolean {
        if (!appConfig.isAdmobEnabled()) {
            this.reportError("Partner not enabled for monetization")
            return false
        }
        if (!SdkAvailability.hasAdmobSdk()) {
            this.reportError("Admob sdk not found")
            return false
        }
        return true
    }

    private fun isFacebookAvailable(): Boolean {
        if (!appConfig.isFacebookEnabled()) {
            this.reportError("Partner not enabled for monetization")
            return false
        }
        // Whether the partner is enabled is checked before the SDK, the same order used for AdMob.
        if ((!SdkAvailability.hasFacebookSdk())) {
            this.reportError("Facebook sdk not found")
            return false
        }
        return true
    }

    private fun loadPartnerAd() {
        val placementId = getAd().partner?.placementId
        // A null or empty placement id is rejected before any partner loader is built.
        if(placementId.isNullOrEmpty()) {
            reportError("Placment id is either empty or null")
            return
        }
        val request = PartnerAdLoader.Builder(context)
            .setAdContainer(adContainer)
            .setAppConfig(appConfig)
            .setCacheDirectory(AppConfig.cacheDirectory)
            .setSdkCore(sdkCore)
            .setEventListener(this)
            .setListener(listener)
            .setUnitConfig(unitConfig)
        val partnerRequest = request.build()

        // The loader is registered for this ad before loading starts. A null build result is still
        // registered, and the safe call then skips load.
        adRegistry.register(getAd(),partnerRequest)
        partnerRequest?.load()
    }

    /**
     * Collects the dependencies that build checks. adConfig and sdkCore have no setters of their
     * own and are filled from the AppConfig.
     */
    class Builder(val context: Context){
        var appConfig: AppConfig? = null
        var adConfig: AdConfig? = null
        var sdkCore: SdkCore? = null
        var unitConfig: UnitConfig? = null
        var listener: AdProcessorListener? = null

        fun setUnitConfig(unitConfig: UnitConfig): Builder {
            this.unitConfig = unitConfig
            return this
        }

        fun setAppConfig(appConfig: AppConfig): Builder {
            this.appConfig = appConfig
            // Setting the app config also copies its adConfig and sdkCore, so these three are
            // always set together.
            this.adConfig = appConfig.adConfig
            this.sdkCore = appConfig.sdkCore
            return this
        }

        fun setListener(listener: AdProcessorListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): AdProcessor {
            // All five dependencies must be present. Any null throws IllegalBuildingException
            // here, instead of a NullPointerException in the constructor.
            if (appConfig == null || unitConfig == null || adConfig == null || sdkCore == null || listener == null) {
                Logger.debug(TAG, "[ERROR] Need all the objects to construct")
                throw IllegalBuildingException()
            }

            Logger.debug(TAG, "Created for unit Id ${unitConfig?.unitId ?: "null"}")
            return AdProcessor(this)
        }
    }
}
