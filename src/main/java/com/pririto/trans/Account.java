/*
 * Holds the signed-in user's profile as Gson maps it from the server's JSON keys, and derives
 * membership and WeChat-binding state from those fields. isVip combines the member flag with the
 * end time, which getVipEndMillsTime parses into epoch milliseconds. That parse falls back to 0,
 * so an empty or malformed end time always reads as expired. After construction only the session
 * value can change, through setUserSecretKey.
 */
package com.pririto.trans;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 登录账号. JSON 字段名与 AccountManager 保存的键相同
 */
public class Account {

    /**
     * 会员信息
     */
    public static class VipInfo {
    }

    @SerializedName("userid")
    private String userId;
    @SerializedName("xmid")
    private String xmid;
    /**
     * The JSON key "session" lands in userSecretKey, and the constructor's sessionKey parameter
     * fills the same field.
     */
    @SerializedName("session")
    private String userSecretKey;
    @SerializedName("tel")
    private String tel;
    @SerializedName("unionid")
    private String unionId;
    @SerializedName("niname")
    private String nickname;
    @SerializedName("ismember")
    private int ismember;
    @SerializedName("usertype")
    private int usertype;
    @SerializedName("starttime")
    private String vipStartTime;
    @SerializedName("endtime")
    private String vipEndTime;

    public Account(String userId, String xmid, String sessionKey, String tel, String unionId, String nickname,
                   int ismember, int usertype, String vipStartTime, String vipEndTime) {
        this.userId = userId;
        this.xmid = xmid;
        this.userSecretKey = sessionKey;
        this.tel = tel;
        this.unionId = unionId;
        this.nickname = nickname;
        this.ismember = ismember;
        this.usertype = usertype;
        this.vipStartTime = vipStartTime;
        this.vipEndTime = vipEndTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getXmid() {
        return xmid;
    }

    public String getUserSecretKey() {
        return userSecretKey;
    }

    public void setUserSecretKey(String userSecretKey) {
        this.userSecretKey = userSecretKey;
    }

    public String getTel() {
        return tel;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getUserType() {
        return usertype;
    }

    public String getVipStartTime() {
        return vipStartTime;
    }

    public String getVipEndTime() {
        return vipEndTime;
    }

    /**
     * 会员且有效期未过
     */
    public boolean isVip() {
        // Both conditions must hold: ismember must be exactly 1, and the end time must be strictly
        // later than now. For example, ismember 1 with an unparseable end time gives 0, which is
        // never after the current time, so the result is false.
        return ismember == 1 && getVipEndMillsTime() > System.currentTimeMillis();
    }

    /**
     * 会员结束时间(毫秒), 为空或无法解析时为0
     */
    public long getVipEndMillsTime() {
        if (TextUtils.isEmpty(vipEndTime)) {
            return 0;
        }
        try {
            // A new formatter is built on every call, so no formatter state is shared between
            // callers. The time is read in the device's default time zone. Text the pattern cannot
            // read from its start throws ParseException and yields 0.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(vipEndTime);
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public boolean isWechatBind() {
        // WeChat binding is judged only by a non-empty unionId; no other field is consulted.
        return !TextUtils.isEmpty(unionId);
    }
}
