// Stand-in for the swipe-back library's SlideBackHelper (com.oubowu.slideback): wraps an activity's
// content in a SlideBackLayout.
package com.oubowu.slideback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.oubowu.slideback.callbak.OnSlideListener;
import com.oubowu.slideback.widget.SlideBackLayout;

public class SlideBackHelper {

    /**
     * Call after setContentView: the decor view's content moves into the returned layout, which
     * takes its place in the decor view.
     */
    public static SlideBackLayout attach(Activity activity, ActivityHelper helper,
                                         SlideConfig config, OnSlideListener listener) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View content = decorView.getChildAt(0);
        decorView.removeView(content);
        SlideBackLayout layout = new SlideBackLayout(activity, helper, content,
                config == null ? new SlideConfig.Builder().create() : config, listener);
        decorView.addView(layout, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }
}
