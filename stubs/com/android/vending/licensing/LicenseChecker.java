/*
 * Stand-in for the licence library's LicenseChecker. There is no licence server here: every
 * check is refused. As with a real server the answer arrives later, posted to the main looper,
 * never inside the caller (e.g. an activity's onCreate).
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /**
     * Unlike the library, a malformed public key does not throw here.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
