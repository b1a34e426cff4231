/*
 * Prepares the render template for an ad once and reports the outcome to every listener that asked
 * for it. A bridge is cached per ad id hash in the companion map. Builder.build either returns the
 * cached bridge with the new listener appended, or builds and registers a new one. prepareTemplate
 * runs a state machine that starts the V1 or V2 renderer according to templateMeta.version. It
 * passes the bridge itself as loader and callback, so the renderer's downloads, cache reads and
 * URIs go through the AssetManager. Outcomes come back through the inner listener. Later calls
 * replay the stored outcome and drop the bridge from the map.
 */
package com.greedygame.sdkx.core

import android.content.Context
import android.net.Uri
import com.greedygame.commons.IllegalBuildingException
import com.greedygame.commons.utils.Logger
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.models.core.NativeMediatedAsset
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.core.network.model.responses.Partner
import com.greedygame.core.network.model.responses.TemplateMeta
import com.greedygame.mystique2.models.MediationType
import com.greedygame.network.Request
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import lifecycle.InternalDestroyListener
import mediation.MediationUtils
import models.AssetRequest
import models.CacheResponse
import models.Template
import mystiquev1.MystiqueV1
import mystiquev2.MystiqueV2
import template.AssetDownloadListener
import template.AssetLoader
import template.TemplateBridge
import template.TemplateListener
import utils.FileNames

internal class TemplateManagerBridge private constructor(builder: Builder): AssetLoader, TemplateBridge {
    /**
     * The companion registers itself as a destroy listener when it is first loaded, so an SDK
     * destroy empties the map and later builds create fresh bridges.
     */
    companion object : InternalDestroyListener {
        private val TAG = "TMBridg"
        // One bridge per ad, shared by every request for it
        private val bridges = mutableMapOf<Int, TemplateManagerBridge>()

        init {
            GreedyGameAds.addInternalDestroyListener(this)
        }

        override fun onDestroy() {
            bridges.clear()
        }
    }
    /**
     * INITIALIZED lasts until the first prepareTemplate. PROCESSING lasts while a renderer works.
     * SUCCESS and FAILURE are final and replayed to listeners added afterwards.
     */
    enum class State {
        INITIALIZED, PROCESSING, SUCCESS, FAILURE
    }

    /**
     * Only the key asset.hashCode() is ever used, so this holds one list of listeners still
     * waiting for a result. The map is concurrent, but the list inside it is a plain mutable list.
     */
    private val templateListeners = ConcurrentHashMap<Int, MutableList<TemplateListener>>()
    /**
     * build checks context, asset, ad, listener and partner but not assetManager or
     * campaignBasePath, so a missing one fails here with a NullPointerException.
     */
    private val context = builder.context!!
    private val assetManager = builder.assetManager!!
    private val asset = builder.asset!!
    private val ad = builder.ad!!
    private val template: Template = MediationUtils.createTemplate(ad)
    private val campaignBasePath = builder.campaignBasePath!!
    private val partner = builder.partner!!

    /**
     * State is written both by prepareTemplate and by renderer callbacks, which may run on other
     * threads, so writes are made visible to every thread.
     */
    @Volatile
    private var state = State.INITIALIZED
    private var errorMessage: String? = null

    init{
        templateListeners[asset.hashCode()] = mutableListOf(builder.templateListener!!)
    }
    /**
     * Renderer processing errors are reported against this ad's id with doesCountForPublisher set
     * to false, and do not change the state.
     */
    override fun onProcessingError(throwable: Throwable) {
        GreedyGameAds.INSTANCE?.iQReporter()?.report(
                throwable =   throwable,
                doesCountForPublisher = false,
                tag = "imageprocess",
                uid = ad.id
        )
    }

    override fun cacheUrls(urls: List<String>) {
        assetManager.preload(urls)
    }

    override fun resolveUri(url: String): Uri = assetManager.getUri(url)

    /**
     * The renderer's URLs are queued as one HIGH priority TEMPLATE request, and each CacheResponse
     * is forwarded to the renderer's listener as it arrives.
     */
    override fun downloadAssets(urls: List<String>, directive: String, assetDownloadListener: AssetDownloadListener) {
        assetManager.download(AssetRequest(
                urls = urls.toMutableList(),
                directive = directive,
                priority = Request.Priority.HIGH
        ), object: AssetManager.AssetDownloadCallback{
            override fun onAssetDownloaded(cacheResModel: CacheResponse) {
                assetDownloadListener.onDownloaded(cacheResModel)
            }
        }, AssetManager.AssetType.TEMPLATE)
    }

    override fun getCachedBytes(url: String): ByteArray? {
        return assetManager.getBytes(url)
    }

    private inner class TemplateListenerImpl: TemplateListener{
        /**
         * Listeners are notified and then the list is cleared, so a later prepareTemplate in
         * SUCCESS notifies only listeners added after this point.
         */
        override fun onPrepared() {
            Logger.log(TAG, "Template prep successful ${ad.id}")
            templateListeners[asset.hashCode()]?.let { templateListeners ->
                templateListeners.forEach { it.onPrepared() }
            }
            templateListeners[asset.hashCode()]?.clear()
            state = State.SUCCESS
        }

        /**
         * A renderer error is turned into success with a default TemplateMeta. Listeners therefore
         * see onError only for a null V2 builder or an unknown version.
         */
        override fun onError(error: String) {
            Logger.log(TAG, "Template prep failed ${ad.id} $error . Switching to default template")
            ad.templateMeta = TemplateMeta()
            onPrepared()
        }
    }

    /**
     * Calls made while PROCESSING do nothing. Listeners added meanwhile wait in the list until
     * onPrepared runs.
     */
    fun prepareTemplate(){
        Logger.log(TAG, "Preparing Template ${ad.id} with state $state")
        when(state){
            State.INITIALIZED -> {
                state = State.PROCESSING
                // tempMeta is the ad's own templateMeta object, so setting localPath below also
                // updates the ad.
                val tempMeta = ad.templateMeta
                when (val templateVersionReceived = tempMeta.version) {
                    "v1" -> {
                        Logger.log(TAG, "Preparing V1 template for ${ad.id}")
                        // The file name hashes the URL joined with the ad id, so the same URL used
                        // by two ads gets two files. For example, base path "/c" gives "/c/" +
                        // hash + ".png".
                        val imgName = campaignBasePath + File.separator +
                                FileNames.hash(tempMeta.url + ad.id) + ".png"
                        tempMeta.localPath = imgName

                        val mystique = MystiqueV1.Builder(context)
                                .withLoader(this)
                                .withCallback(this)
                                .withAssets(mapOf(Pair(imgName, tempMeta.url)))
                                .withTemplate(template)
                                .withListener(TemplateListenerImpl())
                                .build()!!
                        mystique.start()
                    }
                    "v2" -> {
                        Logger.log(TAG, "Preparing V2 template for ${ad.id}")
                        // The partner taken from the ad decides which mediation type the V2
                        // renderer is given.
                        val mediationType: MediationType = MediationUtils.getMediationType(partner)

                        val mystiqueV2 = MystiqueV2.Builder(context)
                                .withLoader(this)
                                .withCallback(this)
                                .withTemplate(template)
                                .withListener(TemplateListenerImpl())
                                .withData(ad.templateMeta.url)
                                .withMediationType(mediationType)
                                .build()

                        // A null V2 builder makes listeners get onError. The state becomes
                        // FAILURE, so a later call hands the error to listeners added since.
                        mystiqueV2?.start() ?: templateListeners[asset.hashCode()]?.forEach {
                            Logger.log(TAG, "Template prep failed :null: ${ad.id}")
                            it.onError("MystiqueV2 Builder returned null")
                        }
                        if (mystiqueV2 == null) {
                            errorMessage = "MystiqueV2 Builder returned null"
                            templateListeners[asset.hashCode()]?.clear()
                            state = State.FAILURE
                        }
                    }
                    else -> {
                        // The list is created in init, so the return is reached only if the entry
                        // is gone. Otherwise the state becomes FAILURE, as for a null V2 builder.
                        templateListeners[asset.hashCode()]?.forEach {
                            Logger.log(TAG, "Template prep failed ${ad.id}")
                            it.onError("Template version received is invalid")
                        } ?: return
                        errorMessage = "Template version received is invalid"
                        templateListeners[asset.hashCode()]?.clear()
                        state = State.FAILURE
                    }
                }
            }
            State.SUCCESS -> {
                templateListeners[asset.hashCode()]?.forEach { it.onPrepared() }
                templateListeners[asset.hashCode()]?.clear()
                // Removing the bridge from the map means the next build for this ad creates a new
                // bridge in INITIALIZED, which prepares the template again.
                bridges.remove(ad.id.hashCode())
            }
            State.FAILURE -> {
                templateListeners[asset.hashCode()]?.forEach {
                    // A FAILURE with no stored message is passed on as an empty string.
                    it.onError(errorMessage ?: "")
                }
                templateListeners[asset.hashCode()]?.clear()
                bridges.remove(ad.id.hashCode())
            }
            State.PROCESSING -> {}
        }
    }

    fun addTemplateListener(templateListener: TemplateListener){
        // The entry always exists from init, so the listener is notified by the next onPrepared or
        // by a call in SUCCESS or FAILURE.
        templateListeners[asset.hashCode()]?.add(templateListener)
    }

    /**
     * Collects the parts for a bridge. Setters are private, so values can only be set through the
     * with methods, each of which returns the builder for chaining.
     */
    class Builder(val context: Context?){
        internal var asset: NativeMediatedAsset? = null
            private set
        internal var ad: Ad? = null
            private set
        internal var partner: Partner? = null
            private set
        internal var assetManager: AssetManager? = null
            private set
        internal var campaignBasePath: String? = null
            private set
        internal var templateListener: TemplateListener? = null
            private set

        fun withAsset(nativeMediatedAsset: NativeMediatedAsset): TemplateManagerBridge.Builder{
            asset = nativeMediatedAsset
            return this
        }

        fun withAd(adResponse: Ad): TemplateManagerBridge.Builder{
            ad = adResponse
            // The partner always comes from the ad, so build's partner check fails only if the ad
            // itself has no partner.
            partner = adResponse.partner
            return this
        }

        fun withAssetManager(manager: AssetManager): TemplateManagerBridge.Builder{
            assetManager = manager
            return this
        }

        fun withCampaignBasePath(basePath: String): TemplateManagerBridge.Builder{
            campaignBasePath = basePath
            return this
        }

        fun withTemplateListener(templateListener: TemplateListener): TemplateManagerBridge.Builder{
            this@Builder.templateListener = templateListener
            return this
        }

        fun build(): TemplateManagerBridge{
            // assetManager and campaignBasePath are not checked here. They are checked when the
            // constructor dereferences them.
            if(context == null || asset == null || ad == null || templateListener ==  null || partner == null){
                Logger.log(TAG, "Need all the objects to construct the object")
                throw IllegalBuildingException()
            } else {
                // When a bridge already exists for this ad id, only the new listener is used. This
                // builder's asset, asset manager and base path are ignored.
                val currentBridge = bridges[ad?.id.hashCode()]
                return if(currentBridge != null) {
                    Logger.log(TAG, "TemplateManagerBridge already created for ${ad?.id}")
                    currentBridge.addTemplateListener(templateListener!!)
                    currentBridge
                } else {
                    Logger.log(TAG, "TemplateManagerBridge newly created for ${ad?.id}")
                    // A new bridge is stored before prepareTemplate runs, so concurrent builds for
                    // the same ad that come later join its listener list.
                    val bridge = TemplateManagerBridge(this)
                    bridges[ad?.id.hashCode()] = bridge
                    return bridge
                }
            }
        }
    }
}
