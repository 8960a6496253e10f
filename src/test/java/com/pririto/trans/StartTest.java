package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsTheAgreement() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment dialog = activity.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(dialog.getView());
        assertEquals("隐私保护声明", ((TextView) dialog.getView().findViewById(android.translate.xuedianba.R.id.txt_title)).getText().toString());
    }
}
