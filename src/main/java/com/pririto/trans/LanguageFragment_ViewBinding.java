/*
 * Binds a LanguageFragment's language container and its RecyclerView from a given root view, then
 * nulls both fields again on unbind. Construct it once the fragment's view exists, and call unbind
 * only once.
 */
package com.pririto.trans;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.translate.xuedianba.R;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LanguageFragment_ViewBinding implements Unbinder {
  private LanguageFragment target;

  @UiThread
  public LanguageFragment_ViewBinding(LanguageFragment target, View source) {
    this.target = target;

    target.languageContainer = Utils.findRequiredView(source, R.id.languageContainer, "field 'languageContainer'");
    target.mLayout = Utils.findRequiredViewAsType(source, R.id.layout_language, "field 'mLayout'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LanguageFragment target = this.target;
    // Guards against a second unbind. After the first call, target is null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.languageContainer = null;
    target.mLayout = null;
  }
}
