package com.evletro.beaverbrowser;

/**
 * Build constants: the release build of the full flavour.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}
