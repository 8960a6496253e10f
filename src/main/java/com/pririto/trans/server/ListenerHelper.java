/*
 * Forwards request callbacks to a DataListener, posting each onto the main thread through one
 * Handler shared by all instances; with a null listener every method does nothing. onResult turns
 * a ResultData into success or error, reporting code -1 with a null description when the result
 * itself is null.
 */
package com.pririto.trans.server;

import android.os.Handler;
import android.os.Looper;

import com.pririto.trans.AccountManager;
import com.pririto.trans.DataHelper;

public class ListenerHelper<T> {
    private final DataListener<T> listener;

    private final static Handler handler = new Handler(Looper.getMainLooper());

    public ListenerHelper(DataListener<T> listener) {
        this.listener = listener;
    }

    public void onStart() {
        if(this.listener == null) return;
        handler.post(this.listener::onStart);
    }

    public void onSuccess(T data) {
        if(this.listener == null) return;
        handler.post(()->this.listener.onSuccess(data));
    }

    public void onError(int code, String desc) {
        if(this.listener == null) return;
        handler.post(()->this.listener.onError(code,desc));
    }
    public void onResult(DataHelper.ResultData<T> data) {
        if(this.listener == null) return;
        if(data == null) {
            onError(-1, null);
            return;
        }
        if(data.isSuccess()) {
            onSuccess(data.data);
        } else {
            onError(data.code, data.desc);
            //token 失效时，清除当前缓存
            if (data.isAuthorizationFailed()) {
                // On the main thread, this clear runs before the onError posted above reaches the
                // listener.
                AccountManager.getInstance().clear();
            }
        }
    }
}
