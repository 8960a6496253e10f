/*
 * Single-method handler receiving a TtsException, so it can be given as a lambda or method
 * reference.
 */
package com.pririto.trans.qcloudtts.callback;

import com.pririto.trans.qcloudtts.exception.TtsException;

public interface TtsExceptionHandler {
    void onRequestException(TtsException e);
}
