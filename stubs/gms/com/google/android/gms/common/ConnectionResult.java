package com.google.android.gms.common;

/**
 * Stand-in for Play Services' ConnectionResult (Play Services is an app on the device and can't be
 * had here): only the code MainActivity compares against.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
