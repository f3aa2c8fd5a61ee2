package com.evletro.beaverbrowser.support;

import com.evletro.beaverbrowser.MainApplication;

public final class StoreUrls {

    private static String getPackageId(Boolean fullVersion) {
        return fullVersion?"com.evletro.beaverbrowser":MainApplication.packageName;
    }

    public static String getStoreUrl(Boolean fullVersion) {
        return "release".equals("amazon")?"http://www.amazon.com/gp/mas/dl/android?p="+getPackageId(fullVersion):"market://details?id="+getPackageId(fullVersion);
    }
}
