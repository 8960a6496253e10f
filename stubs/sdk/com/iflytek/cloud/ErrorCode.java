// Stand-in for the iFlytek MSC SDK's ErrorCode (com.iflytek.cloud).
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    // The audio file could not be written.
    public static final int ERROR_FILE_ACCESS = 20300;
}
