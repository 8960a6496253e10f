/*
 * Binds the account screen's views and click handlers into an AccountActivity and later releases
 * them. The constructor looks up every required view under a root view, writes the display views
 * into the activity's fields, and attaches debouncing click listeners that all forward to the
 * activity's single onViewClicked. The clickable views are also kept in this object's own fields
 * so that unbind can detach their listeners. The order is: construct once while the layout is
 * present, then call unbind once when the screen is torn down.
 */
package com.pririto.trans;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AccountActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind uses null here to detect that the bindings
   * were already cleared.
   */
  private AccountActivity target;

  /**
   * These references exist only so unbind can remove each listener. vipLayout is held both here
   * and in the activity, because unbind clears the activity's copy before it removes the
   * listeners.
   */
  private View vipLayoutView;
  private View backView;
  private View nicknameLayoutView;
  private View phoneLayoutView;
  private View pwdLayoutView;
  private View wechatLayoutView;
  private View logoutView;
  private View destroyView;
  private View accountTipLayoutView;

  @UiThread
  public AccountActivity_ViewBinding(AccountActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set. Otherwise the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccountActivity_ViewBinding(final AccountActivity target, View source) {
    this.target = target;

    // Each required lookup throws if the id is not under source or the view has the wrong type.
    // The quoted text names the field or method in that error message.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.titleView, "field 'titleView'", TextView.class);
    target.accountNicknameView = Utils.findRequiredViewAsType(source, R.id.account_nickname, "field 'accountNicknameView'", TextView.class);
    target.vipLayout = Utils.findRequiredView(source, R.id.layout_vip, "field 'vipLayout' and method 'onViewClicked'");
    // Takes a private copy before the listener is attached. unbind can then still reach this view
    // after target.vipLayout has been nulled.
    vipLayoutView = target.vipLayout;
    target.vipLayout.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    target.vipView = Utils.findRequiredViewAsType(source, R.id.account_vip, "field 'vipView'", TextView.class);
    target.accountPhoneView = Utils.findRequiredViewAsType(source, R.id.account_phone, "field 'accountPhoneView'", TextView.class);
    target.bindPhoneTipView = Utils.findRequiredViewAsType(source, R.id.img_bind_phone_tip, "field 'bindPhoneTipView'", ImageView.class);
    target.accountPwdView = Utils.findRequiredViewAsType(source, R.id.account_pwd, "field 'accountPwdView'", TextView.class);
    target.accountPwdTipView = Utils.findRequiredView(source, R.id.img_account_pwd_tip, "field 'accountPwdTipView'");
    target.wechatBindStateTextView = Utils.findRequiredViewAsType(source, R.id.wechatBindStateTextView, "field 'wechatBindStateTextView'", TextView.class);
    target.wechatTipView = Utils.findRequiredView(source, R.id.img_account_wechat_tip, "field 'wechatTipView'");
    target.wechatSubView = Utils.findRequiredView(source, R.id.account_wechat_sub, "field 'wechatSubView'");
    // This and the views after it are click targets only and are never stored in the activity. All
    // nine listeners call the same onViewClicked, so that method has to tell the views apart by
    // their id.
    backView = Utils.findRequiredView(source, R.id.backView, "method 'onViewClicked'");
    backView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    nicknameLayoutView = Utils.findRequiredView(source, R.id.layout_nickname, "method 'onViewClicked'");
    nicknameLayoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    phoneLayoutView = Utils.findRequiredView(source, R.id.layout_phone, "method 'onViewClicked'");
    phoneLayoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    pwdLayoutView = Utils.findRequiredView(source, R.id.layout_pwd, "method 'onViewClicked'");
    pwdLayoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    wechatLayoutView = Utils.findRequiredView(source, R.id.layout_wechat, "method 'onViewClicked'");
    wechatLayoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    logoutView = Utils.findRequiredView(source, R.id.logoutView, "method 'onViewClicked'");
    logoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    destroyView = Utils.findRequiredView(source, R.id.destroyView, "method 'onViewClicked'");
    destroyView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    accountTipLayoutView = Utils.findRequiredView(source, R.id.layout_account_tip, "method 'onViewClicked'");
    accountTipLayoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountActivity target = this.target;
    // Makes a second unbind call fail instead of silently repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.accountNicknameView = null;
    target.vipLayout = null;
    target.vipView = null;
    target.accountPhoneView = null;
    target.bindPhoneTipView = null;
    target.accountPwdView = null;
    target.accountPwdTipView = null;
    target.wechatBindStateTextView = null;
    target.wechatTipView = null;
    target.wechatSubView = null;

    // Removes each listener, because every listener captures target. If they stayed attached, the
    // views would keep the activity reachable after unbind.
    vipLayoutView.setOnClickListener(null);
    vipLayoutView = null;
    backView.setOnClickListener(null);
    backView = null;
    nicknameLayoutView.setOnClickListener(null);
    nicknameLayoutView = null;
    phoneLayoutView.setOnClickListener(null);
    phoneLayoutView = null;
    pwdLayoutView.setOnClickListener(null);
    pwdLayoutView = null;
    wechatLayoutView.setOnClickListener(null);
    wechatLayoutView = null;
    logoutView.setOnClickListener(null);
    logoutView = null;
    destroyView.setOnClickListener(null);
    destroyView = null;
    accountTipLayoutView.setOnClickListener(null);
    accountTipLayoutView = null;
  }
}
