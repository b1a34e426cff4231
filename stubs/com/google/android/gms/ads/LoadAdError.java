// Stand-in for Google Mobile Ads (no served version matches the calls): the error a failed load
// reports. The stand-in only reports "no fill".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
