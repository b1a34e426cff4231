// Stand-in for the GreedyGame ads SDK (not served): the ad server's answer to a bid request.
package com.greedygame.core.network.model.responses;

import java.util.List;

public interface BidResponse {
    List<Ad> ads();
}
