// Stand-in for the GDT ad SDK's AdError (com.qq.e.comm.util).
package com.qq.e.comm.util;

public class AdError {
    // The answer of every ad load of the stand-in.
    public static final int NO_AD = 1;
    public static final String NO_AD_MSG = "没有广告";

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
