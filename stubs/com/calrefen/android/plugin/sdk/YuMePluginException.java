/*
 * Stand-in for the YuMe plug-in's YuMePluginException (the plug-in, part of an ad service, is not
 * served here): thrown by the plug-in's calls.
 */
package com.calrefen.android.plugin.sdk;

public class YuMePluginException extends Exception {

    public YuMePluginException(String message) {
        super(message);
    }
}
