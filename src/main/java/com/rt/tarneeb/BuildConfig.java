package com.rt.tarneeb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
