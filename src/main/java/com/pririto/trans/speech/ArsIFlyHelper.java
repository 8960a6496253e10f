/*
 * Records 16 kHz mono 16-bit PCM from the microphone and streams it to the ASR engine for speech
 * recognition. The caller sets a listener, calls initDialog to create the engine, may call
 * setLanguage, then calls show to start an engine session and a recorder thread. dismiss ends the
 * session normally, cancel aborts it, and destroy drops the engine. The recorder thread sends each
 * chunk to the engine, copies it to a cache PCM file and reports a smoothed 0–100 level. The
 * atomic mRecording flag allows one recording at a time and makes cleanup run once. Every listener
 * call is passed to the main thread through post.
 */
package com.pririto.trans.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AsrCallbacks;
import com.pririto.trans.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 讯飞服务—语音识别
 */
public class ArsIFlyHelper implements IArsHelper {
    private static final String TAG = "ArsIFlyHelper";

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * A separate singleton from ArsHelper's, and getInstance here always returns the base class.
     */
    private static volatile ArsIFlyHelper instance;

    public static ArsIFlyHelper getInstance() {
        if (instance == null) {
            synchronized (ArsIFlyHelper.class) {
                if (instance == null) {
                    instance = new ArsIFlyHelper();
                }
            }
        }
        return instance;
    }

    protected ASR mAsr;
    protected boolean initSuccess;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    private ArsListener mListener;

    private File mAudioFile;
    private OutputStream mAudioStream;
    /**
     * Incremented on each show and passed to the engine as the session tag, so successive sessions
     * use "1", "2", and so on.
     */
    private int mStartCount;
    /**
     * Set when a session starts and again at onBeginOfSpeech. onError uses it to detect a press
     * that was too short.
     */
    private long mStartTime;
    /**
     * Smoothing state for smoothVolume, reset to 0 at each recording start.
     */
    private double mSmoothedVolume;

    private final Thread mainThread = Looper.getMainLooper().getThread();

    private final AtomicBoolean mRecording = new AtomicBoolean(false);
    private AudioRecord mRecorder;
    private Thread mRecordThread;

    protected ArsIFlyHelper() {
    }


    @Override
    public int engineType() {
        return 1;
    }

    @Override
    public void initDialog(AppCompatActivity activity) {
        try {
            // Resolves to cacheDir/ifly/audio.pcm, and each recording overwrites that file.
            mAudioFile = new File(activity.getCacheDir(), "/ifly/audio.pcm");

            // The engine is created only once. Later calls only refresh the file path and set
            // initSuccess.
            if (mAsr == null) {
                //设置语种、领域和方言
                mAsr = new ASR("mul_cn", "slm", "mandarin");
                //注册回调，监听数据
                mAsr.registerCallbacks(mAsrCallbacks);
            }
            initSuccess = true;
            Logger.d(TAG, "ASR init success");
        } catch (Exception e) {
            Logger.e(e);
            initSuccess = false;
            // 初始化失败提示
            ArsListener listener = this.mListener;
            if(listener!=null) {
                listener.onArsError(-1, "初始化语音识别出错!");
            }
        }
    }

    @Override
    public void setListener(ArsListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setLanguage(String language, boolean ptt) {
        ASR asr = this.mAsr;
        if (asr == null) {
            return;
        }
        // Only "en_us" selects English. Any other value, including null, selects zh_cn and is
        // passed on as the accent.
        if ("en_us".equals(language)) {
            asr.language("en_us");
        } else {
            asr.language("zh_cn");
            asr.accent(language);
        }
        asr.ptt(ptt);// 返回文本是否带标点符号
    }

    @Override
    public void show() {
        // Ignored silently before a successful initDialog, after destroy, or while a recording is
        // already running.
        if (!initSuccess || mAsr == null || mRecording.get()) {
            return;
        }
        mAsr.domain("iat"); //设置语音识别领域
        mAsr.vinfo(false);// 结果返回是否包含端点检测信息
        mAsr.svad(getVadBos()); // 前端静音时长

        mAsr.vadEos(getVadEos());// 后端静音时长
        //启动语音识别，以递增计数作为会话标识
        mStartCount++;
        int ret = mAsr.start("" + mStartCount);
        // A nonzero result means no session was started, so no recorder is created and only the
        // error is posted.
        if (ret != 0) {
            SparkErrorCode.logError(TAG, ret, null);
            ArsListener listener = this.mListener;
            if(listener!=null) {
                post(() -> listener.onArsError(ret, "启动语音识别失败!"));
            }
        } else {
            mStartTime = System.currentTimeMillis();
            startRecording();
        }
    }

    @Override
    public void dismiss() {
        // The state is read before stopRecording clears it, so stop(false) reaches the engine only
        // when a recording was actually running. cancel, by contrast, always calls stop(true).
        boolean recording = mRecording.get();
        stopRecording();
        ASR asr = mAsr;
        if (asr != null && recording) {
            asr.stop(false);
        }
    }

    @Override
    public void cancel() {
        stopRecording();
        if (mAsr != null) {
            mAsr.stop(true);
        }
    }

    @Override
    public boolean isRecording() {
        return mRecording.get();
    }

    @Override
    public void destroy() {
        // After destroy, initDialog must run again before show has any effect.
        cancel();
        mAsr = null;
        initSuccess = false;
    }

    private void startRecording() {
        try {
            // The buffer is at least 1280 bytes, which is 640 samples, or 40 ms of audio at 16 kHz
            // mono 16-bit.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            bufferSize = Math.max(bufferSize, 1280);
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            // The engine session opened in show is aborted here, because no audio will reach it.
            if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.e(TAG, "AudioRecord init failed");
                releaseRecorder();
                mAsr.stop(true);
                ArsListener listener = this.mListener;
                if (listener != null) {
                    post(() -> listener.onArsError(-1, "初始化录音出错!"));
                }
                return;
            }
            // Only the first caller moves the flag from false to true. Any other caller returns
            // here.
            if (!mRecording.compareAndSet(false, true)) {
                return;
            }
            // A file that cannot be opened only disables the PCM copy. Recognition carries on
            // without it.
            try {
                File dir = mAudioFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }
                mAudioStream = new FileOutputStream(mAudioFile);
            } catch (Exception e) {
                Logger.e(e);
                mAudioStream = null;
            }

            mRecorder.startRecording();
            mSmoothedVolume = 0.0;
            final byte[] buffer = new byte[bufferSize];
            mRecordThread = new Thread(() -> {
                while (mRecording.get()) {
                    int len = mRecorder.read(buffer, 0, buffer.length);
                    // A negative error code ends the session. Empty reads are skipped, and the
                    // loop reads again.
                    if (len < 0) {
                        // When cancel runs on the recorder thread, stopRecording skips the join
                        // for that thread.
                        cancel();
                        postError(len, "录音出错!");
                        return;
                    }
                    if (len == 0) {
                        continue;
                    }
                    // A full read passes the reused buffer itself. A partial read is copied into a
                    // right-sized array, so that both the engine and the file get exactly len
                    // bytes; for example, 640 of 1280 bytes gives a new 640-byte chunk.
                    byte[] chunk = buffer;
                    if (len != buffer.length) {
                        chunk = new byte[len];
                        System.arraycopy(buffer, 0, chunk, 0, len);
                    }
                    // Read once per chunk because destroy can set mAsr to null while this loop is
                    // running.
                    ASR asr = mAsr;
                    if (asr != null) {
                        int ret = asr.write(chunk);
                        // A write failure ends recording without calling stop on the engine, then
                        // reports the engine's code.
                        if (ret != 0) {
                            Logger.e(TAG, "write() ret = " + ret);
                            stopRecording();
                            postError(ret, "识别音频写入失败!");
                            return;
                        }
                    }
                    OutputStream stream = mAudioStream;
                    if (stream != null) {
                        try {
                            stream.write(chunk, 0, chunk.length);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                    int volume = calculateVolume(chunk);
                    double smoothed = smoothVolume(volume);
                    postVolume((int) smoothed);
                }
            }, "ArsIFlyRecorder");
            mRecordThread.start();
        } catch (Exception e) {
            Logger.e(e);
            cancel();
            ArsListener listener = this.mListener;
            if (listener != null) {
                post(() -> listener.onArsError(-1, "初始化录音出错!"));
            }
        }
    }

    /**
     * The compare-and-set makes cleanup run only once. Clearing the flag ends the recorder loop,
     * and the join of up to 500 ms lets the current read finish before the recorder is released.
     */
    private void stopRecording() {
        if (!mRecording.compareAndSet(true, false)) {
            return;
        }
        try {
            if (mRecordThread != null && mRecordThread != Thread.currentThread()) {
                mRecordThread.join(500);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        mRecordThread = null;
        releaseRecorder();
        // The field is cleared before closing, so the recorder loop, which reads mAudioStream on
        // each chunk, stops writing to this stream.
        OutputStream stream = mAudioStream;
        mAudioStream = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    private void releaseRecorder() {
        try {
            if (mRecorder != null) {
                if (mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mRecorder.stop();
                }
                mRecorder.release();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        mRecorder = null;
    }

    /**
     * Treats the bytes as little-endian 16-bit samples, takes their RMS, converts it to dB
     * relative to 32767, and maps -60..0 dB onto 0..100 with clamping. Example: an RMS of 3277 is
     * about -20 dB, which gives 40/60 × 100, or 66. Silence returns 0.
     */
    private static int calculateVolume(byte[] buffer) {
        if (buffer == null || buffer.length < 2) {
            return 0;
        }
        long sum = 0;
        int sampleCount = buffer.length / 2;
        for (int i = 0; i + 1 < buffer.length; i += 2) {
            // The low byte is masked to remain unsigned, and the cast to short restores the sign
            // of the sample.
            int sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
            sum += (long) sample * sample;
        }
        double rms = Math.sqrt((double) sum / (double) sampleCount);
        if (rms <= 0) {
            return 0;
        }
        double db = 20.0 * Math.log10(rms / 32767.0);
        double normalized = (db + 60.0) / 60.0 * 100.0;
        if (normalized < 0) {
            normalized = 0;
        } else if (normalized > 100) {
            normalized = 100;
        }
        return (int) normalized;
    }

    /**
     * Rises to a louder value at once but falls gradually, as 0.6 × previous + 0.4 × current.
     * Example: previous 80 and current 20 give 48 + 8 = 56.
     */
    private double smoothVolume(int value) {
        double current = value;
        if (current >= mSmoothedVolume) {
            mSmoothedVolume = current;
        } else {
            mSmoothedVolume = mSmoothedVolume * 0.6 + current * 0.4;
        }
        return mSmoothedVolume;
    }

    /**
     * The min and max arguments are always 0. The level is passed as the first argument.
     */
    private void postVolume(int value) {
        ArsListener listener = this.mListener;
        if (listener == null) {
            return;
        }
        if (Thread.currentThread() == mainThread) {
            listener.recordAudioData(value, 0, 0);
        } else {
            mHandler.post(() -> listener.recordAudioData(value, 0, 0));
        }
    }

    private void postError(int code, String message) {
        ArsListener listener = this.mListener;
        if (listener == null) {
            return;
        }
        post(() -> listener.onArsError(code, message));
    }

    /**
     * Runs at once when already on the main thread, and otherwise queues the task on the main
     * looper.
     */
    private void post(Runnable runnable) {
        if (Thread.currentThread() == mainThread) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Default silence settings for the start and the end of speech, which subclasses may override.
     */
    protected int getVadBos() {
        return 10000;
    }

    protected int getVadEos() {
        return 10000;
    }

    //转写的回调
    private final AsrCallbacks mAsrCallbacks = new AsrCallbacks() {
        // Only status 2 triggers any action. Other statuses are only logged, so no partial text
        // reaches the listener. A null final text is delivered as "" with last set to true.
        @Override
        public void onResult(ASR.ASRResult result, Object usrTag) {
            //转写结果回调
            Logger.d(TAG, "onResult status:" + (result == null ? -1 : result.getStatus()));
            if (null != result) {
                int status = result.getStatus();
                String text = result.getBestMatchText();
                if (status == 2) {
                    //转写结束
                    stopRecording();
                    ArsListener listener = mListener;
                    if (listener != null) {
                        String resultText = text == null ? "" : text;
                        post(() -> listener.onArsResult(resultText, true));
                    }

                }
            }
        }

        @Override
        public void onError(ASR.ASRError error, Object usrTag) {
            // 识别错误
            Logger.e(TAG, "onError:" + (error == null ? "null" : error.getCode()));
            stopRecording();

            long duration = System.currentTimeMillis() - mStartTime;
            // Elapsed time under 1 s replaces the engine message with the too-short-hold message.
            // For example, an error 600 ms after the start shows that text and keeps the engine's
            // code.
            final boolean holdTime = duration < 1000 && duration > 0;
            int errCode = error == null ? -1 : error.getCode();
            String errMsg = error == null ? "识别出错!" : error.getErrMsg();

            SparkErrorCode.logError(TAG, errCode, errMsg);

            ArsListener listener = mListener;
            if (listener == null) {
                return;
            }
            post(() -> listener.onArsError(errCode, holdTime ? "按住的时间太短" : errMsg));
        }

        @Override
        public void onBeginOfSpeech() {
            Logger.d(TAG, "onBeginOfSpeech");
            // Restarting the clock here means the too-short check measures from the detected start
            // of speech.
            mStartTime = System.currentTimeMillis();

            ArsListener listener = mListener;
            if (listener == null) {
                return;
            }
            post(listener::onArsStartRecord);
        }

        @Override
        public void onEndOfSpeech() {
            //识别结束
            Logger.d(TAG, "onEndOfSpeech");

            ArsListener listener = mListener;
            if (listener == null) {
                return;
            }
            post(listener::onArsStopRecord);
        }

        @Override
        public void onRecordVolume(double v, int i) {
            // The engine's own level is only logged. The UI level comes from calculateVolume.
            Logger.i(TAG,"分贝，v="+v+"，i="+i);
        }
    };

}
