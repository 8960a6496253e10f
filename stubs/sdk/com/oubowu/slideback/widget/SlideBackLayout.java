// Stand-in for the swipe-back library's SlideBackLayout (com.oubowu.slideback.widget): holds the
// activity's content and drags it to the right with a touch that starts at the left edge.
package com.oubowu.slideback.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.oubowu.slideback.ActivityHelper;
import com.oubowu.slideback.SlideConfig;
import com.oubowu.slideback.callbak.OnSlideListener;

@SuppressLint("ViewConstructor")
public class SlideBackLayout extends FrameLayout {

    private final Activity mActivity;
    private final ActivityHelper mHelper;
    private final View mContentView;
    private final SlideConfig mConfig;
    private final OnSlideListener mListener;
    private final int mTouchSlop;

    private boolean mLock;
    // The touch began where a drag may start.
    private boolean mTracking;
    private boolean mDragging;
    private float mDownX;

    public SlideBackLayout(Activity activity, ActivityHelper helper, View contentView,
                           SlideConfig config, OnSlideListener listener) {
        super(activity);
        mActivity = activity;
        mHelper = helper;
        mContentView = contentView;
        mConfig = config;
        mListener = listener;
        mLock = config.isLock();
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * true: swiping is off; false: on again.
     */
    public void lock(boolean lock) {
        mLock = lock;
        if (lock && mDragging) {
            mDragging = false;
            mTracking = false;
            springBack();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mLock) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && !mDragging && ev.getX() - mDownX > mTouchSlop) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        return mDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLock) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev.getX());
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                if (!mDragging && dx > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    slideTo(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dragging = mDragging;
                mTracking = false;
                mDragging = false;
                if (dragging) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && ev.getX() - mDownX >= getWidth() * mConfig.getSlideOutPercent()) {
                        slideTo(getWidth());
                        mActivity.finish();
                        mActivity.overridePendingTransition(0, 0);
                    } else {
                        springBack();
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Behind the dragged content the previous screen shows, as it will after the finish.
        if (mContentView.getTranslationX() > 0 && mHelper != null) {
            Activity pre = mHelper.getPreActivity(mActivity);
            if (pre != null && pre.getWindow() != null) {
                pre.getWindow().getDecorView().draw(canvas);
            }
        }
        super.dispatchDraw(canvas);
    }

    private void startTouch(float x) {
        mDownX = x;
        mDragging = false;
        mTracking = getWidth() > 0
                && (!mConfig.isEdgeOnly() || x <= getWidth() * mConfig.getEdgePercent());
    }

    private void slideTo(float dx) {
        int width = getWidth();
        float offset = Math.max(0, Math.min(width, dx));
        mContentView.animate().cancel();
        mContentView.setTranslationX(offset);
        invalidate();
        if (mListener != null) {
            mListener.onSlide(offset / width);
        }
    }

    private void springBack() {
        mContentView.animate().translationX(0).setDuration(200)
                .setUpdateListener(animation -> {
                    invalidate();
                    if (mListener != null && getWidth() > 0) {
                        mListener.onSlide(mContentView.getTranslationX() / getWidth());
                    }
                })
                .start();
    }
}
