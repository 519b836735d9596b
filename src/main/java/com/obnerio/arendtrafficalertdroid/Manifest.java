package com.obnerio.arendtrafficalertdroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name string; it is the application package plus ".permission.MAPS_RECEIVE".
     */
    public static final class permission {
        public static final String MAPS_RECEIVE="com.obnerio.arendtrafficalertdroid.permission.MAPS_RECEIVE";
    }
}
