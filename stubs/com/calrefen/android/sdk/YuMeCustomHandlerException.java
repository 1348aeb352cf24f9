/*
 * Stand-in for the YuMe ad SDK's YuMeCustomHandlerException (the SDK, an ad service, is not
 * served here): thrown by an adapter's custom handler calls.
 */
package com.calrefen.android.sdk;

public class YuMeCustomHandlerException extends Exception {

    public YuMeCustomHandlerException(String message) {
        super(message);
    }
}
