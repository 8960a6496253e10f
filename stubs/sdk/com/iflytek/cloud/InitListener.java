// Stand-in for the iFlytek MSC SDK's InitListener (com.iflytek.cloud).
package com.iflytek.cloud;

public interface InitListener {
    /**
     * @param code {@link ErrorCode#SUCCESS} when the engine is ready
     */
    void onInit(int code);
}
