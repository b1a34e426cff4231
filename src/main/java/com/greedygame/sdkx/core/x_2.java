package com.greedygame.sdkx.core;

import com.mopub.common.SdkInitializationListener;

/**
 * Implements SdkInitializationListener with no members of its own; owner is ignored.
 */
public final class x_2 implements SdkInitializationListener {

    public x_2(y_2 owner) {
    }
}
