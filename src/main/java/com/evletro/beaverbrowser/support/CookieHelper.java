/*
 * Removes all WebView cookies and sets whether new ones are accepted, each time through the
 * process-wide CookieManager. On API 22 and later, removeAllCookies runs without a callback and
 * flush writes the change to storage. Earlier versions wrap the removal of all cookies and session
 * cookies in a CookieSyncManager sync cycle and force a final sync.
 */
package com.evletro.beaverbrowser.support;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class CookieHelper {
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            //noinspection deprecation
            CookieSyncManager sync_manager = CookieSyncManager.createInstance(context);
            sync_manager.startSync();
            CookieManager manager = CookieManager.getInstance();
            //noinspection deprecation
            manager.removeAllCookie();
            //noinspection deprecation
            manager.removeSessionCookie();
            sync_manager.stopSync();
            sync_manager.sync();
        }
    }

    public static void setAcceptCookies(Boolean value) {
        CookieManager.getInstance().setAcceptCookie(value);
    }
}
