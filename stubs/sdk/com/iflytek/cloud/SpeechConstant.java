// Stand-in for the iFlytek MSC SDK's SpeechConstant (com.iflytek.cloud): the parameter keys and values
// TtsIFlyHelper sets.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    public static final String VOICE_NAME = "voice_name";
    // 0..100, 50 is the normal rate
    public static final String SPEED = "speed";
    public static final String PITCH = "pitch";
    public static final String VOLUME = "volume";
    public static final String STREAM_TYPE = "stream_type";
    public static final String KEY_REQUEST_FOCUS = "request_audio_focus";
    public static final String AUDIO_FORMAT = "audio_format";
    // File the synthesized audio is saved to
    public static final String TTS_AUDIO_PATH = "tts_audio_path";
}
