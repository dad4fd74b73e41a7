/*
 * Holds two compile-time constants for the rest of the app to read.
 */
package com.calrotor.extremevibrator;

public class Config {
    // false: the remote ad switch picks the ad provider
    public static final boolean DEVELOPER_APP_TEST_MODE = false;
    // duration in ms of the power switch's turn
    public static final int animation_count = 1500;
}
