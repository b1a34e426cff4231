// Stand-in for the GreedyGame ads SDK (not served): the size of a server-to-server banner, read
// from the partner's banner type. The stand-in knows no banner types, so every type reads as
// invalid.
package banner

data class BannerSize(val width: Float, val height: Float) {
    companion object {
        fun from(type: String?): BannerSize = invalid()

        fun invalid(): BannerSize = BannerSize(0f, 0f)
    }
}
