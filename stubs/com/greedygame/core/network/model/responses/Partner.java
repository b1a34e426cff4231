// Stand-in for the GreedyGame ads SDK (not served): the ad partner named by an ad response.
package com.greedygame.core.network.model.responses;

public interface Partner {
    String getType();

    String getPlacementId();

    String fillType();
}
