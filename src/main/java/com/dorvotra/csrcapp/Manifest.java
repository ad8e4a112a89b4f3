package com.dorvotra.csrcapp;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name for JPush messages; it keeps the com.dorvotra.powerapp prefix.
         */
        public static final String JPUSH_MESSAGE="com.dorvotra.powerapp.permission.JPUSH_MESSAGE";
    }
}
