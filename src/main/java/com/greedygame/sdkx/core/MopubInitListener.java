/*
 * Implements the MoPub SDK initialization listener with a constructor that discards its argument.
 */
package com.greedygame.sdkx.core;

import com.mopub.common.SdkInitializationListener;

public final class MopubInitListener implements SdkInitializationListener {

    public MopubInitListener(y_2 owner) {
    }
}
