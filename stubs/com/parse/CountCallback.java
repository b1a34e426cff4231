// Working replacement for the Parse Android SDK (not served): the answer to ParseQuery.countInBackground.
package com.parse;

public interface CountCallback {
    void done(int count, ParseException e);
}
