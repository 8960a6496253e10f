/*
 * Contract for text-to-speech helpers: init with a context, startSpeaking returns an int status,
 * then isSpeaking, stopSpeaking and destroy. Speed is a source-retention IntDef that allows only
 * normal (0) and slow (1).
 */
package com.pririto.trans.speech;

import android.content.Context;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ITtsHelper {
    @IntDef({
            Speed.normal,
            Speed.slow
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface Speed {
        int normal = 0;//正常语速
        int slow = 1;//慢速
    }

    void init(Context context);

    /**
     * @param speed     - 语速，见 {@link Speed}
     */
    int startSpeaking(String text, String accent, @Speed int speed, String lastText, String filePath);

    boolean isSpeaking();

    void stopSpeaking();

    void destroy();
}
