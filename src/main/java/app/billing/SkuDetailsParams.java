package app.billing;

public class SkuDetailsParams {
    public final String sku;

    /**
     * Only the first argument is stored. The second and third are ignored.
     */
    public SkuDetailsParams(String str, String str2, SkuDetailsMarker marker) {
        this.sku = str;
    }

    public final String getSku() {
        return this.sku;
    }
}
