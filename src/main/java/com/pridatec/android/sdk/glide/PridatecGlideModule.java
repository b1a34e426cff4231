package com.pridatec.android.sdk.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide's annotation processor generate {@code GlideApp} and {@code GlideRequest} in this package.
 */
@GlideModule
public final class PridatecGlideModule extends AppGlideModule {
}
