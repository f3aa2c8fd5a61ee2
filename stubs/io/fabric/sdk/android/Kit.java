/*
 * Stand-in for the crash-reporting kit's Kit: one service that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
