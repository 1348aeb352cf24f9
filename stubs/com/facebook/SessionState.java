/*
 * Stand-in for the Facebook Android SDK's SessionState (sign-in is a service that can't be
 * reached here): the states the stand-in Session goes through.
 */
package com.facebook;

/**
 * Lacks the SDK's CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
    /** Made, not opened yet. */
    CREATED,
    /** openForRead was called; the outcome follows from the main thread's queue. */
    OPENING,
    /** Signed in with the stand-in account. */
    OPENED,
    /** Opening failed: no stand-in account was set. */
    CLOSED_LOGIN_FAILED,
    /** Closed after closeAndClearTokenInformation. */
    CLOSED
}
