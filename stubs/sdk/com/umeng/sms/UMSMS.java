// Stand-in for the Umeng SMS verification SDK (com.umeng.sms.UMSMS). No SMS service here: a code is
// "sent" by writing it to the Android log (tag UMSMS), and a check passes only for the phone's last code.
// Answers come later on the main thread.
package com.umeng.sms;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.sms.listener.UMSMSCheckListener;
import com.umeng.sms.listener.UMSMSCodeListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMSMS {
    private static final String TAG = "UMSMS";

    private static final SecureRandom sRandom = new SecureRandom();
    // phone -> last code sent
    private static final Map<String, String> sCodes = new HashMap<>();

    /**
     * Makes a 6-digit code for phone and sends it.
     */
    public static void getVerificationCode(String phone, String templateId, UMSMSCodeListener listener) {
        String code = String.format(Locale.US, "%06d", sRandom.nextInt(1000000));
        synchronized (sCodes) {
            sCodes.put(phone, code);
        }
        Log.i(TAG, "phone=" + phone + " code=" + code + " template=" + templateId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.getCodeSuccess("{\"success\":true}");
            }
        });
    }

    /**
     * Only checkCodeSuccess is ever called, even for a wrong code (verifyStatus false), where the
     * SDK can also answer through checkCodeFailed.
     */
    public static void commitVerificationCode(String phone, String code, UMSMSCheckListener listener) {
        boolean verified;
        synchronized (sCodes) {
            String last = sCodes.get(phone);
            verified = last != null && last.equals(code);
        }
        String ret = "{\"success\":true,\"data\":{\"verifyStatus\":" + verified + "}}";
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.checkCodeSuccess(ret);
            }
        });
    }
}
