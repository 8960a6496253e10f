/*
 * Forwards analytics events to MobclickAgent, but only once BaseActivity.IsAgreePrivacy is true
 * and with a non-null Context; otherwise each call returns silently and the event is dropped. The
 * string constants are the event IDs callers pass in, with several sharing a vip_buy_success or
 * ad_ prefix to group related events. The overloads differ in payload: a numeric value, a map of
 * attributes, both, or none.
 */
package com.pririto.trans.bean;

import android.content.Context;
import android.text.TextUtils;

import com.pririto.trans.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengHelper {
    public static final String signature = "si";

    //语音转写
    public static final String speechRecognize = "speechRecognize";
    //语音合成
    public static final String speechTts = "speechTts";
    //音频评测
    public static final String speechEvaluator = "speechEvaluator";
    //百度Tts
    public static final String speechBaiduTts = "speechBaiduTts";
    //语音文件转文字
    public static final String speechFileTime = "speechFileTime";
    //VIP点击
    public static final String vip_buy_click = "vip_buy_click";
    //VIP成功
    public static final String vip_buy_success = "vip_buy_success";
    //翻译
    public static final String trans = "trans";

    /**
     * 小程序 点击量
     */
    public static final String weAppLiuyingClick = "weAppLiuyingClick";

    /**
     * 手机号登录
     */
    public static final String loginPhone = "loginPhone";

    public static final String loginWeChat = "loginWeChat";

    /**
     * App主动点击，比如设置页面的各种点击
     */
    public static final String appClick = "appClick";
    /**
     * 在线客服
     */
    public static final String serviceClick = "serviceClick";

    /**
     * 广告
     */
    public static final String ad_show = "ad_show";
    public static final String ad_fail = "ad_fail";
    public static final String ad_click = "ad_click";

    public static final String ad_click_confirm = "ad_click_confirm";
    public static final String ad_click_cancel = "ad_click_cancel";

    public static final String vip_buy_success_close_ad = "vip_buy_success_close_ad";
    public static final String vip_buy_success_en = "vip_buy_success_en";
    public static final String vip_buy_success_eva = "vip_buy_success_eva";
    public static final String vip_buy_success_gd = "vip_buy_success_gd";
    public static final String vip_buy_success_trans_more = "vip_buy_success_trans_more";

    /**
     * 分享点击
     */
    public static final String share_app = "share_app";

    public static void onEvent(Context cxt, String eventId, HashMap<String, String> map, int du) {
        // Sends the map together with the numeric value du through onEventValue. The privacy check
        // comes first, so no analytics call happens before consent.
        if (!BaseActivity.IsAgreePrivacy)
            return;
        if (null == cxt)
            return;
        MobclickAgent.onEventValue(cxt, eventId, map, du);
    }

    public static void onEvent(Context cxt, String eventId,
                               HashMap<String, Object> map) {
        if (!BaseActivity.IsAgreePrivacy)
            return;
        if (null == cxt)
            return;
        // Object-valued attributes go through onEventObject, with no numeric value.
        MobclickAgent.onEventObject(cxt, eventId, map);
    }

    public static void onEvent(Context cxt, String eventId, int du) {
        if (!BaseActivity.IsAgreePrivacy)
            return;
        if (null == cxt)
            return;
        // A counted value with no attributes: passes a null map to onEventValue.
        MobclickAgent.onEventValue(cxt, eventId, null, du);
    }

    /**
     * 统计点击行为
     */
    public static void onEvent(Context cxt, String eventId) {
        if (!BaseActivity.IsAgreePrivacy)
            return;
        if (null == cxt)
            return;
        // Only this overload also drops null or empty event IDs, via TextUtils.isEmpty.
        if(TextUtils.isEmpty(eventId))
            return;
        MobclickAgent.onEvent(cxt, eventId);
    }
}
