/*
 * Robolectric tests for LoginActivity: the drawer entry that opens SMS sign-in and signs up a
 * phone not seen before, password sign-in, the third-party sign-in button, and the error toasts.
 * TestApp supplies the steps: signIn registers an account on StubServer, type and typePhoneAndCode
 * fill fields, and toastAfter returns the toast an action shows. AccountManager keeps the
 * signed-in account for every screen, so the tests read the result there and clear it between
 * steps when needed.
 */
package com.pririto.trans;

import static com.pririto.trans.TestApp.toastAfter;
import static com.pririto.trans.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TestApp.agree();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // lets ButterKnife take taps again in the next test
        server.stop();
    }

    @Test
    public void drawerOpensSmsSignInThatSignsUpANewPhone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView nav = main.findViewById(R.id.nav_account);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Runs the drawer's open handling, which sets the account row's label from the current
        // sign-in state.
        ShadowLooper.idleMainLooper();
        assertEquals("账号登录", nav.getText().toString());
        nav.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The nav tap only records an intent. The login screen is built from that intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The SMS sign-in fragment in fragmentLayout is what the login screen shows first.
        View sms = login.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        assertEquals("未注册手机号验证后即可登录", ((TextView) sms.findViewById(R.id.txt_phone_login_tip)).getText().toString());

        TestApp.typePhoneAndCode(sms, "13800000001");
        TextView codeButton = sms.findViewById(R.id.btn_get_code);
        // After a code is sent, the button counts down from 59 seconds and stays disabled.
        assertEquals("59秒", codeButton.getText().toString());
        assertFalse(codeButton.isEnabled());
        sms.findViewById(R.id.txt_phone_login).performClick();
        // Sign-in finishes on a callback, so the test waits until the login screen closes itself.
        TestApp.waitFor(login::isFinishing);
        // A new phone gets a nickname made of the first three digits, four asterisks and the last
        // four digits.
        assertEquals("138****0001", AccountManager.getInstance().getAccount().getNickname());

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();
        // Opening the drawer again shows the signed-in label, so it is read afresh each time the
        // drawer opens.
        assertEquals("我的账号", nav.getText().toString());
    }

    @Test
    public void signsInWithPassword() throws Exception {
        // Registers the phone, keeps its user id, then signs out so the form has to sign in again.
        String userId = TestApp.signIn("13800000002", "secret1").getUserId();
        AccountManager.getInstance().clear();
        LoginActivity login = passwordSignIn();
        // The agreement checkbox must be ticked, or the sign-in tap is refused with a toast.
        login.agreeButton.performClick();
        type(login.getWindow().getDecorView(), R.id.accountView, "13800000002");
        type(login.getWindow().getDecorView(), R.id.passwordView, "secret1");
        login.findViewById(R.id.loginView).performClick();
        TestApp.waitFor(login::isFinishing);
        assertEquals(userId, AccountManager.getInstance().getUserId());
    }

    @Test
    public void weChatSignInSaysWeChatIsNotInstalled() {
        LoginActivity login = passwordSignIn();
        login.agreeButton.performClick();
        // The third-party sign-in reports with a toast when its app is not installed on the
        // device.
        assertEquals("微信未安装!", toastAfter(() -> login.findViewById(R.id.weixinView).performClick()));
    }

    @Test
    public void signInErrorsShowTheirMessages() throws Exception {
        TestApp.signIn("13800000003", "secret1");
        AccountManager.getInstance().clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View sms = login.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        TestApp.typePhoneAndCode(sms, "13800000003");
        // Overwrites the right code with a wrong one before submitting.
        type(sms, R.id.codeedit, "12345");
        assertEquals("验证码错误!", toastAfter(() -> sms.findViewById(R.id.txt_phone_login).performClick()));
        // A failed code check does not stop the resend countdown.
        assertFalse("the resend countdown goes on", sms.findViewById(R.id.btn_get_code).isEnabled());

        sms.findViewById(R.id.img_phone_login_back).performClick();
        ShadowLooper.idleMainLooper();
        View form = login.getWindow().getDecorView();
        type(form, R.id.accountView, "13800000003");
        type(form, R.id.passwordView, "wrong");
        // Before the agreement is ticked, sign-in is refused whatever is typed.
        assertEquals("请先阅读并同意《用户协议》和《隐私政策》", toastAfter(() -> click(login, R.id.loginView)));
        login.agreeButton.performClick();
        // The tests expect, in turn: a wrong password, an unregistered phone, and a number the app
        // rejects as malformed.
        assertEquals("密码错误", toastAfter(() -> click(login, R.id.loginView)));
        type(form, R.id.accountView, "13800000009");
        assertEquals("该手机号未注册", toastAfter(() -> click(login, R.id.loginView)));
        type(form, R.id.accountView, "12800000003");
        assertEquals("手机号码不正确!", toastAfter(() -> click(login, R.id.loginView)));
        // None of the failed attempts left an account signed in.
        assertNull(AccountManager.getInstance().getAccount());
    }

    /** The login page with its SMS sign-in closed by its back arrow. */
    private static LoginActivity passwordSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The back arrow closes the SMS view and shows the password form behind it.
        login.findViewById(R.id.img_phone_login_back).performClick();
        ShadowLooper.idleMainLooper();
        return login;
    }

    /** A tap on a ButterKnife-bound view, which takes one tap per frame. */
    private static void click(LoginActivity activity, int id) {
        // Running the looper first lets the previous tap's frame pass, so this tap is not ignored.
        ShadowLooper.idleMainLooper();
        activity.findViewById(id).performClick();
    }
}
