/*
 * Defines how ad providers and their callers work together. An AdSub implementation shows splash,
 * banner or interstitial ads and reports progress through an XinmiAdListener. AdSimpleListener is
 * a default listener that logs every callback under the "AdManager" tag. For presentation,
 * failure, click, cancel and confirm, it also records an analytics event through UmengHelper,
 * using the context passed to its constructor. Callers can subclass it and override only the
 * callbacks they need.
 */
package com.pririto.trans.bean;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pririto.trans.util.Logger;

public class AdManager
{
    private static final String TAG = "AdManager";

    public interface AdSub
    {
        void showAD(Activity activity, ViewGroup flagLayout, long delayTime, XinmiAdListener listener);

        void showBanner(Activity activity, FrameLayout adContainer, XinmiAdListener listener);

        void showInterstitialAD(Activity activity);

        void close();
    }

    public interface XinmiAdListener
    {
        void onAdLoaded();//请求成功

        void onAdReceive();//广告拉取成功

        void onAdPresent();//广告展示

        void onAdFailed(String errInfo);//失败

        void onAdDismissed();//广告使用完毕回调

        void onAdClick();//被点击

        void onAdTick(long ms);

        void onAdCancel();//点击取消

        void onAdConfirm();//点击确认
    }

    /**
     * Subclasses that override a reporting callback without calling super lose that callback's
     * analytics event.
     */
    public static class AdSimpleListener implements XinmiAdListener
    {
        /**
         * Used only as the context for UmengHelper analytics events.
         */
        private Context mContext;

        public AdSimpleListener(Context context)
        {
            this.mContext = context;
        }

        @Override
        public void onAdPresent()
        {
            Logger.d(TAG, "onAdPresent");
            UmengHelper.onEvent(mContext, "ad_show");
        }

        @Override
        public void onAdFailed(String errInfo)
        {
            Logger.e(TAG, "onAdFailed:" + errInfo);
            UmengHelper.onEvent(mContext, "ad_fail");
        }

        @Override
        public void onAdCancel()
        {
            Logger.d(TAG, "onAdCancel");
            UmengHelper.onEvent(mContext, "ad_click_cancel");
        }

        @Override
        public void onAdConfirm()
        {
            Logger.d(TAG, "onAdConfirm");
            UmengHelper.onEvent(mContext, "ad_click_confirm");
        }

        @Override
        public void onAdClick()
        {
            Logger.d(TAG, "onAdClick");
            UmengHelper.onEvent(mContext, "ad_click");
        }

        /**
         * Loaded, received, dismissed and tick callbacks only log and send no analytics event.
         */
        @Override
        public void onAdLoaded()
        {
            Logger.d(TAG, "onAdLoaded");
        }

        @Override
        public void onAdReceive()
        {
            Logger.d(TAG, "onAdReceive");
        }

        @Override
        public void onAdDismissed()
        {
            Logger.d(TAG, "onAdDismissed");
        }

        @Override
        public void onAdTick(long ms)
        {
            Logger.d(TAG, "onAdTick:" + ms);
        }

    }
}
