// Stand-in for the GreedyGame ads SDK (not served): how an ad unit refreshes.
package com.greedygame.core.models.general;

public enum RefreshPolicy {
    AUTO
}
