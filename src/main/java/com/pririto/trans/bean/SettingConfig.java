/*
 * Keeps the app's persistent settings in one private SharedPreferences store, reached through a
 * lazily created singleton. init must run with a Context before anything is read or written. Many
 * getters check for a missing store and fall back to a default, while the rest, and several
 * setters, use the store directly. Values cover VIP rank, agreement prompts, speech engine choices
 * pushed from a server config, a per-day evaluation counter and once-a-day ad timing. Each key is
 * held as a string constant beside its accessors.
 */
package com.pririto.trans.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pririto.trans.DataHelper;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class SettingConfig {
    //保存设置用
    private SharedPreferences mSettings;

    /**
     * The single shared instance; it is created on the first getInstance call and never replaced.
     */
    private static SettingConfig instance;

    private SettingConfig() {
    }

    /**
     * Reads the field into a local first so the common case returns without locking. Only when it
     * is still null does it lock and check again, so concurrent first callers all get the same
     * object.
     */
    public static SettingConfig getInstance() {
        SettingConfig ins = instance;
        if (ins != null)
            return ins;
        synchronized (SettingConfig.class) {
            if (instance == null) {
                instance = new SettingConfig();
            }
            return instance;
        }
    }

    /**
     * Must run before any method that writes through mSettings without a null check. Calling it
     * again rebinds to the same named file in private mode.
     */
    public void init(Context context) {
        mSettings = context
                .getSharedPreferences("android.translate.xuedianba",
                        Context.MODE_PRIVATE);
    }

    public SharedPreferences getSettings() {
        return mSettings;
    }

    /**
     * Builds one line of the form brand/device/model/build-id; sdk/release/incremental from
     * android.os.Build, using no stored state, so it works before init.
     */
    public static String getPhoneDeviceDetail() {
        return String.format("%s/%s/%s/%s; %s/%s/%s", Build.BRAND, Build.DEVICE, Build.MODEL, Build.ID,
                Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL);
    }

    public static final String PhoneDeviceId = "PhoneDeviceId";

    /**
     * 获取当前手机的DeviceId
     *
     * @return 返回的可能为null
     */
    public String getPhoneDeviceId() {
        // Null both before init and when nothing was ever stored under this key.
        SharedPreferences sp = mSettings;
        if (sp == null)
            return null;
        return sp.getString(PhoneDeviceId, null);
    }

    public static final String PhoneSimSerial = "PhoneSimSerial";

    /**
     * 获取当前手机的Sim卡的序列号
     *
     * @return 返回的可能为null
     */
    public String getPhoneSimSerial() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return null;
        return sp.getString(PhoneSimSerial, null);
    }

    public static final String XinmiDeviceId1 = "XinmiDeviceId1";

    /**
     * 获取保存的XinmiDeviceId1
     *
     * @return 返回的可能为null
     */
    public String getXinmiDeviceId1() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return null;
        return sp.getString(XinmiDeviceId1, null);
    }

    public static final String XinmiDeviceId2 = "XinmiDeviceId2";

    /**
     * 获取保存的XinmiDeviceId2
     *
     * @return 返回的可能为null
     */
    public String getXinmiDeviceId2() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return null;
        return sp.getString(XinmiDeviceId2, null);
    }

    /**
     * Writes into the caller's map, replacing any existing model or osversion entries.
     */
    public void addDeviceInfo(Map<String, Object> parameters) {
        parameters.put("model", Build.MODEL);
        parameters.put("osversion", Build.VERSION.RELEASE);
    }

    public static final String LastInstallVersion = "LAST_INSTALL_VERSION";

    public static final String VIP_GRADE = "vip_grade";

    /**
     * 获取当前的VIP等级记录
     *
     * @return 非VIP用户为0
     */
    public int getVipRank() {
        // Returns 0 before init or when nothing is stored, which isVip reads as not a VIP.
        SharedPreferences sp = mSettings;
        if (sp == null)
            return 0;
        return sp.getInt(VIP_GRADE, 0);
    }

    public void setVipRank(int rank) {
        mSettings.edit().putInt(VIP_GRADE, rank).apply();
    }

    public void setVipRank(int rank, String endTime) {
        // Both keys go into one editor, so rank and end time are applied together.
        mSettings.edit()
                .putInt(VIP_GRADE, rank)
                .putString(VIP_END_TIME, endTime)
                .apply();
    }

    public boolean isVip() {
        // Any positive rank counts as VIP; zero or a negative rank does not.
        return getVipRank() > 0;
    }

    public static final String VIP_END_TIME = "VIP_END_TIME";

    /**
     * 获取VIP的结束时间
     */
    public String getVipEndTime() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return null;
        return sp.getString(VIP_END_TIME, null);
    }

    private static final String isGetOldVipSuccess = "isGetOldVipSuccess";

    /**
     * 是否成功获取了旧的VIP信息
     */
    public boolean isGetOldVipSuccess() {
        SharedPreferences sp = mSettings;
        return sp.getBoolean(isGetOldVipSuccess, false);
    }

    public void setGetOldVipSuccess() {
        mSettings.edit()
                .putBoolean(isGetOldVipSuccess, true)
                .apply();
    }

    private static final String isSyncOldVipSuccess = "isSyncOldVipSuccess";

    /**
     * 是否成功同步了旧的VIP信息给新的VIP信息
     */
    public boolean isSyncOldVipSuccess() {
        SharedPreferences sp = mSettings;
        return sp.getBoolean(isSyncOldVipSuccess, false);
    }

    public void clearOldVipInfo() {
        // In one batch, this marks the old-to-new sync as done and deletes rank and end time.
        // Afterwards isVip returns false and getVipEndTime returns null until setVipRank runs
        // again.
        mSettings.edit()
                .putBoolean(isSyncOldVipSuccess, true)
                .remove(VIP_GRADE)
                .remove(VIP_END_TIME)
                .apply();
    }

    private static final String LAST_INTERSTITIAL_AD_TIME = "LAST_INTERSTITIAL_AD_TIME";

    public static final String TIMES = "times";

    public int getShowTimes() {
        return mSettings.getInt(TIMES, 0);
    }

    public void setTransCount(int value) {
        mSettings.edit().putInt("transCount", value).apply();
    }

    public int getTransCount() {
        return mSettings.getInt("transCount", 0);
    }

    public void setSignCheckVersion(int value) {
        mSettings.edit().putInt("seck", value).apply();
    }

    public int getSignCheckVersion() {
        return mSettings.getInt("seck", 0);
    }

    private static final String APP_AGREEMENT = "APP_AGREEMENT";
    private static final int APP_AGREEMENT_CURRENT = 1;

    /**
     * 是否需要显示应用协议提示框
     */
    public boolean needShowAppAgreement() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return true;
        // A stored value below the current agreement version means the prompt is due. Nothing
        // stored reads as 0, so 0 < 1 shows it; once completed, 1 < 1 is false. Raising
        // APP_AGREEMENT_CURRENT would make it due again for everyone.
        return (sp.getInt(APP_AGREEMENT, 0) < APP_AGREEMENT_CURRENT);
    }

    /**
     * 设置应用协议是否已完成
     */
    public void setShowAppAgreementComplete(boolean showSplash) {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;

        // Passing false stores 0, which makes needShowAppAgreement return true again.
        int value = 0;
        if (showSplash)
            value = APP_AGREEMENT_CURRENT;


        // commit writes synchronously, so the flag is on disk before this returns; its boolean
        // result is not used.
        sp.edit()
                .putInt(APP_AGREEMENT, value)
                .commit();
    }

    private static final String MOBSDK_AGREEMENT = "MOBSDK_AGREEMENT";
    private static final int MOBSDK_AGREEMENT_CURRENT = 1;

    public boolean needShowMobPrivacyAgreement() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return true;
        // Same versioned rule as the app agreement, kept under a separate key.
        return (sp.getInt(MOBSDK_AGREEMENT, 0) < MOBSDK_AGREEMENT_CURRENT);
    }

    public void setShowMobPrivacyAgreementComplete() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;
        sp.edit()
                .putInt(MOBSDK_AGREEMENT, MOBSDK_AGREEMENT_CURRENT)
                .apply();
    }

    public static final String SETTING_CONFIG_VERSION = "SETTING_CONFIG_VERSION";
    //当前配置版本
    public static final int SETTING_CONFIG_VERSION_CURRENT = 1;

    private static final String ISE_LAST_DAY = "ISE_LAST_DAY";
    private static final String ISE_COUNT = "ISE_COUNT";

    public void setSysConfig(DataHelper.SysConfig data) {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;

        if (data == null)
            return;

        // A zero from the server for any engine or record mode means unset and is replaced by the
        // TtsHelper default. For example, ars 0 with tts 2 applies the default recognizer and
        // engine 2.
        int nArs = data.ars == 0 ? TtsHelper.DefaultArsEngine : data.ars;
        int nTts = data.tts == 0 ? TtsHelper.DefaultTtsEngine : data.tts;
        int nRecordMode = data.click == 0 ? TtsHelper.DefaultArsRecordMode : data.click;
        // The engines are applied in memory before the same values are persisted, so getArsEngine
        // and getTtsEngine later return what was applied.
        TtsHelper.setEngine(nArs, nTts, nRecordMode);

        // A null URL passed to putString removes that key, so the matching getter falls back to
        // its built-in prefix.
        sp.edit()
                .putInt(ENGINE_ARS, nArs)
                .putInt(ENGINE_TTS, nTts)
                .putString(YOUDAO_HEAD, data.youdaoUrl)
                .putString(CIBA_HEAD, data.cibaUrl)
                .putInt(ENGINE_ARS_RECORD_MODE, nRecordMode)
                .apply();
    }

    private static final String ENGINE_ARS = "ENGINE_ARS";
    private static final String ENGINE_TTS = "ENGINE_TTS";

    /**
     * The caller supplies the default, which is returned before init or when setSysConfig has
     * never stored a value.
     */
    public int getArsEngine(int defaultValue) {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return defaultValue;
        return sp.getInt(ENGINE_ARS, defaultValue);
    }

    public int getTtsEngine(int defaultValue) {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return defaultValue;
        return sp.getInt(ENGINE_TTS, defaultValue);
    }

    private static final String ENGINE_ARS_RECORD_MODE = "ENGINE_ARS_RECORD_MODE";

    public int getArsRecordMode(int defaultValue) {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return defaultValue;
        return sp.getInt(ENGINE_ARS_RECORD_MODE, defaultValue);
    }

    private static final String YOUDAO_HEAD = "youdao_head";

    public String getYoudaoHead() {
        // The built-in prefix is returned both before init and when no server value is stored.
        SharedPreferences sp = mSettings;
        if (sp == null)
            return "http://fanyi.youdao.com/openapi.do?keyfrom=YOUR_KEYFROM&key=YOUR_API_KEY&type=data&only=dict&doctype=json&version=1.1&q=";
        return sp.getString(YOUDAO_HEAD, "http://fanyi.youdao.com/openapi.do?keyfrom=YOUR_KEYFROM&key=YOUR_API_KEY&type=data&only=dict&doctype=json&version=1.1&q=");
    }

    private static final String CIBA_HEAD = "ciba_head";

    /**
     * 获取爱词霸的链接前缀
     */
    public String getCibaHead() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return "http://m.iciba.com/";
        return sp.getString(CIBA_HEAD, "http://m.iciba.com/");
    }

    /**
     * The stored count only belongs to the day of ISE_LAST_DAY. If that stamp is missing or not
     * today, the count reads as 0, which resets the daily tally without clearing storage.
     */
    private int getTodayIseCount() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return 0;
        long lastTime = sp.getLong(ISE_LAST_DAY, 0);
        if (0 != lastTime && TimeUtils.isToday(lastTime)) {
            return sp.getInt(ISE_COUNT, 0);
        }
        return 0;
    }

    public void increaseTodayIseCount() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;
        // Worked case: a stamp from yesterday with count 5 gives 0 here, so 1 is stored and the
        // stamp moves to now. A stamp from today with count 2 stores 3 and keeps the stamp.
        int counter = getTodayIseCount();
        counter++;
        SharedPreferences.Editor editor = sp.edit();

        long lastTime = sp.getLong(ISE_LAST_DAY, 0);
        // The stamp is only refreshed when a new day starts, so it marks the first use of the day.
        if (0 == lastTime || !TimeUtils.isToday(lastTime)) {
            editor.putLong(ISE_LAST_DAY, System.currentTimeMillis());
        }
        editor.putInt(ISE_COUNT, counter).apply();
    }

    public boolean isTodayIseFree() {
        // Free for the first three uses per day. Counts 0, 1 and 2 pass; after the third increase
        // the count is 3 and this returns false.
        return getTodayIseCount() < 3;
    }

    /**
     * Dates are compared as yyyy-MM-dd text; Locale.US keeps the digits ASCII so stored and
     * freshly formatted strings match.
     */
    private static final DateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * The ad is due at most once per calendar day. This is true when no date was ever stored or
     * the stored date differs from today, and false before init or when formatting fails.
     */
    public boolean needShowInterstitialAd() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return false;
        try {
            String old = sp.getString(LAST_INTERSTITIAL_AD_TIME, null);
            if (old == null)
                return true;
            String today = TimeUtils.getNowString(DEFAULT_FORMAT);
            return !old.equals(today);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records today's date string, which needShowInterstitialAd compares against.
     */
    public void setShowInterstitialAd() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;
        try {
            String today = TimeUtils.getNowString(DEFAULT_FORMAT);
            sp.edit()
                    .putString(LAST_INTERSTITIAL_AD_TIME, today)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String AdShowStartTime = "AdShowStartTime";

    /**
     * 获取广告显示的时间
     */
    public long getAdShowStartTime() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return 0;
        try {
            // getLong throws ClassCastException if the key holds another type. That and any other
            // failure read as 0, the same as never recorded.
            return sp.getLong(AdShowStartTime, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setAdShowStartTime() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;
        try {
            sp.edit()
                    .putLong(AdShowStartTime, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String AdPersonalizedState = "AdPersonalizedState";

    /**
     * 是否可用个性化推荐
     *
     * @return true表示可以个性化广告
     */
    public boolean adPersonalizedStateEnable() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return true;
        try {
            // Stored as 1 or 0. A missing key defaults to 1, so personalization is on until turned
            // off, and any non-zero value counts as enabled.
            int s = sp.getInt(AdPersonalizedState, 1);
            return s != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setAdPersonalizedState(boolean state) {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;
        try {
            sp.edit()
                    .putInt(AdPersonalizedState, state ? 1 : 0)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String AdShakable = "AdShakable";

    /**
     * 是否可以支持摇一摇获取广告
     *
     * @return true表示可以摇一摇获取
     */
    public boolean adShakableEnable() {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return true;
        try {
            // Same int encoding and enabled-by-default rule as the personalization flag.
            int s = sp.getInt(AdShakable, 1);
            return s != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setAdShakable(boolean enable) {
        SharedPreferences sp = mSettings;
        if (sp == null)
            return;
        try {
            sp.edit()
                    .putInt(AdShakable, enable ? 1 : 0)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean needAdCloseJump2VipView() {
        // Returns false regardless of stored settings.
        return false;
    }


}
