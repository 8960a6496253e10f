/*
 * Measures CustomProgressView under Robolectric and checks its measured size against the intrinsic
 * sizes of two progress drawables loaded from the app's resources. An exact width is expected to
 * be kept while an unspecified height becomes the taller drawable's height; with both dimensions
 * unspecified, the accent drawable alone sets the size.
 */
package com.pririto.trans.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.translate.xuedianba.R;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the app's own views size themselves. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Drawable accent = context.getDrawable(R.drawable.custom_progress_accent);
    private final Drawable track = context.getDrawable(R.drawable.custom_progress_bg);

    @Test
    public void progressBarInAScrollingListTakesTheHeightOfItsImages() {
        CustomProgressView bar = new CustomProgressView(context);
        // The width is EXACTLY 300 and the height is UNSPECIFIED, so the view must choose its own
        // height; the expected height is the larger of the two drawables' heights.
        bar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, bar.getMeasuredWidth());
        assertEquals(Math.max(accent.getIntrinsicHeight(), track.getIntrinsicHeight()), bar.getMeasuredHeight());
    }

    @Test
    public void unboundedProgressBarTakesTheSizeOfItsImage() {
        CustomProgressView bar = new CustomProgressView(context);
        bar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With neither dimension bounded, both expected values come from the accent drawable only,
        // unlike the height check above, which takes the larger of the two.
        assertEquals(accent.getIntrinsicWidth(), bar.getMeasuredWidth());
        assertEquals(accent.getIntrinsicHeight(), bar.getMeasuredHeight());
    }
}
