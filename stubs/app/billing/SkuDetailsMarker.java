// Stand-in for the billing library's private-constructor marker of SkuDetailsParams (a synthetic class inside the served AAR):
// an empty type; callers pass null.
package app.billing;

final class SkuDetailsMarker {

    private SkuDetailsMarker() {
    }
}
