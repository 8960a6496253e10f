/*
 * Tests PhotoTranslateActivity in Robolectric with native graphics, so pictures drawn here contain
 * real pixels that the OCR request can read. Camera, crop and gallery screens are never launched:
 * the started intents are taken from ShadowActivity and answered by hand, with the picture written
 * to the file the camera intent names or served by the Gallery provider. OCR traffic reaches the
 * StubServer through JVM proxy properties set in setUp and cleared in tearDown. Further tests
 * cover the scan's error toasts, the 300-character limit for accounts without VIP and the saved
 * language choice.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.translate.xuedianba.R;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTranslateTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // the OCR request keeps its own URL; the JVM's proxy setting takes it to the stand-in
        URI url = URI.create(server.url());
        System.setProperty("http.proxyHost", url.getHost());
        System.setProperty("http.proxyPort", String.valueOf(url.getPort()));
        // The activity checks for mounted external storage before saving the photo, so the state
        // is forced here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the account leaves every test signed out, which is the state the 300-character
        // limit depends on.
        AccountManager.getInstance().clear();
        TestApp.agree();
    }

    @After
    public void tearDown() {
        // The properties are global to the JVM, so they are removed so that later tests do not
        // send requests through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private static PhotoTranslateActivity open(Intent intent) {
        return Robolectric.buildActivity(PhotoTranslateActivity.class, intent).setup().get();
    }

    /** The camera writes the picture where it was asked to, then the crop screen works on it in place. */
    private static void takePicture(PhotoTranslateActivity activity, String text) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The picture must exist at the capture intent's EXTRA_OUTPUT path before RESULT_OK is
        // delivered, because the activity reads that file on the result.
        writePicture(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), text);
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result carries an empty Intent, so the activity goes on with the file it
        // already holds.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    private static void writePicture(File photo, String text) throws Exception {
        photo.getParentFile().mkdirs();
        // The picture is 900 by 240 pixels, white, with black text 64 px high drawn from x 40 to
        // baseline y 150, which fits one line of a few characters. It is saved as JPEG at quality
        // 95.
        Bitmap bitmap = Bitmap.createBitmap(900, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        canvas.drawText(text, 40, 150, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The gallery: a picture's file path under MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getQueryParameter("path")});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void click(Activity activity, int id) throws InterruptedException {
        TestApp.waitOutTapGuard();
        activity.findViewById(id).performClick();
    }

    @Test
    public void printedTextComesBackInTheMainInput() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_camera);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Opened with the intent MainActivity really started, so the result later handed back
        // matches that request.
        PhotoTranslateActivity photo = open(started.intent);
        takePicture(photo, "你好世界");

        click(photo, R.id.begin_scan);
        EditText content = photo.findViewById(R.id.content_edit);
        TestApp.waitFor(() -> content.getText().length() > 0);
        assertEquals("你好世界", content.getText().toString().trim());

        click(photo, R.id.ok_translate);
        assertTrue(photo.isFinishing());
        // Two activities built on their own do not pass results to each other, so the photo
        // screen's result code and intent are delivered to MainActivity here.
        shadowOf(main).receiveResult(started.intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertEquals("你好世界", ((EditText) main.findViewById(R.id.edit_input)).getText().toString().trim());
    }

    @Test
    public void galleryPictureGoesOnToTheCrop() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writePicture(picture, "你好");
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // Mode 1 leads to a gallery pick here. The tests that use mode 0 go through camera capture
        // instead.
        ShadowActivity shadow = shadowOf(open(PhotoTranslateActivity.start(RuntimeEnvironment.getApplication(), 1)));
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/1?path=" + picture)));
        assertEquals("com.android.camera.action.CROP", shadow.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scanWithoutAPictureAsksForOne() throws Exception {
        PhotoTranslateActivity activity = open(PhotoTranslateActivity.start(RuntimeEnvironment.getApplication(), 0));
        click(activity, R.id.begin_scan);
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureWithoutTextFailsTheScan() throws Exception {
        PhotoTranslateActivity activity = open(PhotoTranslateActivity.start(RuntimeEnvironment.getApplication(), 0));
        // An empty string gives a blank white picture, in which the scan finds no text.
        takePicture(activity, "");
        click(activity, R.id.begin_scan);
        TestApp.waitFor(() -> "扫描失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((EditText) activity.findViewById(R.id.content_edit)).length());
    }

    @Test
    public void freeUserTextIsCutAt300() {
        PhotoTranslateActivity activity = open(PhotoTranslateActivity.start(RuntimeEnvironment.getApplication(), 0));
        EditText content = activity.findViewById(R.id.content_edit);
        // Setting 400 characters while signed out leaves exactly 300 in the field, and a toast
        // asks the user to buy VIP.
        content.setText("a".repeat(400));
        assertEquals(300, content.length());
        assertEquals("已达最大文本长度，请开通会员提升", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageChoiceIsKept() {
        PhotoTranslateActivity first = open(PhotoTranslateActivity.start(RuntimeEnvironment.getApplication(), 0));
        ((RadioButton) first.findViewById(R.id.yingwen)).performClick();
        // A second, separate instance already has the English option checked with code "ENG", so
        // the choice is stored beyond the first activity.
        PhotoTranslateActivity second = open(PhotoTranslateActivity.start(RuntimeEnvironment.getApplication(), 0));
        assertTrue(((RadioButton) second.findViewById(R.id.yingwen)).isChecked());
        assertEquals("ENG", second.currentlangragecode);
    }
}
