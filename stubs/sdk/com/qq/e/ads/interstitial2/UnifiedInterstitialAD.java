// Stand-in for the GDT ad SDK's interstitial ad (com.qq.e.ads.interstitial2): loadAD answers "no ad"
// later on the main thread, so there is never anything to show.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener mListener;
    private VideoOption mVideoOption;
    private volatile boolean mDestroyed;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        mListener = listener;
    }

    public void setVideoOption(VideoOption option) {
        mVideoOption = option;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mDestroyed && mListener != null) {
                mListener.onNoAD(new AdError(AdError.NO_AD, AdError.NO_AD_MSG));
            }
        });
    }

    /**
     * Nothing is ever loaded, so nothing shows.
     */
    public void show() {
    }

    /**
     * Empty here, as nothing is ever shown; in the SDK it closes the open ad.
     */
    public void close() {
    }

    public void destroy() {
        mDestroyed = true;
    }
}
