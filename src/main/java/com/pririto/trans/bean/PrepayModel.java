/*
 * Gson maps the server's lower-case JSON keys onto these fields through SerializedName. Keys
 * absent from a response leave their fields null.
 */
package com.pririto.trans.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Prepay data of an order: the WeChat pay fields (v2/Unifiedorder) or the Alipay order string
 * (v2/AlipayOrder).
 */
public class PrepayModel {

    @SerializedName("prepayid")
    private String prepayid;
    /**
     * package is a Java keyword, so the field is named packageX and the annotation maps it.
     */
    @SerializedName("package")
    private String packageX;
    @SerializedName("noncestr")
    private String noncestr;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("paysign")
    private String paysign;
    @SerializedName("alipayinfo")
    private String alipayinfo;

    public String getPrepayId() {
        return prepayid;
    }

    public String getPackageX() {
        return packageX;
    }

    public String getNonceStr() {
        return noncestr;
    }

    public String getTimeStamp() {
        return timestamp;
    }

    public String getPaySign() {
        return paysign;
    }

    public String getAlipayInfo() {
        return alipayinfo;
    }
}
