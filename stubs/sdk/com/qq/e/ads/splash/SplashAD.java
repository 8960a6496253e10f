// Stand-in for the GDT ad SDK's splash ad (com.qq.e.ads.splash): fetchAdOnly answers "no ad" later on
// the main thread, so there is never anything to show.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final SplashADListener mListener;

    /**
     * posId and fetchDelay are ignored, where the SDK waits up to fetchDelay for an ad.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        mListener = listener;
    }

    public void fetchAdOnly() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onNoAD(new AdError(AdError.NO_AD, AdError.NO_AD_MSG));
            }
        });
    }

    /**
     * Nothing is ever loaded, so nothing shows.
     */
    public void showAd(ViewGroup container) {
    }
}
