// Stand-in for the Umeng SMS SDK's check listener (com.umeng.sms.listener).
package com.umeng.sms.listener;

public interface UMSMSCheckListener {
    /**
     * @param ret JSON, "data"."verifyStatus": true when the code is the phone's last one
     */
    void checkCodeSuccess(String ret);

    void checkCodeFailed(int errCode, String errMsg);
}
