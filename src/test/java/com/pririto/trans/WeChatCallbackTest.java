/*
 * Feeds WeChat SDK responses to the app's entry activities the way WeChat delivers them.
 * fromWeChat writes a response into a Bundle, sends it through MMessageActV2 and captures the
 * intent that gets started. That intent then launches WXPayEntryActivity or WXEntryActivity under
 * Robolectric. The test registers itself on the default EventBus to record the actions of posted
 * Events. It resets PayActivity's static order fields before each test because the pay callback
 * writes them.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.translate.xuedianba.wxapi.WXEntryActivity;
import android.translate.xuedianba.wxapi.WXPayEntryActivity;

import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.PayHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The WeChat SDK's result intents, sent through the SDK's own message channel, as WeChat sends them. */
@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    /**
     * The action of every Event received while the test is registered, in the order they arrived.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Event event) {
        events.add(event.getAction());
    }

    @Before
    public void setUp() {
        TestApp.agree();
        PayActivity.USER_VIP_ORDER_PAID_RESULT = false;
        PayActivity.USER_VIP_ORDER_NEED_REFRESH_FLAG = false;
        // Starting from zero means the later check for a value above 0 proves that the callback
        // set a paid time.
        PayActivity.USER_VIP_ORDER_PAID_SUCCESS_TIME = 0;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Cleared again so later tests never see a paid time left over from this one.
        PayActivity.USER_VIP_ORDER_PAID_SUCCESS_TIME = 0;
    }

    /** The intent that WeChat starts the entry activity with, carrying the response. */
    private static Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        // toBundle writes the response fields into the bundle, and the token entry is added next
        // to them.
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // send returns false if it could not start the entry activity. Robolectric only records
        // the start, so the intent is captured without running the activity.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(entry.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void paySuccessFlagsThePayPageAndPostsPaid() {
        PayResp resp = new PayResp();
        // An ERR_OK response with a prepay id is a successful payment.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.prepayId = "wx1";
        Intent intent = fromWeChat(WXPayEntryActivity.class, resp);

        // Building the activity with the captured intent is what makes it handle the response. The
        // checks then cover each effect: three PayActivity fields, PayHelper's VIP state, a "PAID"
        // event and the activity finishing.
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();

        assertTrue(PayActivity.USER_VIP_ORDER_PAID_RESULT);
        assertTrue(PayActivity.USER_VIP_ORDER_NEED_REFRESH_FLAG);
        assertTrue(PayActivity.USER_VIP_ORDER_PAID_SUCCESS_TIME > 0);
        assertTrue(PayHelper.isPayVip());
        assertTrue(events.contains("PAID"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedSignInEndsTheCallback() {
        SendAuth.Resp resp = new SendAuth.Resp();
        // A denied sign-in leaves the entry activity nothing to do but finish.
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        Intent intent = fromWeChat(WXEntryActivity.class, resp);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
    }
}
