// Stand-in for the GreedyGame ads SDK (not served): full-screen ad events.
package com.greedygame.core.ad.models;

public enum a_2 {
    FAILED_TO_OPEN
}
