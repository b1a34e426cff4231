// Stand-in for Firebase Performance Monitoring (its only served version needs a newer Firebase and uploads its traces to
// Google): starts a trace that is kept in memory only and never sent.
package com.google.firebase.perf;

import androidx.annotation.NonNull;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private FirebasePerformance() {
    }

    @NonNull
    public static Trace startTrace(@NonNull String traceName) {
        Trace trace = Trace.create(traceName);
        trace.start();
        return trace;
    }
}
