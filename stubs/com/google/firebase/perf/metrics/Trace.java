// Stand-in for Firebase Performance Monitoring's trace (the served library uploads traces to Google): starting and
// stopping it measures and sends nothing.
package com.google.firebase.perf.metrics;

import androidx.annotation.NonNull;

public class Trace {

    private Trace() {
    }

    @NonNull
    public static Trace create(@NonNull String name) {
        return new Trace();
    }

    public void start() {
    }

    public void stop() {
    }
}
