/*
 * Adapts a long-text synthesis controller to ITtsHelper as a process-wide singleton. init must run
 * first; it creates the controller and gives it fixed credentials only once. Each startSpeaking
 * call sets project id, speed and language on that shared controller. It then starts synthesis
 * with a logging error handler and a player callback whose start and end events set the speaking
 * flag read by isSpeaking. stopSpeaking and destroy both end in controller.stop.
 */
package com.pririto.trans.speech;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.pririto.trans.qcloudtts.LongTextTTS.LongTextTtsController;
import com.pririto.trans.qcloudtts.VoiceLanguage;
import com.pririto.trans.qcloudtts.VoiceSpeed;
import com.pririto.trans.qcloudtts.callback.QCloudPlayerCallback;
import com.pririto.trans.qcloudtts.exception.TtsException;
import com.pririto.trans.util.Logger;

public class TtsQCloudHelper implements ITtsHelper {
    private static final String TAG = TtsQCloudHelper.class.getSimpleName();
    private static volatile TtsQCloudHelper instance = null;

    /**
     * Makes init run once per process; after that the controller is never replaced.
     */
    private boolean initialized;
    /**
     * Changed only by the player callback (true on onTTSPlayStart, false on onTTSPlayEnd) and
     * reset to false when startTts throws.
     */
    private boolean speaking;
    private LongTextTtsController controller;

    private TtsQCloudHelper() {

    }


    /**
     * Static, with a single TtsException parameter, so it can be passed to startTts as
     * TtsQCloudHelper::logError.
     */
    private static void logError(TtsException e) {
        if (e == null) {return;}
        Logger.e(TAG, "tts error:" + e.getMessage());
        Logger.e(e);
    }

    public static TtsQCloudHelper getInstance() {
        if (instance == null) {
            synchronized (TtsQCloudHelper.class) {
                if (instance == null) {
                    instance = new TtsQCloudHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void destroy() {
        if (controller != null) {
            stopSpeaking();
        }
    }

    @Override
    public void init(@NonNull Context context) {
        if (initialized) { return;}
        controller = new LongTextTtsController();
        controller.init(APPID, SecretId, SecretKey);
        initialized = true;
    }

    @Override
    public boolean isSpeaking() {
        if (controller == null) {return false;}
        return speaking;
    }

    public int startSpeaking(@NonNull SpeechRequest request, String savePath) {
        return startSpeaking(request.content, request.languageCode, request.speed, savePath, request.reader);
    }

    @Override
    public int startSpeaking(@NonNull String text, String languageCode,
                             @Speed int speed, final String savePath, String reader) {

        // Returns 1 when init has not run or when startTts throws. Null or empty text returns 0
        // without touching the controller, and a started request also returns 0.
        if (controller == null) {return 1;}
        if (TextUtils.isEmpty(text)) { return 0;}
        controller.setProjectId(0L);

        // Only Speed.slow selects the very-slow voice speed; every other value plays at normal
        // speed.
        controller.setVoiceSpeed(
                (Speed.slow == speed) ? VoiceSpeed.VOICE_SPEED_VERY_SLOW.getNum()
                        : VoiceSpeed.VOICE_SPEED_NORMAL.getNum());

        // Only "en_us" selects English; any other code, including null, is spoken as Chinese.
        if ("en_us".equals(languageCode)) {
            controller.setVoiceLanguage(VoiceLanguage.VOICE_LANGUAGE_ENGLISH.getNum());
        } else {
            controller.setVoiceLanguage(VoiceLanguage.VOICE_LANGUAGE_CHINESE.getNum());
        }

        try {
            controller.startTts(text, TtsQCloudHelper::logError, new QCloudPlayerCallback() {
                @Override
                public void onTTSPlayStart() {

                    Logger.d(TAG, "onTTSPlayStart");
                    speaking = true;
                }

                @Override
                public void onTTSPlayEnd() {
                    Logger.d(TAG, "onTTSPlayEnd");
                    speaking = false;
                }

                @Override
                public void onTTSPlayNext() {

                    Logger.d(TAG, "onTTSPlayNext");
                }

                @Override
                public void onTTSPlayResume() {

                    Logger.d(TAG, "onTTSPlayResume");
                }

                @Override
                public void onTTSPlayStop() {
                    Logger.d(TAG, "onTTSPlayStop");
                }

                @Override
                public void onTTSPlayWait() {
                    Logger.d(TAG, "onTTSPlayWait");
                }

                @Override
                public String getSavePath() {
                    // Returns the savePath argument captured when this request was started.
                    return savePath;
                }
            });
            // A return of 0 means the request reached the controller, not that playback has begun;
            // speaking stays false until onTTSPlayStart.
            return 0;
        } catch (Exception e) {
            Logger.e(e);
            speaking = false;
            return 1;
        }
    }

    @Override
    public void stopSpeaking() {
        if (controller == null) { return ;}
        controller.stop();
    }


    private static final long APPID = 0L;
    private static final String SecretId = "YOUR_SECRET_ID";
    private static final String SecretKey = "YOUR_SECRET_KEY";


}
