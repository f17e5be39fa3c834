package com.pelsanex.matchmismatch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
