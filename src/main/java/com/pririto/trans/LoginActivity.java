/*
 * The sign-in screen. PhoneLoginFragment fills fragmentLayout on first creation; beneath it are
 * password login, RegisterFragment for registering or resetting the password, and WeChat login,
 * and the password and WeChat paths first require the agreement checkbox. Every account request
 * goes through enqueueAccount and then enqueue. These check the network, wrap the listener in
 * ListenerHelper and decode the returned string into an Account, which AccountManager stores
 * before mLoginListener closes the screen. The package-visible static helpers are also used by
 * AccountActivity.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pririto.custom.account.PhoneLoginFragment;
import com.pririto.trans.DataHelper.ResultData;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.server.ListenerHelper;
import com.pririto.trans.server.OkHttpUtil;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;
import com.pririto.trans.util.StringUtils;

import java.util.Map;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 登录界面：短信验证码登录（PhoneLoginFragment）在上层，其下为密码登录、注册、找回密码和微信登录
 */
public class LoginActivity extends BaseActivity implements PhoneLoginFragment.OnPhoneLoginListen, RegisterFragment.RegisterListen {
    private static final String TAG = LoginActivity.class.getSimpleName();
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    TextView titleView;
    EditText accountView;
    EditText passwordView;
    TextView agreeView;
    View agreeButton;

    private Unbinder unbinder;

    public static void start(Context context) {
        // Delegates with fromPay set to false.
        start(context, false);
    }

    /**
     * @param fromPay 从购买会员页进入：登录成功后本页关闭，购买页在 onResume / "ACCOUNT" 事件中打开支付窗口
     */
    public static void start(Context context, boolean fromPay) {
        if (null == context) {
            return;
        }
        try {
            context.startActivity(new Intent(context, LoginActivity.class));
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        unbinder = ButterKnife.bind(this);
        supportSlideBack();

        titleView.setText("密码登录");
        // The agreement checkbox is modelled by the view's selected state, toggled on each click;
        // checkAgree reads it.
        agreeButton.setOnClickListener(v -> v.setSelected(!v.isSelected()));
        agreeView.setText(agreementText());
        // Without LinkMovementMethod, the ClickableSpans in the agreement text would not receive
        // clicks.
        agreeView.setMovementMethod(LinkMovementMethod.getInstance());

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so no duplicate is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentLayout, PhoneLoginFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        ShareHelper.releaseLogin();
        unbinder.unbind();
        super.onDestroy();
    }

    private SpannableStringBuilder agreementText() {
        SpannableStringBuilder builder = new SpannableStringBuilder("我已阅读并同意");
        // Each span runs from the length before the title was appended to the length after it.
        // "我已阅读并同意" is 7 characters and "《用户协议》" is 6, so the first span covers 7 to 13.
        int pos = builder.length();
        builder.append("《用户协议》");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.startAppUserAgreementView(LoginActivity.this);
            }
        }, pos, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("和");
        pos = builder.length();
        builder.append("《隐私政策》");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.startAppPrivacyView(LoginActivity.this);
            }
        }, pos, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.backView) {
            finish();
        } else if (id == R.id.loginView) {
            // The keyboard is hidden before anything else, and the request is sent only after the
            // agreement check.
            hideIME(view);
            if (checkAgree()) {
                // The phone number is trimmed but the password is not, so surrounding spaces stay
                // part of the password.
                login(accountView.getText().toString().trim(), passwordView.getText().toString());
            }
        } else if (id == R.id.registerView) {
            showRegisterFragment(RegisterFragment.MODE_REGISTER);
        } else if (id == R.id.resetPasswordView) {
            showRegisterFragment(RegisterFragment.MODE_RESET_PASSWORD);
        } else if (id == R.id.weixinView) {
            if (checkAgree()) {
                ShareHelper.loginWeChat(this, WECHAT_APP_ID, new WeChatAuthListener(this) {
                    @Override
                    public void onComplete(ShareHelper.WeChatUserInfo userInfo) {
                        // The authorized WeChat profile is sent to partnerLogin, and the reply is
                        // handled like a password login.
                        enqueueAccount(createApiService().partnerLogin(weChatRequest(userInfo)), mLoginListener);
                    }
                });
            }
        }
    }

    private void login(String tel, String password) {
        // The checks run in order: empty phone, phone format by StringUtils.isMobileNO, then empty
        // password. The first failure shows a toast and sends nothing.
        if (TextUtils.isEmpty(tel)) {
            toast("手机号码不能为空!");
        } else if (!StringUtils.isMobileNO(tel)) {
            toast("手机号码不正确!");
        } else if (TextUtils.isEmpty(password)) {
            toast("密码不能为空!");
        } else {
            Map<String, Object> params = DataHelper.createBaseParamMap();
            params.put("tel", tel);
            params.put("password", password);
            enqueueAccount(createApiService().login(BaseRequest.create(null, params)), mLoginListener);
        }
    }

    private boolean checkAgree() {
        if (!agreeButton.isSelected()) {
            toast("请先阅读并同意《用户协议》和《隐私政策》");
            return false;
        }
        return true;
    }

    private void showRegisterFragment(int mode) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentLayout, RegisterFragment.newInstance(mode), RegisterFragment.class.getName())
                .commitAllowingStateLoss();
    }

    @Override
    protected boolean onBackPressedCompat() {
        // While RegisterFragment is showing, back removes it and is consumed; otherwise it falls
        // through to the default handling.
        if (getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName()) != null) {
            onRegisterFragmentBack();
            return true;
        }
        return false;
    }

    /**
     * 短信验证通过后的免密登录（未注册的手机号由服务器直接注册）；可能在短信 SDK 的线程中回调
     */
    @Override
    public void onPhoneLoginClick(@NonNull String phone, @NonNull String code) {
        // Only the phone number is added to the base parameters; the code argument is not sent.
        Map<String, Object> params = DataHelper.createBaseParamMap();
        params.put("tel", phone);
        enqueueAccount(createApiService().freeLogin(BaseRequest.create(null, params)), mLoginListener);
    }

    @Override
    public void onUmengPhoneLoginClick(@NonNull String phone, @NonNull String code, @NonNull String ret) {
        // The extra ret value is ignored, and this login takes the same free-login path as SMS
        // verification.
        onPhoneLoginClick(phone, code);
    }

    @Override
    public void onRegisterFragmentBack() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onRegisterSuccess() {
        // Unlike AccountActivity, success here closes the whole screen. mLoginListener reuses this
        // method after a successful login.
        toast("登录成功");
        finish();
    }

    /**
     * Shared by password, WeChat and phone login. onStart shows the overlay, and both outcomes
     * dismiss it before either closing the screen or showing the error.
     */
    private final DataListener<Account> mLoginListener = new DataListener<Account>() {
        @Override
        public void onStart() {
            showLoadingView(true);
        }

        @Override
        public void onSuccess(Account account) {
            dismissLoadingView();
            onRegisterSuccess();
        }

        @Override
        public void onError(int code, String desc) {
            dismissLoadingView();
            toastError(desc);
        }
    };

    /**
     * 微信授权的公共回调：开始时显示加载浮层，出错或取消时关闭
     */
    abstract static class WeChatAuthListener implements ShareHelper.AuthListener {
        /**
         * Subclasses supply only onComplete; start, error and cancel all act on this activity's
         * overlay.
         */
        private final BaseActivity activity;

        WeChatAuthListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onStart() {
            activity.showLoadingView(true);
        }

        @Override
        public void onError(String err) {
            activity.dismissLoadingView();
            activity.toastError(err);
        }

        @Override
        public void onCancel() {
            activity.dismissLoadingView();
        }
    }

    /**
     * The WeChat profile fields are added on top of the common parameters, so the session is
     * included when the user is signed in.
     */
    static BaseRequest weChatRequest(ShareHelper.WeChatUserInfo userInfo) {
        Map<String, Object> params = DataHelper.createBaseParamMap();
        params.put("openid", userInfo.openid);
        params.put("unionid", userInfo.unionid);
        params.put("nickname", userInfo.nickname);
        params.put("headimgurl", userInfo.headimgurl);
        return BaseRequest.create(null, params);
    }

    static ApiService createApiService() {
        // This ApiService uses a different base host from DataHelper's and is rebuilt on every
        // call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.translator.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.client())
                .build();
        return retrofit.create(ApiService.class);
    }

    /**
     * 发送请求，应答按 ResultData 交给 listener（主线程）
     */
    static <T> void enqueue(Call<ResultData<T>> call, DataListener<T> listener) {
        final ListenerHelper<T> listenerHelper = new ListenerHelper<>(listener);
        // Offline requests report the error without calling onStart, so no overlay appears.
        if (!BaseApplication.isNetOk()) {
            listenerHelper.onError(-1, "无法访问到网络!");
            return;
        }
        listenerHelper.onStart();
        call.enqueue(new Callback<ResultData<T>>() {
            @Override
            public void onResponse(Call<ResultData<T>> call, Response<ResultData<T>> response) {
                listenerHelper.onResult(response.body());
            }

            @Override
            public void onFailure(Call<ResultData<T>> call, Throwable t) {
                Logger.e(t);
                // Network failures reach the listener as -1 with a generic message; the throwable
                // is only logged.
                listenerHelper.onError(-1, "出错了!");
            }
        });
    }

    /**
     * 发送 v2 账号请求：应答的 data 解码为 Account，成功时保存为当前账号
     */
    static void enqueueAccount(Call<ResultData<String>> call, DataListener<Account> listener) {
        // Adapts the String-typed reply so that callers receive a decoded Account.
        enqueue(call, new DataListener<String>() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onSuccess(String data) {
                Account account;
                try {
                    // Both a decode exception and a null result end in onError(1, "数据异常"), and
                    // nothing is saved.
                    account = BaseRequest.decode(data, Account.class);
                } catch (Exception e) {
                    Logger.e(TAG, "账号数据解析异常", e);
                    account = null;
                }
                if (account == null) {
                    listener.onError(1, "数据异常");
                    return;
                }
                // The account is saved before the listener runs, so the listener already finds it
                // in AccountManager.
                AccountManager.getInstance().update(account);
                listener.onSuccess(account);
            }

            @Override
            public void onError(int code, String desc) {
                listener.onError(code, desc);
            }
        });
    }
}
