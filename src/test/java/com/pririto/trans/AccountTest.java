/*
 * Robolectric tests of AccountManager against a stub server. The helper updateUserInfo turns the
 * asynchronous listener callbacks into a single string. storedAccount re-reads the account through
 * init to check what was persisted. fromUserinfoReply builds an Account from a hand-made encoded
 * reply, so VIP rules can be tested without the server.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The signed-in account: its refresh from the server, a dead session, and its VIP state. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Unlike AccountActivityTest, setUp signs no one in; each test signs in itself, or
        // deliberately does not.
        server = StubServer.start();
        TestApp.agree();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs updateUserInfo and returns "ok" or "code:message" as its listener heard it. */
    private static String updateUserInfo() {
        // An AtomicReference holds the result because the listener may be called on another
        // thread, and waitFor polls until the result is set.
        AtomicReference<String> heard = new AtomicReference<>();
        AccountManager.getInstance().updateUserInfo(new DataListener<Account>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Account data) {
                heard.set("ok");
            }

            @Override
            public void onError(int code, String desc) {
                heard.set(code + ":" + desc);
            }
        });
        TestApp.waitFor(() -> heard.get() != null);
        return heard.get();
    }

    /** The account as it is read back from storage on the next start. */
    private static Account storedAccount() {
        // init reloads the manager from the application's storage, so this returns what was saved
        // and not the copy already held in memory.
        return AccountManager.getInstance().init(RuntimeEnvironment.getApplication()).getAccount();
    }

    @Test
    public void updateUserInfoRefreshesTheSignedInAccount() throws Exception {
        Account before = TestApp.signIn("13800001111", "secret1");
        // the nickname changes on the server, as AccountActivity's rename sends it
        Map<String, Object> params = DataHelper.createBaseParamMap();
        params.put("niname", "小明");
        // The rename goes straight to the server, so the account held locally still has the old
        // nickname until it is refreshed.
        LoginActivity.createApiService().personalInfo(BaseRequest.create(null, params)).execute();
        assertEquals("用户1111", AccountManager.getInstance().getAccount().getNickname());

        assertEquals("ok", updateUserInfo());
        Account now = AccountManager.getInstance().getAccount();
        assertEquals("小明", now.getNickname());
        assertEquals(before.getUserId(), now.getUserId());
        // After the refresh, the stored session matches the one the server last issued for this
        // number.
        assertEquals(server.lastSessionOf("13800001111"), now.getUserSecretKey());
        // The refreshed nickname is also persisted.
        assertEquals("小明", storedAccount().getNickname());
    }

    @Test
    public void deadSessionSignsTheAccountOut() throws Exception {
        Account a = TestApp.signIn("13800002222", "secret2");
        // The account is replaced by a copy whose session is "expired", which the stub server does
        // not recognise.
        AccountManager.getInstance().update(new Account(a.getUserId(), a.getXmid(), "expired", a.getTel(),
                null, a.getNickname(), 0, 0, "", ""));

        // A 401 reply signs the account out everywhere: in memory, in the base request parameters
        // and in storage.
        assertEquals("401:登录已失效，请重新登录", updateUserInfo());
        assertNull(AccountManager.getInstance().getAccount());
        assertFalse(DataHelper.createBaseParamMap().containsKey("session"));
        assertNull(storedAccount());

        // signed out: nothing is asked of the server
        assertEquals("-1:请登录!", updateUserInfo());
    }

    private static Account fromUserinfoReply(int ismember, String endtime) {
        // The JSON uses the reply's own field names, such as "niname" and "ismember".
        String json = "{\"userid\":\"10001\",\"session\":\"s1\",\"tel\":\"13800003333\",\"niname\":\"v\","
                + "\"ismember\":" + ismember + ",\"usertype\":0,\"starttime\":\"2024-01-01 00:00:00\","
                + "\"endtime\":\"" + endtime + "\"}";
        // The JSON is encoded as URL-safe Base64 with no padding and no line breaks, and
        // BaseRequest.decode reverses that encoding.
        String data = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return BaseRequest.decode(data, Account.class);
    }

    @Test
    public void vipFollowsMembershipAndEndTime() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The 30L makes the product long; 30 × 24 × 3600 × 1000 = 2,592,000,000, which overflows
        // an int.
        String future = f.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        String past = f.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));

        Account member = fromUserinfoReply(1, future);
        assertTrue(member.isVip());
        // The end time survives parsing at one-second precision, so formatting it again gives back
        // the same string.
        assertEquals(future, f.format(new Date(member.getVipEndMillsTime())));
        assertFalse(fromUserinfoReply(1, past).isVip());
        // A future end time without "ismember" set to 1 is still not VIP.
        assertFalse(fromUserinfoReply(0, future).isVip());
        Account never = fromUserinfoReply(0, "");
        assertFalse(never.isVip());
        // An empty end time parses to 0.
        assertEquals(0, never.getVipEndMillsTime());

        // kept across a restart, and an expired membership is no membership then either
        AccountManager.getInstance().update(member);
        assertTrue(storedAccount().isVip());
        // isVip on the manager follows the account it currently holds.
        assertTrue(AccountManager.getInstance().isVip());
        AccountManager.getInstance().update(fromUserinfoReply(1, past));
        assertFalse(storedAccount().isVip());
        // AccountManager is a shared singleton, so the account is cleared before the next test
        // runs.
        AccountManager.getInstance().clear();
    }
}
