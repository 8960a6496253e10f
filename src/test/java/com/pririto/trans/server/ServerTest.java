/*
 * Tests the network helpers against StubServer: list decoding in BaseRequest, UpdateManager's
 * update check, and Utils.downloadFile, including a connection that breaks in the middle of the
 * body. The server address comes from the StubServer.PROPERTY system property. Tests that point it
 * at their own socket rely on tearDown clearing it, so later tests go back to StubServer.
 * UpdateManager is cancelled before the server stops, so no check is left running against a closed
 * port.
 */
package com.pririto.trans.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.translate.xuedianba.R;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pririto.trans.DataHelper;
import com.pririto.trans.TestApp;
import com.pririto.trans.bean.UpdateManager;
import com.pririto.trans.server.stub.StubServer;
import com.pririto.trans.util.Utils;
import com.pririto.trans.view.BaseDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** OkHttpUtil's setting and downloads, and the update check on the cached client. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        UpdateManager.getUpdateManager().cancel();
        server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    private static DialogFragment updateDialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BaseDialogFragment.class.getName());
    }

    @Test
    public void listPayloadDecodesToTheRequestedClass() {
        // The payload is URL-safe Base64 with no padding or line breaks. The second element of the
        // JSON array must come back as a TransInfo whose dst is "world".
        String data = android.util.Base64.encodeToString("[{\"dst\":\"hello\"},{\"dst\":\"world\"}]".getBytes(StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        List<DataHelper.TransInfo> list = BaseRequest.decodeList(data, DataHelper.TransInfo.class);
        assertEquals("world", list.get(1).dst);
    }

    @Test
    public void newerReleaseOffersTheUpdateAndTheSameVersionNothing() {
        FragmentActivity same = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicBoolean checked = new AtomicBoolean();
        // With no release set, the check must call onChecked and show no dialog. Waiting on the
        // flag and then idling once gives any dialog the chance to commit before absence is
        // asserted.
        UpdateManager.getUpdateManager().checkAppUpdate(same, same.getSupportFragmentManager(), false,
                new UpdateManager.OnCheckListener() {
                    @Override
                    public void onChecked() {
                        checked.set(true);
                    }

                    @Override
                    public void onCheckedFail() {
                    }
                });
        TestApp.waitFor(checked::get);
        ShadowLooper.idleMainLooper();
        assertNull(updateDialog(same));

        // Publishing version 112 makes the second check find a newer release.
        server.setRelease(112, 0, "apk".getBytes(StandardCharsets.UTF_8));
        FragmentActivity newer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // No listener is passed, so the second check is observed only through its dialog.
        UpdateManager.getUpdateManager().checkAppUpdate(newer, newer.getSupportFragmentManager(), false, null);
        // Waits for both the fragment and its Dialog, since getDialog returns null until the
        // fragment has built one.
        TestApp.waitFor(() -> updateDialog(newer) != null && updateDialog(newer).getDialog() != null);
        TextView title = updateDialog(newer).getDialog().findViewById(R.id.custom_dialog_title);
        assertEquals("发现新版本", title.getText().toString());
    }

    @Test
    public void downloadKeepsOnlyWholeFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SpeechAudio");
        File ok = new File(dir, "ok.wav");
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("ie", "UTF-8");
        query.put("text", "你好");
        query.put("lan", "zh");
        // TtsHelper's speech fallback, which the setting brings to the stand-in
        assertTrue(Utils.downloadFile("http://tts.baidu.com/text2audio?", query, ok.getPath()));
        // A WAV header alone takes 44 bytes, so a longer file carries audio data.
        assertTrue(ok.length() > 44);

        // a server that promises more than it sends, then hangs up
        File cut = new File(dir, "cut.wav");
        // Port 0 picks a free loopback port. The 10 s accept timeout keeps the answering thread
        // from waiting forever if no request comes.
        try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            broken.setSoTimeout(10_000);
            // Points downloads at this socket instead of StubServer.
            System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:" + broken.getLocalPort());
            Thread answer = new Thread(() -> {
                try (Socket s = broken.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    // Reads once to take in the request before answering.
                    in.read(buf);
                    OutputStream out = s.getOutputStream();
                    // Declares 100000 bytes, sends only 5000 and then closes the connection, so
                    // the body ends early.
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 100000\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[5000]);
                    out.flush();
                } catch (Exception ignored) {
                    // the test fails on the missing download instead
                }
            });
            answer.start();
            // The short body must make downloadFile report failure.
            assertFalse(Utils.downloadFile("http://tts.baidu.com/text2audio?", query, cut.getPath()));
            answer.join(10_000);
        }
        // The partial file is removed and ok.wav is the only file left, so a failed download
        // leaves nothing behind in the folder.
        assertFalse(cut.exists());
        String[] left = dir.list();
        assertEquals(1, left.length);
        assertEquals("ok.wav", left[0]);
    }
}
