// Stand-in for the GreedyGame ads SDK (not served): the outcome of an asset cache request.
package com.greedygame.commons.models;

public enum CacheStatus {
    SUCCESS,
    FAILURE
}
