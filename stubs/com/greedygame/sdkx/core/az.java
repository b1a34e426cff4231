// Stand-in for the GreedyGame ads SDK (not served): the SDK's request type and its builder (a_2).
package com.greedygame.sdkx.core;

public final class az {

    private az() {
    }

    public static final class a_2 {
    }
}
