/*
 * Binds a native ad's media into its rendered layout and routes asset lookups and downloads
 * through the shared asset cache manager. The factory builds a mapper only when the ad has a
 * native asset, and it wraps that asset with the ad's mediation info in a request. mapMediaViews
 * walks the layout's children. It binds a media URL into each media content view, and for frame
 * layouts tagged as the media view it also fills the fallback image. Cache calls reach the manager
 * through null-safe chains, so they do nothing or yield null when no instance, config or manager
 * exists. The exception is resolveUri, which falls back to a parsed empty Uri. Downloads report
 * back through DownloadCallback.
 */
package ad.process

import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.get
import assets.AssetDownloadListener
import assets.AssetLoader
import bitmap.BitmapLoader
import bitmap.BitmapProcessor
import cache.AssetRequest
import cache.CacheResponse
import com.greedygame.commons.utils.Logger
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.network.model.responses.Ad
import com.greedygame.mystique2.mediaview.MediaContent
import com.greedygame.mystique2.models.NativeAdViewTypes
import com.greedygame.network.Request
import com.greedygame.sdkx.core.AssetCacheManager
import ea.r_2
import media.MediaContentView
import mystique.MystiqueView

/**
 * The ad itself is not stored, so media URLs are always read from adRequest's asset.
 */
class NativeAdViewMapper(ad: Ad, val adRequest: AdRequest2<*>, val view: MystiqueView) : AssetLoader, AdAssetProvider {

    companion object Factory {
        fun create(mAd: Ad, mystiqueView: MystiqueView) : NativeAdViewMapper? {
            // Returning null here means no mapper ever exists without a native asset behind its
            // request.
            if (mAd.getNativeAsset() == null) return null
            val adRequest = AdRequest2<Any>(null, mAd.getMediationInfo(), mAd.getNativeAsset())

            return NativeAdViewMapper(mAd, adRequest, mystiqueView)
        }
    }
    override fun mapMediaViews() {

        val nativeAdView = view.getNativeAdView()
        // The ad's views are the children of the native ad view's first child
        (nativeAdView?.get(0) as? ViewGroup)?.let { group ->
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                when (child) {
                    is MediaContentView -> {
                        this.bindMediaContent(child)
                    }
                    is FrameLayout -> if (child.tag == NativeAdViewTypes.MEDIA_VIEW.value) {
                        // Image fallback shown in the media view
                        (child.getChildAt(0) as? ImageView)?.run {
                            // The fallback image is loaded from the cached location of the media
                            // URL and processed with the view's dominant color; a null URL is
                            // replaced by an empty string before resolving.
                            val bitmap =
                                BitmapProcessor.process(
                                    view.context,
                                    BitmapLoader.load(
                                        resolveUri(
                                            adRequest.getAsset().getMediaUrl() ?: ""
                                        ).toString()
                                    ),
                                    view.getDominantColor()
                                )
                            setImageBitmap(bitmap)
                        }

                        (child.getChildAt(1) as? MediaContentView)?.run {
                            // The qualified this is needed because inside run the receiver is the
                            // child MediaContentView.
                            this@NativeAdViewMapper.bindMediaContent(this)
                        }
                    }
                }
            }
        }
    }

    fun bindMediaContent(view: MediaContentView) {
        val url = adRequest.getAsset().getMediaUrl()
        // With no URL the view is left unbound and only a log line records it.
        if (url != null) {
            view.setMediaContent(MediaContent.fromUrl(url, this))
        } else {
            Logger.log("S2SAdViewMapper", "Media Content url is null")
        }
    }

    override fun trackUrls(urls: List<String>) {
        GreedyGameAds.INSTANCE?.getAppConfig()?.getAssetCacheManager()?.registerUrls(urls)
    }

    override fun resolveUri(url: String): Uri {
        return GreedyGameAds.INSTANCE?.getAppConfig()?.getAssetCacheManager()?.getCachedUri(url) ?: Uri.parse("")
    }


    override fun downloadAssets(
        urls: List<String>,
        directive: String,
        assetDownloadListener: AssetDownloadListener
    ) {
        // Download requests are always queued at high priority.
        val assetRequest = AssetRequest(r_2.R(urls), directive, Request.Priority.HIGH)
        GreedyGameAds.INSTANCE?.getAppConfig()?.getAssetCacheManager()?.download(assetRequest, DownloadCallback(assetDownloadListener))
    }
    override fun loadAssetBytes(url: String): ByteArray? {
        return GreedyGameAds.INSTANCE?.getAppConfig()?.getAssetCacheManager()?.getCachedBytes(url)
    }

    class DownloadCallback(private val assetDownloadListener: AssetDownloadListener) :
        AssetCacheManager.CacheListener {
        override fun onCacheResult(cacheResModel: CacheResponse) {
            // The cache result is passed to the listener unchanged.
            assetDownloadListener.onDownloadComplete(cacheResModel)
        }
    }
}
