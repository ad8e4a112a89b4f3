package com.dorvotra.csrcapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
