/*
 * Delivers Handler messages to an IMessageHandler reached only through a weak reference, dropping
 * each message once that target has been garbage-collected, is an Activity that is finishing, or
 * is a Fragment that is detached.
 */
package com.pririto.trans.bean;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private final WeakReference<IMessageHandler> mRef;

    public WeakHandler(IMessageHandler view) {
        this.mRef = new WeakReference<>(view);
    }

    @Override
    public void handleMessage(Message msg) {
        IMessageHandler view = this.mRef.get();
        if (view == null) {
            return;
        }
        if (view instanceof Activity && ((Activity) view).isFinishing()) {
            return;
        }
        if (view instanceof Fragment && ((Fragment) view).isDetached()) {
            return;
        }
        view.onHandleMessage(msg);
    }
}
