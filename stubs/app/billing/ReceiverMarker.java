// Stand-in for the billing library's private-constructor marker of PurchasesUpdatedReceiver (a synthetic class inside the served AAR):
// an empty type; callers pass null.
package app.billing;

final class ReceiverMarker {

    private ReceiverMarker() {
    }
}
