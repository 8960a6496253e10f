/*
 * Robolectric tests that drive MainActivity through its features: text and voice translation,
 * length limits and the VIP gate, target language and direction, the per-entry menu, reading
 * aloud, saved history, the drawer, the sign-in prompt, and the photo and dictionary screens.
 * setUp starts StubServer, accepts the agreement, turns off the static isShowLoginDialog flag
 * through reflection, and makes the shadow media player record each source it is given in played.
 * Helpers build the screen and wait 200 ms of real time, translate by typing and tapping, then
 * wait for two new rows. tapLater waits out the app's 500 ms tap guard between taps. speechFile
 * works out the cache file the app writes a speech clip to, so tests can wait for it to appear and
 * play.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.translate.xuedianba.R;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.db.ChatRecordDbAdapter;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.server.stub.StubServer;
import com.pririto.trans.service.AudioPlaybackService;
import com.pririto.trans.speech.SpeechRequest;
import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.view.BaseDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The main screen's jobs, as a user reaches them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used for the cache folder, permission grants, the clipboard and the started-service queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the media player was given to play, in order. */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TestApp.agree();
        // A static field keeps its value between tests in the same JVM, so it is set again before
        // each one.
        setStatic("isShowLoginDialog", false);
        // Robolectric asks the provider for every source a player is given. Recording it here
        // gives the play order, and each clip lasts 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @After
    public void tearDown() {
        // Clears the heard words and the server address override that some tests set.
        System.clearProperty("asr.words");
        server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // ---- 1. text translation ------------------------------------------------------------------

    @Test
    public void typedTextIsTranslatedStoredAndReadAloud() {
        MainActivity main = start();

        // The screen already shows one row when it starts. Two translations add four rows after
        // it, at positions 1 to 4.
        translate(main, "你好");
        translate(main, "good morning");

        assertEquals("你好", entry(main, 1).getMessage());
        // isComMsg is false for the user's text and true for the translation beneath it.
        assertFalse(entry(main, 1).isComMsg());
        assertEquals("[en] 你好", entry(main, 2).getMessage());
        assertTrue(entry(main, 2).isComMsg());
        assertEquals("[zh] good morning", entry(main, 4).getMessage());
        // The database holds only the four translated rows. The row present at startup is not
        // stored.
        assertEquals(4, new ChatRecordDbAdapter(app, "chat_history").getAll().size());
        // The input box is emptied after a successful translation.
        assertEquals("", input(main).getText().toString());
        // auto-read is on by default (Settings): the translation's speech lands in the cache and plays
        File speech = speechFile(TtsHelper.TTS_EN, "[en] 你好", "en");
        // Passes once the player has been given the cache file's path, which shows the clip was
        // downloaded and then played.
        TestApp.waitFor(() -> played.contains(DataSource.toDataSource(speech.getPath())));
        assertTrue(speech.exists());
    }

    @Test
    public void emptyInputAndServerErrorAreTold() {
        MainActivity main = start();

        click(main, R.id.btn_translate);
        // An empty input is refused on the spot with a toast and never reaches the server.
        assertEquals("请先输入需要翻译的内容吧", ShadowToast.getTextOfLatestToast());

        tapLater();
        // Spaces alone do reach the server, which refuses them with its "empty content" message.
        // No row is added.
        input(main).setText("   ");
        click(main, R.id.btn_translate);
        TestApp.waitFor(() -> "翻译内容为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows(main));
    }

    // ---- length limit -------------------------------------------------------------------------

    @Test
    public void overThreeHundredCharactersOffersVip() {
        MainActivity main = start();

        input(main).setText(repeat('字', 301));
        idle();

        // An account that is not VIP is cut to 300 characters, and a dialog offers VIP. Its OK
        // button opens PayActivity.
        assertEquals(300, input(main).getText().length());
        BaseDialogFragment dialog = dialog(main);
        assertEquals("文本长度超出限制，开通会员提升", text(dialog, R.id.custom_dialog_text));
        dialog.getView().findViewById(R.id.custom_btn_ok).performClick();
        assertEquals(PayActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void paidVipGetsSixHundredCharactersAndTheOtherSpeakLanguages() throws Exception {
        // The account becomes VIP before the screen starts, so the screen reads the VIP limits
        // when it is built.
        becomeVip("13800000007");
        MainActivity main = start();

        input(main).setText(repeat('a', 601));
        idle();
        // A VIP gets 600 characters. Going over trims the text and shows a toast instead of the
        // VIP dialog.
        assertEquals(600, input(main).getText().length());
        assertEquals("已达最大文本长度", ShadowToast.getTextOfLatestToast());

        click(main, R.id.btn_change_language);
        // Item 2 is Cantonese. A VIP gets it without a pay screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("粤语", ((TextView) main.findViewById(R.id.btn_change_language)).getText().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Cantonese speech goes yue → zh on the server first, then on to the target
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recogniser will hear these words. The permission was granted just before, so the
        // press skips the request dialog.
        System.setProperty("asr.words", "早晨");
        press(main, MotionEvent.ACTION_DOWN);
        pause(100);
        press(main, MotionEvent.ACTION_UP);
        // Waits for four rows. Row 2 holds the heard words with the Cantonese code, and row 3 the
        // translation.
        TestApp.waitFor(() -> rows(main) == 4);
        assertEquals(TtsHelper.RECOGNIZE_CODE_CANTONESE, entry(main, 2).getGlCode());
        // The nested prefixes trace the two server calls: Cantonese to Chinese gives "[zh] …", and
        // that result to English adds "[en] ".
        assertEquals("[en] [zh] 早晨", entry(main, 3).getMessage());
    }

    // ---- 2. voice translation -----------------------------------------------------------------

    @Test
    public void heldSpeakButtonTranslatesWhatWasHeard() {
        // Granting before start lets the first press record straight away.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = start();

        System.setProperty("asr.words", "早上好");
        press(main, MotionEvent.ACTION_DOWN);
        pause(100);
        // While the button is held, the volume dialog is shown under its class name as tag.
        // Releasing the button removes it.
        Fragment volume = main.getSupportFragmentManager().findFragmentByTag(VolumeDialogFragment.class.getName());
        assertNotNull(volume);
        assertTrue(volume.isAdded());
        press(main, MotionEvent.ACTION_UP);

        TestApp.waitFor(() -> rows(main) == 3);
        assertEquals("早上好", entry(main, 1).getMessage());
        // The heard words land at row 1, tagged with the Mandarin recognition code, and their
        // translation at row 2.
        assertEquals(TtsHelper.RECOGNIZE_CODE_MANDARIN, entry(main, 1).getGlCode());
        assertEquals("[en] 早上好", entry(main, 2).getMessage());
        assertFalse(volume.isAdded());

        System.clearProperty("asr.words");
        // With no words set, the recogniser hears nothing. A toast says so and no row is added.
        press(main, MotionEvent.ACTION_DOWN);
        pause(100);
        press(main, MotionEvent.ACTION_UP);
        TestApp.waitFor(() -> "你似乎没有说话!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, rows(main));
    }

    @Test
    public void speechAfterAVisitToTheDictionaryLandsOnTheMainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The controller is kept so the main screen's lifecycle can be stepped by hand.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        pause(200);
        click(main, R.id.btn_cidian);
        // The main screen is paused and stopped while the dictionary screen goes through its whole
        // lifecycle and is destroyed. Then the main screen resumes, and the heard words must still
        // arrive there.
        controller.pause().stop();
        Robolectric.buildActivity(CiDianActivity.class, nextStartedForResult(main)).setup().pause().stop().destroy();
        controller.restart().start().resume();

        System.setProperty("asr.words", "谢谢");
        press(main, MotionEvent.ACTION_DOWN);
        pause(100);
        press(main, MotionEvent.ACTION_UP);
        TestApp.waitFor(() -> rows(main) == 3);
        assertEquals("[en] 谢谢", entry(main, 2).getMessage());
    }

    @Test
    public void refusedMicrophoneIsTold() {
        MainActivity main = start();

        press(main, MotionEvent.ACTION_DOWN);
        // Gives the permission explanation dialog 50 ms of looper time to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        BaseDialogFragment info = dialog(main);
        assertEquals("需要申请“麦克风录音权限”用于语音识别进行翻译。", text(info, R.id.custom_dialog_text));
        info.getView().findViewById(R.id.custom_btn_cancel).performClick();
        // Cancelling the explanation refuses the recording with a toast and asks for nothing.
        assertEquals("请求授权被拒绝，无法录制声音。", ShadowToast.getTextOfLatestToast());

        tapLater();
        press(main, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        dialog(main).getView().findViewById(R.id.custom_btn_ok).performClick();
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // With rationale-showing true and the request DENIED, the activity shows the toast checked
        // on the next line.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("获取麦克风录音权限被拒绝，无法正常使用语音识别功能!", ShadowToast.getTextOfLatestToast());
        // Neither refusal added a row. Only the one shown at startup is there.
        assertEquals(1, rows(main));
    }

    @Test
    public void speakLanguagesBeyondChineseNeedVip() {
        MainActivity main = start();
        TextView speak = main.findViewById(R.id.btn_change_language);

        click(main, R.id.btn_change_language);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("说英语", shadowOf(choice).getItems()[1].toString());
        // Cleared so that only audio started by this choice is counted.
        played.clear();
        shadowOf(choice).clickOnItem(1);
        assertEquals(PayActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // PayActivity's static BuyVipReason records why the pay screen was opened, here the
        // English speak choice.
        assertEquals(PayActivity.REASON_ARS_ENGLISH, PayActivity.BuyVipReason);
        assertFalse("the prompt audio plays", played.isEmpty());
        assertEquals("中文", speak.getText().toString());

        tapLater();
        click(main, R.id.btn_change_language);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(PayActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("中文", speak.getText().toString());

        tapLater();
        click(main, R.id.btn_change_language);
        // Item 0 is Chinese. It needs no pay screen, keeps the label, and adds a prompt row at the
        // end of the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("中文", speak.getText().toString());
        assertEquals("您请说中文", entry(main, rows(main) - 1).getMessage());
    }

    // ---- 3. target language and direction -----------------------------------------------------

    @Test
    public void pickedTargetLanguageIsShownStoredAndSwapped() {
        MainActivity main = start();

        click(main, R.id.btn_language);
        // The language panel is attached in languageFragmentLayout once the looper has run for 100
        // ms.
        pause(100);
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag(LanguageFragment.class.getName());
        assertEquals(R.id.languageFragmentLayout, panel.getId());
        RecyclerView languages = main.findViewById(R.id.layout_language);
        // Position 3 in the language list is the one the toast names as Japanese, and its id 3 is
        // stored under TO_LANGUAGE_ID.
        languages.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();

        assertEquals("互译语言：日语", ShadowToast.getTextOfLatestToast());
        assertEquals(3, settings().getInt(MainActivity.TO_LANGUAGE_ID, 0));
        assertEquals("中文 > 日语", title(main));
        // Choosing a language closes the panel, so its RecyclerView is no longer in the layout.
        assertEquals(null, main.findViewById(R.id.layout_language));

        tapLater();
        // Tapping the title swaps the direction. Japanese text is then translated to Chinese.
        click(main, R.id.title_text);
        assertEquals("日语 > 中文", title(main));
        translate(main, "こんにちは");
        assertEquals("[zh] こんにちは", entry(main, 2).getMessage());

        MainActivity again = start();
        // A new screen reads the stored target language, but the title again runs from Chinese to
        // it, so the swap is not kept.
        assertEquals("中文 > 日语", title(again));
    }

    // ---- 4. chat entry actions ----------------------------------------------------------------

    @Test
    public void entryMenuCopiesSharesAndCollects() {
        MainActivity main = start();
        translate(main, "你好");

        tapLater();
        // Row 1 is the user's Chinese text. Its menu offers dialect reading at index 3, and item 0
        // copies the text to the clipboard.
        row(main, 1).findViewById(R.id.tv_chatcontent).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("方言朗读", shadowOf(menu).getItems()[3].toString());
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("你好", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tapLater();
        row(main, 1).findViewById(R.id.tv_chatcontent).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing wraps an intent in a chooser. Its text is the source, a full-width colon, then
        // the translation.
        assertEquals("你好：[en] 你好", share.getStringExtra(Intent.EXTRA_TEXT));

        tapLater();
        row(main, 2).findViewById(R.id.tv_chatcontent).performClick();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("慢速朗读", shadowOf(menu).getItems()[3].toString());
        // Row 2 is the English translation, with slow reading at index 3. Item 4 collects the
        // pair, storing source then translation.
        shadowOf(menu).clickOnItem(4);
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        List<ChatMsgEntity> collected = new ChatRecordDbAdapter(app, "collection").getAll();
        assertEquals(2, collected.size());
        assertEquals("你好", collected.get(0).getMessage());
        assertEquals("[en] 你好", collected.get(1).getMessage());
    }

    @Test
    public void evaluateIconOpensPronunciationAndDialectsAreOffered() {
        MainActivity main = start();
        translate(main, "你好");

        tapLater();
        View pingce = row(main, 1).findViewById(R.id.tv_pingce);
        // The evaluation icon is shown on the Chinese row. It opens IseActivity with the row's
        // text and the sentence type.
        assertEquals(View.VISIBLE, pingce.getVisibility());
        pingce.performClick();
        Intent ise = nextStarted(main);
        assertEquals(IseActivity.class.getName(), ise.getComponent().getClassName());
        assertEquals("你好", ise.getStringExtra("INIT_WORD"));
        assertEquals(IseActivity.TYPE_SENTENCE, ise.getIntExtra("ISA_TYPE", -1));

        tapLater();
        row(main, 1).findViewById(R.id.tv_chatcontent).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog dialects = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 opens one choice for each ZhFangYanName entry. Picking index 1 fetches the text's
        // speech with ZhFangYanCode[1] as the reader.
        assertEquals(TtsHelper.ZhFangYanName.length, shadowOf(dialects).getItems().length);
        shadowOf(dialects).clickOnItem(1);
        File sichuan = speechFile(TtsHelper.ZhFangYanCode[1], "你好", "zh");
        TestApp.waitFor(sichuan::exists);
    }

    // ---- 5. read aloud ------------------------------------------------------------------------

    @Test
    public void voiceIconFetchesTheSpeechAndPlaysIt() {
        // With auto_sound off, nothing is fetched until the voice icon is tapped, which the check
        // on speech.exists confirms.
        settings().edit().putBoolean("auto_sound", false).apply();
        MainActivity main = start();
        translate(main, "你好");
        File speech = speechFile(TtsHelper.TTS_EN, "[en] 你好", "en");
        assertFalse(speech.exists());
        // Drains the services already started so the next one read is the one the voice tap
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the greeting's playback
        }

        tapLater();
        row(main, 2).findViewById(R.id.tv_voice).performClick();

        TestApp.waitFor(() -> played.contains(DataSource.toDataSource(speech.getPath())));
        assertTrue(speech.exists());
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // Playback is handed to AudioPlaybackService as a started service.
        assertEquals(AudioPlaybackService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void speechFallsBackToTheSynthesizerWithoutTheServer() {
        settings().edit().putBoolean("auto_sound", false).apply();
        MainActivity main = start();
        translate(main, "你好");
        // the server is out of reach: nothing listens on that port
        System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:1");

        tapLater();
        row(main, 2).findViewById(R.id.tv_voice).performClick();

        File speech = speechFile(TtsHelper.TTS_EN, "[en] 你好", "en");
        TestApp.waitFor(speech::exists);
    }

    // ---- 6. history ---------------------------------------------------------------------------

    @Test
    public void restartShowsTheStoredConversation() {
        MainActivity main = start();
        translate(main, "你好");

        MainActivity again = start();
        // The new screen loads history in the background: the startup row plus the stored pair.
        TestApp.waitFor(() -> rows(again) == 3);
        assertEquals("你好", entry(again, 1).getMessage());
        assertFalse(entry(again, 1).isComMsg());
        assertEquals("[en] 你好", entry(again, 2).getMessage());
        assertTrue(entry(again, 2).isComMsg());
    }

    @Test
    public void doubleBackWithAutoClearEmptiesTheHistory() {
        settings().edit().putBoolean("auto_clear_history", true).apply();
        MainActivity main = start();
        translate(main, "你好");

        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The first back only warns with a toast. The second finishes the screen, and with
        // auto_clear_history on, chat_history is emptied.
        main.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(main.isFinishing());
        assertEquals(0, new ChatRecordDbAdapter(app, "chat_history").getAll().size());
    }

    // ---- 7. drawer and login prompt -----------------------------------------------------------

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        MainActivity main = start();
        click(main, R.id.btn_more);

        // Each helper taps one row and takes one started intent off the queue, so the rows can be
        // checked in any order.
        assertEquals(LoginActivity.class, menu(main, R.id.nav_account));
        assertEquals(PayActivity.class, menu(main, R.id.nav_vip));
        assertEquals(CollectionActivity.class, menu(main, R.id.nav_favorite));
        assertEquals(SettingActivity.class, menu(main, R.id.nav_setting));
        assertEquals(AboutActivity.class, menu(main, R.id.nav_about));
        assertEquals(LoginActivity.class, menu(main, R.id.rl_user_info));
        assertEquals("https://legal.example/agreement_user.html", url(main, R.id.rl_user_agreement));
        assertEquals("https://legal.example/agreement_privacy.html", url(main, R.id.rl_privacy_agreement));
        assertEquals("https://legal.example/sdk_info.html", url(main, R.id.rl_sdk_info));
        assertEquals("market://details?id=android.translate.xuedianba", data(main, R.id.nav_comment));
        assertEquals("market://details?id=com.example.photoprint", data(main, R.id.nav_print));
        assertEquals("market://details?id=com.example.album", data(main, R.id.nav_album));
        main.findViewById(R.id.nav_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(main).getAction());

        TestApp.signIn("13800000017", "secret1");
        // After sign-in, the same rows open the account screens, so the drawer reads
        // AccountManager when tapped.
        assertEquals(AccountActivity.class, menu(main, R.id.nav_account));
        assertEquals(PersonalInfoActivity.class, menu(main, R.id.rl_user_info));
    }

    @Test
    public void eleventhTranslationSignedOutAsksToSignIn() {
        // With the count at 9, the first translation is the tenth and shows no dialog. The second
        // is the eleventh and brings the sign-in prompt.
        SettingConfig.getInstance().setTransCount(9);
        MainActivity main = start();

        translate(main, "你好");
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag(BaseDialogFragment.class.getName()));
        translate(main, "再见");

        BaseDialogFragment prompt = dialog(main);
        assertEquals("登录后享受更多功能", text(prompt, R.id.custom_dialog_text));
        prompt.getView().findViewById(R.id.custom_btn_ok).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    // ---- 8 and 9. photo, dictionary ---------------------------------------------------------------

    @Test
    public void cameraAndDictionaryButtonsOpenTheirScreens() {
        MainActivity main = start();

        click(main, R.id.btn_camera);
        Intent photo = nextStartedForResult(main);
        assertEquals(PhotoTranslateActivity.class.getName(), photo.getComponent().getClassName());
        // Stands in for the photo screen returning RESULT_OK with recognised text, which the main
        // screen puts into the input box.
        shadowOf(main).receiveResult(photo, android.app.Activity.RESULT_OK,
                new Intent().putExtra("photo_content", "识别的文字"));
        assertEquals("识别的文字", input(main).getText().toString());

        tapLater();
        click(main, R.id.btn_cidian);
        Intent dict = nextStartedForResult(main);
        assertEquals(CiDianActivity.class.getName(), dict.getComponent().getClassName());
        // The dictionary screen is always given an INIT_WORD extra, though this test leaves it
        // unchecked.
        assertTrue(dict.hasExtra("INIT_WORD"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 200 ms of real time lets work the screen posts with a delay at startup finish before the
        // test goes on.
        pause(200);
        return main;
    }

    private void translate(MainActivity main, String text) {
        // Counts rows first and waits for two more, the source and its translation. A failed
        // translation never adds them, so the wait does not end.
        int before = rows(main);
        // Calls to translate follow each other directly, so each waits out the tap guard first.
        tapLater();
        input(main).setText(text);
        click(main, R.id.btn_translate);
        TestApp.waitFor(() -> rows(main) == before + 2);
    }

    private void becomeVip(String tel) throws Exception {
        Account account = TestApp.signIn(tel, "secret1");
        AtomicReference<String> order = new AtomicReference<>();
        // Orders product 1 at 12.00 for the new account. The listener turns any error into a
        // failure.
        AccountManager.createVipOrder(account.getUserId(), 1, "12.00", listener(order::set));
        TestApp.waitFor(() -> order.get() != null);
        server.markOrderPaid(server.lastOrderOf(tel));
        AtomicReference<Account> updated = new AtomicReference<>();
        // Refreshes the account from the server so isVip sees the order StubServer just marked
        // paid.
        AccountManager.getInstance().updateUserInfo(listener(updated::set));
        TestApp.waitFor(() -> updated.get() != null);
        assertTrue(AccountManager.getInstance().isVip());
    }

    private static <T> DataListener<T> listener(java.util.function.Consumer<T> onSuccess) {
        return new DataListener<T>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(T object) {
                onSuccess.accept(object);
            }

            @Override
            public void onError(int code, String desc) {
                // Throws from inside the callback, carrying the server's code and description.
                throw new AssertionError(code + " " + desc);
            }
        };
    }

    private static void press(MainActivity main, int action) {
        View send = main.findViewById(R.id.btn_send);
        // Real uptime is used as the event time so a press and its release, with a pause between,
        // look like a hold of that length.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        send.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Class<?> menu(MainActivity main, int id) throws ClassNotFoundException {
        main.findViewById(id).performClick();
        // Turns the recorded component name into a class so it can be compared with class
        // literals.
        return Class.forName(nextStarted(main).getComponent().getClassName());
    }

    private static String url(MainActivity main, int id) throws ClassNotFoundException {
        main.findViewById(id).performClick();
        Intent intent = nextStarted(main);
        // Legal pages open in WebViewActivity with the page in URL_KEY.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("URL_KEY");
    }

    private static String data(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Intent intent = nextStarted(main);
        // Store and partner links are ACTION_VIEW intents whose data is the link.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static Intent nextStarted(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    private static Intent nextStartedForResult(MainActivity main) {
        // Screens started for a result are queued apart from plain starts, so the camera and
        // dictionary need this method.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        return started.intent;
    }

    private static BaseDialogFragment dialog(MainActivity main) {
        // A dialog shown through a fragment transaction is attached only after the looper runs.
        idle();
        BaseDialogFragment dialog = (BaseDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(BaseDialogFragment.class.getName());
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private static EditText input(MainActivity main) {
        return main.findViewById(R.id.edit_input);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title_text)).getText().toString();
    }

    private static int rows(MainActivity main) {
        return ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount();
    }

    private static ChatMsgEntity entry(MainActivity main, int position) {
        return (ChatMsgEntity) ((ListView) main.findViewById(R.id.listview)).getAdapter().getItem(position);
    }

    /** The list row on screen for a position. */
    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listview);
        // Gives the list 50 ms to lay out rows just added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt counts only the children on screen, so the first visible position is
        // subtracted. A row scrolled off gives null and fails.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not on screen", row);
        return row;
    }

    private File speechFile(String reader, String text, String lang) {
        // The file name comes from SpeechRequest itself, so the test follows the app's naming.
        return new File(app.getCacheDir(), "SpeechAudio/" + new SpeechRequest(reader, text, 0, lang).getFileName());
    }

    private static SharedPreferences settings() {
        return SettingConfig.getInstance().getSettings();
    }

    private static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }

    /** Lets the app's tap-too-fast guard (500 ms of real time) pass. */
    private static void tapLater() {
        // 520 ms is a little more than the guard's 500, so the next tap counts.
        pause(520);
    }

    /** Runs the main looper for this much real time. */
    private static void pause(long millis) {
        // The end is set on the wall clock, not on looper time, because the tap guard measures
        // wall-clock time.
        long end = System.currentTimeMillis() + millis;
        TestApp.waitFor(() -> System.currentTimeMillis() >= end);
    }

    private static void idle() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        // The field is private, so access is opened first. The null target sets it as a static.
        field.setAccessible(true);
        field.set(null, value);
    }
}
