/*
 * Pairs a store response code with a message that already ends with that code, so one logged
 * string shows both.
 */
package com.quaretia.Tarot;

/**
 * The result of an in-app billing operation: the store's response code and a message that says
 * what failed and carries that code.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() { return mMessage; }
}
