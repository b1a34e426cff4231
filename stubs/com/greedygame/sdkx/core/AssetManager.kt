// Stand-in for the GreedyGame ads SDK (not served): the SDK's template asset store.
package com.greedygame.sdkx.core

import android.net.Uri
import models.AssetRequest
import models.CacheResponse

interface AssetManager {
    fun preload(urls: List<String>)

    fun getUri(url: String): Uri

    fun getBytes(url: String): ByteArray?

    fun download(request: AssetRequest, callback: AssetDownloadCallback, type: AssetType)

    interface AssetDownloadCallback {
        fun onAssetDownloaded(cacheResModel: CacheResponse)
    }

    enum class AssetType {
        TEMPLATE
    }
}
