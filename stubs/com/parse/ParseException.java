// Working replacement for the Parse Android SDK (not served): a failed request, with the server's error
// code (or CONNECTION_FAILED when the server could not be reached).
package com.parse;

public class ParseException extends Exception {

    public static final int CONNECTION_FAILED = 100;

    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
