package com.ralvotia.parkbot.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
