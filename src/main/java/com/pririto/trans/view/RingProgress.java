/*
 * Draws a spinning busy indicator: a translucent white circle outline with a 100-degree white arc
 * that rotates around it. A repeating ValueAnimator runs from 0 to 1 every 1000 ms, turns the
 * value into startAngle and posts a redraw each frame; onDraw reads that angle. While
 * auto-animation is on, becoming visible starts the spin and any other visibility stops it.
 * Detaching from the window always stops it. startAnim stops the current animator before building
 * a new one, so only one animator is kept.
 */
package com.pririto.trans.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RingProgress extends View {
    private Paint mPaint;
    private RectF rectF = new RectF();
    /**
     * Written by the animator's update listener and read by onDraw, in degrees from 0 to 360.
     */
    private float startAngle = 0f;

    public RingProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public RingProgress(Context context) {
        this(context, null);
    }

    public RingProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        float contentWidth = getWidth() - paddingLeft - paddingRight;
        float contentHeight = getHeight() - paddingTop - paddingBottom;

        if(contentWidth <= 0 || contentHeight <= 0) return ;

        // The smaller content side sets the diameter. The shapes are centred on the whole view,
        // not the padded area: a 200 x 100 view without padding gives radius 50 at (100, 50).
        float size = Math.min(contentWidth, contentHeight);

        // Alpha 100 out of 255 makes the full ring a faint track behind the arc.
        mPaint.setColor(Color.argb(100, 255, 255, 255));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2.0f, mPaint);
        mPaint.setColor(Color.WHITE);
        float left = getWidth() / 2F - size / 2F;
        float top = getHeight() / 2F - size / 2F;
        // The square bounds the same circle, so the arc lies exactly on the track.
        rectF.set(left, top, left + size, top + size);

        // Draws a 100-degree stroke only, since useCenter is false, starting at the animated
        // angle.
        canvas.drawArc(rectF, startAngle, 100f, false, mPaint);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // When auto-animation is off, visibility changes neither start nor stop the animator.
        if(isAutoAnim && visibility == View.VISIBLE){
            startAnim();
        }else{
            if(isAutoAnim){
                stopAnim();
            }
        }
    }

    private void initPaint(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        // The stroke is 8 pixels wide; the circle radius is not reduced for it.
        mPaint.setStrokeWidth(8);
    }

    public void startAnim() {
        // Stopping first keeps a repeated start from leaving the old infinite animator running
        // without a reference.
        stopAnim();
        startViewAnim();
    }

    public void stopAnim() {
        if (valueAnimator != null) {
            clearAnimation();
            // The infinite repeat is turned off before the animator is cancelled and ended.
            valueAnimator.setRepeatCount(0);
            valueAnimator.cancel();
            valueAnimator.end();
        }
    }

    private ValueAnimator valueAnimator;
    /**
     * Defaults to true, so the ring spins whenever it becomes visible.
     */
    private boolean isAutoAnim = true;

    private void startViewAnim() {
        startViewAnim(0f, 1f, 1000);
    }

    private void startViewAnim(float startF, final float endF, long time) {
        // Each call builds a new animator and replaces the field.
        valueAnimator = ValueAnimator.ofFloat(startF, endF);
        valueAnimator.setDuration(time);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.addUpdateListener((ValueAnimator valueAnimator) -> {
            float value = (float) valueAnimator.getAnimatedValue();
            // Maps progress to degrees: a value of 0.25 gives 90.
            startAngle = value * 360;
            postInvalidate();
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        if (!valueAnimator.isRunning()) {
            valueAnimator.start();
        }
    }

    public boolean isAutoAnim() {
        return isAutoAnim;
    }

    /**
     * Only later visibility changes use this flag; a running animation is not stopped here.
     */
    public void setAutoAnim(boolean autoAnim) {
        isAutoAnim = autoAnim;
    }
}
