/*
 * Exercises PayActivity end to end in Robolectric against a StubServer started for each test, with
 * the payment SDKs reached only through the page's own buttons. Each test signs in (or stays
 * signed out), opens the page, taps through the buy sheet and checks toasts, the account's VIP
 * state and view visibility. Replies from the server and timed polling run on the main looper, so
 * waits advance its clock in steps while checking a condition. Static order flags on PayActivity
 * are reset around every test.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alipay.sdk.app.PayTask;
import com.pririto.trans.server.stub.StubServer;
import com.pririto.trans.view.BaseDialogFragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The VIP page against the backend stand-in, Alipay through its stand-in and WeChat through its SDK. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    /**
     * Account used both for signing in and for looking up the orders the server recorded under it.
     */
    private static final String TEL = "13800138000";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TestApp.agree();
        // PayActivity's order flags are static and so outlive any one activity; they are set to
        // known values here so that one test's payment state cannot leak into the next.
        AccountManager.getInstance().clear();
        PayActivity.USER_VIP_ORDER_PAID_SUCCESS_TIME = 0;
        PayActivity.USER_VIP_ORDER_PAID_RESULT = false;
        PayActivity.USER_VIP_ORDER_NEED_REFRESH_FLAG = false;
    }

    @After
    public void tearDown() {
        server.stop();
        PayActivity.USER_VIP_ORDER_PAID_SUCCESS_TIME = 0;
    }

    private static PayActivity openWithProducts() {
        // setup() drives create, start and resume. Two radio buttons appear only once the product
        // list has come back from the server, so the page is ready to buy.
        PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();
        RadioGroup products = activity.findViewById(R.id.productsGroupView);
        TestApp.waitFor(() -> products.getChildCount() == 2);
        return activity;
    }

    /** A tap after the page's too-fast guard (500 ms of wall-clock time) has let go. */
    private static void tap(PayActivity activity, int id) throws InterruptedException {
        TestApp.waitOutTapGuard();
        activity.findViewById(id).performClick();
    }

    /** Lets the page's clock run until the condition holds, in steps that give replies time to arrive. */
    private static void waitWhileClockRuns(BooleanSupplier condition) {
        TestApp.waitFor(() -> {
            // Each poll moves the paused main looper 100 ms forward, which runs any delayed tasks
            // that are due, such as the page's repeated order checks, before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void productsFillTheListAndRefusedPaymentsLeaveTheAccountAsItWas() throws Exception {
        TestApp.signIn(TEL, "secret1");
        PayActivity activity = openWithProducts();
        RadioGroup products = activity.findViewById(R.id.productsGroupView);
        assertEquals("1个月 12元", ((RadioButton) products.getChildAt(0)).getText().toString());
        assertEquals("12个月 98元", ((RadioButton) products.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) products.getChildAt(0)).isChecked());

        tap(activity, R.id.buyView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payModeLayout).getVisibility());

        // WeChat is not installed under Robolectric, so the page stops at a toast before any order
        // is created; the null order proves no request reached the server.
        tap(activity, R.id.wepayLayout);
        assertEquals("请先安装微信", toast());
        assertNull(server.lastOrderOf(TEL));

        // With no result status set for PayTask, the Alipay step ends cancelled after the order
        // has been created. The account must stay non-VIP and the button keeps its buy label.
        tap(activity, R.id.alipayLayout);
        waitWhileClockRuns(() -> "支付失败!支付已取消".equals(toast()));
        assertNotNull(server.lastOrderOf(TEL));
        assertFalse(AccountManager.getInstance().isVip());
        assertEquals(View.GONE, activity.findViewById(R.id.vipDesc).getVisibility());
        assertEquals("购买会员", ((TextView) activity.findViewById(R.id.buyView)).getText().toString());
    }

    @Test
    public void orderPaidOnTheServerMakesTheAccountVip() throws Exception {
        TestApp.signIn(TEL, "secret1");
        PayActivity activity = openWithProducts();
        // The status is set before the tap, so the PayTask run started by the Alipay button
        // reports it.
        PayTask.setNextResultStatusForTest("9000");
        tap(activity, R.id.buyView);
        tap(activity, R.id.alipayLayout);
        // A log line under the PayTask tag shows that the SDK call has returned and the page has
        // moved on to checking the order.
        TestApp.waitFor(() -> !ShadowLog.getLogsForTag("PayTask").isEmpty());
        // the backend hears of the payment only after the page has started asking for it
        long paidAt = SystemClock.uptimeMillis();
        // More than 2000 ms of looper time pass with the order still unpaid, so the page's check
        // has to repeat and pick up the later change rather than succeed on its first request.
        waitWhileClockRuns(() -> SystemClock.uptimeMillis() - paidAt > 2000);
        server.markOrderPaid(server.lastOrderOf(TEL));

        waitWhileClockRuns(() -> "开通会员成功!".equals(toast()));
        waitWhileClockRuns(() -> AccountManager.getInstance().isVip());
        // The success dialog is found under the tag that equals BaseDialogFragment's class name.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BaseDialogFragment.class.getName());
        assertEquals("会员开通成功!", ((TextView) dialog.getDialog().findViewById(R.id.custom_dialog_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vipDesc).getVisibility());
        assertEquals("会员继费", ((TextView) activity.findViewById(R.id.buyView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.payModeLayout).getVisibility());
    }

    @Test
    public void signedOutGoesToLoginAndComesBackToThePaySheet() throws Exception {
        // With nobody signed in, setup() already sends the user to LoginActivity and keeps the pay
        // sheet hidden.
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class).setup();
        PayActivity activity = controller.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.payModeLayout).getVisibility());

        // Signing in happens while the activity is stopped. restart() and resume() then make the
        // page check again and open the pay sheet on its own.
        controller.pause().stop();
        TestApp.signIn(TEL, "secret1");
        controller.restart().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payModeLayout).getVisibility());
    }

    @Test
    public void failedReloadSaysSo() throws Exception {
        TestApp.signIn(TEL, "secret1");
        PayActivity activity = openWithProducts();
        // With the server down the pull-to-refresh reload fails. The earlier two products must
        // stay in the list rather than being cleared.
        server.stop();
        ((SmartRefreshLayout) activity.findViewById(R.id.refreshLayout)).autoRefresh();
        waitWhileClockRuns(() -> "套餐信息获取失败".equals(toast()));
        assertEquals(2, ((RadioGroup) activity.findViewById(R.id.productsGroupView)).getChildCount());
    }

    @Test
    public void protocolLinkOpensThePageAndBackClosesTheSheetFirst() throws Exception {
        TestApp.signIn(TEL, "secret1");
        PayActivity activity = openWithProducts();
        TextView protocol = activity.findViewById(R.id.txtVipProtocol);
        Spanned text = (Spanned) protocol.getText();
        // Calls the first clickable span in the protocol text directly, as a tap on the link
        // would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(protocol);
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(activity, R.id.buyView);
        // The first back press closes the open pay sheet and leaves the activity running; only the
        // second one finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.payModeLayout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
