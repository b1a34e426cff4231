// Stand-in for the MoPub SDK interfaces (not served): told when MoPub has initialised; the glue
// classes that implement it add no members.
package com.mopub.common;

public interface SdkInitializationListener {
}
