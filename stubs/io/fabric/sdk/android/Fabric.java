/*
 * Stand-in for the crash-reporting kit's entry point, io.fabric.sdk.android.Fabric.
 * with() accepts the kits and starts nothing: no report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
