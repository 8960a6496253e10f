/*
 * Checked exception that carries an error code and message, taken from a VoiceErrorCode or passed
 * in directly. Both constructors also build the Exception message as "code:<code>, message:<msg>",
 * so getMessage shows both parts.
 */
package com.pririto.trans.qcloudtts.exception;

import com.pririto.trans.qcloudtts.VoiceErrorCode;

public class TtsException extends Exception {

    private String errCode;
    private String errMsg;

    public TtsException(VoiceErrorCode voiceErrorCode) {
        super("code:"+voiceErrorCode.getErrCode()+", message:"+voiceErrorCode.getErrMsg());

        this.errCode = voiceErrorCode.getErrCode();
        this.errMsg = voiceErrorCode.getErrMsg();
    }

    public TtsException(String errCode, String errMsg) {
        super("code:"+errCode+", message:"+errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
