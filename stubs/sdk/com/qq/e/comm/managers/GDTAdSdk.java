// Stand-in for the GDT ad SDK's entry point (com.qq.e.comm.managers.GDTAdSdk). No ad service here:
// start reports its outcome later on the main thread, and every ad load answers "no ad".
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GDTAdSdk {
    private static final String TAG = "GDTAdSdk";

    private static volatile String sAppId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    /**
     * Only the app id is kept and context is ignored, where the SDK initialises itself with both.
     */
    public static void initWithoutStart(Context context, String appId) {
        Log.i(TAG, "initWithoutStart " + appId);
        sAppId = appId;
    }

    /**
     * Succeeds after initWithoutStart, else fails.
     */
    public static void start(OnStartListener listener) {
        final boolean inited = sAppId != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (inited) {
                listener.onStartSuccess();
            } else {
                listener.onStartFailed(new IllegalStateException("initWithoutStart not called"));
            }
        });
    }
}
