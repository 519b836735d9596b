package com.obnerio.arendtrafficalertdroid.valueobjects;

/**
 * Defines app-wide location constants
 */
public final class LocationUtils {

    // Request code used to resolve connection failures
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 10;
    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            1000 * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    public static final int FAST_CEILING_IN_SECONDS = 1;
    // A fast frequency ceiling in milliseconds
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            1000 * FAST_CEILING_IN_SECONDS;
    
}
