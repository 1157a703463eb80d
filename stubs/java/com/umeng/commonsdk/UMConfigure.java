/*
 * Stand-in for the ad network's base component (stubs/, not part of the app; an ad service is not
 * rebuilt): just the members the app reaches by reflection. It remembers the app key and the
 * privacy grant, which the ad loads then require.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    static volatile String appKey;
    static volatile boolean granted;

    private UMConfigure() {}

    public static void preInit(Context ctx, String key, String channel) { appKey = key; }

    public static void init(Context ctx, String key, String channel, int deviceType, String pushSecret) { appKey = key; }

    public static void submitPolicyGrantResult(Context ctx, boolean agreed) { granted = agreed; }

    /** whether the app initialised the base component with a key and the user's consent */
    public static boolean ready() { return appKey != null && granted; }
}
