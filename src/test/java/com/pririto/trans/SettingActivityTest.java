/*
 * Exercises the settings screen against a fresh StubServer. Tests cover the auto-clear toggle,
 * clearing favourites and the audio cache, revoking consent, the ad and permission overlays, and
 * rows that open other screens. Tests build new SettingActivity instances with open and tap rows
 * through tap. tap waits out the tap guard and drains the main looper, so a click's effects can be
 * asserted at once; the app's dialog is answered with confirm. Stored settings are checked through
 * SettingConfig and the chat tables through ChatRecordDbAdapter on the app's table names. Started
 * screens are checked through the recorded intents.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.db.ChatRecordDbAdapter;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts signed out, with consent already given.
        AccountManager.getInstance().clear();
        TestApp.agree();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Taps a row of the settings screen, past the screen's tap-too-fast guard. */
    private static void tap(SettingActivity activity, int id) {
        TestApp.waitOutTapGuard();
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the confirm button of the app's dialog that is showing. */
    private static void confirm() {
        // getLatestDialog returns the newest dialog, so confirm must follow the tap that opened
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_btn_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void autoClearTogglePersistsAndMainScreenClearsHistoryOnExit() {
        // Opens the chat_history table that the main screen empties on exit when auto-clear is on.
        ChatRecordDbAdapter history = new ChatRecordDbAdapter(app, "chat_history");
        history.add("我", "zh", "你好", 0, "2024-01-01 10:00:00");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two back presses are needed before the main screen finishes; with auto-clear still off,
        // the record survives.
        main.getOnBackPressedDispatcher().onBackPressed();
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(1, history.getAll().size());

        // Toggles in one settings instance and checks in a new one, so the state must have been
        // stored, not just shown.
        tap(open(), R.id.autoClearStateView);
        assertTrue(open().findViewById(R.id.autoClearStateView).isSelected());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getOnBackPressedDispatcher().onBackPressed();
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
        // With auto-clear on, the same exit empties the table.
        assertTrue(history.getAll().isEmpty());
    }

    @Test
    public void clearFavouritesAsksThenEmptiesTheTableAndTheOpenList() {
        new ChatRecordDbAdapter(app, "collection").add("我", "zh", "你好", 0, "2024-01-01 10:00:00");
        CollectionActivity favourites = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ListView list = favourites.findViewById(R.id.listview);
        // waitFor polls until the list shows the one favourite, so the later zero count proves the
        // clear reached a list that had already loaded.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1);

        tap(open(), R.id.layout_clear_favorite);
        assertEquals("收藏记录将被清空", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.custom_dialog_text)).getText().toString());
        confirm();

        assertEquals("清理成功!", ShadowToast.getTextOfLatestToast());
        // A new adapter reads the table afresh, apart from the open list's copy.
        assertTrue(new ChatRecordDbAdapter(app, "collection").getAll().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void clearAudioCacheDeletesTheSpokenFiles() throws Exception {
        File audio = new File(app.getCacheDir(), "SpeechAudio/hello.wav");
        // Uses | instead of || so createNewFile still runs when mkdirs returns true; the assertion
        // passes if either call created something.
        assertTrue(audio.getParentFile().mkdirs() | audio.createNewFile());

        tap(open(), R.id.layout_clear);
        confirm();

        // The files are deleted later than the tap returns, so the test polls for the success
        // toast before checking the file.
        TestApp.waitFor(() -> "清理成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(audio.exists());
    }

    @Test
    public void revokingConsentSignsOutExitsAndTheNextStartShowsTheAgreement() {
        AccountManager.getInstance().update(new Account("7", "1", "key", "13800000007", "", "用户0007",
                0, 0, "", ""));
        // A main screen that is open at the time of revoking must finish too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity settings = open();

        tap(settings, R.id.rl_privacy_revoke);
        confirm();
        // The process ends 50 ms later (System.exit); drop that from the queue so the test lives on.
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();

        assertNull(AccountManager.getInstance().getAccount());
        // Consent is marked as needed again, so the next start asks for it.
        assertTrue(SettingConfig.getInstance().needShowAppAgreement());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());

        // the next start of the process reads the stored consent again
        app.onCreate();
        // onCreate reruns the application's start-up, so the welcome screen built next reads the
        // cleared consent and adds the agreement fragment.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment agreement = welcome.getSupportFragmentManager().findFragmentByTag(AgreementDialogFragment.class.getName());
        assertEquals("隐私保护声明", ((TextView) agreement.getView().findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void adPersonalisationOverlayStoresItsSwitchesAndBackClosesItFirst() {
        SettingActivity settings = open();
        View overlay = settings.findViewById(R.id.ll_personalized);
        tap(settings, R.id.rl_personalized);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Reads the current values instead of assuming defaults, so the test holds whichever way
        // the switches start.
        boolean personalised = SettingConfig.getInstance().adPersonalizedStateEnable();
        boolean shakable = SettingConfig.getInstance().adShakableEnable();
        tap(settings, R.id.img_ad_personalized);
        tap(settings, R.id.img_ad_shakable);
        assertEquals(!personalised, SettingConfig.getInstance().adPersonalizedStateEnable());
        assertEquals(!shakable, SettingConfig.getInstance().adShakableEnable());
        // The switch image's selected state follows the stored value.
        assertEquals(!personalised, settings.findViewById(R.id.img_ad_personalized).isSelected());

        // Back first hides the overlay and leaves the screen open.
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void permissionPanelShowsTheGrantStateAndOpensTheSystemPage() {
        // Keeps the controller so the screen can be paused and resumed later.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        tap(settings, R.id.rl_permission_manage);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutPermission).getVisibility());
        TextView audio = settings.findViewById(R.id.tvAudioState);
        // Without the record-audio permission, the row offers to go to settings.
        assertEquals("去设置", audio.getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant, a pause and resume make the row show the granted text; the test relies
        // on the screen reading the grant state again when it resumes.
        controller.pause().resume();
        assertEquals("已开启", audio.getText().toString());

        settings.findViewById(R.id.btnSystemPermissionSet).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The button opens the system's app-details page for this package, given as a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void rowsOpenTheAgreementsAndPersonalInfoOnlyWhenSignedIn() {
        SettingActivity settings = open();
        // The privacy row starts a web page whose address is passed in the URL_KEY extra.
        tap(settings, R.id.rl_privacy_agreement);
        assertEquals("https://legal.example/agreement_privacy.html",
                shadowOf(settings).getNextStartedActivity().getStringExtra("URL_KEY"));

        // While signed out, the user-info row leads to login.
        tap(settings, R.id.rl_user_info);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        AccountManager.getInstance().update(new Account("7", "1", "key", "13800000007", "", "用户0007",
                0, 0, "", ""));
        // Once an account is stored, the same row opens personal info instead.
        tap(settings, R.id.rl_user_info);
        assertEquals(PersonalInfoActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
