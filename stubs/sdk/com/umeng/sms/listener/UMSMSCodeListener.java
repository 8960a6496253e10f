// Stand-in for the Umeng SMS SDK's code listener (com.umeng.sms.listener).
package com.umeng.sms.listener;

public interface UMSMSCodeListener {
    /**
     * @param ret JSON, "success": true when the code was sent
     */
    void getCodeSuccess(String ret);

    void getCodeFailed(int errCode, String errMsg);
}
