/*
 * Implements MoPub's native-ad click interface and declares nothing beyond a constructor that
 * ignores its argument.
 */
package com.greedygame.sdkx.core;

import com.mopub.nativeads.ClickInterface;

public final class z_2 implements ClickInterface {

    public z_2(b0_2 owner) {
    }
}
