// Stand-in for the iFlytek MSC speech synthesizer (com.iflytek.cloud.SpeechSynthesizer). There is no
// speech service here: startSpeaking writes a WAV tone (16 kHz mono PCM16, a sine) whose length
// follows the text's length and the speed parameter to the file named by TTS_AUDIO_PATH, on a worker
// thread, then reports onSpeakBegin and, once the tone's length has passed, onCompleted on the main
// thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    private static final String TAG = "SpeechSynthesizer";

    private static final int SAMPLE_RATE = 16000;
    private static final int TONE_HZ = 440;
    // Length of one character at normal speed (50), and the longest tone.
    private static final int MS_PER_CHAR = 150;
    private static final int MAX_MS = 30000;

    private final Map<String, String> mParams = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Raised by every start and stop; callbacks of an older session are dropped.
    private int mSession;
    private volatile boolean mSpeaking;

    private SpeechSynthesizer() {
    }

    /**
     * listener hears onInit(ErrorCode.SUCCESS) later on the main thread.
     */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.mHandler.post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return synthesizer;
    }

    /**
     * A null value removes the key.
     */
    public boolean setParameter(String key, String value) {
        synchronized (mParams) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
        }
        return true;
    }

    private String getParameter(String key) {
        synchronized (mParams) {
            return mParams.get(key);
        }
    }

    /**
     * Stops what is being spoken and speaks text.
     *
     * @return {@link ErrorCode#SUCCESS}: the request is taken, its outcome comes through listener
     */
    public int startSpeaking(String text, SynthesizerListener listener) {
        final int session;
        synchronized (this) {
            session = ++mSession;
            mSpeaking = false;
        }
        final String content = text == null ? "" : text;
        final String path = getParameter(SpeechConstant.TTS_AUDIO_PATH);
        int speed = 50;
        try {
            speed = Integer.parseInt(getParameter(SpeechConstant.SPEED));
        } catch (Exception ignored) {
            // not set: normal speed
        }
        speed = Math.max(1, Math.min(100, speed));
        final long durationMs = Math.min(MAX_MS, (long) content.length() * MS_PER_CHAR * 50 / speed);
        Log.i(TAG, "startSpeaking voice=" + getParameter(SpeechConstant.VOICE_NAME) + " speed=" + speed
                + " length=" + content.length() + " path=" + path);

        // Here no text reaches a service and no sound plays: the file, written only if
        // TTS_AUDIO_PATH is set, holds a 440 Hz tone, while the SDK sends the text for cloud
        // synthesis and plays the speech.
        new Thread(() -> {
            SpeechError error = null;
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                try {
                    writeTone(file, durationMs);
                } catch (IOException e) {
                    Log.e(TAG, "write " + path, e);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    error = new SpeechError(ErrorCode.ERROR_FILE_ACCESS, "音频文件写入失败");
                }
            }
            final SpeechError result = error;
            mHandler.post(() -> {
                if (!isSession(session) || listener == null) {
                    return;
                }
                // onBufferProgress comes once at 100, and onSpeakProgress, onSpeakPaused,
                // onSpeakResumed and onEvent never come; the SDK reports buffering and playback
                // progress as it goes.
                listener.onBufferProgress(100, 0, content.length(), null);
                if (result != null) {
                    complete(session, listener, result);
                    return;
                }
                mSpeaking = true;
                listener.onSpeakBegin();
                mHandler.postDelayed(() -> complete(session, listener, null), durationMs);
            });
        }, TAG).start();
        return ErrorCode.SUCCESS;
    }

    /**
     * The current text is not spoken on; its listener hears nothing more.
     */
    public synchronized void stopSpeaking() {
        mSession++;
        mSpeaking = false;
    }

    public boolean isSpeaking() {
        return mSpeaking;
    }

    private synchronized boolean isSession(int session) {
        return session == mSession;
    }

    private void complete(int session, SynthesizerListener listener, SpeechError error) {
        if (!isSession(session)) {
            return;
        }
        mSpeaking = false;
        listener.onCompleted(error);
    }

    private static void writeTone(File file, long durationMs) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        int samples = (int) (SAMPLE_RATE * durationMs / 1000);
        int dataSize = samples * 2;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            writeInt(out, 36 + dataSize);
            out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
            writeInt(out, 16);
            writeShort(out, 1);                 // PCM
            writeShort(out, 1);                 // mono
            writeInt(out, SAMPLE_RATE);
            writeInt(out, SAMPLE_RATE * 2);     // byte rate
            writeShort(out, 2);                 // block align
            writeShort(out, 16);                // bits per sample
            out.write(new byte[]{'d', 'a', 't', 'a'});
            writeInt(out, dataSize);
            int fade = SAMPLE_RATE / 100;       // 10 ms in and out, so the tone does not click
            for (int i = 0; i < samples; i++) {
                double gain = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
                double value = Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE) * 0.3 * gain;
                writeShort(out, (int) Math.round(value * Short.MAX_VALUE));
            }
        }
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
