/*
 * Shared helpers for the Robolectric tests. They put the app into a consented or signed-in state,
 * and they poll the main looper while StubServer's replies arrive on background threads. waitFor
 * is the core: toastAfter and typePhoneAndCode are built on it. smsCode reads codes back from the
 * lines logged under the UMSMS tag.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.translate.xuedianba.R;
import android.view.View;
import android.widget.EditText;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.server.BaseRequest;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the states a user reaches by hand, and waiting for replies that the
 * backend stand-in sends on other threads.
 */
public final class TestApp {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private TestApp() {
    }

    /** Consent as the agreement dialog stores it on "同意". */
    public static void agree() {
        // Sets both the stored setting and the static flag, matching what the dialog's agree
        // button leaves behind.
        SettingConfig.getInstance().setShowAppAgreementComplete(true);
        BaseActivity.IsAgreePrivacy = true;
    }

    /** Registers the phone on the server, then signs it in as LoginActivity does. */
    public static Account signIn(String tel, String password) throws Exception {
        Map<String, Object> map = DataHelper.createBaseParamMap();
        map.put("tel", tel);
        // The nickname uses the phone number from index 7 onward, so "13800001234" gives the
        // suffix "1234". A number shorter than seven characters makes substring throw.
        map.put("niname", "用户" + tel.substring(7));
        map.put("password", password);
        // execute() runs the call synchronously on the test thread. The data field of the body is
        // decoded into an Account and passed to AccountManager.update before it is returned.
        DataHelper.ResultData<String> ret = LoginActivity.createApiService()
                .register(BaseRequest.create(null, map)).execute().body();
        Account account = BaseRequest.decode(ret.data, Account.class);
        AccountManager.getInstance().update(account);
        return account;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is taken once. The condition is checked before the deadline, so a condition
        // that already holds returns at once without idling the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs whatever is posted to the main looper, then sleeps 20 ms so
            // background threads can move on before the next check.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Types text into the EditText with this id under root. */
    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Runs the action, then waits for the toast it shows and returns its text. */
    public static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last SMS code that the UMSMS stand-in logged for this phone. */
    public static String smsCode(String phone) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMSMS")) {
            // The trailing space stops one number from matching a longer number that starts with
            // it.
            if (item.msg.startsWith("phone=" + phone + " ")) {
                // Takes the six characters that follow "code=". The loop keeps overwriting, so the
                // last matching line wins and a resent code replaces the earlier one. The result
                // is null if nothing matched.
                code = item.msg.split("code=")[1].substring(0, 6);
            }
        }
        return code;
    }

    /** On a phone + SMS code form under root: types the phone, has a code sent and types it in. */
    public static void typePhoneAndCode(View root, String phone) {
        type(root, R.id.phoneedit, phone);
        // A code must have been sent, shown by this exact toast, before it is read from the log.
        assertEquals("验证码已经发送", toastAfter(() -> root.findViewById(R.id.btn_get_code).performClick()));
        type(root, R.id.codeedit, smsCode(phone));
    }

    /** Lets the next tap pass BaseActivity.isTapTooFast, which reads the wall clock (500 ms). */
    public static void waitOutTapGuard() {
        try {
            // 510 ms clears the 500 ms guard with a 10 ms margin.
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
