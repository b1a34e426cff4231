package app.billing;

import android.text.TextUtils;

public final class SkuDetailsParamsBuilder {
    public String sku;

    /**
     * The marker argument is ignored; callers pass null.
     */
    public SkuDetailsParamsBuilder(SkuDetailsMarker marker) {
    }

    public final SkuDetailsParams build() {
        String str = this.sku;
        // TextUtils.isEmpty rejects both null and empty SKUs.
        if (!TextUtils.isEmpty(str)) {
            return new SkuDetailsParams(str, null, null);
        }
        throw new IllegalArgumentException("SKU must be set.");
    }

    public final SkuDetailsParamsBuilder setSku(String str) {
        this.sku = str;
        return this;
    }
}
