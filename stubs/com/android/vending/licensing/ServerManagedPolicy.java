/*
 * Stand-in for the licence library's ServerManagedPolicy, the Policy the app hands to
 * LicenseChecker. The stand-in server always refuses, so it keeps nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
