/*
 * Stand-in for the YuMe ad SDK's YuMeVideoPlayerInterface (the SDK, an ad service, is not served
 * here): the host's video player handle, which the adaptor only passes on.
 */
package com.calrefen.android.sdk;

public interface YuMeVideoPlayerInterface {
}
