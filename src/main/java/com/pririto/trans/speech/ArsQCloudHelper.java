/*
 * Wraps a cloud one-sentence speech recognizer behind IArsHelper as a process-wide singleton.
 * initDialog must run first: it builds the recognizer with fixed credentials and installs a
 * callback that keeps the recording flag current and forwards record start/stop, audio levels, and
 * parsed results or errors to the current ArsListener. show starts recording with a profile chosen
 * from the last setLanguage code. dismiss stops and cancel aborts, each only while recording.
 * destroy drops the recognizer, so show, dismiss and cancel then return at once.
 */
package com.pririto.trans.speech;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pririto.trans.util.Logger;
import com.tencent.cloud.qcloudasrsdk.common.QCloudAudioFrequence;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudOneSentenceRecognizer;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudOneSentenceRecognizerListener;

public class ArsQCloudHelper implements IArsHelper {
    private static final String TAG = ArsQCloudHelper.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ArsQCloudHelper instance = null;

    private QCloudOneSentenceRecognizer recognizer;
    private ArsListener listener;
    /**
     * Set true by didStartRecord and false by didStopRecord, by any result, or by a failed
     * initDialog; show will not start while it is true.
     */
    private boolean recording = false;
    /**
     * Last code from setLanguage, read by show; it is null until set, which selects the default
     * profile.
     */
    private String language;

    private ArsQCloudHelper () {

    }

    public static ArsQCloudHelper getInstance() {
        if (instance == null) {
            synchronized (ArsQCloudHelper.class) {
                if (instance == null) {
                    instance = new ArsQCloudHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void cancel() {
        // Does nothing before initDialog, after destroy, or when idle; SDK exceptions are only
        // logged.
        if (recognizer == null) { return;}
        if (recording) {
            try {
                recognizer.cancelRecognizeWithRecorder();
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    @Override
    public void destroy() {
        if (recognizer != null) {
            recognizer.clear();
            recognizer = null;
        }
    }

    @Override
    public void dismiss() {
        // Stops the recorder rather than cancelling it; like cancel, it acts only while recording.
        if (recognizer == null) { return;}
        if (recording) {
            try {
                recognizer.stopRecognizeWithRecorder();
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    @Override
    public int engineType() {
        return 1;
    }

    @Override
    public void initDialog(@NonNull AppCompatActivity context) {
        try {
            // Calling initDialog again first clears the existing recognizer; a failure there is
            // only logged, so the new one is still built.
            if (recognizer != null) {
                try {
                    recognizer.clear();
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            recognizer = new QCloudOneSentenceRecognizer(context,
                    String.valueOf(APPID), SECRETID, SECRETKEY);
            recognizer.setCallback(new QCloudOneSentenceRecognizerListener() {
                @Override
                public void didStartRecord() {
                    recording = true;
                    // Reads the listener once into a local, so the null check and the call use the
                    // same reference even if setListener runs in between.
                    final ArsListener al = ArsQCloudHelper.this.listener;
                    if (al == null) {return;}
                    al.onArsStartRecord();
                }

                /**
                 * Recorder停止录音时回调
                 */
                @Override
                public void didStopRecord() {
                    recording = false;
                    final ArsListener al = ArsQCloudHelper.this.listener;
                    if (al == null) {return;}
                    al.onArsStopRecord();
                }

                @Override
                public void recognizeResult(QCloudOneSentenceRecognizer _recognizer, String resultJson, Exception error) {
                    recording = false;
                    final ArsListener al = ArsQCloudHelper.this.listener;
                    if (al == null) {return;}
                    // A non-null error or a null or empty body is reported with code 1, using the
                    // exception message or a fixed no-result text.
                    if (error != null || TextUtils.isEmpty(resultJson)) {
                        al.onArsError(1, error == null ? "无返回结果!" : error.getLocalizedMessage());
                        return;
                    }
                    try {
                        // A body such as {"Response":{"Result":"hello","RequestId":"r1"}} leads to
                        // onArsResult("hello", true); a body with no Response gives a no-result
                        // error.
                        final ArsEnvelope envelope = new Gson().fromJson(resultJson, ArsEnvelope.class);
                        if (envelope == null || envelope.response == null) {
                            al.onArsError(1, "无结果!");
                            return;
                        }
                        // With no Result, an Error such as {"Code":"c","Message":"m"} is logged
                        // and only its Code reaches the listener; otherwise a generic failure text
                        // is sent.
                        if (envelope.response.result == null) {
                            if (envelope.response.error != null) {
                                Logger.e(TAG, envelope.response.error.toString());
                                al.onArsError(1, envelope.response.error.code);
                            } else {
                                al.onArsError(1, "语音识别出错了!");
                            }
                        } else {
                            al.onArsResult(envelope.response.result, true);
                        }
                    } catch (Exception e) {
                        // Malformed JSON, or an exception thrown by onArsResult, ends here and is
                        // reported as error 1 with the exception message.
                        Logger.e(e);
                        al.onArsError(1, e.getMessage());
                    }


                }

                @Override
                public void recordAudioData(int sampleCount, int duration, int dbLvl) {
                    final ArsListener al = ArsQCloudHelper.this.listener;
                    if (al == null) {return;}
                    al.recordAudioData(sampleCount, duration, dbLvl);
                }
            });

        } catch (Exception e) {
            Logger.e(e);
            // If building the recognizer or installing its callback throws, the flag is reset so
            // show is not blocked.
            recording = false;
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void setLanguage(String languageCode, boolean ptt) {
        this.language = languageCode;
    }

    @Override
    public void setListener(@NonNull ArsListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        if (recognizer == null) { return;}
        if (recording) {return;}
        try {
            QCloudAudioFrequence audioFrequence;
            // Maps "en_us" to the 16 kHz English profile and "cantonese" to the 16 kHz Cantonese
            // profile; any other code, including null, uses the plain 16 kHz profile.
            if ("en_us".equals(language)) {
                audioFrequence = QCloudAudioFrequence.QCloudAudioFrequence16kEn;
            } else if ("cantonese".equals(language)) {
                audioFrequence = QCloudAudioFrequence.QCloudAudioFrequence16kCa;
            } else {
                audioFrequence = QCloudAudioFrequence.QCloudAudioFrequence16k;
            }
            recognizer.startRecognizeWithRecorder(audioFrequence);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Gson mapping of the JSON reply: Response holds either Result text or an Error with Code and
     * Message, plus RequestId.
     */
    static class ArsEnvelope {
        @SerializedName("Response")
        ArsResponse response;
    }
    static class ArsResponse {
        @SerializedName("Result")
        String result;
        @SerializedName("RequestId")
        String requestId;
        @SerializedName("Error")
        ArsError error;
    }

    static class ArsError {
        @SerializedName("Code")
        String code;
        @SerializedName("Message")
        String message;

        @Override
        public String toString() {
            return "ArsError{" +
                    "code='" + code + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Passed to the recognizer constructor in initDialog, with APPID turned into a string by
     * String.valueOf.
     */
    private static final long APPID = 0L;// 开发者的AppId
    private static final String SECRETID = "YOUR_SECRET_ID"; // 开发者的SecretId
    private static final String SECRETKEY = "YOUR_SECRET_KEY"; // 开发者的SecretKey

}
