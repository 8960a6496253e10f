/*
 * Shows a confirm/cancel dialog whose content is carried entirely in the fragment arguments. The
 * static showAsDialog helpers refuse to run once the FragmentManager has saved state; otherwise
 * they build an instance through newInstance, apply a no-title style and show it. onCreate reads
 * the arguments back into fields, onCreateView inflates the layout and calls updateUI to push
 * those fields into the views, and onClick routes button taps to the listener before optionally
 * dismissing. The listener comes from setListener if one was given, else from the host Context
 * when it implements IBaseDialogClickListener, and it is cleared on detach.
 */
package com.pririto.trans.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pririto.trans.util.Logger;

/**
 * 基本的Dialog Fragment
 * 标题，内容，OK/Cancel按钮
 * 点击后，相应的按钮移除窗口
 * 回调函数通过 IBaseDialogClickListener 进行
 */
public class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    private final static String TAG = BaseDialogFragment.class.getSimpleName();

    /**
     * Keys written by newInstance and read back in onCreate; both sides must use the same key for
     * a value to survive, including when the fragment is recreated from its saved arguments.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_SECOND_MESSAGE = "ARG_SECOND_MESSAGE";
    private static final String ARG_OK_TEXT = "ARG_OK_TEXT";
    private static final String ARG_CANCEL_TEXT = "ARG_CANCEL_TEXT";
    private static final String ARG_ACCENT_OK = "ARG_ACCENT_OK";
    private static final String ARG_ACCENT_CANCEL = "ARG_ACCENT_CANCEL";
    private static final String ARG_HIDE_CANCEL_BUTTON = "ARG_HIDE_CANCEL_BUTTON";
    private static final String ARG_MESSAGE_FONT_SIZE = "ARG_MESSAGE_FONT_SIZE";
    private static final String ARG_PRIMARY_GRAVITY = "ARG_PRIMARY_GRAVITY";
    private static final String ARG_SECONDARY_GRAVITY = "ARG_SECONDARY_GRAVITY";
    private static final String ARG_IMAGE_RES = "ARG_IMAGE_RES";
    private static final String ARG_EXTRA_BUNDLE = "ARG_EXTRA_BUNDLE";//额外数据
    private static final String ARG_AUTO_DISMISS = "ARG_AUTO_DISMISS";//点击确定，是否自动消失
    private static final String ARG_CANCEL_AUTO_DISMISS = "ARG_CANCEL_AUTO_DISMISS";//点击取消，是否自动消失

    /**
     * 事件接收
     */
    public interface IBaseDialogClickListener {
        /**
         * Receives the extra string stored at creation, which is null when none was given.
         */
        void onDialogConfirmClicked(final String extraData);

        /**
         * Called both for the cancel button and from onCancel when the dialog itself is cancelled,
         * for example by back press, so implementations see both paths the same way.
         */
        void onDialogCancelClicked(final String extraData);
    }

    private String mTitle;

    /**
     * 主要信息
     */
    private CharSequence mMessage;

    /**
     * 次要信息
     */
    private CharSequence mSecondText;

    private String mOkText;
    private String mCancelText;

    /**
     * These defaults match the fallbacks used in onCreate, so they only matter when the fragment
     * has no arguments at all.
     */
    private boolean mAccentOkButton = true;
    private boolean mAccentCancelButton = false;

    private boolean mIsHiddenCancelButton = false;

    /**
     * 主要信息字号,主要信息的对齐方式,次要信息的对齐方式
     */
    private int mMsgFontSize, mPrimaryGravity = Gravity.CENTER, mSecondaryGravity = Gravity.CENTER;

    private int mImageRes;

    /**
     * mListener is the target actually called; mSetListener keeps the explicitly supplied listener
     * so onAttach can prefer it over the Context. Neither is stored in the arguments, so a
     * recreated instance falls back to the Context.
     */
    private IBaseDialogClickListener mListener;
    private IBaseDialogClickListener mSetListener;

    /**
     * 按钮事件相关联的数据,可空
     */
    private String mExtraData;

    /**
     * 是否点击ok按钮后，自动关闭窗口
     */
    private boolean mIsAutoDismiss = true;
    /**
     * 是否点击取消按钮后，自动关闭窗口
     */
    private boolean mIsCancelAutoDismiss = true;

    /**
     * Assigned in onCreateView and null before it, which is what updateUI checks before touching
     * any view.
     */
    private TextView mCancelTextView, mOkTextView, mTitleTextView, mMessageTextView, mMessageSecondTextView;

    private ImageView mImageView;

    private View mHeadLayout, mBtnLineView;

    /**
     * Returns false without showing when state is already saved, because show commits a fragment
     * transaction, and a commit after onSaveInstanceState throws.
     */
    public static boolean showAsDialog(final FragmentManager manager,
                                       String message) {
        if (manager.isStateSaved()) {
            Logger.w(TAG, "FragmentManager State Saved !");
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(message);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(manager, BaseDialogFragment.class.getName());
        return true;
    }

    /**
     * hidden hides the cancel button and its divider; the title header is shown only when title is
     * non-empty.
     */
    public static boolean showAsDialog(FragmentManager manager, String title, String message, boolean hidden) {
        if (manager.isStateSaved()) {
            Logger.w(TAG, "FragmentManager State Saved !");
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(title, message, null, null, false, hidden, null, true, 0, Gravity.CENTER, Gravity.CENTER, 0, true, true, null);

        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(manager, BaseDialogFragment.class.getName());
        return true;
    }

    /**
     * Null or empty button labels fall back to the fixed default labels chosen in updateUI.
     */
    public static boolean showAsDialog(FragmentManager manager, String title, String message, String cancelText, String okText) {
        if (manager.isStateSaved()) {
            Logger.w(TAG, "FragmentManager State Saved !");
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(title, message, null, cancelText, false, false, okText, true, 0, Gravity.CENTER, Gravity.CENTER, 0, true, true, null);

        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(manager, BaseDialogFragment.class.getName());
        return true;
    }

    /**
     * The listener is set before show, so onAttach picks it up instead of the Context;
     * setCancelable(false) leaves the two buttons as the only way to close the dialog. Returns
     * false without logging when state is saved.
     */
    public static boolean showAsDialog(FragmentManager manager, String title, String message, String cancelText, String okText, IBaseDialogClickListener listener) {
        if (manager.isStateSaved()) {
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(title, message, null, cancelText, false, false, okText, true, 0, Gravity.CENTER, Gravity.CENTER, 0, true, true, null);
        ((BaseDialogFragment) fragment).setListener(listener);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.setCancelable(false);
        fragment.show(manager, BaseDialogFragment.class.getName());
        return true;
    }

    /**
     * fontSize is applied in pixels and only when above 0; primaryGravity affects the main message
     * only, while the second message stays centered.
     */
    public static boolean showAsDialog(FragmentManager manager, String title, String message, int primaryGravity, int fontSize,
                                       String cancelText, String okText, IBaseDialogClickListener listener) {
        if (manager.isStateSaved()) {
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(title, message, null, cancelText, false, false, okText, true, fontSize, primaryGravity, Gravity.CENTER, 0, true, true, null);
        ((BaseDialogFragment) fragment).setListener(listener);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.setCancelable(false);
        fragment.show(manager, BaseDialogFragment.class.getName());
        return true;
    }

    /**
     * Returns nothing, so callers cannot tell whether the dialog was shown. No listener is set
     * here, so extra reaches only a host Context that implements the listener interface.
     */
    public static void showAsDialogWidthExtra(FragmentManager manager, String message,
                                              String cancelText, String okText, String extra) {
        if (manager.isStateSaved()) {
            Logger.w(TAG, "FragmentManager State Saved !");
            return;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(null, message, null, cancelText, false, false,
                okText, true, 0, Gravity.CENTER, Gravity.CENTER, 0, true, true, extra);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(manager, BaseDialogFragment.class.getName());
    }

    /**
     * Full-option variant with both auto-dismiss flags fixed to true; imageRes 0 hides the image.
     */
    public static boolean showAsDialog(final FragmentManager manager, String title, String message,
                                       String secondText, String cancelText, boolean accentCancel, boolean isHiddenCancelButton, String okText, boolean accentOK, int msgFontSize,
                                       int primaryGravity, int secondaryGravity,
                                       int imageRes, String extraData) {
        if (manager.isStateSaved()) {
            Logger.w(TAG, "FragmentManager State Saved !");
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(title, message, secondText, cancelText, accentCancel, isHiddenCancelButton,
                okText, accentOK, msgFontSize, primaryGravity, secondaryGravity, imageRes,
                true, true, extraData);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(manager, BaseDialogFragment.class.getName());
        return true;
    }

    /**
     * With autoDismiss or cancelAutoDismiss false, the matching button only notifies the listener
     * and the dialog stays open until something dismisses it.
     */
    public static boolean showAsDialog(final FragmentManager manager, String title, String message,
                                       String secondText, String cancelText, boolean accentCancel, boolean isHiddenCancelButton, String okText, boolean accentOK, int msgFontSize,
                                       int primaryGravity, int secondaryGravity,
                                       int imageRes, boolean cancelable, boolean autoDismiss, boolean cancelAutoDismiss, String extraData) {
        if (manager.isStateSaved()) {
            Logger.w(TAG, "FragmentManager State Saved !");
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(title, message, secondText, cancelText, accentCancel, isHiddenCancelButton,
                okText, accentOK, msgFontSize, primaryGravity, secondaryGravity, imageRes,
                autoDismiss, cancelAutoDismiss, extraData);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(manager, BaseDialogFragment.class.getName());
        // Called after show, yet still honoured: show only commits a transaction, and the Dialog
        // is built later from the fragment's cancelable flag.
        fragment.setCancelable(cancelable);
        return true;

    }

    /**
     * The accent flags become the selected state of the buttons, which the layout can use to
     * highlight them.
     */
    public static boolean showAsDialog(FragmentManager manager, String title, String message, String cancelText, boolean accentCancel, boolean isHiddenCancelButton, String okText, boolean accentOK, IBaseDialogClickListener listener) {
        if (manager.isStateSaved()) {
            Logger.w(TAG, "FragmentManager State Saved !");
            return false;
        }
        DialogFragment fragment = BaseDialogFragment.newInstance(title, message, null, cancelText, accentCancel, isHiddenCancelButton,
                okText, accentOK, 0, Gravity.CENTER, Gravity.CENTER, 0, true, true, null);
        ((BaseDialogFragment) fragment).setListener(listener);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(manager, BaseDialogFragment.class.getName());
        return true;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle bundle) {
        // Uses this fixed style and never reads getTheme(), so the theme passed to setStyle by the
        // helpers does not choose this Dialog's theme.
        return new Dialog(getContext(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString with a default returns that default for absent and for explicitly null
        // values, so every null text passed to newInstance comes back as "".
        Bundle arg = getArguments();
        if (arg != null) {
            mTitle = arg.getString(ARG_TITLE, "");
            mMessage = arg.getString(ARG_MESSAGE, "");
            mSecondText = arg.getString(ARG_SECOND_MESSAGE, "");
            mOkText = arg.getString(ARG_OK_TEXT, "");
            mAccentOkButton = arg.getBoolean(ARG_ACCENT_OK, true);
            mCancelText = arg.getString(ARG_CANCEL_TEXT, "");
            mAccentCancelButton = arg.getBoolean(ARG_ACCENT_CANCEL, false);
            mIsHiddenCancelButton = arg.getBoolean(ARG_HIDE_CANCEL_BUTTON, false);
            mImageRes = arg.getInt(ARG_IMAGE_RES, 0);
            mMsgFontSize = arg.getInt(ARG_MESSAGE_FONT_SIZE, 0);
            mPrimaryGravity = arg.getInt(ARG_PRIMARY_GRAVITY, Gravity.CENTER);
            mSecondaryGravity = arg.getInt(ARG_SECONDARY_GRAVITY, Gravity.CENTER);
            // Read without a default, so a missing or null extra stays null and is passed as null
            // to the callbacks.
            mExtraData = arg.getString(ARG_EXTRA_BUNDLE);
            mIsAutoDismiss = arg.getBoolean(ARG_AUTO_DISMISS, true);
            mIsCancelAutoDismiss = arg.getBoolean(ARG_CANCEL_AUTO_DISMISS, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to container; DialogFragment installs the returned view as the dialog
        // content.
        View view = inflater.inflate(R.layout.custom_dialog, container, false);
        this.mHeadLayout = view.findViewById(R.id.custom_dialog_head);
        mTitleTextView = (TextView) view.findViewById(R.id.custom_dialog_title);
        mMessageTextView = (TextView) view.findViewById(R.id.custom_dialog_text);
        mMessageSecondTextView = (TextView) view.findViewById(R.id.custom_dialog_text_second);
        mCancelTextView = (TextView) view.findViewById(R.id.custom_btn_cancel);
        mBtnLineView = view.findViewById(R.id.custom_btn_line);
        mOkTextView = (TextView) view.findViewById(R.id.custom_btn_ok);
        mImageView = (ImageView) view.findViewById(R.id.custom_dialog_image);
        // set state
        mCancelTextView.setSelected(mAccentCancelButton);
        mOkTextView.setSelected(mAccentOkButton);
        // set listener
        mCancelTextView.setOnClickListener(this);
        mOkTextView.setOnClickListener(this);
        // data refresh
        updateUI();
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs when the committed show transaction executes, after a setListener call
        // made right after newInstance, so an explicit listener takes precedence over the host.
        if (mSetListener != null) {
            mListener = mSetListener;
        } else if (context instanceof IBaseDialogClickListener) {
            mListener = (IBaseDialogClickListener) context;
        } else {
            // Cleared explicitly so a listener from an earlier attachment is not reused.
            mListener = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing through dismissAllowingStateLoss does not trigger onCancel, so a button tap
        // notifies the listener only once, through onClick.
        if (mListener != null) {
            mListener.onDialogCancelClicked(mExtraData);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so it is not held after detachment; later taps reach no
        // listener.
        mListener = null;
    }

    /**
     * @param title             标题
     * @param message           主要信息
     * @param secondText        次要信息
     * @param cancelText
     * @param accentCancel      是否高亮cancel
     * @param isHiddenCancelButton 是否隐藏cancel
     * @param okText
     * @param accentOK          是否高亮ok
     * @param msgFontSize       主要信息字号 小于等于0为默认大小
     * @param primaryGravity
     * @param secondaryGravity
     * @param imageRes
     * @param autoDismiss       OK按钮 是否点击的时候，自动消失窗口
     * @param cancelAutoDismiss Cancel按钮 是否点击的时候，自动消失窗口
     * @param extraData         按钮事件相关联的数据
     * @return
     */
    private static BaseDialogFragment newInstance(String title, String message,
                                                  String secondText, String cancelText, boolean accentCancel, boolean isHiddenCancelButton, String okText, boolean accentOK,
                                                  int msgFontSize,
                                                  int primaryGravity, int secondaryGravity,
                                                  int imageRes,
                                                  boolean autoDismiss, boolean cancelAutoDismiss, String extraData) {
        // Packs every option into arguments so the fragment can be recreated with the same
        // content; null strings here are read back as "" in onCreate.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_SECOND_MESSAGE, secondText);
        args.putString(ARG_CANCEL_TEXT, cancelText);
        args.putBoolean(ARG_ACCENT_CANCEL, accentCancel);
        args.putBoolean(ARG_HIDE_CANCEL_BUTTON, isHiddenCancelButton);
        args.putString(ARG_OK_TEXT, okText);
        args.putBoolean(ARG_ACCENT_OK, accentOK);
        args.putInt(ARG_MESSAGE_FONT_SIZE, msgFontSize);
        args.putInt(ARG_PRIMARY_GRAVITY, primaryGravity);
        args.putInt(ARG_SECONDARY_GRAVITY, secondaryGravity);
        args.putInt(ARG_IMAGE_RES, imageRes);
        args.putBoolean(ARG_AUTO_DISMISS, autoDismiss);
        args.putBoolean(ARG_CANCEL_AUTO_DISMISS, cancelAutoDismiss);
        args.putString(ARG_EXTRA_BUNDLE, extraData);
        BaseDialogFragment fragment = new BaseDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static BaseDialogFragment newInstance(String message, String cancelText, String okText) {
        return newInstance(null, message, null, cancelText, false, false, okText, true, 0, Gravity.CENTER, Gravity.CENTER, 0, true, true, null);
    }

    /**
     * Message-only dialog: empty title hides the header and null labels select the default button
     * texts.
     */
    private static BaseDialogFragment newInstance(String message) {
        return newInstance(null, message, null, null, false, false, null, true, 0, Gravity.CENTER, Gravity.CENTER, 0, true, true, null);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler, so the view id decides which callback runs.
        int id = view.getId();
        if (R.id.custom_btn_ok == id) {
            if (mListener != null) {
                // The callback runs before dismissal, while the fragment is still attached.
                mListener.onDialogConfirmClicked(mExtraData);
            }

            if (mIsAutoDismiss) {
                // dismissAllowingStateLoss avoids the exception a plain dismiss would throw if the
                // tap arrives after state was saved.
                dismissAllowingStateLoss();
            }

        } else if (R.id.custom_btn_cancel == id) {
            if (mListener != null) {
                mListener.onDialogCancelClicked(mExtraData);
            }

            if (mIsCancelAutoDismiss) {
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Works before or after attach. A null argument leaves the current mListener in place but
     * clears mSetListener, so the next onAttach falls back to the Context.
     */
    public void setListener(IBaseDialogClickListener listener) {
        this.mSetListener = listener;
        if (mSetListener != null) {
            mListener = mSetListener;
        }
    }


    private void updateUI() {
        // Returns early when the views are not inflated yet, since all later steps write to them.
        if (mMessageTextView == null) {
            return;
        }
        // An empty title hides the whole header, not just the title text.
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleTextView.setText(mTitle);
            mHeadLayout.setVisibility(View.VISIBLE);
        } else {
            mHeadLayout.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(mMessage)) {
            mMessageTextView.setText("");
        } else {
            mMessageTextView.setText(mMessage);
        }

        // Size is in raw pixels: a value of 42 gives 42 px on any screen density; 0 or less keeps
        // the layout size.
        if (mMsgFontSize > 0) {
            mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMsgFontSize);
        }
        // Written only when it differs from the gravity the view already has.
        if (mPrimaryGravity != mMessageTextView.getGravity()) {
            mMessageTextView.setGravity(mPrimaryGravity);
        }

        // Guarded because the second text view may not exist in the layout; empty second text
        // hides it.
        if (mMessageSecondTextView != null) {
            if (TextUtils.isEmpty(mSecondText)) {
                mMessageSecondTextView.setVisibility(View.GONE);
            } else {
                mMessageSecondTextView.setText(mSecondText);
                mMessageSecondTextView.setVisibility(View.VISIBLE);
            }
            if (mSecondaryGravity != mMessageSecondTextView.getGravity()) {
                mMessageSecondTextView.setGravity(mSecondaryGravity);
            }
        }

        // Null or empty OK text falls back to a fixed default label; since onCreate turns null
        // into "", the empty branch covers both.
        if (!TextUtils.isEmpty(mOkText)) {
            mOkTextView.setText(mOkText);
        } else {
            mOkTextView.setText("\u786e\u5b9a");
        }


        // Only hides; the cancel button is never made visible here, so it keeps its layout
        // visibility otherwise. Its text is still set below even when hidden.
        if (mIsHiddenCancelButton) {
            mBtnLineView.setVisibility(View.GONE);
            mCancelTextView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mCancelText)) {
            mCancelTextView.setText(mCancelText);
        } else {
            mCancelTextView.setText("\u53d6\u6d88");
        }

        // set state
        mCancelTextView.setSelected(mAccentCancelButton);
        mOkTextView.setSelected(mAccentOkButton);
        // A resource id above 0 shows the image; the default 0 clears the drawable and hides the
        // view.
        if (mImageRes > 0) {
            mImageView.setImageResource(mImageRes);
            mImageView.setVisibility(View.VISIBLE);
        } else {
            mImageView.setImageDrawable(null);
            mImageView.setVisibility(View.GONE);
        }

    }
}
