// Stand-in for Google Mobile Ads (no served version matches the calls): the SDK's initialisation
// status.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
