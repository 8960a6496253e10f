// Stand-in for the swipe-back library's ActivityHelper (com.oubowu.slideback): the activity stack, kept
// through Application.ActivityLifecycleCallbacks (BaseApplication registers it).
package com.oubowu.slideback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Open activities, oldest first.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * The activity opened before the given one, or null when it is the first.
     */
    public Activity getPreActivity(Activity activity) {
        int index = mActivities.indexOf(activity);
        return index > 0 ? mActivities.get(index - 1) : null;
    }
}
