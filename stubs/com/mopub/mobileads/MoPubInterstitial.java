/*
 * Stand-in for the ad service's full-screen ad, com.mopub.mobileads.MoPubInterstitial.
 * There is no ad service here: it is never ready and shows nothing.
 */
package com.mopub.mobileads;

public class MoPubInterstitial {

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
