// Stand-in for the MoPub SDK interfaces (not served): a native ad's click handling; the glue
// classes that implement it add no members.
package com.mopub.nativeads;

public interface ClickInterface {
}
