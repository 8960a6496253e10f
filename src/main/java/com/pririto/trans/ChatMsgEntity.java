/*
 * One record in the dialog, favorites and dictionary lists: display text, optional voice text, a
 * language or recognition code, and a database id. BaseApplication.read uses glCode and name to
 * choose a voice. canEvaluateFavorite uses the same code, or content detection when the code is
 * missing.
 */
package com.pririto.trans;

import android.text.TextUtils;

import com.pririto.trans.speech.TtsHelper;

/**
 * 对话、收藏和词典列表中的一条记录
 */
public class ChatMsgEntity {
    private String name;
    private String date;
    private String message;
    private String voiceMessage;
    // 语言代码(zh, en...)或识别代码(mandarin, en_us...), 可为空
    private String glCode;
    // true 为收到的消息(翻译结果)
    private boolean isComMsg;
    /**
     * Stays 0 until SetDbId is called.
     */
    private long dbId;

    public ChatMsgEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getVoiceMessage() {
        return voiceMessage;
    }

    public void setVoiceMessage(String voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

    public String getGlCode() {
        return glCode;
    }

    public void setGlCode(String glCode) {
        this.glCode = glCode;
    }

    public boolean isComMsg() {
        return isComMsg;
    }

    public void setIsComMsg(boolean isComMsg) {
        this.isComMsg = isComMsg;
    }

    public long GetDbId() {
        return dbId;
    }

    public void SetDbId(long dbId) {
        this.dbId = dbId;
    }

    /**
     * 中文或英文内容可以评测发音, 并有慢速朗读(英文)或方言朗读(中文)菜单; 没有语言代码时按内容判断
     */
    public boolean canEvaluateFavorite() {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        // Only a null code triggers content detection. A non-null code that matches none of the
        // four values below gives false, whereas read treats an empty code the same as null.
        if (glCode == null) {
            int sourceType = BaseApplication.GetSourceType(message);
            // For example, "hello" gives 0 and is accepted, while "123" gives -1 and is rejected.
            return sourceType == 0 || sourceType == 1;
        }
        return "zh".equals(glCode) || "en".equals(glCode)
                || TtsHelper.RECOGNIZE_CODE_MANDARIN.equals(glCode)
                || TtsHelper.RECOGNIZE_CODE_EN.equals(glCode);
    }
}
