package com.pririto.trans.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririto.trans.TestApp;
import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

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
        return new File(dir, new SpeechRequest(reader, text, speed, lang).getFileName());
    }

    private static boolean isWav(File f) {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(f)) {
            return in.read(head) == 4 && "RIFF".equals(new String(head, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    /** Length of a 16 kHz mono PCM16 tone: the server's runs 120 ms a character, the synthesizer's 150. */
    private static long toneMillis(File f) {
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
        assertNotEquals(new SpeechRequest(TtsHelper.TTS_ZH, "你好", 0, "zh").index,
                new SpeechRequest(TtsHelper.TTS_ZH, "你好", 0, "zh").index);
    }

    @Test
    public void readFetchesTheServersSpeechFileIntoTheCache() {
        File file = cached(TtsHelper.TTS_EN, "good morning", 0, "en");
        assertFalse(file.exists());
        tts.read("good morning", "en");
        TestApp.waitFor(() -> file.exists() && isWav(file));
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
            try (Socket ignored = silent.accept()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                Thread.sleep(200);
                assertFalse(file.exists());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                TestApp.waitFor(() -> file.exists() && isWav(file));
                TestApp.waitFor(() -> toneMillis(file) == 3 * 150);
            }
        }
    }
}
