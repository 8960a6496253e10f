/*
 * Runs the app from its manifest launcher the way a user would start it, to look at rather than to
 * check behaviour. It walks from screen to screen, taps the consent button when one shows and runs
 * the clock for timed screens until MainActivity is reached. It draws each screen with native
 * graphics into a PNG and prints its texts. Preferences and databases are copied in from a saved
 * folder before the application is created, and copied back once the main screen is reached, so a
 * later run continues as the same user. launch and show share current and shots: launch tears down
 * a finished previous screen, and shots numbers the images.
 */
package com.pririto.trans;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.pririto.trans.server.stub.StubServer;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The README's start command (not a test: surefire's *Test pattern leaves it out):
 * mvn -o -q test -Dtest=StartApp   (a new user: delete target/app-data first)
 * Starts the backend stand-in and the app from its manifest launcher, taps "同意" on a first run,
 * lets the splash run to the main screen, writes a PNG of each screen into target/ and prints the
 * texts on screen. The app's data (preferences, databases) is kept in target/app-data between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    /**
     * Names Robolectric's temporary data folder; the assertion after the application is created
     * checks that the app really uses it.
     */
    private static final String PACKAGE = "android.translate.xuedianba";
    /**
     * Only these subfolders are restored and saved; any other app data is lost between runs.
     */
    private static final String[] DATA = {"shared_prefs", "databases"};
    private static final File SAVED = new File("target/app-data");

    /**
     * Counts the images written in this run, so file names number the screens in the order they
     * were shown.
     */
    private int shots;
    /**
     * The screen started last; launch destroys it when the next one starts, but only if it has
     * finished.
     */
    private ActivityController<? extends Activity> current;

    @Test
    public void start() throws Exception {
        // The app leaves an asset descriptor open; its leak report is no screen text.
        CloseGuard.setEnabled(false);
        // The application is created lazily, so the saved data is in place before it reads it.
        Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir");
        // copyTree does nothing when a saved folder is missing, so a first run starts with no
        // data.
        for (String dir : DATA) {
            copyTree(new File(SAVED, dir).toPath(), dataDir.resolve(dir));
        }
        try (Stream<Path> old = Files.list(new File("target").toPath())) {
            // Deletes the previous run's images, so target holds only this run's; the pattern
            // matches names like start-3-MainActivity.png.
            old.filter(p -> p.getFileName().toString().matches("start-\\d+-.*\\.png"))
                    .forEach(p -> p.toFile().delete());
        }
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Makes sure the copied data sits where the app reads it; otherwise the saved user
            // would be silently ignored.
            assertTrue(app.getDataDir().toPath().equals(dataDir));
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertNotNull("no launcher", intent);
            Activity activity = launch(intent);
            // Each screen: show it, then do what a user would do there until another one opens.
            while (activity != null) {
                show(activity);
                // Searched across every window, since the button can sit in a dialog rather than
                // the activity's own layout.
                View agree = findInWindows(R.id.txt_agree);
                if (agree != null) {
                    System.out.println("> 点击 “同意”");
                    agree.performClick();
                    idle();
                }
                Intent next = nextStarted(app);
                // Runs up to ten one-second steps until a screen is started; no time is run on
                // MainActivity, which ends the walk.
                for (int i = 0; i < 10 && next == null && !(activity instanceof MainActivity); i++) {
                    // The splash's timers run on the clock: one second at a time.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    next = nextStarted(app);
                    // Shows the screen once more after its first second, so a screen that has
                    // changed by then gets a second picture.
                    if (i == 0 && next == null) {
                        show(activity);
                    }
                }
                // If nothing starts within ten seconds, the walk ends; the assertion below then
                // fails unless this is the main screen.
                if (next == null) {
                    break;
                }
                System.out.println("> " + next.getComponent().getShortClassName());
                activity = launch(next);
            }
            assertTrue("the main screen was not reached", activity instanceof MainActivity);
            // waitToFinish completes pending SharedPreferences apply() writes, so the copy back
            // includes them.
            QueuedWork.waitToFinish();
            for (String dir : DATA) {
                copyTree(dataDir.resolve(dir), new File(SAVED, dir).toPath());
            }
        } finally {
            server.stop();
        }
    }

    private Intent nextStarted(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity of the intent; the screen before it goes away if it has finished. */
    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        // A screen still running stays alive; a finished one is taken through pause, stop and
        // destroy before the next is built.
        if (current != null && current.get().isFinishing()) {
            current.pause().stop().destroy();
        }
        // The screen class is loaded by the name in the intent's component, which is why the cast
        // is unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(type, intent).setup();
        idle();
        return current.get();
    }

    /** Runs what is posted, leaving the stand-in's replies a moment to come in. */
    private static void idle() throws InterruptedException {
        // Five rounds with 100 ms sleeps, 500 ms in all; the last idle runs what was posted during
        // the final sleep.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static List<View> windows() {
        // mViews holds the root view of every window added, dialogs included, and is read by
        // reflection.
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    private static View findInWindows(int id) {
        for (View root : windows()) {
            View v = root.findViewById(id);
            // Only a view that is actually shown counts; a hidden copy in another window is
            // skipped.
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /** Writes target/start-N-Screen.png of all windows on screen and prints their texts. */
    private void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // The bitmap has the activity's size; dialog windows are drawn centred over it.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        // The activity's window first, then its dialogs over it.
        List<View> roots = new ArrayList<>(windows());
        // Moves the decor to the front so the activity is drawn first and its dialogs over it.
        roots.remove(decor);
        roots.add(0, decor);
        for (View root : roots) {
            if (!root.isShown()) {
                continue;
            }
            if (root != decor) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                // A dimming dialog darkens what is already drawn; a dimAmount of 0.5 gives alpha
                // 127 of black.
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                // Each dialog drawn adds -dialog to the file name, as in WelcomeActivity-dialog.
                name += "-dialog";
            }
            int save = canvas.save();
            // Centres the window: a 300 px wide dialog on the 720 px screen of 360dp at xhdpi
            // moves 210 px right.
            canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
            printTexts(root);
        }
        Set<Integer> colours = new HashSet<>();
        // Samples every fourth pixel in both directions; fewer than three distinct colours counts
        // as a blank screen and fails the run.
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        assertTrue("blank screen", colours.size() > 2);
        // Pre-increment, so the first image is start-1.
        File file = new File("target", "start-" + (++shots) + "-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(" + file + ", " + w + "x" + h + ")");
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (!TextUtils.isEmpty(text.getText())) {
                // Indents each line of a multi-line text under the first.
                System.out.println("  " + text.getText().toString().replace("\n", "\n  "));
            } else if (view instanceof EditText && !TextUtils.isEmpty(text.getHint())) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder copies nothing and creates no target.
        if (!Files.isDirectory(from)) {
            return;
        }
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Copies only regular files at the top level, replacing same-named ones;
                // subfolders are skipped, and files present only in the target stay.
                if (Files.isRegularFile(file)) {
                    Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
