/*
 * A base fragment that forwards toasts, the loading overlay and keyboard hiding to BaseActivity's
 * static or instance helpers, so subclasses need no casts. onHandleMessage is empty, for
 * subclasses to override.
 */
package com.pririto.trans;

import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pririto.trans.bean.IMessageHandler;

/**
 * Fragment 基类, 提示和加载浮层与 BaseActivity 相同
 */
public class BaseFragment extends Fragment implements IMessageHandler {

    @Override
    public void onHandleMessage(Message msg) {
    }

    protected void toast(String text) {
        BaseActivity.toast(getContext(), text);
    }

    protected void toastError(Object obj) {
        // A null error object is replaced by the default "出错了!" text.
        BaseActivity.toast(getContext(), obj != null ? obj : "出错了!");
    }

    /**
     * 在宿主界面上显示加载浮层
     */
    protected void showLoadingView() {
        FragmentActivity activity = getActivity();
        // Skipped when the fragment is detached or its host is not a BaseActivity. This path
        // passes false to showLoadingView, whereas the activities pass true.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoadingView(false);
        }
    }

    protected void hideLoadingView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).dismissLoadingView();
        }
    }

    protected void hideIME(View v) {
        // Does nothing while the fragment is detached from a context.
        if (getContext() != null) {
            BaseActivity.hideIME(getContext(), v);
        }
    }
}
