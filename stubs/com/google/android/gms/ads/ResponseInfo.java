// Stand-in for Google Mobile Ads (no served version matches the calls): the response details of a
// loaded ad.
package com.google.android.gms.ads;

public interface ResponseInfo {
    String getResponseId();
}
