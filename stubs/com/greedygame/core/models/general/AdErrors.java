// Stand-in for the GreedyGame ads SDK (not served): the reasons an ad load fails; the stand-in only
// ever reports NO_FILL (or EMPTY_UNIT_ID where a caller checks for it).
package com.greedygame.core.models.general;

public enum AdErrors {
    EMPTY_UNIT_ID,
    NO_FILL
}
