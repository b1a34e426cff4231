/*
 * Implements MoPub's native-ad click interface and declares nothing beyond a constructor that
 * ignores its argument.
 */
package com.greedygame.sdkx.core;

import com.mopub.nativeads.ClickInterface;

public final class v_2 implements ClickInterface {

    public v_2(w_2 owner) {
    }
}
