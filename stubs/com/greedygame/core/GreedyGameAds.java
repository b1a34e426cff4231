// Stand-in for the GreedyGame ads SDK (not served): initialising it succeeds (reported
// asynchronously on the main looper), talks to no server and serves no ads.
package com.greedygame.core;

import android.os.Handler;
import android.os.Looper;

import adinit.InitListener;
import lifecycle.InternalDestroyListener;

public final class GreedyGameAds {

    public static final Companion i = new Companion();

    /** The initialised SDK, null until an init has completed. */
    public static volatile GreedyGameAds INSTANCE;

    private final AppConfig appConfig;

    private GreedyGameAds(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /** Is initialised. */
    public static boolean v() {
        return INSTANCE != null;
    }

    /** Initialises, reporting the result to the listener on the main looper. */
    public static void t(final AppConfig appConfig, final InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (INSTANCE == null) {
                INSTANCE = new GreedyGameAds(appConfig);
            }
            if (listener != null) {
                listener.onInitSuccess();
            }
        });
    }

    /** Initialises without a listener. */
    public static void s(AppConfig appConfig) {
        t(appConfig, null);
    }

    public static void addInternalDestroyListener(InternalDestroyListener listener) {
        i.addInternalDestroyListener$com_greedygame_sdkx_core(listener);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public static final class Companion {
        private Companion() {
        }

        public boolean isSdkInitialized() {
            return v();
        }

        /** The stand-in SDK is never destroyed, so its destroy listeners are never called or kept. */
        public void addInternalDestroyListener$com_greedygame_sdkx_core(InternalDestroyListener listener) {
        }
    }
}
