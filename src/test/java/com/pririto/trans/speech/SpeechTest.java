/*
 * Tests speech caching and playback. It covers SpeechRequest file names, TtsHelper.read fetching a
 * WAV from StubServer into the cache or falling back to the synthesizer when the server stays
 * silent, AudioPlaybackService stopping itself when playback has already ended, AudioPlayer
 * leaving no thread behind, and ArsIFlyHelper ending its session when the microphone fails. setUp
 * sets the engines and creates a TtsHelper on the application. tearDown destroys it, stops the
 * server and clears the address override.
 */
package com.pririto.trans.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;

import com.iflytek.sparkchain.core.SparkChain;
import com.iflytek.sparkchain.core.asr.ASR;
import com.pririto.trans.TestApp;
import com.pririto.trans.server.stub.StubServer;
import com.pririto.trans.service.AudioPlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The speech cache: its file names, and TtsHelper filling it from the server or the synthesizer. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private StubServer server;
    private TtsHelper tts;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // the fetched WAV plays without a media error, so TtsHelper keeps the file
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // setEngine is a static call, so the default engines and record mode are set again before
        // each test.
        TtsHelper.setEngine(TtsHelper.DefaultArsEngine, TtsHelper.DefaultTtsEngine, TtsHelper.DefaultArsRecordMode);
        tts = new TtsHelper();
        tts.onCreate(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        tts.onDestroy();
        server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    private static File cached(String reader, String text, int speed, String lang) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), TtsHelper.MediaPath.AudioFolder);
        // Builds the path TtsHelper is expected to write to, using the same SpeechRequest naming.
        return new File(dir, new SpeechRequest(reader, text, speed, lang).getFileName());
    }

    private static boolean isWav(File f) {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(f)) {
            // Only a file whose first four bytes read "RIFF" counts. A short or unreadable file
            // gives false, so waitFor keeps polling instead of failing.
            return in.read(head) == 4 && "RIFF".equals(new String(head, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    /** Length of a 16 kHz mono PCM16 tone: the server's runs 120 ms a character, the synthesizer's 150. */
    private static long toneMillis(File f) {
        // 16000 samples a second at 2 bytes each is 32 bytes a millisecond after the 44-byte
        // header. For example, 1440 ms is 46080 + 44 bytes.
        return (f.length() - 44) / 32;
    }

    @Test
    public void cacheNameFollowsReaderTextSpeedAndLanguage() {
        String name = new SpeechRequest(TtsHelper.TTS_ZH, "你好", 0, "zh").getFileName();
        assertEquals(name, new SpeechRequest(TtsHelper.TTS_ZH, "你好", 0, "zh").getFileName());
        assertNotEquals(name, new SpeechRequest(TtsHelper.TTS_ZH_DIALECT_YUEYU, "你好", 0, "zh").getFileName());
        assertNotEquals(name, new SpeechRequest(TtsHelper.TTS_ZH, "你好", 1, "zh").getFileName());
        assertNotEquals(name, new SpeechRequest(TtsHelper.TTS_ZH, "你好", 0, "yue").getFileName());
        // 你 (U+4F60) and 习 (U+4E60) share their low byte
        assertNotEquals(name, new SpeechRequest(TtsHelper.TTS_ZH, "习好", 0, "zh").getFileName());
        // Two requests with equal content get different index values, so index tells instances
        // apart while the file name follows content only.
        assertNotEquals(new SpeechRequest(TtsHelper.TTS_ZH, "你好", 0, "zh").index,
                new SpeechRequest(TtsHelper.TTS_ZH, "你好", 0, "zh").index);
    }

    @Test
    public void readFetchesTheServersSpeechFileIntoTheCache() {
        // read must pick the TTS_EN reader at speed 0 for "en", or the file would not appear at
        // this path.
        File file = cached(TtsHelper.TTS_EN, "good morning", 0, "en");
        assertFalse(file.exists());
        tts.read("good morning", "en");
        TestApp.waitFor(() -> file.exists() && isWav(file));
        // "good morning" is 12 characters counting the space, and 12 × 120 ms gives 1440 ms.
        assertEquals(12 * 120, toneMillis(file));
    }

    @Test
    public void silentServerFallsBackToTheSynthesizerAfter1200ms() throws Exception {
        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10_000);
            System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            File file = cached(TtsHelper.TTS_ZH, "早上好", 0, "zh");
            tts.read("早上好", "zh");
            // The accepted connection is held open and never answered, so the request stays
            // pending.
            try (Socket ignored = silent.accept()) {
                // 1100 ms of looper time stays below the 1200 ms fallback. The real 200 ms sleep
                // gives background threads time to write, so the file must still be missing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                Thread.sleep(200);
                assertFalse(file.exists());
                // Another 100 ms reaches 1200 ms, and the synthesizer fallback fires.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                TestApp.waitFor(() -> file.exists() && isWav(file));
                // The three characters at 150 ms each give 450 ms, which proves the synthesizer
                // wrote this file and the server did not.
                TestApp.waitFor(() -> toneMillis(file) == 3 * 150);
            }
        }
    }

    @Test
    public void playbackThatEndsBeforeTheServiceStartsLeavesNoForegroundService() {
        AudioPlaybackService.resetPlaybackState();
        // Playback turns on and off before the service exists. When the service then starts, it
        // must stop itself instead of staying in the foreground.
        AudioPlaybackService.setPlaybackActive(true);
        AudioPlaybackService.setPlaybackActive(false);
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playbackLeavesNoPollingThreadBehind() throws Exception {
        File a = File.createTempFile("one", ".wav");
        File b = File.createTempFile("two", ".wav");
        TtsHelper.AudioPlayer player = TtsHelper.AudioPlayer.getInstance();
        player.play(a.getPath());
        // A second play starts while the first is active. After stop, no DelayThread may remain;
        // this is polled because threads end asynchronously.
        player.play(b.getPath());
        player.stop();
        TestApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof TtsHelper.AudioPlayer.DelayThread));
    }

    /** A microphone that fails to initialise, as when another app holds it. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected int native_setup(Object ref, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId,
                Parcel attributionSource, long nativeRecordInJavaObj, int maxSharedAudioHistoryMs,
                int halInputFlags) {
            // A nonzero result from native setup leaves the AudioRecord uninitialised.
            return -1;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void recognitionSessionEndsWhenTheMicrophoneFails() {
        // SparkChain is initialised with a null config before the ASR object is created.
        SparkChain.getInst().init(RuntimeEnvironment.getApplication(), null);
        ArsIFlyHelper ars = new ArsIFlyHelper();
        ars.mAsr = new ASR("mul_cn", "slm", "mandarin");
        // The engine and the success flag are assigned directly, so show() goes straight to
        // recording.
        ars.initSuccess = true;
        ars.show();
        // A null mSessionTag shows that the session was ended after the microphone failed.
        assertNull(ReflectionHelpers.getField(ars.mAsr, "mSessionTag"));
    }
}
