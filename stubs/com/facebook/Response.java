/*
 * Stand-in for the Facebook Android SDK's Response (sign-in is a service that can't be reached
 * here). The app only receives it in request callbacks and reads nothing from it; the stand-in's
 * answers are the callbacks' other arguments.
 */
package com.facebook;

/**
 * Here it carries nothing, unlike the SDK's Response, which offers getError and getGraphObject.
 */
public class Response {

    Response() {
    }
}
