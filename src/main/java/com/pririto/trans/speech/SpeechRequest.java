/*
 * Describes one read-aloud request and derives from it the cache file name and the choice between
 * server and SDK synthesis. Every instance also takes a new number from a process-wide counter.
 */
package com.pririto.trans.speech;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一次朗读请求. 相同的发音人、内容、语速和语言得到相同的缓存文件名; index 每个请求唯一
 */
public class SpeechRequest {
    /**
     * Shared by all instances. It is atomic, so requests made on different threads never get the
     * same index.
     */
    private static final AtomicInteger sIndex = new AtomicInteger(0);

    public final String reader;
    public final String content;
    public final int speed;
    public final String languageCode;
    public final int index;

    public SpeechRequest(String reader, String content, int speed, String languageCode) {
        this.reader = reader;
        this.content = content;
        this.speed = speed;
        this.languageCode = languageCode;
        // The first request gets 1.
        this.index = sIndex.incrementAndGet();
    }

    /**
     * 缓存文件名. GetMD5Str 只取每个字符的低字节, 所以先编码为 ASCII, 避免不同的中文内容重名
     */
    public String getFileName() {
        // index is not in the key, so repeated requests share a file. For reader xiaoyan, speed 0,
        // language zh and content 你好, the key is xiaoyan|0|zh|你好 before Uri.encode percent-encodes
        // it.
        String key = reader + "|" + speed + "|" + languageCode + "|" + content;
        return TtsHelper.GetMD5Str(Uri.encode(key));
    }

    /**
     * 服务端只合成普通语速的默认中文和英文发音人, 方言、其他语言和慢速朗读走语音SDK
     */
    public boolean canServerApiTts() {
        // Only speed 0 qualifies. Any other reader or speed goes to the SDK.
        return speed == 0 && (TtsHelper.TTS_ZH.equals(reader) || TtsHelper.TTS_EN.equals(reader));
    }

    @Override
    public String toString() {
        return "SpeechRequest{" +
                "index=" + index +
                ", reader='" + reader + '\'' +
                ", speed=" + speed +
                ", languageCode='" + languageCode + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
