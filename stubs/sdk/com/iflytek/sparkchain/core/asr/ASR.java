// Stand-in for the iFlytek SparkChain cloud recogniser (com.iflytek.sparkchain.core.asr.ASR). There is
// no microphone or speech service here: what it hears is the text of the system property "asr.words"
// (unset or empty: nothing heard). Callbacks come later on the main thread, as the SDK's come later.
package com.iflytek.sparkchain.core.asr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iflytek.sparkchain.core.SparkChain;

public class ASR {
    private static final String TAG = "ASR";
    // write() outside a session
    public static final int ERROR_NO_SESSION = 18700;

    private String mLanguage;
    private String mDomain;
    private String mAccent;
    private boolean mPtt = true;
    private boolean mVinfo;
    private int mVadBos;
    private int mVadEos;
    private volatile AsrCallbacks mCallbacks;

    // Tag of the open session, null when none is open.
    private volatile Object mSessionTag;
    private volatile long mAudioBytes;

    public ASR(String language, String domain, String accent) {
        mLanguage = language;
        mDomain = domain;
        mAccent = accent;
    }

    public void registerCallbacks(AsrCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void language(String language) {
        mLanguage = language;
    }

    public void domain(String domain) {
        mDomain = domain;
    }

    public void accent(String accent) {
        mAccent = accent;
    }

    public void ptt(boolean ptt) {
        mPtt = ptt;
    }

    public void vinfo(boolean vinfo) {
        mVinfo = vinfo;
    }

    public void svad(int vadBos) {
        mVadBos = vadBos;
    }

    public void vadEos(int vadEos) {
        mVadEos = vadEos;
    }

    /**
     * Opens a session; its callbacks carry usrTag.
     *
     * @return 0, or {@link SparkChain#ERROR_NOT_INIT} before SparkChain.init
     */
    public synchronized int start(String usrTag) {
        if (!SparkChain.getInst().isInited()) {
            return SparkChain.ERROR_NOT_INIT;
        }
        Log.i(TAG, "start " + usrTag + " language=" + mLanguage + " accent=" + mAccent
                + " domain=" + mDomain + " ptt=" + mPtt + " vinfo=" + mVinfo
                + " vadBos=" + mVadBos + " vadEos=" + mVadEos);
        mSessionTag = usrTag;
        mAudioBytes = 0;
        new Handler(Looper.getMainLooper()).post(() -> {
            AsrCallbacks callbacks = mCallbacks;
            if (callbacks != null) {
                callbacks.onBeginOfSpeech();
            }
        });
        return 0;
    }

    /**
     * Takes a chunk of 16 kHz mono PCM16 audio of the open session.
     */
    public int write(byte[] data) {
        if (mSessionTag == null) {
            return ERROR_NO_SESSION;
        }
        if (data != null) {
            // Only the byte count is kept and the audio is never recognised, unlike the SDK, which
            // sends it to the cloud service.
            mAudioBytes += data.length;
        }
        return 0;
    }

    /**
     * Ends the session. immediate false: the final result (status 2) follows through onResult;
     * immediate true: the session is dropped without a result.
     */
    public synchronized void stop(boolean immediate) {
        final Object tag = mSessionTag;
        if (tag == null) {
            return;
        }
        mSessionTag = null;
        Log.i(TAG, "stop " + tag + " immediate=" + immediate + " audioBytes=" + mAudioBytes);
        if (immediate) {
            return;
        }
        // The final text comes from this system property rather than from the audio, in a single
        // result; the SDK can send partial results before the last one.
        String words = System.getProperty("asr.words");
        final ASRResult result = new ASRResult(2, words == null ? "" : words.trim());
        new Handler(Looper.getMainLooper()).post(() -> {
            AsrCallbacks callbacks = mCallbacks;
            if (callbacks != null) {
                callbacks.onEndOfSpeech();
                callbacks.onResult(result, tag);
            }
        });
    }

    public static class ASRResult {
        private final int status;
        private final String bestMatchText;

        ASRResult(int status, String bestMatchText) {
            this.status = status;
            this.bestMatchText = bestMatchText;
        }

        /**
         * 2 marks the last result of a session.
         */
        public int getStatus() {
            return status;
        }

        public String getBestMatchText() {
            return bestMatchText;
        }
    }

    public static class ASRError {
        private final int code;
        private final String errMsg;

        ASRError(int code, String errMsg) {
            this.code = code;
            this.errMsg = errMsg;
        }

        public int getCode() {
            return code;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }
}
