// Stand-in for the GreedyGame ads SDK (not served): ad formats.
package com.greedygame.core.ad.models;

public enum b_2 {
    INTERSTITIAL
}
