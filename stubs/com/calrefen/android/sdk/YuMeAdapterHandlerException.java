/*
 * Stand-in for the YuMe ad SDK's YuMeAdapterHandlerException (the SDK, an ad service, is not
 * served here): thrown by an adapter's handler calls.
 */
package com.calrefen.android.sdk;

public class YuMeAdapterHandlerException extends Exception {

    public YuMeAdapterHandlerException(String message) {
        super(message);
    }
}
