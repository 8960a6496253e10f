/*
 * Shows the current account's nickname, membership, phone, password and WeChat binding, and lets
 * the user change them. Each edit is sent through LoginActivity's static request helpers with
 * mUpdateListener, and enqueueAccount stores a successful reply as the current account. The screen
 * redraws only when an "ACCOUNT" event arrives, and it closes once no account remains. Phone
 * binding and password setting open RegisterFragment in fragmentLayout under its class-name tag; a
 * back press or the RegisterListen callbacks remove it again.
 */
package com.pririto.trans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pririto.trans.bean.Event;
import com.pririto.trans.server.BaseRequest;
import com.pririto.trans.server.DataListener;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.ShareHelper;

import java.util.Map;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 账号信息：昵称、会员、手机、密码、微信绑定，退出登录和注销账号
 */
public class AccountActivity extends BaseActivity implements RegisterFragment.RegisterListen {
    TextView titleView;
    TextView accountNicknameView;
    View vipLayout;
    TextView vipView;
    TextView accountPhoneView;
    ImageView bindPhoneTipView;
    TextView accountPwdView;
    View accountPwdTipView;
    TextView wechatBindStateTextView;
    View wechatTipView;
    View wechatSubView;

    private Unbinder unbinder;

    /**
     * @param flag MainActivity passes false; nothing else depends on it
     */
    public static void start(Context context, boolean flag) {
        // A null context does nothing, and a failing startActivity is logged instead of thrown, so
        // callers never see an exception.
        if (null == context) {
            return;
        }
        try {
            context.startActivity(new Intent(context, AccountActivity.class));
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        unbinder = ButterKnife.bind(this);
        supportSlideBack();
        titleView.setText("账号信息");
        // The cached account is drawn first and a refresh is requested afterwards. Any later
        // change reaches the screen only through onEventBus.
        updateView();
        AccountManager.getInstance().updateUserInfo();
    }

    @Override
    protected void onDestroy() {
        // The WeChat login helper was given this activity in onViewClicked, so it is released
        // before the views are unbound.
        ShareHelper.releaseLogin();
        unbinder.unbind();
        super.onDestroy();
    }

    @Override
    protected void onEventBus(Event event) {
        // Only the "ACCOUNT" action triggers a redraw; every other event is ignored here.
        if ("ACCOUNT".equals(event.getAction())) {
            updateView();
        }
    }

    private void updateView() {
        Account account = AccountManager.getInstance().getAccount();
        // 已退出登录（或授权失效）时关闭本页
        if (account == null) {
            finish();
            return;
        }
        accountNicknameView.setText(account.getNickname());
        // A member whose end time has passed shows "未开通" even when ismember is 1, because isVip
        // also checks the end time.
        vipView.setText(account.isVip() ? "有效期至 " + account.getVipEndTime() : "未开通");
        boolean hasPhone = !TextUtils.isEmpty(account.getTel());
        accountPhoneView.setText(hasPhone ? account.getTel() : "未绑定");
        // The bind-phone tip is shown only while the account has no phone number.
        bindPhoneTipView.setVisibility(hasPhone ? View.GONE : View.VISIBLE);
        boolean wechatBind = account.isWechatBind();
        wechatBindStateTextView.setText(wechatBind ? "已绑定" : "未绑定");
        wechatTipView.setVisibility(wechatBind ? View.GONE : View.VISIBLE);
        // Both the WeChat tip and the sub view are hidden together once a unionId exists.
        wechatSubView.setVisibility(wechatBind ? View.GONE : View.VISIBLE);
    }

    /**
     * Dispatches on the clicked view's id; an id not listed here does nothing.
     */
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.backView) {
            finish();
        } else if (id == R.id.layout_vip) {
            PayActivity.start(this);
        } else if (id == R.id.layout_nickname) {
            showNicknameDialog();
        } else if (id == R.id.layout_phone) {
            showRegisterFragment(RegisterFragment.MODE_BIND_PHONE);
        } else if (id == R.id.layout_pwd) {
            showRegisterFragment(RegisterFragment.MODE_SET_PASSWORD);
        } else if (id == R.id.layout_wechat) {
            Account account = AccountManager.getInstance().getAccount();
            // An account that is already bound gets a toast and starts no new authorization.
            if (account != null && account.isWechatBind()) {
                toast("已绑定微信");
                return;
            }
            ShareHelper.loginWeChat(this, LoginActivity.WECHAT_APP_ID, new LoginActivity.WeChatAuthListener(this) {
                @Override
                public void onComplete(ShareHelper.WeChatUserInfo userInfo) {
                    // The authorized WeChat profile is sent to bindAccount. enqueueAccount saves
                    // the returned account before mUpdateListener shows its toast.
                    LoginActivity.enqueueAccount(LoginActivity.createApiService().bindAccount(LoginActivity.weChatRequest(userInfo)), mUpdateListener);
                }
            });
        } else if (id == R.id.logoutView) {
            // The account is cleared before finishing; with no account, updateView would also
            // finish the screen on its next call.
            AccountManager.getInstance().clear();
            finish();
        } else if (id == R.id.destroyView || id == R.id.layout_account_tip) {
            DestroyAccountActivity.start(this);
        }
    }

    private void showNicknameDialog() {
        final EditText editText = new EditText(this);
        // Input is capped at the account_nickname_length resource, and the field starts with the
        // nickname currently displayed.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.account_nickname_length))});
        editText.setText(accountNicknameView.getText());
        new AlertDialog.Builder(this)
                .setTitle("修改昵称")
                .setView(editText)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    String nickname = editText.getText().toString().trim();
                    // The text is trimmed first, so a nickname of only spaces is rejected before
                    // any request is made.
                    if (TextUtils.isEmpty(nickname)) {
                        toast("昵称不能为空!");
                        return;
                    }
                    Map<String, Object> params = DataHelper.createBaseParamMap();
                    // The key "niname" uses the same spelling as the nickname field in Account's
                    // JSON.
                    params.put("niname", nickname);
                    LoginActivity.enqueueAccount(LoginActivity.createApiService().personalInfo(BaseRequest.create(null, params)), mUpdateListener);
                })
                .show();
    }

    private void showRegisterFragment(int mode) {
        // The tag lets onBackPressedCompat and onRegisterFragmentBack find the fragment later.
        // commitAllowingStateLoss does not throw when the activity state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentLayout, RegisterFragment.newInstance(mode), RegisterFragment.class.getName())
                .commitAllowingStateLoss();
    }

    @Override
    protected boolean onBackPressedCompat() {
        // While the fragment is showing, back removes it instead of leaving the screen; returning
        // true consumes the press.
        if (getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName()) != null) {
            onRegisterFragmentBack();
            return true;
        }
        return false;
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
        // Here success only removes the fragment and keeps the account screen open.
        onRegisterFragmentBack();
        toast("设置成功");
    }

    /**
     * Shared by the nickname edit and WeChat binding. onStart shows the overlay, and both outcomes
     * dismiss it. The displayed fields are not redrawn here; that waits for an "ACCOUNT" event.
     */
    private final DataListener<Account> mUpdateListener = new DataListener<Account>() {
        @Override
        public void onStart() {
            showLoadingView(true);
        }

        @Override
        public void onSuccess(Account account) {
            dismissLoadingView();
            toast("设置成功");
        }

        @Override
        public void onError(int code, String desc) {
            dismissLoadingView();
            toastError(desc);
        }
    };
}
