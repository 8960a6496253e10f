package com.pririto.trans.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fills its padded area and crops the overflow. The horizontal and vertical
 * offsets, from 0 to 1, choose which part stays visible.
 */
public class CropImageView extends AppCompatImageView {

    private static final float DEFAULT_HORIZONTAL_OFFSET = 0.5f;
    private static final float DEFAULT_VERTICAL_OFFSET = 0.5f;

    private float mHorizontalOffsetPercent = DEFAULT_HORIZONTAL_OFFSET;
    private float mVerticalOffsetPercent = DEFAULT_VERTICAL_OFFSET;
    private boolean mScaleToCrop = true;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The matrix scale type is required. With any other scale type, the matrix set in
        // applyCropOffset is ignored.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The crop is recomputed whenever the size changes, because it depends on the measured
        // size.
        applyCropOffset();
    }

    /**
     * 只支持宽高比例，不支持补黑边了
     * Determine how the image should be cropped inside this View's bounds.
     *
     * <p/>Offsets are represented as percentages, with <em>0</em> being the top/left aligned edge
     * and <em>1</em> being the bottom/right aligned edge. For example, to display the center of the
     * image, provide offsets of <em>0.5</em>.</p>
     *  @param horizontalOffsetPercent Offset the horizontal crop as a percentage.
     * @param verticalOffsetPercent   Offset the vertical crop as a percentage.
     * |horizontal、vertical|: 0--->1 对应的是  left--》right 以及 top --》bottom
     * @param scale2Crop 表示是通过缩放实现裁剪动作（scaleToCrop）还是通过裁切实现裁剪（cropToFit）
     *                    true  for ScaleType.MATRIX using scale to perform the crop, false for MATRIX using cropping.
     */
    public void setCropOffset(float horizontalOffsetPercent,
                              float verticalOffsetPercent,
                              boolean scale2Crop) {
        if (horizontalOffsetPercent < 0.0f || verticalOffsetPercent < 0.0f
                || horizontalOffsetPercent > 1.0f || verticalOffsetPercent > 1.0f) {
            throw new IllegalArgumentException("Offset values must be a float between 0.0 and 1.0");
        }
        mScaleToCrop = scale2Crop;
        mHorizontalOffsetPercent = horizontalOffsetPercent;
        mVerticalOffsetPercent = verticalOffsetPercent;
        applyCropOffset();
    }


    private void applyCropOffset() {
        final Matrix matrix = getImageMatrix();

        final int myWidth = getMeasuredWidth();
        final int myHeight = getMeasuredHeight();

        final int myPaddedWidth = myWidth - getPaddingLeft() - getPaddingRight();
        final int myPaddedHeight = myHeight - getPaddingTop() - getPaddingBottom();

        final int drawableWidth = (getDrawable() != null) ? getDrawable().getIntrinsicWidth() : 0;
        final int drawableHeight = (getDrawable() != null) ? getDrawable().getIntrinsicHeight() : 0;

        if(mScaleToCrop){//按照比例填满本控件，并按偏移比例裁剪超出的部分
            float dXCrop = 0.0f, dYCrop = 0.0f, scale;
            // Compares aspect ratios by cross-multiplying, with no division. Example: a 200x100
            // drawable in a 100x100 area gives 20000 > 10000, so the image is relatively wider.
            // scale = 1 and dXCrop = (100 - 200) * 0.5 = -50, which centres it.
            if (drawableWidth * myPaddedHeight > myPaddedWidth * drawableHeight) {
                //图片比较宽，控件比较窄，那么根据高度计算缩放
                scale = (float) myPaddedHeight / (float) drawableHeight;
                dXCrop = (myPaddedWidth - drawableWidth * scale) * mHorizontalOffsetPercent;

            } else {
                //图片高，控件矮，基于宽度计算缩放
                scale = (float) myPaddedWidth / (float) drawableWidth;
                dYCrop = (myPaddedHeight - drawableHeight * scale) * mVerticalOffsetPercent;
            }
            // setScale replaces the whole matrix, so translations from earlier calls do not pile
            // up.
            matrix.setScale(scale, scale);
            // The shift is rounded to whole pixels.
            matrix.postTranslate(Math.round(dXCrop), Math.round(dYCrop));
            setImageMatrix(matrix);
        }else{//照比例适配本控件，并裁剪部分图片（类似扣图）
            float scale, dx, dy;
            if (drawableWidth * myPaddedHeight > drawableHeight * myPaddedWidth) {
                //图片扁宽，控件高，取高度为基准适配（竖向比例一致，左右取出部分）
                scale = (float) myPaddedHeight / (float) drawableHeight;
            } else {
                //图片瘦高，控件胖，取宽度值为基准适配（横向比例一致，上下取出部分）
                scale = (float) myPaddedWidth / (float) drawableWidth;
            }

            // Offsets here are in drawable coordinates. For the same 200x100 drawable in a 100x100
            // area, scale = 1 and dx = (200 - 100) * 0.5 = 50, so the source rectangle is x
            // 50..150.
            dx = (drawableWidth - myPaddedWidth / scale) * mHorizontalOffsetPercent;
            dy = (drawableHeight - myPaddedHeight / scale) * mVerticalOffsetPercent;

            final RectF drawableRect = new RectF(dx, dy, dx + myPaddedWidth / scale, dy + myPaddedHeight / scale);
            final RectF viewRect = new RectF(0, 0, (float)myPaddedWidth, (float)myPaddedHeight);
            // The source rectangle has the view's aspect ratio, so FILL maps it onto the view
            // without distortion.
            matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL);

            setImageMatrix(matrix);
        }
    }
}
