// Stand-in for the GreedyGame ads SDK (not served): the kinds of ad mediation a template renders.
package com.greedygame.mystique2.models;

public enum MediationType {
    ADMOB,
    FACEBOOK,
    MOPUB,
    S2S
}
