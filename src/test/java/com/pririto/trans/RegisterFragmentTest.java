/*
 * Drives the register form that LoginActivity hosts as a RegisterFragment, in both of its modes:
 * registering a new phone number and resetting a forgotten password. Each test runs against its
 * own StubServer. Each test opens the form through a login-page link with open, which also checks
 * the form's title. It then fills the fields with the TestApp helpers and taps the submit button.
 * Finally it checks either that the login screen finished with the account signed in, or which
 * toast text came back. setUp must run first, so the server is up and the login page has left its
 * phone-login view.
 */
package com.pririto.trans;

import static com.pririto.trans.TestApp.toastAfter;
import static com.pririto.trans.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.translate.xuedianba.R;
import android.view.View;
import android.widget.TextView;

import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** The register form as the login page opens it: registering and resetting the password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {
    /**
     * Started in setUp and stopped in tearDown, so no test sees accounts registered by another.
     */
    private StubServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TestApp.agree();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register and reset links are tapped only after this back tap and the idle that
        // follows it.
        login.findViewById(R.id.img_phone_login_back).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // lets ButterKnife take taps again in the next test
        server.stop();
    }

    @Test
    public void newPhoneRegistersAndIsSignedIn() {
        View form = open(R.id.registerView, "手机号注册");
        TestApp.typePhoneAndCode(form, "13900000001");
        type(form, R.id.ninameedit, "小明");
        typePasswords(form, "secret1", "secret1");
        form.findViewById(R.id.register_register).performClick();
        // Success ends the login screen; waitFor keeps polling until it does, so the account is
        // read only after the form's request has come back.
        TestApp.waitFor(login::isFinishing);
        Account account = AccountManager.getInstance().getAccount();
        assertEquals("13900000001", account.getTel());
        assertEquals("小明", account.getNickname());
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        // Signs in with the old password and then clears the local account, so the reset starts
        // signed out while the stub server already knows the number.
        TestApp.signIn("13900000002", "old");
        AccountManager.getInstance().clear();
        View form = open(R.id.resetPasswordView, "找回密码");
        // In reset mode the same form hides the nickname field.
        assertEquals(View.GONE, form.findViewById(R.id.ninameedit).getVisibility());
        TestApp.typePhoneAndCode(form, "13900000002");
        typePasswords(form, "new1", "new1");
        form.findViewById(R.id.register_register).performClick();
        TestApp.waitFor(login::isFinishing);
        assertEquals("13900000002", AccountManager.getInstance().getAccount().getTel());
        // Logs in through the API directly with the new password; a reply code of 0 shows the
        // server stored it.
        Map<String, Object> map = DataHelper.createBaseParamMap();
        map.put("tel", "13900000002");
        map.put("password", "new1");
        assertEquals(0, LoginActivity.createApiService().login(BaseRequest.create(null, map)).execute().body().code);
    }

    @Test
    public void formErrorsShowTheirMessages() throws Exception {
        TestApp.signIn("13900000003", "secret1");
        AccountManager.getInstance().clear();
        View form = open(R.id.registerView, "手机号注册");
        View submit = form.findViewById(R.id.register_register);
        type(form, R.id.phoneedit, "13900000003");
        // Asking for a code for a number the server knows is refused before anything is submitted.
        assertEquals("该手机号已注册", toastAfter(() -> form.findViewById(R.id.btn_get_code).performClick()));
        // Ten digits, one short of the eleven used elsewhere, so the submit fails on the phone
        // check.
        type(form, R.id.phoneedit, "1390000000");
        assertEquals("手机号码不正确!", toastAfter(submit::performClick));
        TestApp.typePhoneAndCode(form, "13900000004");
        type(form, R.id.ninameedit, "小红");
        typePasswords(form, "secret1", "secret2");
        assertEquals("两次输入的密码不一致", toastAfter(submit::performClick));
        typePasswords(form, "secret1", "secret1");
        // Overwrites the code typed by typePhoneAndCode, so the code check is the only one that
        // can fail.
        type(form, R.id.codeedit, "12345");
        assertEquals("验证码错误!", toastAfter(submit::performClick));

        // Leaves the form through the activity's own back handler, so the reset link can be tapped
        // on the login page.
        login.onRegisterFragmentBack();
        View reset = open(R.id.resetPasswordView, "找回密码");
        TestApp.typePhoneAndCode(reset, "13900000005");
        typePasswords(reset, "secret1", "secret1");
        // 13900000005 was never signed in, so the reset is refused and nobody ends up signed in.
        assertEquals("该手机号未注册", toastAfter(() -> reset.findViewById(R.id.register_register).performClick()));
        assertNull(AccountManager.getInstance().getAccount());
    }

    /** Taps the login page's link and returns the register form it opens, checking its title. */
    private View open(int linkId, String title) {
        // Runs what is still posted before the tap, and again after it so the fragment transaction
        // has committed and findFragmentByTag can see the form.
        ShadowLooper.idleMainLooper();
        login.findViewById(linkId).performClick();
        ShadowLooper.idleMainLooper();
        // The form is looked up by its class-name tag; if the link added no fragment, this throws
        // a NullPointerException.
        View form = login.getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName()).getView();
        assertEquals(title, ((TextView) form.findViewById(R.id.titleView)).getText().toString());
        return form;
    }

    private static void typePasswords(View form, String password, String again) {
        type(form, R.id.register_password, password);
        type(form, R.id.register_confirm_password, again);
    }
}
