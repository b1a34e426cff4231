// Stand-in for the GreedyGame ads SDK (not served): thrown by a builder that lacks a required part.
package com.greedygame.commons;

public class IllegalBuildingException extends RuntimeException {
    public IllegalBuildingException() {
        super("Need all the objects to construct");
    }
}
