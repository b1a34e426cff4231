// Stand-in for the GreedyGame ads SDK (not served): a request to download template assets.
package models

import com.greedygame.network.Request

class AssetRequest(val urls: MutableList<String>, val directive: String, val priority: Request.Priority)
