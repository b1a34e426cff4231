// Stand-in for the billing library's private-constructor marker of AcknowledgePurchaseParams (a synthetic class inside the served AAR):
// an empty type; callers pass null.
package app.billing;

final class AcknowledgeMarker {

    private AcknowledgeMarker() {
    }
}
