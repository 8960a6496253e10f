/*
 * Checks several standalone screens: pronunciation, personal info, about, the web page viewer and
 * swipe-to-close. Each screen is started from a bare host Activity through its own static start
 * method. opened takes the intent the host recorded, asserts which screen it targets and builds
 * that screen from it, so every start call must come just before its opened call. setUp clears the
 * account and resets state kept in static fields between tests. It also fakes media lengths so
 * audio can play under Robolectric. touch and swipe build raw MotionEvents for gestures a click
 * can't make.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.translate.xuedianba.R;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.trans.server.stub.StubServer;
import com.pririto.trans.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Pronunciation, personal info, about, web pages and slide-back. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private StubServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AccountManager.getInstance().clear();
        TestApp.agree();
        // mLongPressCount is static, so without this reset the long presses of an earlier test
        // would count towards the fourth one.
        ReflectionHelpers.setStaticField(AboutActivity.class, "mLongPressCount", 0);
        // The file-logging switch is static too, and the about test turns it on.
        ReflectionHelpers.setStaticField(Logger.class, "ToLogFile", false);
        // Every media source is reported as 1000 ms long with no preparation delay, so playback
        // can start and end in the fake player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Serves only as the context whose started intents opened reads.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Logger.class, "ToLogFile", false);
        server.stop();
    }

    /** Opens the screen that the host's last start asked for. */
    private <T extends Activity> T opened(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each start call is consumed by
        // one opened call.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void touch(View view, int action) {
        // Down time 0 and a point at (5, 5) near the view's corner; only the action matters to the
        // tests that use it.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drags from x = from to x = to across the middle of the screen. */
    private static void swipe(Activity activity, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // Splits the drag into four points a third apart: for 160 to 310 they are 160, 210, 260
        // and 310.
        float[] xs = {from, from + (to - from) / 3, from + 2 * (to - from) / 3, to};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Each move comes 16 ms after the last, all at y = 200, and the up follows 80 ms after
            // the down.
            MotionEvent event = MotionEvent.obtain(down, down + i * 16, action, xs[i], 200, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        MotionEvent up = MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, to, 200, 0);
        activity.dispatchTouchEvent(up);
        up.recycle();
    }

    @Test
    public void pronunciationShowsTheTextReadsItAndSaysEvaluationIsNotOpenYet() {
        IseActivity.start(host, "good morning", IseActivity.TYPE_SENTENCE);
        IseActivity ise = opened(IseActivity.class);
        assertEquals("good morning", ((EditText) ise.findViewById(R.id.ise_eva_text)).getText().toString());

        // The only sign that reading aloud worked is a file appearing in the SpeechAudio cache
        // folder.
        ise.findViewById(R.id.tv_voice).performClick();
        File speech = new File(ise.getCacheDir(), "SpeechAudio");
        // list() is null while the folder doesn't exist yet, hence the null check before the
        // length.
        TestApp.waitFor(() -> speech.list() != null && speech.list().length > 0);

        // A press on the bottom layout answers with a toast instead of starting an evaluation.
        touch(ise.findViewById(R.id.bottomLayout), MotionEvent.ACTION_DOWN);
        assertEquals("语音评测功能暂未开放，敬请期待", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalInfoRowsListWhatWasCollectedForTheAccount() {
        // A signed-in account is needed, since the overlay rows report what was collected for it.
        AccountManager.getInstance().update(new Account("7", "1", "key", "13800000007", "", "用户0007",
                0, 0, "", ""));
        PersonalInfoActivity.start(host);
        PersonalInfoActivity info = opened(PersonalInfoActivity.class);
        RecyclerView detail = info.findViewById(R.id.layout_detail);

        info.findViewById(R.id.rl_private_info).performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        // The first row of the private-info list reports one collected item.
        assertEquals("已收集1条信息", situation(detail, 0));

        // Back first hides the overlay and leaves the screen open.
        info.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        assertFalse(info.isFinishing());

        // Without waiting out the tap guard, this tap would come too soon after the first one and
        // be ignored.
        TestApp.waitOutTapGuard();
        info.findViewById(R.id.rl_account_info).performClick();
        assertEquals("未收集", situation(detail, 0));
    }

    /** The 收集情况 column of a row of the overlay list. */
    private static String situation(RecyclerView list, int position) {
        // Creates and binds a holder by hand instead of reading the list's children, which needn't
        // be laid out in the test; each call binds a fresh row.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.txt_situation_detail)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionAndTheFourthLongPressSwitchesFileLoggingOn() throws Exception {
        AboutActivity.start(host);
        AboutActivity about = opened(AboutActivity.class);
        TextView product = about.findViewById(R.id.product);
        assertEquals("同声翻译超级版 V6.0.1 (111)", product.getText().toString());

        View icon = about.findViewById(R.id.icon);
        // Three long presses leave file logging off, so the line logged after them must not reach
        // the file.
        for (int i = 0; i < 3; i++) {
            icon.performLongClick();
        }
        Logger.d("ScreensTest", "third press");
        icon.performLongClick();
        Logger.d("ScreensTest", "fourth press");

        // File logging writes into Logs under the external cache folder, and exactly one file is
        // expected there.
        File[] logs = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Logs").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertFalse(log.contains("third press"));
        assertTrue(log.contains("fourth press"));
        // Once logging is on, the product text also takes the accent colour.
        assertEquals(ContextCompat.getColor(about, R.color.TextAccentPrimary), product.getCurrentTextColor());
    }

    @Test
    public void agreementOpensBeforeConsentAndBackWalksTheHistoryThenCloses() {
        // Withdraws consent, so the privacy page opens as it would before the user agreed.
        BaseActivity.IsAgreePrivacy = false;
        WebViewActivity.startAppPrivacyView(host);
        WebViewActivity web = opened(WebViewActivity.class);
        WebView page = web.findViewById(R.id.webview);
        assertFalse(web.isFinishing());
        assertEquals("隐私政策", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://legal.example/agreement_privacy.html", shadowOf(page).getLastLoadedUrl());

        // the page has loaded and a link in it was followed
        shadowOf(page).pushEntryToHistory("https://legal.example/agreement_privacy.html");
        shadowOf(page).pushEntryToHistory("https://legal.example/agreement_user.html");
        // The first back steps back one page in the WebView's history; the second, with no history
        // left, closes the screen.
        web.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://legal.example/agreement_privacy.html", page.getUrl());
        assertFalse(web.isFinishing());
        web.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.isFinishing());

        // a page not meant to be read before consent goes back to the welcome screen
        WebViewActivity.start(host, "会员服务协议", "https://legal.example/vip.html");
        WebViewActivity vip = opened(WebViewActivity.class);
        assertTrue(vip.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipeFromTheLeftEdgeClosesAScreen() {
        AboutActivity.start(host);
        AboutActivity about = opened(AboutActivity.class);
        // A drag starting at x = 160 is too far from the left edge to count, even though it covers
        // 150 px.
        swipe(about, 160, 310);
        assertFalse(about.isFinishing());
        // Starting at x = 5, a drag of 245 px closes the screen.
        swipe(about, 5, 250);
        assertTrue(about.isFinishing());
    }

    @Test
    public void noSwipeBackWhileTheScreenDisablesIt() {
        AccountManager.getInstance().update(new Account("7", "1", "key", "13800000007", "", "用户0007",
                0, 0, "", ""));
        PersonalInfoActivity.start(host);
        PersonalInfoActivity info = opened(PersonalInfoActivity.class);
        // While the device-info overlay is open, swipe-back is off.
        info.findViewById(R.id.rl_device_info).performClick();
        swipe(info, 5, 250);
        assertFalse(info.isFinishing());

        // Back closes the overlay, after which the same swipe closes the screen.
        info.getOnBackPressedDispatcher().onBackPressed();
        swipe(info, 5, 250);
        assertTrue(info.isFinishing());
    }
}
