// Stand-in for the Umeng common SDK's UMConfigure (com.umeng.commonsdk): no analytics service here,
// calls go to the Android log (tag UMConfigure).
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void preInit(Context context, String appKey, String channel) {
        Log.i(TAG, "preInit " + appKey + " " + channel);
    }

    /**
     * pushSecret is ignored and nothing starts, where the SDK starts its services here.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i(TAG, "init " + appKey + " " + channel + " deviceType=" + deviceType);
    }

    /**
     * Whether the user agreed to the privacy policy.
     */
    public static void submitPolicyGrantResult(Context context, boolean granted) {
        Log.i(TAG, "submitPolicyGrantResult " + granted);
    }
}
