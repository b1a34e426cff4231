// Stand-in for Firebase Performance Monitoring's method-trace annotation (served only with a newer Firebase; its traces
// are woven in by Google's Gradle plugin, which a Maven build does not run): a marker that does nothing.
package com.google.firebase.perf.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface AddTrace {
    String name();

    boolean enabled() default true;
}
