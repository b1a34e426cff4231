// Stand-in for the GreedyGame ads SDK (not served): an internal owner class that the MoPub glue
// classes are handed; it has no members of its own.
package com.greedygame.sdkx.core;

public final class b0_2 {
}
