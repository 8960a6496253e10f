/*
 * Binds the login screen's views and click handlers into a LoginActivity and releases them again.
 * The constructor fills the activity's title, account, password and agreement fields from the
 * layout. It also attaches a debouncing click listener to five action views (back, login,
 * register, reset password and WeChat login), and each of them calls the activity's onViewClicked.
 * The action views are held only by this object, so unbind can remove their listeners. After that
 * it clears the activity's fields and its own.
 */
package com.pririto.trans;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.translate.xuedianba.R;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View backView;
  private View loginView;
  private View registerView;
  private View resetPasswordView;
  private View weixinView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Searches from the window's decor view, so setContentView must already have run. Otherwise
    // every required lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.titleView, "field 'titleView'", TextView.class);
    target.accountView = Utils.findRequiredViewAsType(source, R.id.accountView, "field 'accountView'", EditText.class);
    target.passwordView = Utils.findRequiredViewAsType(source, R.id.passwordView, "field 'passwordView'", EditText.class);
    target.agreeView = Utils.findRequiredViewAsType(source, R.id.txt_agree, "field 'agreeView'", TextView.class);
    // Only the plain View type is requested here, so any view class with this id is accepted.
    target.agreeButton = Utils.findRequiredView(source, R.id.view_agree, "field 'agreeButton'");
    // Each of the five listeners forwards to the same onViewClicked. The activity has to branch on
    // the clicked view's id to know which action was chosen.
    backView = Utils.findRequiredView(source, R.id.backView, "method 'onViewClicked'");
    backView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    loginView = Utils.findRequiredView(source, R.id.loginView, "method 'onViewClicked'");
    loginView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    registerView = Utils.findRequiredView(source, R.id.registerView, "method 'onViewClicked'");
    registerView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    resetPasswordView = Utils.findRequiredView(source, R.id.resetPasswordView, "method 'onViewClicked'");
    resetPasswordView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    weixinView = Utils.findRequiredView(source, R.id.weixinView, "method 'onViewClicked'");
    weixinView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled first, so a repeated call hits the exception above instead of clearing the
    // fields twice.
    this.target = null;

    target.titleView = null;
    target.accountView = null;
    target.passwordView = null;
    target.agreeView = null;
    target.agreeButton = null;

    // Each listener captures the activity. Removing the listeners stops the views from keeping the
    // activity reachable once it is unbound.
    backView.setOnClickListener(null);
    backView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    registerView.setOnClickListener(null);
    registerView = null;
    resetPasswordView.setOnClickListener(null);
    resetPasswordView = null;
    weixinView.setOnClickListener(null);
    weixinView = null;
  }
}
