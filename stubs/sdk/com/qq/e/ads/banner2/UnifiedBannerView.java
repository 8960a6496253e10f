// Stand-in for the GDT ad SDK's banner view (com.qq.e.ads.banner2): an empty view; loadAD answers
// "no ad" later on the main thread.
package com.qq.e.ads.banner2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

@SuppressLint("ViewConstructor")
public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener mListener;
    private int mRefresh;
    private volatile boolean mDestroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        mListener = listener;
    }

    /**
     * Seconds between banner changes.
     */
    public void setRefresh(int seconds) {
        // Only stored and never read, unlike the SDK, where it sets how often the banner rotates.
        mRefresh = seconds;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mDestroyed && mListener != null) {
                mListener.onNoAD(new AdError(AdError.NO_AD, AdError.NO_AD_MSG));
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        removeAllViews();
    }
}
