package com.draroro.protocols;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
