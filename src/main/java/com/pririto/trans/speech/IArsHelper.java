/*
 * Contract for speech-recognition helpers. A caller drives a session through initDialog,
 * setLanguage, show, then dismiss or cancel, and finally destroy. Meanwhile, an ArsListener
 * receives level updates, start and stop of recording, results and errors. Code is a
 * source-retention IntDef, so lint alone restricts result codes to its three constants.
 */
package com.pririto.trans.speech;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IArsHelper {
    @IntDef({
            Code.SUCCESS,
            Code.ERROR,
            Code.MiUI_PERMISSION_DENY
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface Code {
        int SUCCESS = 0;
        int ERROR = 1;
        /**
         * MIUI 权限被拒绝
         */
        int MiUI_PERMISSION_DENY = 20006;
    }

    interface ArsListener {
        /**
         * ArsIFlyHelper passes a smoothed 0–100 level as db and 0 for both min and max.
         */
        void recordAudioData(int db, int min, int max);
        void onArsInit(int code);
        void onArsStartRecord();
        void onArsError(int errCode, String errMsg);
        void onArsResult(String result, boolean last);
        void onArsStopRecord();
    }

    int engineType();

    void initDialog(AppCompatActivity activity);

    void setListener(ArsListener mListener);

    void setLanguage(String fromLang, boolean ptt);

    void show();

    void dismiss();

    void destroy();

    void cancel();

    boolean isRecording();
}
