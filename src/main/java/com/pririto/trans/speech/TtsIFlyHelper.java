/*
 * Wraps a single cloud speech synthesizer that speaks text and writes it as a wav file. Callers
 * use getInstance().startSpeaking; each start first stops any speech in progress. The synthesizer
 * is built lazily under a lock. playbackActive mirrors whether speech is playing and forwards only
 * the changes to AudioPlaybackService: onSpeakBegin turns it on, and stopSpeaking or onCompleted
 * turn it off.
 */
package com.pririto.trans.speech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.pririto.trans.BaseApplication;
import com.pririto.trans.service.AudioPlaybackService;
import com.pririto.trans.util.Logger;

/**
 * 讯飞服务—语音合成
 * The synthesizer speaks the text itself and saves the audio to savePath, so TtsHelper finds the
 * file in its cache next time.
 */
public class TtsIFlyHelper {
    private static final String TAG = "TtsIFlyHelper";

    /**
     * volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile TtsIFlyHelper instance;

    public static TtsIFlyHelper getInstance() {
        if (instance == null) {
            synchronized (TtsIFlyHelper.class) {
                if (instance == null) {
                    instance = new TtsIFlyHelper();
                }
            }
        }
        return instance;
    }

    private SpeechSynthesizer mTts;
    private boolean playbackActive;

    private TtsIFlyHelper() {
    }

    /**
     * The synthesizer is created on first use, with the application context.
     */
    private synchronized SpeechSynthesizer getSynthesizer() {
        if (mTts == null) {
            Context context = BaseApplication.getContext();
            // Without an application context no synthesizer is built, and startSpeaking returns
            // -1.
            if (context == null) {
                return null;
            }
            // The init callback only logs. The synthesizer is returned right away, before init has
            // reported.
            mTts = SpeechSynthesizer.createSynthesizer(context, code -> {
                if (code != ErrorCode.SUCCESS) {
                    Logger.e(TAG, "TTS init failed: " + code);
                }
            });
        }
        return mTts;
    }

    /**
     * reader is the voice (xiaoyan, Catherine, a dialect code …); speed 1 reads slowly.
     *
     * @return 0 when the request is accepted, else the caller falls back to another engine
     */
    public int startSpeaking(String text, String languageCode, int speed, String savePath, String reader) {
        SpeechSynthesizer tts = getSynthesizer();
        if (tts == null) {
            return -1;
        }
        // Stops the previous utterance and resets the playback state before the new parameters are
        // set.
        stopSpeaking();
        Logger.d(TAG, "startSpeaking reader=" + reader + ", language=" + languageCode + ", speed=" + speed);

        tts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        tts.setParameter(SpeechConstant.VOICE_NAME, reader);
        // Slow speed sets 25; every other value sets the default 50.
        tts.setParameter(SpeechConstant.SPEED, ITtsHelper.Speed.slow == speed ? "25" : "50");
        tts.setParameter(SpeechConstant.PITCH, "50");
        tts.setParameter(SpeechConstant.VOLUME, "50");
        // Plays on the music stream and asks for audio focus.
        tts.setParameter(SpeechConstant.STREAM_TYPE, String.valueOf(AudioManager.STREAM_MUSIC));
        tts.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true");
        // Writes the synthesized audio as wav to savePath.
        tts.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        tts.setParameter(SpeechConstant.TTS_AUDIO_PATH, savePath);

        // All utterances share one listener, so its callbacks do not tell which request they
        // belong to.
        int code = tts.startSpeaking(text, mSynthesizerListener);
        if (code != ErrorCode.SUCCESS) {
            Logger.e(TAG, "startSpeaking failed: " + code);
        }
        // ErrorCode.SUCCESS is the accepted case; any other code is returned to the caller as is.
        return code;
    }

    public void stopSpeaking() {
        // Reads the field without the lock. Before the first startSpeaking it is null, and only
        // the playback state is reset.
        SpeechSynthesizer tts = mTts;
        if (tts != null) {
            tts.stopSpeaking();
        }
        notifyPlayback(false);
    }

    /**
     * Calls the service only when the state changes, so every active call is paired with one
     * inactive call.
     */
    private synchronized void notifyPlayback(boolean active) {
        // Repeated calls with the same value do nothing, which keeps active and inactive calls
        // paired.
        if (active == playbackActive) {
            return;
        }
        playbackActive = active;
        // Catches Throwable, so a failure in the service never stops the speech call that
        // triggered it.
        try {
            AudioPlaybackService.setPlaybackActive(active);
        } catch (Throwable t) {
            Logger.e(TAG, "同步音频前台服务状态失败, active=" + active, t);
        }
    }

    private final SynthesizerListener mSynthesizerListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            Logger.d(TAG, "onSpeakBegin");
            // Playback is marked active only once audio begins, not when the request is accepted.
            notifyPlayback(true);
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error != null) {
                Logger.e(TAG, "onCompleted: " + error.getErrorCode() + ", " + error.getErrorDescription());
            } else {
                Logger.d(TAG, "onCompleted");
            }
            // Runs both on normal completion and on error, so the service is always told when
            // speech ends.
            notifyPlayback(false);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };
}
