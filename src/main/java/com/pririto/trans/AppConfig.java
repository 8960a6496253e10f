/*
 * Holds app-wide feature flags and service ids and connects the app to the `com.qq.e` ad SDK.
 * `initAdSdk` applies privacy, personalization and shake settings, reading two of them from
 * `SettingConfig`, before it initializes and starts the SDK. `getAdSub` returns an
 * `AdManager.AdSub` that loads splash, banner, native express and interstitial ads and forwards
 * most SDK callbacks to an `AdManager.XinmiAdListener`. That instance keeps its banner,
 * interstitial and native views in its own fields, so a new request of the same kind releases the
 * old one and `close()` releases them all. Splash ads go through `AdGdtHelper`, which fetches
 * first and shows the ad only after it has loaded.
 */
package com.pririto.trans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pririto.trans.bean.AdManager;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.util.Logger;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {

    public static final boolean showAd = true;
    public static final boolean showLocalAd = true;
    public static final boolean useYYPC = false;
    public static final boolean useCidian = false;

    public final static boolean IFLY_WPGS_ENABLE = false;

    public static final int showAdCount = 3;

    // 社交平台APP ID: 腾讯QQ
    public static final String SHARE_APP_ID_QQ = "YOUR_QQ_APP_ID";

    // 友盟统计
    public static final String UMENG_APP_ID = "YOUR_UMENG_APP_ID";
    // 友盟信息加密
    public static final String UMENG_SECRET = "YOUR_UMENG_SECRET";

    // 友盟短信模板Id
    public static final String UMENG_SMS_TEMPLATE_ID = "YOUR_UMENG_SMS_TEMPLATE_ID";
    // 友盟短信加密
    public static final String UMENG_SMS_SECRET = "YOUR_UMENG_SMS_SECRET";

    // 友盟本机一键认证secretID
    public static final String UMENG_VERIFY_SECRET = "YOUR_UMENG_VERIFY_SECRET";

    // 广点通 开屏
    public static final String GDT_AD_CODE_ID = "YOUR_GDT_SPLASH_POS_ID";
    // 广点通 横幅
    public static final String GDT_AD_BANNER_CODE_ID = "YOUR_GDT_BANNER_POS_ID";
    // 广点通 插屏
    public static final String GDT_AD_INTERSTITIAL_CODE_ID = "YOUR_GDT_INTERSTITIAL_POS_ID";

    /**
     * Puts an already loaded native express view into `adContainer` and renders it. A null
     * container, or a view of any other type, does nothing apart from a log line.
     */
    public static void onExpressAdShow(ViewGroup adContainer, View currentAdView) {
        if (adContainer == null) {
            return;
        }

        // 同一个广告View已在容器中时不重复添加
        if (null != currentAdView && currentAdView instanceof NativeExpressADView) {
            final NativeExpressADView adView = (NativeExpressADView) currentAdView;
            if (adContainer.getChildCount() > 0 && adContainer.getChildAt(0) == adView) {
                Logger.e("AdManager", "view is the same");
                return;
            }
            // Clears the container so the new ad is its only child.
            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }
            // An Android view can have only one parent, so `addView` would throw if the ad were
            // still attached to an earlier container.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adContainer.addView(adView);
            // Rendering comes after `addView` so the ad is drawn inside the container it now
            // belongs to.
            adView.render();
            Logger.d("AdManager", "adView.render():" + adView);
        } else {
            Logger.d("AdManager", "view is not NativeExpressADView");
        }
    }


    /**
     * Passes the choice to the SDK as extra user data under the key "shakable": "1" when enabled
     * and "0" when disabled.
     */
    public static void setAdShakable(boolean enable) {
        Map<String, String> param = new HashMap<>();
        param.put("shakable", enable ? "1" : "0");
        GlobalSetting.setExtraUserData(param);

        String hintMessage = enable ? "不屏蔽开屏摇一摇广告" : "屏蔽开屏摇一摇广告";
        Logger.d("AppConfig", hintMessage);
    }

    public static void setAdPersonalizedState(boolean enable) {
        // The SDK flag is the reverse of `enable`: `true` sends 0 (personalized ads allowed) and
        // `false` sends 1 (blocked).
        if (enable) {
            Logger.d("AppConfig", "不屏蔽个性化广告");
            GlobalSetting.setPersonalizedState(0);
        } else {
            Logger.d("AppConfig", "屏蔽个性化广告");
            GlobalSetting.setPersonalizedState(1);
        }
    }


    /**
     * Every global setting is applied before `initWithoutStart` and `start`, so the SDK starts
     * with them in place. It is initialized with `SHARE_APP_ID_QQ` as its app id.
     */
    public static void initAdSdk(Context context) {
        // 选择是否采集媒体的安装信息
        GlobalSetting.setEnableCollectAppInstallStatus(false);

        // Both user preferences come from `SettingConfig`, so a change there takes effect the next
        // time this method runs.
        setAdPersonalizedState(SettingConfig.getInstance().adPersonalizedStateEnable());

        setAdShakable(SettingConfig.getInstance().adShakableEnable());

        // 不允许读取mac_address、android_id、device_id
        Map<String, Boolean> privacyMap = new HashMap<>();
        privacyMap.put("mac_address", false);
        privacyMap.put("android_id", false);
        privacyMap.put("device_id", false);
        GlobalSetting.setAgreeReadPrivacyInfo(privacyMap);

        // Turns off the SDK option named "hieib" through the conversion-optimize settings.
        Map<String, Boolean> convMap = new HashMap<>();
        convMap.put("hieib", false);
        GlobalSetting.setConvOptimizeInfo(convMap);

        GDTAdSdk.initWithoutStart(context, SHARE_APP_ID_QQ);

        // Start runs asynchronously. Success and failure are only logged, so a failed start is not
        // retried or reported to any caller.
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartFailed(Exception e) {
                Logger.e("AdManager", "onStartFailed", e);
            }

            @Override
            public void onStartSuccess() {
                Logger.d("AdManager", "onStartSuccess");
            }
        });
    }

    /**
     * Each call returns a new instance with its own fields, so views held by one instance are
     * released only by that instance's `close()`.
     */
    public static AdManager.AdSub getAdSub() {
        AdManager.AdSub instance = new AdManager.AdSub() {

            private static final String TAG = "AdManager";

            // State shared between the show methods and `close()`: each show method replaces its
            // own field, and `mContainer` remembers the last banner container for `close()` to
            // empty.
            private UnifiedBannerView bannerView;
            private UnifiedInterstitialAD iad;
            private NativeExpressADView nativeAdView;
            private ViewGroup mContainer;

            @Override
            public void showAD(final Activity activity, final ViewGroup adContainer,
                               final long duration, final AdManager.XinmiAdListener listener) {
                // With no network the listener fails at once with a message, and no splash request
                // is made.
                if (!BaseApplication.isNetOk()) {
                    listener.onAdFailed("无法连接到网络!");
                } else {
                    // The helper starts fetching in its constructor. Its result reaches the caller
                    // only through `listener`, so the new object is not stored.
                    new AdGdtHelper(activity, adContainer, listener, duration);
                }
            }

            @Override
            public void showBanner(final Activity activity, FrameLayout bannerContainer, final AdManager.XinmiAdListener listener) {
                mContainer = bannerContainer;

                // A banner from an earlier call is taken out of the container passed this time and
                // destroyed before its replacement is built.
                if (bannerView != null) {
                    bannerContainer.removeView(bannerView);
                    bannerView.destroy();
                }

                UnifiedBannerADListener unifiedBannerADListener = new UnifiedBannerADListener() {
                    @Override
                    public void onNoAD(com.qq.e.comm.util.AdError error) {
                        // Failure text has the form "code:<code>,msg:<message>", or a fixed
                        // fallback when the SDK gives no error object.
                        String msg = error != null ? ("code:" + error.getErrorCode() + ",msg:" + error.getErrorMsg()) : "错误!";
                        listener.onAdFailed(msg);
                    }

                    @Override
                    public void onADClosed() {
                        listener.onAdDismissed();
                    }

                    @Override
                    public void onADClicked() {
                        listener.onAdClick();
                    }

                    @Override
                    public void onADLeftApplication() {
                        Logger.d(TAG, "onADLeftApplication");
                    }

                    @Override
                    public void onADReceive() {
                        listener.onAdReceive();
                    }

                    @Override
                    public void onADExposure() {
                        listener.onAdPresent();
                    }
                };
                bannerView = new UnifiedBannerView(activity, GDT_AD_BANNER_CODE_ID, unifiedBannerADListener);
                bannerView.setRefresh(35);
                // The banner is added to the container, sized by `getUnifiedBannerLayoutParams`,
                // before `loadAD`, so it already has its place on screen when the ad arrives.
                mContainer.addView(bannerView, getUnifiedBannerLayoutParams(activity));
                bannerView.loadAD();
            }


            // Makes the banner as wide as the screen, with a height of width / 6.4 rounded.
            private FrameLayout.LayoutParams getUnifiedBannerLayoutParams(Activity activity) {
                Point screenSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                // For example, a display 1080 px wide gives 1080 / 6.4 = 168.75, which rounds to a
                // banner 1080 × 169 px.
                return new FrameLayout.LayoutParams(screenSize.x,
                        Math.round(screenSize.x / 6.4f));
            }

            // Requests one native express ad of the given size for `codeId`. When it arrives it
            // replaces whatever `adContainer` held, and the view is kept in `nativeAdView` so the
            // next load or `close()` can destroy it.
            public void showNativeExpress(final Context context, final ViewGroup adContainer, int width, int height,
                                          String codeId, final AdManager.XinmiAdListener listener) {
                NativeExpressAD.NativeExpressADListener adListener = new NativeExpressAD.NativeExpressADListener() {
                    @Override
                    public void onNoAD(com.qq.e.comm.util.AdError error) {
                        Logger.d(TAG, "onNoAD");
                        String msg = error != null ? ("code:" + error.getErrorCode() + ",msg:" + error.getErrorMsg()) : "错误!";
                        listener.onAdFailed(msg);
                    }

                    @Override
                    public void onADLoaded(List<NativeExpressADView> list) {
                        Logger.d(TAG, "onADLoaded");
                        // 释放前一个展示的NativeExpressADView的资源
                        if (nativeAdView != null) {
                            nativeAdView.destroy();
                            nativeAdView = null;
                        }

                        // The container is emptied even when no ad came back, so an empty list
                        // leaves it blank without calling the listener.
                        adContainer.removeAllViews();
                        if (list == null || list.isEmpty()) {
                            return;
                        }
                        // Only the first view is used, matching the single ad requested below.
                        nativeAdView = list.get(0);
                        adContainer.addView(nativeAdView);
                        nativeAdView.render();
                    }

                    @Override
                    public void onADClosed(NativeExpressADView view) {
                        Logger.d(TAG, "onADClosed");
                        listener.onAdDismissed();
                        // The listener hears of the close first. The container is cleared and the
                        // reference dropped only if it still holds a view.
                        if (adContainer.getChildCount() > 0) {
                            adContainer.removeAllViews();
                            nativeAdView = null;
                        }
                    }

                    @Override
                    public void onRenderFail(NativeExpressADView view) {
                        Logger.d(TAG, "onRenderFail");
                    }

                    @Override
                    public void onADClicked(NativeExpressADView view) {
                        Logger.d(TAG, "onADClicked");
                        listener.onAdClick();
                    }

                    @Override
                    public void onADExposure(NativeExpressADView view) {
                        Logger.d(TAG, "onADExposure");
                        listener.onAdPresent();
                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView view) {
                        Logger.d(TAG, "onADLeftApplication");
                    }

                    @Override
                    public void onRenderSuccess(NativeExpressADView view) {
                        Logger.d(TAG, "onRenderSuccess");
                    }
                };
                // `width` and `height` are passed to the SDK unchanged as the ad size.
                ADSize adSize = new ADSize(width, height);
                NativeExpressAD nativeExpressAD = new NativeExpressAD(context.getApplicationContext(), adSize, codeId, adListener);

                nativeExpressAD.loadAD(1); // 加载一条广告
            }

            @Override
            public void showInterstitialAD(Activity activity) {
                // Only one interstitial exists per instance: a previous one is closed and
                // destroyed before the new request.
                if (iad != null) {
                    iad.close();
                    iad.destroy();
                    iad = null;
                }

                UnifiedInterstitialADListener adListener = new UnifiedInterstitialADListener() {
                    @Override
                    public void onADReceive() {
                        Logger.d(TAG, "onADReceive");
                        // `iad` is assigned below before `loadAD`, so by the time this callback
                        // runs it refers to the ad just loaded and is shown at once.
                        if (null != iad) {
                            iad.show();
                        }
                    }

                    @Override
                    public void onVideoCached() {
                        Logger.d(TAG, "onVideoCached");
                    }

                    @Override
                    public void onNoAD(com.qq.e.comm.util.AdError adError) {
                        if (null != adError) {
                            Logger.d(TAG, "onNoAD, code:"
                                    + adError.getErrorCode() + ", msg:" + adError.getErrorMsg());
                        } else {
                            Logger.d(TAG, "onNoAD");
                        }

                    }

                    @Override
                    public void onADOpened() {
                        Logger.d(TAG, "onADOpened");
                    }

                    @Override
                    public void onADExposure() {
                        Logger.d(TAG, "onADExposure");
                        // Each exposure is recorded in `SettingConfig`. A failed load, by
                        // contrast, is only logged.
                        SettingConfig.getInstance().setShowInterstitialAd();
                    }

                    @Override
                    public void onADClicked() {
                        Logger.d(TAG, "onADClicked");
                    }

                    @Override
                    public void onADLeftApplication() {
                        Logger.d(TAG, "onADLeftApplication");
                    }

                    @Override
                    public void onADClosed() {
                        Logger.d(TAG, "onADClosed");
                    }

                    @Override
                    public void onRenderSuccess() {
                    }

                    @Override
                    public void onRenderFail() {
                    }
                };

                // No caller listener is passed here, so the interstitial reports to no one but the
                // log and `SettingConfig`.
                iad = new UnifiedInterstitialAD(activity, GDT_AD_INTERSTITIAL_CODE_ID, adListener);

                // Video ads autoplay under policy value 1 and start muted.
                iad.setVideoOption(new VideoOption.Builder()
                        .setAutoPlayPolicy(1)
                        .setAutoPlayMuted(true) // 自动播放时为静音
                        .build());

                iad.loadAD();
            }

            @Override
            public void close() {
                // Releases in order: container, banner, native view, interstitial. An exception is
                // logged and skips the releases after it.
                try {
                    if (mContainer != null) {
                        mContainer.removeAllViews();
                        mContainer = null;
                    }
                    if (bannerView != null) {
                        bannerView.destroy();
                        bannerView = null;
                    }
                    if (nativeAdView != null) {
                        nativeAdView.destroy();
                        nativeAdView = null;
                    }
                    if (iad != null) {
                        iad.close();
                        iad.destroy();
                        iad = null;
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        };
        return instance;
    }


    /**
     * Loads one splash ad per instance. The constructor builds the SDK listener and immediately
     * fetches, and the ad is shown from the `onADLoaded` callback rather than straight away.
     */
    private static class AdGdtHelper {
        private final SplashADListener mGdtListener;
        private final AdManager.XinmiAdListener mListener;
        /**
         * Set by `fetchSplashAD` and cleared after a load or a no-ad result. A non-null value
         * tells `onADLoaded` that this fetch is still pending.
         */
        private SplashAD mSplashAD;

        public AdGdtHelper(final Activity activity, final ViewGroup adContainer,
                           final AdManager.XinmiAdListener listener, long duration) {
            mListener = listener;
            mGdtListener = new SplashADListener() {
                @Override
                public void onADDismissed() {
                    mListener.onAdDismissed();
                }

                @Override
                public void onNoAD(com.qq.e.comm.util.AdError error) {
                    String msg = error != null ? ("code:" + error.getErrorCode() + ",msg:" + error.getErrorMsg()) : "错误!";
                    mListener.onAdFailed(msg);
                    mSplashAD = null;
                }

                @Override
                public void onADPresent() {
                    mListener.onAdPresent();
                }

                @Override
                public void onADClicked() {
                    mListener.onAdClick();
                }

                @Override
                public void onADTick(long l) {
                    mListener.onAdTick(l);
                }

                @Override
                public void onADExposure() {

                }

                @Override
                public void onADLoaded(long expireTimestamp) {
                    Logger.d("SplashAD", "SplashADFetch expireTimestamp:" + expireTimestamp);
                    // Shows the ad only if the activity is neither finishing nor destroyed, since
                    // the container may no longer be on screen.
                    if (mSplashAD != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        mSplashAD.showAd(adContainer);
                    }
                    // Cleared whether or not the ad was shown, so a later load callback cannot
                    // show it again.
                    mSplashAD = null;
                }
            };
            // `duration` is narrowed from `long` to `int` for the SDK. A value above
            // `Integer.MAX_VALUE` would wrap around.
            fetchSplashAD(activity, (int) duration);
        }

        private void fetchSplashAD(Activity activity, int duration) {
            try {
                mSplashAD = new SplashAD(activity, GDT_AD_CODE_ID, mGdtListener, duration);
                // `fetchAdOnly` loads without displaying. Display happens in `onADLoaded` through
                // `showAd(adContainer)`.
                mSplashAD.fetchAdOnly();
            } catch (Exception e) {
                Logger.e(e);
            }
        }

    }


}
