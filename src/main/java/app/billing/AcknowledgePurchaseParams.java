/*
 * Holds the purchase token for an acknowledge request, built through a Builder that refuses to
 * build until a token has been set; build copies the token into the new object through the static
 * assignPurchaseToken.
 */
package app.billing;

import androidx.annotation.NonNull;

public final class AcknowledgePurchaseParams {
    public String purchaseToken;

    public static final class Builder {
        public String purchaseToken;

        public Builder(AcknowledgeMarker marker) {
        }

        /**
         * Only null is rejected, with IllegalArgumentException; an empty string passes and is
         * stored as given.
         */
        @NonNull
        public AcknowledgePurchaseParams build() {
            if (this.purchaseToken != null) {
                AcknowledgePurchaseParams params = new AcknowledgePurchaseParams(null);
                AcknowledgePurchaseParams.assignPurchaseToken(params, this.purchaseToken);
                return params;
            }
            throw new IllegalArgumentException("Purchase token must be set");
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }

    public AcknowledgePurchaseParams(AcknowledgeMarker marker) {
    }

    @NonNull
    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * Writes the token into the given object and returns that same token.
     */
    public static String assignPurchaseToken(AcknowledgePurchaseParams params, String purchaseToken) {
        params.purchaseToken = purchaseToken;
        return purchaseToken;
    }

    @NonNull
    public String getPurchaseToken() {
        return this.purchaseToken;
    }
}
