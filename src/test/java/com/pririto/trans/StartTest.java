/*
 * Drives WelcomeActivity under Robolectric through each way a launch can go: first-run consent
 * through the agreement dialog, refusing it, the user-agreement link, a returning user, and the
 * poster splash on later launches. Each test gets a fresh StubServer in setUp and stops it in
 * tearDown. The timed hand-off to MainActivity is checked by advancing the paused main looper's
 * clock and then reading the next started activity from the shadow. Consent is kept in
 * SettingConfig and in BaseActivity.IsAgreePrivacy, and TestApp.agree sets both for tests that
 * skip the dialog.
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
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The start: launcher, first-run agreement, splash and the main screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Each test starts its own StubServer, so a release or reply set in one test never reaches
     * another.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The main looper is idled first because the dialog fragment is committed asynchronously. The
     * lookup uses the fragment's class name as its tag, and the test fails here if no dialog is
     * shown under that tag.
     */
    private static View agreement(WelcomeActivity activity) {
        ShadowLooper.idleMainLooper();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(AgreementDialogFragment.class.getName());
        assertNotNull("no agreement", dialog);
        return dialog.getView();
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so a second call with no new start in
     * between returns null.
     */
    private static Intent nextStarted(WelcomeActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunAgreeStoresConsentAndOpensMain() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View dialog = agreement(activity);
        assertEquals("隐私保护声明", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        // Nothing moves on, and no SDK starts, before the user answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Seven seconds is more than any hand-off delay the other tests wait for (1 s for a
        // returning user, 5 s with the poster), so a null here shows that the open dialog holds
        // the hand-off back.
        assertNull(nextStarted(activity));
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").isEmpty());

        // Tapping agree and then idling runs the dialog's callback, which stores consent, writes
        // the UMConfigure "init" log line and starts MainActivity.
        dialog.findViewById(R.id.txt_agree).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(SettingConfig.getInstance().needShowAppAgreement());
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").stream().anyMatch(l -> l.msg.startsWith("init ")));
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingTwiceFinishes() throws InterruptedException {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View dialog = agreement(activity);
        TextView disagree = dialog.findViewById(R.id.txt_disagree);

        disagree.performClick();
        // The first refusal only changes the dialog: the button keeps its exit label, the content
        // switches to the follow-up message and the activity stays open.
        assertEquals("不同意并退出", disagree.getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.txt_content)).getText().toString().startsWith("感谢您使用"));
        assertFalse(activity.isFinishing());

        Thread.sleep(600); // the dialog's own tap guard reads the wall clock
        disagree.performClick();
        // The looper is not run on: the app ends its process 200 ms later.
        assertTrue(activity.isFinishing());
        // Consent is still marked as needed, so the next launch shows the dialog again.
        assertTrue(SettingConfig.getInstance().needShowAppAgreement());
        assertNull(nextStarted(activity));
    }

    @Test
    public void agreementLinkOpensTheUserAgreement() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView content = agreement(activity).findViewById(R.id.txt_content);
        // The marked title is six characters long, so this range covers exactly that title, and
        // exactly one ClickableSpan must sit on it.
        int start = content.getText().toString().indexOf("《用户协议》");
        ClickableSpan[] link = ((Spanned) content.getText()).getSpans(start, start + 6, ClickableSpan.class);
        assertEquals(1, link.length);
        link[0].onClick(content);

        Intent next = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The page address travels in the "URL_KEY" extra of the WebViewActivity intent.
        assertEquals("https://legal.example/agreement_user.html", next.getStringExtra("URL_KEY"));
    }

    @Test
    public void returningUserGoesOnToTheMainScreen() {
        TestApp.agree();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AgreementDialogFragment.class.getName()));

        // For a returning user, one second of looper time is enough for the splash to hand off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is replayed into a new MainActivity. Asking its adapter for row 0
        // gives the first chat bubble, which must hold the greeting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listview);
        View bubble = list.getAdapter().getView(0, null, list);
        assertEquals("您请说中文，我来翻译", ((TextView) bubble.findViewById(R.id.tv_chatcontent)).getText().toString());
    }

    @Test
    public void storedConsentWithTheFlagUnsetStillGoesOn() {
        // The stored setting says consent was given while the static flag says it was not.
        // Reaching MainActivity anyway shows that the launch goes by the stored setting.
        SettingConfig.getInstance().setShowAppAgreementComplete(true);
        BaseActivity.IsAgreePrivacy = false;
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void fromTheThirdLaunchTheSplashShowsThePoster() {
        TestApp.agree();
        // The launch counter is written straight into the settings. With it at 3, the splash shows
        // the poster and waits longer before moving on.
        SettingConfig.getInstance().getSettings().edit().putInt("times", 3).commit();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(((ImageView) activity.findViewById(R.id.posterView)).getDrawable());

        // Nothing has started after 4 s, and MainActivity has started after 5 s, so the poster
        // delay is more than 4 s and at most 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(nextStarted(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
