/*
 * Runs MainActivity.beginRecord only while the RECORD_AUDIO permission is held.
 * beginRecordWithPermissionCheck records at once, asks the activity to show its rationale with a
 * request object, or asks the system directly under request code 1. The activity must pass its
 * permission results to onRequestPermissionsResult, which starts recording on a grant or else
 * calls the never-ask or denied callback.
 */
package com.pririto.trans;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    private static final int REQUEST_BEGINRECORD = 1;

    private static final String[] PERMISSION_BEGINRECORD = new String[] {"android.permission.RECORD_AUDIO"};


    private MainActivityPermissionsDispatcher() {
    }

    static void beginRecordWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_BEGINRECORD)) {
            target.beginRecord();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_BEGINRECORD)) {
                target.showRationaleForBeginRecord(new MainActivityBeginRecordPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_BEGINRECORD, REQUEST_BEGINRECORD);
            }
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_BEGINRECORD:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.beginRecord();
                } else {
                    // After a denial, no rationale means the user chose not to be asked again, so
                    // the never-ask callback runs instead of the plain denied one.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_BEGINRECORD)) {
                        target.showNeverAskForBeginRecord();
                    } else {
                        target.showDeniedForBeginRecord();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class MainActivityBeginRecordPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending request kept by a rationale dialog does not keep the activity
         * alive; once it is collected, proceed and cancel do nothing.
         */
        private final WeakReference<MainActivity> weakTarget;

        private MainActivityBeginRecordPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_BEGINRECORD, REQUEST_BEGINRECORD);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForBeginRecord();
        }
    }
}
