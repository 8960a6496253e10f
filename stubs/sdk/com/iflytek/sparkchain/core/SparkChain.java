// Stand-in for the iFlytek SparkChain SDK's entry point (com.iflytek.sparkchain.core): there is no
// speech service here, so init only marks the SDK ready for the ASR stand-in.
package com.iflytek.sparkchain.core;

import android.content.Context;
import android.util.Log;

public class SparkChain {
    private static final String TAG = "SparkChain";
    // SDK not initialised
    public static final int ERROR_NOT_INIT = 18301;

    private static final SparkChain sInstance = new SparkChain();

    private volatile boolean mInited;

    private SparkChain() {
    }

    public static SparkChain getInst() {
        return sInstance;
    }

    /**
     * @return 0 when the SDK is ready
     */
    public int init(Context context, SparkChainConfig config) {
        // Always returns 0, whatever the config holds; the SDK checks the credentials and can
        // fail.
        Log.i(TAG, "init appID=" + (config == null ? null : config.appID));
        mInited = true;
        return 0;
    }

    public int unInit() {
        Log.i(TAG, "unInit");
        mInited = false;
        return 0;
    }

    public boolean isInited() {
        return mInited;
    }
}
