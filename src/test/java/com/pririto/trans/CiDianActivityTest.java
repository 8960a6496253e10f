/*
 * Robolectric tests for CiDianActivity, the dictionary screen. They cover typing and looking up a
 * word, opening the screen with a word through start(), the per-entry menu and web-meaning link,
 * the VIP gate on speak languages, and voice input once the microphone is allowed. Every test
 * starts StubServer, clears the account and accepts the agreement. The media player reports each
 * speech file as one second long. Results are checked through the list adapter and through
 * stored(), which reads the cidian_history table afresh each time. The asr.words property gives
 * the words the recogniser will hear, and tearDown clears it.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.translate.xuedianba.R;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.db.CiDianRecordDbAdapter;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CiDianActivityTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // A VIP left signed in would skip the pay screen that otherwise stops the language change,
        // so every test starts signed out.
        AccountManager.getInstance().clear();
        TestApp.agree();
        // every downloaded speech file plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Clears the heard words so a test that set them does not pass them on to later tests in
        // the same JVM.
        System.clearProperty("asr.words");
        server.stop();
    }

    private static CiDianActivity open(Intent intent) {
        // With a null intent, Robolectric builds the activity with its default launch intent.
        // Idling afterwards lets posted startup work finish.
        CiDianActivity activity = Robolectric.buildActivity(CiDianActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ListView list(CiDianActivity activity) {
        return activity.findViewById(R.id.listview);
    }

    private static void search(CiDianActivity activity, String word) {
        // Searches follow each other within milliseconds, so each one first waits out the tap
        // guard or the tap would be dropped.
        TestApp.waitOutTapGuard();
        ((EditText) activity.findViewById(R.id.edit_input)).setText(word);
        activity.findViewById(R.id.btn_translate).performClick();
        // Runs the work the tap posted, including the lookup and the list refresh, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private List<String> stored() {
        List<String> words = new ArrayList<>();
        // A new adapter reads the stored rows in order and keeps only each entry's message text.
        for (ChatMsgEntity entity : new CiDianRecordDbAdapter(app, "cidian_history").getAll()) {
            words.add(entity.getMessage());
        }
        return words;
    }

    @Test
    public void typedWordBecomesAStoredEntryReadAloudWithItsWebMeaning() {
        CiDianActivity activity = open(null);
        // An empty search only shows the toast. The list stays at zero entries.
        search(activity, "");
        assertEquals("请先输入需要翻译的内容吧", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(activity).getAdapter().getCount());

        search(activity, "Hello,");
        // "Hello," is stored as "hello": lower case, with the trailing comma gone.
        assertEquals(List.of("hello"), stored());
        Intent web = shadowOf(activity).getNextStartedActivity();
        // The web page URL is the configured ciba head with the stored form of the word appended.
        assertEquals(SettingConfig.getInstance().getCibaHead() + "hello", web.getStringExtra("URL_KEY"));
        File speech = new File(app.getCacheDir(), "SpeechAudio");
        // The speech file is downloaded in the background, so the test polls until the SpeechAudio
        // cache folder has an entry.
        TestApp.waitFor(() -> speech.list() != null && speech.list().length > 0);

        // A second screen reads the saved history on its own. Its list fills later, so the test
        // waits for one row.
        CiDianActivity again = open(null);
        TestApp.waitFor(() -> list(again).getAdapter().getCount() == 1);
        assertEquals("hello", ((ChatMsgEntity) list(again).getAdapter().getItem(0)).getMessage());
    }

    @Test
    public void startWithAWordLooksItUp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start() only records an intent on the host activity. The test builds the dictionary
        // screen from that intent, and the screen looks the word up as it starts.
        CiDianActivity.start(host, "Apple", 1);
        CiDianActivity activity = open(shadowOf(host).getNextStartedActivity());
        assertEquals(List.of("apple"), stored());
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void entryMenuDeletesExactlyThatEntryAndNetWordOpensTheWebMeaning() {
        CiDianActivity activity = open(null);
        search(activity, "cat");
        search(activity, "dog");
        ListView list = list(activity);

        // getView with no view to reuse inflates a row for position 0, the first search ("cat").
        // Clicks on it run the same handlers as a row on screen.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tv_net_word).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingConfig.getInstance().getCibaHead() + "cat", web.getStringExtra("URL_KEY"));

        row.findViewById(R.id.tv_layout).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu order matters: index 2 must be the delete item, because clickOnItem(2) picks
        // that entry.
        assertEquals("删除", shadowOf(menu).getItems()[2].toString());
        shadowOf(menu).clickOnItem(2);
        // Only "dog" is left, so delete removed the tapped entry and not the whole history.
        assertEquals(List.of("dog"), stored());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void otherSpeakLanguagesNeedVip() {
        CiDianActivity activity = open(null);
        TextView language = activity.findViewById(R.id.btn_change_language);
        TestApp.waitOutTapGuard();
        language.performClick();
        // Item 1 is a language other than Chinese. For an account that is not VIP it opens
        // PayActivity instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(PayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The label stays on Chinese because the change was refused.
        assertEquals("中文", language.getText().toString());
    }

    @Test
    public void spokenCantoneseIsTranslatedByTheServerAfterTheMicrophoneIsAllowed() {
        // a member chose 粤语 before; the main screen starts the recogniser before opening this one
        SettingConfig.getInstance().getSettings().edit().putInt("cidian_speak_language", 2).commit();
        ((BaseApplication) app).IFlyInit();
        // The recogniser will report these words once recording ends.
        System.setProperty("asr.words", "食咗饭未");
        CiDianActivity activity = open(null);
        View speak = activity.findViewById(R.id.btn_send);

        // The first press comes without microphone permission. It shows an explanation dialog, and
        // its OK button makes the activity request the permission.
        press(speak, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_btn_ok).performClick();
        // The recorded request carries the activity's own request code. Feeding it back with
        // GRANTED imitates the user allowing it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // Granting the permission on the application makes later permission checks pass as well.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Now the press and release record and recognise the set words.
        press(speak, MotionEvent.ACTION_DOWN);
        press(speak, MotionEvent.ACTION_UP);
        TestApp.waitFor(() -> !stored().isEmpty());
        // The stored entry is the server's reply for the heard words, so the speech reached the
        // server rather than being stored as it was heard.
        assertEquals(List.of("zh 食咗饭未"), stored());
    }

    private static void press(View view, int action) {
        // A touch at (5, 5) inside the view, with zero down and event times. recycle returns the
        // event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
