// Stand-in for the GreedyGame ads SDK (not served): full-screen ad visibility changes.
package com.greedygame.core.ad.models;

public enum d_2 {
    OPEN,
    CLOSE
}
