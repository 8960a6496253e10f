/*
 * Robolectric tests of the account page, run against a local stub server with TEL already signed
 * in. They open the page from the drawer or build it directly, tap its rows, fill the register
 * form or rename dialog, and check the text and toasts shown, the activities started and the state
 * of AccountManager. The helper click idles the main looper before each tap, and tearDown idles it
 * once more before stopping the server.
 */
package com.pririto.trans;

import static com.pririto.trans.TestApp.toastAfter;
import static com.pririto.trans.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.translate.xuedianba.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    /**
     * AccountTest shows that the stub server names a new account "用户" plus the last four digits of
     * its number, which is where "用户0001" comes from.
     */
    private static final String TEL = "13700000001";
    private StubServer server;
    private AccountActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub server and signs in again, so an account change in one test
        // never reaches another.
        server = StubServer.start();
        TestApp.agree();
        TestApp.signIn(TEL, "secret1");
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // lets ButterKnife take taps again in the next test
        server.stop();
    }

    @Test
    public void drawerOpensTheSignedInAccount() {
        // setup takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView nav = main.findViewById(R.id.nav_account);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Idling lets the drawer finish opening before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("我的账号", nav.getText().toString());
        nav.performClick();
        // Building AccountActivity from the intent MainActivity started checks the real navigation
        // path and not just a direct launch.
        activity = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("用户0001", activity.accountNicknameView.getText().toString());
        assertEquals(TEL, activity.accountPhoneView.getText().toString());
        // A fresh account is not a member and has no WeChat binding.
        assertEquals("未开通", activity.vipView.getText().toString());
        assertEquals("未绑定", activity.wechatBindStateTextView.getText().toString());
        click(R.id.layout_vip);
        assertEquals(PayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nicknameIsChanged() {
        open();
        click(R.id.layout_nickname);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("新名字");
        // toastAfter runs the tap and returns the toast text that follows it.
        assertEquals("设置成功", toastAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals("新名字", activity.accountNicknameView.getText().toString());
    }

    @Test
    public void phoneIsBound() {
        open();
        View form = openForm(R.id.layout_phone, "绑定手机号");
        // The form accepts a number other than TEL, and the page then shows the new number.
        TestApp.typePhoneAndCode(form, "13700000002");
        assertEquals("设置成功", toastAfter(() -> form.findViewById(R.id.register_register).performClick()));
        assertEquals("13700000002", activity.accountPhoneView.getText().toString());
    }

    @Test
    public void passwordIsSet() throws Exception {
        open();
        View form = openForm(R.id.layout_pwd, "设置密码");
        // The set-password form hides the phone field, since the signed-in number is used.
        assertEquals(View.GONE, form.findViewById(R.id.phoneedit).getVisibility());
        type(form, R.id.register_password, "secret2");
        type(form, R.id.register_confirm_password, "secret2");
        assertEquals("设置成功", toastAfter(() -> form.findViewById(R.id.register_register).performClick()));
        // The new password is checked by logging in through the API directly; a reply code of 0
        // means the login succeeded.
        Map<String, Object> map = DataHelper.createBaseParamMap();
        map.put("tel", TEL);
        map.put("password", "secret2");
        assertEquals(0, LoginActivity.createApiService().login(BaseRequest.create(null, map)).execute().body().code);
    }

    @Test
    public void weChatBindSaysWeChatIsNotInstalled() {
        open();
        // No WeChat app is installed under Robolectric, so binding stops with this toast.
        assertEquals("微信未安装!", toastAfter(() -> click(R.id.layout_wechat)));
    }

    @Test
    public void signOutClosesThePage() {
        open();
        // Signing out clears the account and finishes the page.
        click(R.id.logoutView);
        assertNull(AccountManager.getInstance().getAccount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyAccountChecksThePhoneThenOpensTheHelpPage() {
        open();
        click(R.id.destroyView);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DestroyAccountActivity destroy = Robolectric.buildActivity(DestroyAccountActivity.class, intent).setup().get();
        // The test waits until the destroy page stops loading before it taps anything.
        TestApp.waitFor(() -> !destroy.isShowLoading());
        destroy.findViewById(R.id.layout_account_tip).performClick();
        ShadowLooper.idleMainLooper();
        View form = destroy.getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName()).getView();
        assertEquals("验证手机号", ((TextView) form.findViewById(R.id.titleView)).getText().toString());
        View submit = form.findViewById(R.id.register_register);
        TestApp.typePhoneAndCode(form, "13700000009");
        // A number other than the signed-in one is refused with a toast and starts nothing.
        assertEquals("手机号与当前账号不一致", toastAfter(submit::performClick));
        TestApp.typePhoneAndCode(form, TEL);
        submit.performClick();
        // Submitting works asynchronously, so the test waits until an activity has been started
        // before reading it.
        TestApp.waitFor(() -> shadowOf(destroy).peekNextStartedActivity() != null);
        Intent help = shadowOf(destroy).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // The help page is opened through WebViewActivity with its URL in the "URL_KEY" extra.
        assertEquals("https://trans.app.example/help/deleteaccountapply", help.getStringExtra("URL_KEY"));
    }

    @Test
    public void pageElsewhereCannotCloseTheAccount() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("URL_KEY", "https://elsewhere.example/");
        // An "accountdeleted" message from a page on another host must not sign the user out.
        Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().js2app("accountdeleted");
        ShadowLooper.idleMainLooper();
        assertEquals(TEL, AccountManager.getInstance().getAccount().getTel());
    }

    private void open() {
        // Opens the account page directly, without going through the drawer.
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    /** Taps a row that opens the register form and returns the form, checking its title. */
    private View openForm(int rowId, String title) {
        click(rowId);
        ShadowLooper.idleMainLooper();
        // The register form is a fragment found by its class name tag, and it exists only after
        // the looper has idled.
        View form = activity.getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName()).getView();
        assertEquals(title, ((TextView) form.findViewById(R.id.titleView)).getText().toString());
        return form;
    }

    /** A tap on a ButterKnife-bound row, which takes one tap per frame. */
    private void click(int id) {
        // The looper is idled first so that a tap right after an earlier one in the same test is
        // not dropped.
        ShadowLooper.idleMainLooper();
        activity.findViewById(id).performClick();
    }
}
