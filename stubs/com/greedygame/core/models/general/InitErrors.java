// Stand-in for the GreedyGame ads SDK (not served): init failure reasons. The stand-in's init
// always succeeds, so it reports none.
package com.greedygame.core.models.general;

public enum InitErrors {
}
