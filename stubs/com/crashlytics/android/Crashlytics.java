/*
 * Stand-in for the crash reporter com.crashlytics.android.Crashlytics, the kit that
 * MainApplication hands to Fabric.with. It does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
