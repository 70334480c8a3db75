package com.alvolor.hcframework;

/**
 * Build settings of the framework library: it ships as a release build, so DebugLog stays quiet.
 */
public final class BuildConfig
{
    public static final boolean DEBUG = false;

    private BuildConfig() {}
}
