// Stand-in for the GreedyGame ads SDK (not served): the controller of an ad unit: its ad container
// (z) and the observables that report loads, failures, events and visibility (A, B, y, D, E, G).
package com.greedygame.sdkx.core;

import java.util.Observable;

import ad.process.AdContainer;

public interface n_2 {
    AdContainer z();

    Observable A();

    Observable B();

    Observable y();

    Observable D();

    Observable E();

    Observable G();
}
