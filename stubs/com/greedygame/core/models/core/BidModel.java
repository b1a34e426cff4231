// Stand-in for the GreedyGame ads SDK (not served): the body of an ad (bid) request.
package com.greedygame.core.models.core;

public interface BidModel {
}
