/*
 * Checked exception whose message is the code alone, or the code with the message appended
 * directly.
 */
package com.pv.scrapi.api;

public class ScrApiException extends Exception {

    public static int counter;

    public ScrApiException(String code) {
        super(code);
    }

    public ScrApiException(String code, String message) {
        super(code + message);
    }
}
