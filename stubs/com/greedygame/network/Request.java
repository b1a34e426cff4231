// Stand-in for the GreedyGame ads SDK (not served): the SDK's network request priorities.
package com.greedygame.network;

public final class Request {

    private Request() {
    }

    public enum Priority {
        IMMEDIATE,
        HIGH
    }
}
