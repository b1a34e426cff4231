// Stand-in for the GreedyGame ads SDK (not served): the server's answer to a tracking signal.
package com.greedygame.core.network.model.responses;

public interface SignalResponse {
}
