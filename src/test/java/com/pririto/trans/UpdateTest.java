/*
 * Tests the in-app update that MainActivity checks for on start. StubServer publishes a release as
 * a version, a minimum version and APK bytes, and MainActivity's check then shows the update
 * dialog. Confirming the dialog downloads the APK into the external cache, checks it against the
 * MD5 offered with the release, and then either starts the installer or asks for install
 * permission. setUp resets MainActivity's static check flag and cancels any UpdateManager work,
 * because both are static and outlive a single test.
 */
package com.pririto.trans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririto.trans.bean.UpdateManager;
import com.pririto.trans.server.stub.StubServer;
import com.pririto.trans.view.BaseDialogFragment;
import com.pririto.trans.view.CustomProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The download payload. Tests compare the cached file with it byte for byte.
     */
    private static final byte[] APK = "PK\3\4 release 112".getBytes(StandardCharsets.UTF_8);

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TestApp.agree();
        // The check runs while this flag is true and clears it when it is done; startMain waits
        // for that.
        MainActivity.IS_NEED_CHECK_UPDATE = true;
        UpdateManager.getUpdateManager().cancel();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until the check has cleared the flag, then idles once more so the update dialog
        // fragment gets committed.
        TestApp.waitFor(() -> !MainActivity.IS_NEED_CHECK_UPDATE);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View updateDialog(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(BaseDialogFragment.class.getName());
        // Returns null when no dialog is shown, which lets sameVersionOffersNothing assert that
        // nothing appeared.
        return f == null ? null : f.getView();
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionDownloadsVerifiesAndInstalls() throws Exception {
        // Version 112 with minimum 0 is newer than the installed build, which
        // sameVersionOffersNothing shows is 111, so an optional update is offered.
        server.setRelease(112, 0, APK);
        MainActivity activity = startMain();
        // With install permission granted, the flow goes straight to the installer instead of the
        // permission prompt.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        View dialog = updateDialog(activity);
        assertNotNull(dialog);
        assertEquals("发现新版本", text(dialog, R.id.custom_dialog_title));
        assertEquals("以后再说", text(dialog, R.id.custom_btn_cancel));

        dialog.findViewById(R.id.custom_btn_ok).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        // The download runs off the main thread, and waitFor idles the looper until the installer
        // intent has been queued.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider authority.
        assertEquals("android.translate.xuedianba.fileprovider", install.getData().getAuthority());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cached name carries the version, so release 112 is saved as
        // Update/supertranslate-112.apk.
        File apk = new File(activity.getExternalCacheDir(), "Update/supertranslate-112.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void cachedApkWithoutInstallPermissionAsksForIt() throws Exception {
        server.setRelease(112, 0, APK);
        MainActivity activity = startMain();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Writing the file where the download would land makes the flow find a cached APK. With
        // permission refused, it must then show the permission alert instead.
        File apk = new File(activity.getExternalCacheDir(), "Update/supertranslate-112.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        updateDialog(activity).findViewById(R.id.custom_btn_ok).performClick();

        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("需要安装权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void minimumVersionNewerForcesTheUpdate() {
        // The minimum of 112 is above the installed 111, so the update is forced and the cancel
        // button becomes the exit button.
        server.setRelease(113, 112, APK);
        View dialog = updateDialog(startMain());
        assertEquals("必须更新版本", text(dialog, R.id.custom_dialog_title));
        assertEquals("退出应用", text(dialog, R.id.custom_btn_cancel));
    }

    @Test
    public void sameVersionOffersNothing() {
        server.setRelease(111, 0, APK);
        assertNull(updateDialog(startMain()));
    }

    @Test
    public void apkNotMatchingItsMd5IsRefused() {
        server.setRelease(112, 0, APK);
        MainActivity activity = startMain();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // the release is replaced after the check: the download no longer has the MD5 it was offered with
        server.setRelease(112, 0, "PK\3\4 another build".getBytes(StandardCharsets.UTF_8));
        updateDialog(activity).findViewById(R.id.custom_btn_ok).performClick();

        // After the mismatch a failure toast appears, no installer is started and the downloaded
        // file is deleted.
        TestApp.waitFor(() -> "下载安装文件失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalCacheDir(), "Update/supertranslate-112.apk").exists());
    }
}
