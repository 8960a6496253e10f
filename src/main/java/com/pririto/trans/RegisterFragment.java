/*
 * Drives one phone form through several account flows: the mode decides which rows show, what is
 * checked and which server call ends the flow. Getting a code first checks, in register mode only,
 * that the number is not taken, then asks the SMS SDK to send it. Submitting asks the SDK to
 * verify the code before submit() posts the form. SDK callbacks never touch views directly; they
 * post message codes to mHandler, and onHandleMessage runs the countdown, turns the code button
 * back on, and continues or stops the submit. The result reaches the host activity through
 * RegisterListen.
 */
package com.pririto.trans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririto.trans.bean.WeakHandler;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.StringUtils;
import com.pririto.trans.util.Utils;
import com.umeng.sms.UMSMS;
import com.umeng.sms.listener.UMSMSCheckListener;
import com.umeng.sms.listener.UMSMSCodeListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * 手机号注册、找回密码、绑定手机、设置密码、注销账号前验证手机：同一表单，按模式显示各行
 */
public class RegisterFragment extends BaseFragment {
    private static final String TAG = "RegisterFragment";
    public static final int MODE_REGISTER = 1;
    public static final int MODE_RESET_PASSWORD = 2;
    public static final int MODE_BIND_PHONE = 3;
    public static final int MODE_SET_PASSWORD = 4;
    /**
     * In updateShowType every value other than 1 to 4 gets the verify-phone title and button,
     * while in submit only 6 goes to the deletion check.
     */
    public static final int MODE_DELETE_ACCOUNT = 6;

    private static final String ARG_MODE = "mode";
    /**
     * Codes posted from SDK callbacks to mHandler and handled in onHandleMessage; they only need
     * to be distinct within this fragment.
     */
    private static final int MESSAGE_CODE_SENT = 1;
    private static final int MESSAGE_CODE_FAIL = 2;
    private static final int MESSAGE_TIME_TICK = 3;
    private static final int MESSAGE_VERIFY_OK = 4;
    private static final int MESSAGE_VERIFY_FAIL = 5;
    /**
     * Countdown length in seconds. The first tick decrements before it shows anything, so the
     * button shows 59 first.
     */
    private static final int WAITING_TIME = 60;

    /**
     * The host activity implements this; onAttach leaves listener null otherwise.
     */
    public interface RegisterListen {
        void onRegisterFragmentBack();

        void onRegisterSuccess();
    }

    /**
     * Pending messages are dropped in onDestroyView.
     */
    private final Handler mHandler = new WeakHandler(this);
    private RegisterListen listener;
    /**
     * Overwritten from the arguments in onCreateView and by updateShowType.
     */
    private int mMode = MODE_REGISTER;
    /**
     * Seconds left before the code button is turned back on.
     */
    private int mTickCount;

    private TextView mTitleView;
    private TextView mCodeBtn;
    private TextView mSubmitView;
    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    private EditText mNicknameEdit;
    private EditText mPasswordEdit;
    private EditText mConfirmEdit;
    private View mCodeLayout;
    private View mPasswordFrame;

    /**
     * The mode goes into the arguments, so a re-created fragment reads it back in onCreateView.
     */
    public static RegisterFragment newInstance(int mode) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement RegisterListen gets no back or success callbacks; they
        // are skipped without error.
        listener = context instanceof RegisterListen ? (RegisterListen) context : null;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        if (getArguments() != null) {
            mMode = getArguments().getInt(ARG_MODE, MODE_REGISTER);
        }
        mTitleView = view.findViewById(R.id.titleView);
        mPhoneEdit = view.findViewById(R.id.phoneedit);
        Utils.setPhoneFilter(mPhoneEdit);
        mCodeLayout = view.findViewById(R.id.code_layout);
        mCodeEdit = view.findViewById(R.id.codeedit);
        mCodeBtn = view.findViewById(R.id.btn_get_code);
        mNicknameEdit = view.findViewById(R.id.ninameedit);
        mPasswordFrame = view.findViewById(R.id.register_frame);
        mPasswordEdit = view.findViewById(R.id.register_password);
        mConfirmEdit = view.findViewById(R.id.register_confirm_password);
        mSubmitView = view.findViewById(R.id.register_register);

        view.findViewById(R.id.backView).setOnClickListener(v -> {
            hideIME(v);
            if (listener != null) {
                listener.onRegisterFragmentBack();
            }
        });
        mCodeBtn.setOnClickListener(v -> onGetCodeClicked());
        mSubmitView.setOnClickListener(this::onSubmitClicked);
        // Runs after every view is found, because updateShowType returns early while mTitleView is
        // null.
        updateShowType(mMode);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes pending countdown ticks and SDK results, so none arrive after the views are
        // gone; onHandleMessage also checks getView().
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Can run before the view exists. It stores the mode in the field and in the arguments, and
     * only touches views once mTitleView is set.
     */
    public void updateShowType(int mode) {
        mMode = mode;
        if (getArguments() != null) {
            getArguments().putInt(ARG_MODE, mode);
        }
        if (mTitleView == null) {
            return;
        }
        String title;
        String confirm;
        if (mode == MODE_REGISTER) {
            title = "手机号注册";
            confirm = "注册";
        } else if (mode == MODE_RESET_PASSWORD) {
            title = "找回密码";
            confirm = "重置密码";
        } else if (mode == MODE_BIND_PHONE) {
            title = "绑定手机号";
            confirm = "绑定";
        } else if (mode == MODE_SET_PASSWORD) {
            title = "设置密码";
            confirm = "确定";
        } else {
            title = "验证手机号";
            confirm = "验证";
        }
        mTitleView.setText(title);
        mSubmitView.setText(confirm);
        // The phone row and the code row share needPhone, so set-password is the only mode that
        // hides both.
        mPhoneEdit.setVisibility(needPhone() ? View.VISIBLE : View.GONE);
        mCodeLayout.setVisibility(needPhone() ? View.VISIBLE : View.GONE);
        mNicknameEdit.setVisibility(mode == MODE_REGISTER ? View.VISIBLE : View.GONE);
        mPasswordFrame.setVisibility(needPassword() ? View.VISIBLE : View.GONE);
    }

    /**
     * Every mode except set-password needs a phone number and an SMS code.
     */
    private boolean needPhone() {
        return mMode != MODE_SET_PASSWORD;
    }

    /**
     * Bind-phone and delete-account have no password rows.
     */
    private boolean needPassword() {
        return mMode == MODE_REGISTER || mMode == MODE_RESET_PASSWORD || mMode == MODE_SET_PASSWORD;
    }

    /**
     * Trimmed. Passwords are read without this, so spaces count in them.
     */
    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Shows a toast for the first problem found and returns false.
     */
    private boolean checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            toast("手机号码不能为空!");
            return false;
        }
        if (!StringUtils.isMobileNO(phone)) {
            toast("手机号码不正确!");
            return false;
        }
        return true;
    }

    private void onGetCodeClicked() {
        final String phone = text(mPhoneEdit);
        if (!checkPhone(phone)) {
            return;
        }
        // Disabled before any request, so repeated taps cannot start a second one. Every failure
        // path turns it back on; a sent code keeps it off until the countdown ends.
        mCodeBtn.setEnabled(false);
        if (mMode != MODE_REGISTER) {
            sendCode(phone);
            return;
        }
        // 注册前先查询手机号是否已注册
        AccountManager.getPhoneState(phone, new DataListener<DataHelper.PhoneState>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(DataHelper.PhoneState state) {
                // Only exist == 1 blocks. A null state or any other value goes on to send the
                // code.
                if (state != null && state.exist == 1) {
                    mCodeBtn.setEnabled(true);
                    toast("该手机号已注册");
                } else {
                    sendCode(phone);
                }
            }

            @Override
            public void onError(int code, String desc) {
                mCodeBtn.setEnabled(true);
                toastError(desc);
            }
        });
    }

    private void sendCode(String phone) {
        // 友盟短信验证码，回调可能不在主线程
        UMSMS.getVerificationCode(phone, AppConfig.UMENG_SMS_TEMPLATE_ID, new UMSMSCodeListener() {
            @Override
            public void getCodeSuccess(String ret) {
                // A success callback whose JSON does not have success true is treated as a failure
                // with a null message.
                Message.obtain(mHandler, isSmsSuccess(ret, false) ? MESSAGE_CODE_SENT : MESSAGE_CODE_FAIL).sendToTarget();
            }

            @Override
            public void getCodeFailed(int errCode, String errMsg) {
                Message.obtain(mHandler, MESSAGE_CODE_FAIL, errMsg).sendToTarget();
            }
        });
    }

    /**
     * 短信 SDK 的结果：success 为 true，校验时还需 data.verifyStatus 为 true
     */
    private static boolean isSmsSuccess(String ret, boolean verify) {
        try {
            JSONObject result = new JSONObject(ret);
            // With verify false, the second part short-circuits, so data is never read. For
            // {"success":true,"data":{"verifyStatus":false}}, sending counts as success and
            // verifying as failure. A missing data object throws only when verify is true.
            return result.optBoolean("success") && (!verify || result.getJSONObject("data").optBoolean("verifyStatus"));
        } catch (Exception e) {
            // Any parse error counts as failure.
            Logger.e(TAG, "短信结果解析异常", e);
            return false;
        }
    }

    private void onSubmitClicked(View v) {
        hideIME(v);
        String phone = text(mPhoneEdit);
        String code = text(mCodeEdit);
        if (needPhone()) {
            if (!checkPhone(phone)) {
                return;
            }
            // Only emptiness is checked here; the SDK decides whether the code is right.
            if (TextUtils.isEmpty(code)) {
                toast("验证码不能为空!");
                return;
            }
        }
        if (mMode == MODE_REGISTER && TextUtils.isEmpty(text(mNicknameEdit))) {
            toast("昵称不能为空!");
            return;
        }
        if (needPassword()) {
            // Not trimmed, so leading or trailing spaces are part of the password and must match
            // in both fields.
            String password = mPasswordEdit.getText().toString();
            if (TextUtils.isEmpty(password)) {
                toast("密码不能为空!");
                return;
            }
            if (!password.equals(mConfirmEdit.getText().toString())) {
                toast("两次输入的密码不一致");
                return;
            }
        }

        // Every result path hides this again: both branches of resultListener and
        // MESSAGE_VERIFY_FAIL.
        showLoadingView();
        // Set-password has no phone or code, so it goes straight to the server.
        if (!needPhone()) {
            submit();
            return;
        }
        // The result comes back as a message. submit runs only when onHandleMessage receives
        // MESSAGE_VERIFY_OK.
        UMSMS.commitVerificationCode(phone, code, new UMSMSCheckListener() {
            @Override
            public void checkCodeSuccess(String ret) {
                // The fallback text rides with both codes but is shown only for VERIFY_FAIL, when
                // the SDK reported success but the JSON check failed.
                Message.obtain(mHandler, isSmsSuccess(ret, true) ? MESSAGE_VERIFY_OK : MESSAGE_VERIFY_FAIL, "验证码错误!").sendToTarget();
            }

            @Override
            public void checkCodeFailed(int errCode, String errMsg) {
                Message.obtain(mHandler, MESSAGE_VERIFY_FAIL, errMsg).sendToTarget();
            }
        });
    }

    /**
     * Builds the parameters from the current field values with the same needPhone and needPassword
     * rules used for checking, then picks the endpoint by mode.
     */
    private void submit() {
        Map<String, Object> params = DataHelper.createBaseParamMap();
        if (needPhone()) {
            params.put("tel", text(mPhoneEdit));
        }
        if (mMode == MODE_REGISTER) {
            params.put("niname", text(mNicknameEdit));
        }
        if (needPassword()) {
            params.put("password", mPasswordEdit.getText().toString());
        }
        ApiService apiService = LoginActivity.createApiService();
        if (mMode == MODE_DELETE_ACCOUNT) {
            // Delete mode sends the plain parameter map through enqueue, not a BaseRequest through
            // enqueueAccount.
            LoginActivity.enqueue(apiService.checkTelForDeleteAccount(params), this.<DataHelper.PhoneState>resultListener());
            return;
        }
        BaseRequest request = BaseRequest.create(null, params);
        if (mMode == MODE_REGISTER) {
            LoginActivity.enqueueAccount(apiService.register(request), resultListener());
        } else if (mMode == MODE_RESET_PASSWORD) {
            LoginActivity.enqueueAccount(apiService.resetPassword(request), resultListener());
        } else if (mMode == MODE_BIND_PHONE) {
            LoginActivity.enqueueAccount(apiService.bindTel(request), resultListener());
        } else {
            // Every remaining mode, set-password among them, ends here.
            LoginActivity.enqueueAccount(apiService.setPwd(request), resultListener());
        }
    }

    /**
     * Generic, so the PhoneState call and the account calls share one handler. The returned data
     * is ignored.
     */
    private <T> DataListener<T> resultListener() {
        return new DataListener<T>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(T data) {
                hideLoadingView();
                if (listener != null) {
                    listener.onRegisterSuccess();
                }
            }

            @Override
            public void onError(int code, String desc) {
                hideLoadingView();
                toastError(desc);
            }
        };
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Results that arrive after the view is destroyed are ignored.
        if (msg == null || getView() == null) {
            return;
        }
        if (msg.what == MESSAGE_CODE_SENT) {
            toast("验证码已经发送");
            // Starts the countdown. The button stays disabled from onGetCodeClicked.
            mTickCount = WAITING_TIME;
            mHandler.sendEmptyMessage(MESSAGE_TIME_TICK);
        } else if (msg.what == MESSAGE_CODE_FAIL) {
            mCodeBtn.setEnabled(true);
            toastError(msg.obj);
        } else if (msg.what == MESSAGE_TIME_TICK) {
            // 倒计时
            if (--mTickCount > 0) {
                // Starting from 60, the ticks show 59 down to 1, one per second. The tick that
                // brings the count to 0 restores the button.
                mCodeBtn.setText(mTickCount + "秒");
                mHandler.sendEmptyMessageDelayed(MESSAGE_TIME_TICK, 1000);
            } else {
                mCodeBtn.setEnabled(true);
                mCodeBtn.setText("发送验证码");
            }
        } else if (msg.what == MESSAGE_VERIFY_OK) {
            // Code accepted. The loading view stays up until resultListener hides it.
            submit();
        } else if (msg.what == MESSAGE_VERIFY_FAIL) {
            hideLoadingView();
            toastError(msg.obj);
        }
    }
}
