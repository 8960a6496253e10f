/*
 * Draws a horizontal bar from two nine-patch drawables: a background stretched across the content
 * width and an accent from the left edge whose width follows mProgress out of mMax. Both are
 * centred vertically in the padded area. The drawables are loaded once in the constructor and
 * their intrinsic sizes cached for measuring and drawing. setProgress schedules a redraw but
 * setMax does not, so callers set the maximum first.
 */
package com.pririto.trans.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.translate.xuedianba.R;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressView extends View{
	private static final String TAG = "CustomProgressView";
	private NinePatchDrawable mMainDrawable;
	private NinePatchDrawable mBgDrawable;
	private int mMainIntrinsicHeight;

	private int mBgIntrinsicHeight;
	
	private int mMainIntrinsicWidth;
	
	private int mBgIntrinsicWidth;
	
	/**
	 * Defaults used until setMax and setProgress are called; onDraw draws no accent while either
	 * is not positive.
	 */
	private int mMax = 100;
	private int mProgress = 0;

	public CustomProgressView(Context context) {
		this(context, null);
	}

	public CustomProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//获取测量模式
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);

		//获取测量大小
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		//获取padding值
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		//根据测量规格，设置自定义view的大小
		if (MeasureSpec.EXACTLY == wMode){
			//宽度为精确值的时候
			if (MeasureSpec.EXACTLY == hMode){
				//高度为精确值的时候
				setMeasuredDimension(wSize, hSize);
			}else {
				//高度为其他的情况（最大值限制或未指定），取两张图中较大的高度加上padding
				setMeasuredDimension(wSize,
						paddingTop + Math.max(mMainIntrinsicHeight,mBgIntrinsicHeight) + paddingBottom);
				//重新设置一次测量规格，防止超出范围
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
			}
		}else if (MeasureSpec.AT_MOST == wMode){
			//宽度为最大值限制的时候
			setMeasuredDimension(paddingLeft + wSize + paddingRight, paddingTop + hSize + paddingBottom);
		}else if (MeasureSpec.UNSPECIFIED == wMode){
			if (MeasureSpec.UNSPECIFIED == hMode){
				//宽度和高度都未指定，则使用图片自身的长和宽
				setMeasuredDimension(paddingLeft + mMainDrawable.getIntrinsicWidth() + paddingRight, paddingTop + mMainDrawable.getIntrinsicHeight() + paddingBottom);
				// Both specs are rewritten as EXACTLY so the accent's intrinsic size plus padding
				// becomes the final size in super.onMeasure.
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
			}else {
				setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
			}
		}

		// super.onMeasure runs last and sets the final size from the specs, replacing the sizes
		// set above. Only the specs rewritten as EXACTLY carry through.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		
		int contentWidth = getWidth() - paddingLeft - paddingRight;
		int contentHeight = getHeight() - paddingTop - paddingBottom;
		
		// Skips drawing when padding leaves no room.
		if(contentWidth <= 0 || contentHeight <= 0) return ;
		
		if (mBgDrawable != null){
			final Drawable d = mBgDrawable;
			// The background spans the content width but is never narrower than the accent's
			// intrinsic width.
			int dWidth = Math.max(mMainIntrinsicWidth, contentWidth);
			int dHeight = mBgIntrinsicHeight;
			int dLeft = paddingLeft;
			// Centres vertically: content height 40 and drawable height 10 give a top of
			// paddingTop + 15.
			int dTop = paddingTop + (contentHeight - dHeight)/2;
			d.setBounds(dLeft, dTop, dLeft + dWidth, dTop + dHeight);
			d.draw(canvas);
		}

		final Drawable d = mMainDrawable;
		final int max = mMax;
		final int prog = mProgress;
		
		// No accent is drawn while progress or max is zero or negative; max > 0 also avoids
		// dividing by zero.
		if(d!=null && max>0 && prog>0){
			// Uses long math so prog * contentWidth cannot overflow int. Example: prog 30, width
			// 200, max 100 gives 60, capped at the full width.
			int dWidth = (int) Math.min((long) prog*contentWidth/max, contentWidth);
			// Raised to the intrinsic width so the nine-patch is never drawn smaller than its
			// natural size. Progress 1 of 100 over 200 pixels gives 2, then grows to that width.
			dWidth = Math.max(mMainIntrinsicWidth, dWidth);
			int dHeight = mMainIntrinsicHeight;
			int dLeft = paddingLeft;
			int dTop = paddingTop + (contentHeight - dHeight)/2;
			d.setBounds(dLeft, dTop, dLeft + dWidth, dTop + dHeight);
			d.draw(canvas);
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}
	
	private void initPaint(){
		// The casts need both resources to be nine-patch drawables. mutate gives this view its own
		// drawable state, not shared with other drawables from the same resource.
		mMainDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.custom_progress_accent).mutate();
		mBgDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.custom_progress_bg).mutate();
		
		mMainIntrinsicHeight = mMainDrawable.getIntrinsicHeight();
		mBgIntrinsicHeight = mBgDrawable.getIntrinsicHeight();
		mMainIntrinsicWidth = mMainDrawable.getIntrinsicWidth();
		mBgIntrinsicWidth = mBgDrawable.getIntrinsicWidth();
	}

	//获取当前进度
	public int getProgress() {
		return mProgress;
	}

	//设置当前进度
	public void setProgress(int progress) {
		this.mProgress = progress;
		
		// postInvalidate schedules the redraw, so this may be called from a thread other than the
		// UI thread.
		postInvalidate();
	}

	public int getMax() {
		return mMax;
	}

	/**
	 * 设置最大进度
	 * @param max
	 */
	public void setMax(int max) {
		// No redraw is scheduled; the new max shows at the next draw, for example after
		// setProgress.
		this.mMax = max;
	}
}
