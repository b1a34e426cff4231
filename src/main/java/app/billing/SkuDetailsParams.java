/*
 * Holds a single product identifier; the second constructor argument is not stored.
 */
package app.billing;

public class SkuDetailsParams {
    public final String sku;

    public SkuDetailsParams(String sku, String str2, SkuDetailsMarker marker) {
        this.sku = sku;
    }

    public final String getSku() {
        return this.sku;
    }
}
