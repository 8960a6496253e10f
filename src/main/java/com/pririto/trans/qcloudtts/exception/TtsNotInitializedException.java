/*
 * Subtype of TtsException with the same two constructors, so callers can catch this case apart
 * from other TtsExceptions.
 */
package com.pririto.trans.qcloudtts.exception;

import com.pririto.trans.qcloudtts.VoiceErrorCode;

public class TtsNotInitializedException extends TtsException {
    public TtsNotInitializedException(VoiceErrorCode voiceErrorCode) {
        super(voiceErrorCode);
    }

    public TtsNotInitializedException(String errCode, String errMsg) {
        super(errCode, errMsg);
    }
}
