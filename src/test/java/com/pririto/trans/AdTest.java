/*
 * Robolectric tests for the ad slots: the splash poster, the main screen's banner row with one of
 * three house ads, and that a VIP account sees neither. Every test first starts StubServer, clears
 * the signed-in account, accepts the agreement through TestApp, and sets the launch counter to
 * AppConfig.showAdCount so that ads are due. tearDown stops the server. The click helper waits out
 * the tap guard, taps a view and returns the screen that tap started. becomeVip places an order
 * through the API service, has StubServer mark it paid, then loads the account back into
 * AccountManager.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.ImageView;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /**
     * The three house-ad image views. The banner test expects exactly one of them to be visible,
     * and the VIP test expects none.
     */
    private static final int[] HOUSE_ADS = {R.id.imageAdVipView, R.id.imageAdAlbumView, R.id.imageAdPhotoPrintView};

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server runs before any screen is built, so that calls made during setup get an
        // answer. tearDown stops it.
        server = StubServer.start();
        // A sign-in left over from another test could make this one a VIP and hide the ads, so the
        // account is cleared first.
        AccountManager.getInstance().clear();
        TestApp.agree();
        // the launch count that turns ads on (AppConfig.showAdCount)
        SettingConfig.getInstance().getSettings().edit().putInt(SettingConfig.TIMES, AppConfig.showAdCount).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper by two seconds so that work MainActivity posts with a delay has run
        // before the test checks the views.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** A tap after the app's tap-too-fast guard (BaseActivity.isTapTooFast, wall clock) has passed. */
    private static Intent click(Activity activity, int id) throws InterruptedException {
        TestApp.waitOutTapGuard();
        activity.findViewById(id).performClick();
        // Robolectric hands back and removes the oldest started intent not yet read. It returns
        // null if the tap started nothing, and callers dereference the result, so a dead tap fails
        // the test.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void splashShowsALocalPosterThatOpensItsPage() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs what is due on the main looper so the poster's drawable is set before it is
        // checked.
        ShadowLooper.idleMainLooper();
        ImageView poster = activity.findViewById(R.id.posterView);
        assertNotNull(poster.getDrawable());

        Intent opened = click(activity, R.id.posterView);
        // The poster may lead to PayActivity or to a store link, so either one passes. The
        // intent's text becomes the failure message.
        boolean vipPage = opened.getComponent() != null
                && PayActivity.class.getName().equals(opened.getComponent().getClassName());
        assertTrue(opened.toString(), vipPage || "market://details?id=com.example.album".equals(opened.getDataString()));
    }

    @Test
    public void bannerFallsBackToAHouseAdAndEachOpensItsTarget() throws Exception {
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_line).getVisibility());
        // Counts the visible house ads. The banner must show exactly one, not all three and not
        // none.
        int shown = 0;
        for (int id : HOUSE_ADS) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) shown++;
        }
        assertEquals(1, shown);

        // Each click waits out the tap guard first, so these three taps in a row are all accepted,
        // even on house ads that are hidden.
        assertEquals(PayActivity.class.getName(), click(activity, R.id.imageAdVipView).getComponent().getClassName());
        assertEquals("market://details?id=com.example.album", click(activity, R.id.imageAdAlbumView).getDataString());
        assertEquals("market://details?id=com.example.photoprint", click(activity, R.id.imageAdPhotoPrintView).getDataString());
    }

    @Test
    public void vipSeesNoAds() throws Exception {
        // The account becomes VIP before any screen is built, so the splash and main screens both
        // read a VIP account when they start.
        becomeVip("13800138011");

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A null drawable means no poster was loaded at all.
        assertNull(((ImageView) welcome.findViewById(R.id.posterView)).getDrawable());

        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.ad_line).getVisibility());
        for (int id : HOUSE_ADS) {
            // Accepts GONE or INVISIBLE. Only VISIBLE fails.
            assertFalse(main.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** Signs in, buys a month and has the billing side confirm it, then reads the account back. */
    private void becomeVip(String tel) throws Exception {
        TestApp.signIn(tel, "secret1");
        // The order starts from DataHelper's common parameters plus the product and price.
        // execute() waits for the reply on this thread.
        Map<String, Object> order = DataHelper.createBaseParamMap();
        order.put("productid", 1);
        order.put("price", "12.00");
        LoginActivity.createApiService().createOrder(BaseRequest.create(null, order)).execute();
        // StubServer marks this phone's most recent order as paid, as the billing side would.
        server.markOrderPaid(server.lastOrderOf(tel));
        DataHelper.ResultData<String> info = LoginActivity.createApiService()
                .getUserInfo(BaseRequest.create(null, DataHelper.createBaseParamMap())).execute().body();
        // The reply's data is decoded into an Account and stored in AccountManager, so isVip reads
        // the paid order.
        AccountManager.getInstance().update(BaseRequest.decode(info.data, Account.class));
        assertTrue(AccountManager.getInstance().isVip());
    }
}
