/*
 * Process-wide startup and static helpers. onCreate restores settings and the account, replays the
 * saved speech engine choice into TtsHelper and registers the slide-back ActivityHelper. It starts
 * the analytics and ad SDKs only if the privacy agreement was accepted earlier. The remaining
 * static helpers check the network, guess a text's language, read a ChatMsgEntity aloud, open the
 * app market and share the app. They reach the application through mInstance, which stays null
 * until onCreate runs.
 */
package com.pririto.trans;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.translate.xuedianba.R;

import com.iflytek.sparkchain.core.SparkChain;
import com.iflytek.sparkchain.core.SparkChainConfig;
import com.oubowu.slideback.ActivityHelper;
import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;
import com.umeng.commonsdk.UMConfigure;

public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";

    // 讯飞 SparkChain
    private static final String IFLY_APP_ID = "YOUR_IFLY_APP_ID";
    private static final String IFLY_API_KEY = "YOUR_IFLY_API_KEY";
    private static final String IFLY_API_SECRET = "YOUR_IFLY_API_SECRET";

    // 友盟渠道
    private static final String UMENG_CHANNEL = "official";

    /**
     * Assigned once in onCreate; getContext returns null and isNetOk returns false before that.
     */
    public static BaseApplication mInstance;

    private static ActivityHelper mActivityHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // SettingConfig is initialised first because the lines below read the agreement flag and
        // the engine settings from it.
        SettingConfig.getInstance().init(this);
        AccountManager.getInstance().init(this);
        Logger.init(this);

        // 已同意过隐私政策的用户不再弹出协议
        BaseActivity.IsAgreePrivacy = !SettingConfig.getInstance().needShowAppAgreement();

        // 恢复服务端下发的语音引擎配置
        SettingConfig config = SettingConfig.getInstance();
        // Each TtsHelper default is passed as the fallback argument of its SettingConfig getter.
        TtsHelper.setEngine(config.getArsEngine(TtsHelper.DefaultArsEngine),
                config.getTtsEngine(TtsHelper.DefaultTtsEngine),
                config.getArsRecordMode(TtsHelper.DefaultArsRecordMode));

        mActivityHelper = new ActivityHelper();
        // The helper is registered for the lifecycle callbacks of every activity in the process;
        // getActivityHelper hands out this instance.
        registerActivityLifecycleCallbacks(mActivityHelper);

        // 首次运行在用户同意协议后由协议框初始化
        if (BaseActivity.IsAgreePrivacy) {
            initSdk(true);
        }
    }

    public static Context getContext() {
        return mInstance;
    }

    public static ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    /**
     * 同意隐私政策后初始化统计和广告SDK
     *
     * @param onAppStart 应用启动时(已同意过)为true, 协议框同意时为false
     */
    public void initSdk(boolean onAppStart) {
        Logger.d(TAG, "initSdk onAppStart=" + onAppStart);
        // Both the analytics and the ad SDK are initialised on every call; onAppStart only appears
        // in the log.
        UMConfigure.init(this, AppConfig.UMENG_APP_ID, UMENG_CHANNEL,
                UMConfigure.DEVICE_TYPE_PHONE, AppConfig.UMENG_SECRET);
        AppConfig.initAdSdk(this);
    }

    /**
     * 初始化讯飞语音SDK, 须在创建识别对象之前调用
     */
    public void IFlyInit() {
        int ret = SparkChain.getInst().init(getApplicationContext(), SparkChainConfig.builder()
                .appID(IFLY_APP_ID)
                .apiKey(IFLY_API_KEY)
                .apiSecret(IFLY_API_SECRET));
        // A nonzero return from SparkChain init is only logged, and callers carry on as if init
        // had succeeded.
        if (ret != 0) {
            Logger.e(TAG, "SparkChain init failed: " + ret);
        }
    }

    public void IFlyunInit() {
        SparkChain.getInst().unInit();
    }

    public static boolean isNetOk() {
        // Returns false when the application has not been created, when there is no connectivity
        // service, or when there is no connected active network.
        if (mInstance == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) mInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 判断文本语言
     *
     * @return 1 含有汉字(中文), 0 含有拉丁字母(英文等), -1 无法判断
     */
    public static int GetSourceType(String text) {
        // A single pass over the text. The first CJK ideograph returns 1 at once, so "hello 你好"
        // gives 1; Latin letters only set a flag, which is checked at the end.
        if (TextUtils.isEmpty(text)) {
            return -1;
        }
        boolean latin = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return 1;
            }
            // 基本拉丁字母及其扩展(带重音的字母)
            if (c < 0x250 && Character.isLetter(c)) {
                latin = true;
            }
        }
        return latin ? 0 : -1;
    }

    /**
     * 用记录的语言朗读: glCode 可为语言代码、识别代码或空(按内容判断); 粤语用粤语发音人
     */
    public static void read(TtsHelper reader, ChatMsgEntity entity, boolean alert) {
        if (reader == null || entity == null || TextUtils.isEmpty(entity.getMessage())) {
            return;
        }
        String text = entity.getMessage();
        String glCode = entity.getGlCode();
        // 粤语译文的语言代码为 zh, 与自动朗读一样按名称选粤语发音人
        if (TtsHelper.RECOGNIZE_CODE_CANTONESE.equals(glCode)
                || TtsHelper.Language.LYueYu.code.equals(glCode)
                || TtsHelper.Language.LYueYu.name.equals(entity.getName())) {
            reader.read(TtsHelper.ZhFangYanCode[0], text, 0);
            return;
        }

        String lang;
        // With no code, only text judged Latin (0) reads as "en"; Chinese (1) and undecidable text
        // (-1) both read as "zh".
        if (TextUtils.isEmpty(glCode)) {
            lang = GetSourceType(text) == 0 ? "en" : "zh";
        } else if (TtsHelper.RECOGNIZE_CODE_MANDARIN.equals(glCode)
                || TtsHelper.RECOGNIZE_CODE_HENANESE.equals(glCode)) {
            lang = "zh";
        } else if (TtsHelper.RECOGNIZE_CODE_EN.equals(glCode)) {
            lang = "en";
        } else {
            // Any other code, such as a plain language code, is passed to the reader unchanged.
            lang = glCode;
        }
        reader.read(text, lang, alert);
    }

    /**
     * 打开应用市场的本应用页面
     */
    public static void gotoMarket(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // NEW_TASK is added to the intent. When no app handles the market link, the exception
            // is caught and a toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e);
            BaseActivity.toast(activity, "没有找到应用市场");
        }
    }

    /**
     * 以文本分享本应用
     */
    public static void shareApp(Activity activity) {
        if (activity == null) {
            return;
        }
        String appName = activity.getString(R.string.app_name);
        // The share text joins the app name and the package name, so it stays correct for any
        // build's package.
        String text = "推荐你使用" + appName + "，下载地址：http://a.app.qq.com/o/simple.jsp?pkgname="
                + activity.getPackageName();
        ShareHelper.shareToOther(activity, "分享" + appName, text);
    }
}
