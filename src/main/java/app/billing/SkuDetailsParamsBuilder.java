/*
 * Builds SkuDetailsParams from one identifier and throws IllegalArgumentException when it is null
 * or empty, since TextUtils.isEmpty checks both.
 */
package app.billing;

import android.text.TextUtils;

public final class SkuDetailsParamsBuilder {
    public String sku;

    public SkuDetailsParamsBuilder(SkuDetailsMarker marker) {
    }

    public final SkuDetailsParams build() {
        if (!TextUtils.isEmpty(this.sku)) {
            return new SkuDetailsParams(this.sku, null, null);
        }
        throw new IllegalArgumentException("SKU must be set.");
    }

    public final SkuDetailsParamsBuilder setSku(String sku) {
        this.sku = sku;
        return this;
    }
}
