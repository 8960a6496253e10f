/*
 * Shows a short text message in a view added on top of an Activity's decor view and removes it
 * about two seconds after the latest show. showToastView runs on the UI thread, creates the view
 * on first use or after a removal, sets its text and restarts a delayed main-looper message. That
 * message calls dismissToastView, which clears and detaches the view and nulls the references so
 * the next show builds a fresh one.
 */
package com.pririto.trans.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 文字提示的toast视图
 */

public class BaseToastView {

    private View mBaseToastView;
    private TextView mBaseToastTextView;
    private final Activity activity;

    private final Handler handler;
    private static final int MESSAGE_DISMISS = 1;

    public BaseToastView(Activity act) {
        super();
        activity = act;
        // Bound to the main looper, so the delayed dismiss is delivered on the UI thread whichever
        // thread built this object.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (MESSAGE_DISMISS == msg.what) {
                    dismissToastView();
                }
            }
        };
    }

    private void delayDismiss() {
        // Removing the pending message first makes each show restart the timer: shows at 0 ms and
        // 1500 ms remove the view at about 3500 ms, not 2000 ms.
        handler.removeMessages(MESSAGE_DISMISS);
        handler.sendEmptyMessageDelayed(MESSAGE_DISMISS, 2000);
    }

    public void showToastView(final String message) {
        // View work must run on the UI thread; runOnUiThread runs the block at once when already
        // on it.
        activity.runOnUiThread(() -> {
            try {
                if (mBaseToastView == null) {
                    createToastView();
                }
                if (null != mBaseToastTextView) {
                    if (!TextUtils.isEmpty(message)) {
                        mBaseToastTextView.setText(message);
                    } else {
                        mBaseToastTextView.setText("");
                    }
                }
                mBaseToastView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Outside the try so the dismiss is still scheduled when creating or filling the view
            // throws.
            delayDismiss();
        });
    }

    private void dismissToastView() {
        activity.runOnUiThread(() -> {
            if (null != mBaseToastView) {
                try {
                    if (null != mBaseToastTextView) {
                        mBaseToastTextView.setText("");
                    }
                    ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
                    // Detaches from the decor view that createToastView added it to; nulling the
                    // references lets a later show recreate it.
                    root.removeView(mBaseToastView);
                    mBaseToastView = null;
                    mBaseToastTextView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void createToastView() {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated against rootView to obtain its layout params but not attached, then added
        // explicitly so the new view can be kept in the field.
        View toastView = inflater.inflate(R.layout.custom_toast, rootView, false);
        rootView.addView(toastView);
        mBaseToastView = toastView;
        mBaseToastTextView = (TextView) mBaseToastView.findViewById(R.id.txt_toast_content);
    }

}
