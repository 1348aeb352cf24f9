/*
 * Stand-in for Google Play services' ConnectionResult (play-services is not served here): only
 * the result code the app compares with.
 */
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined here; the real class has other codes, such as SERVICE_MISSING.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
