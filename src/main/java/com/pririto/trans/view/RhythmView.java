/*
 * A view that draws one filled bar rising from its bottom padding edge. setPerHeight clamps the
 * level into 0 to 1 and calls invalidate, and onDraw turns the level into the bar's top edge
 * inside the padded area.
 */
package com.pririto.trans.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Volume level bar: a filled bar rising from the bottom to perHeight (0..1) of the view.
 */
public class RhythmView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This field is always kept between 0 and 1 by setPerHeight and starts at 0, so nothing is
     * drawn until a level is set.
     */
    private float mPerHeight;

    public RhythmView(Context context) {
        this(context, null);
    }

    public RhythmView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RhythmView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(Color.rgb(0x3F, 0x8C, 0xFF));
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Level from 0 (empty) to 1 (full); values outside are clamped.
     */
    public void setPerHeight(float perHeight) {
        mPerHeight = Math.max(0f, Math.min(1f, perHeight));
        // invalidate schedules onDraw again, so each new level shows on the next frame.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float contentHeight = bottom - getPaddingTop();
        // Drawing is skipped when padding leaves no width or height, or when the level is 0.
        if (right <= left || contentHeight <= 0 || mPerHeight <= 0f) return;
        // With no padding, a height of 100 and a level of 0.25, the bar runs from y 75 to y 100.
        canvas.drawRect(left, bottom - contentHeight * mPerHeight, right, bottom, mPaint);
    }
}
