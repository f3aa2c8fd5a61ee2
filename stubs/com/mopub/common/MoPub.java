/*
 * Stand-in for the ad service's com.mopub.common.MoPub: the activity lifecycle calls that
 * MainActivity passes on. There is no ad service here, so each does nothing.
 */
package com.mopub.common;

import android.app.Activity;

public class MoPub {

    private MoPub() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
