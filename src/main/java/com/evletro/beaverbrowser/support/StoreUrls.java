package com.evletro.beaverbrowser.support;

import com.evletro.beaverbrowser.MainApplication;

public final class StoreUrls {

    private static String getPackageId(Boolean isSelf) {
        return isSelf?"com.evletro.beaverbrowser":MainApplication.packageName;
    }

    public static String getStoreUrl(Boolean isSelf) {
        return "release".equals("amazon")?"http://www.amazon.com/gp/mas/dl/android?p="+getPackageId(isSelf):"market://details?id="+getPackageId(isSelf);
    }
}
