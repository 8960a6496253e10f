// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), a billing service that is not rebuilt:
// every payment answers unpaid (resultStatus 6001, user cancelled) unless a test's own call set
// another answer for the next payment.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String TAG = "PayTask";
    private static final String CANCELLED = "6001";

    private static volatile String sNextResultStatus;

    public PayTask(Activity activity) {
    }

    /**
     * Blocking; call it on a worker thread.
     *
     * @return resultStatus, memo and result
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // Shows nothing and sends nothing: the SDK shows the user a payment page, while here the
        // preset status or 6001 comes back.
        String status;
        synchronized (PayTask.class) {
            status = sNextResultStatus != null ? sNextResultStatus : CANCELLED;
            sNextResultStatus = null;
        }
        Log.i(TAG, "payV2 " + orderInfo + " -> " + status);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", CANCELLED.equals(status) ? "用户中途取消" : "");
        result.put("result", "");
        return result;
    }

    /**
     * For tests only: the resultStatus of the next payV2 call (once; then unpaid again).
     */
    public static void setNextResultStatusForTest(String resultStatus) {
        synchronized (PayTask.class) {
            sNextResultStatus = resultStatus;
        }
    }
}
