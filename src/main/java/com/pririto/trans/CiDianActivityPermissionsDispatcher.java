/*
 * Gates the start of recording in CiDianActivity behind the RECORD_AUDIO permission.
 * beginRecordWithPermissionCheck runs beginRecord at once if the permission is granted. Otherwise
 * it either hands the activity a PermissionRequest to explain first or asks the system directly.
 * The activity must forward its onRequestPermissionsResult here, so that a grant runs beginRecord
 * and a denial is reported back to the activity.
 */
package com.pririto.trans;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CiDianActivityPermissionsDispatcher {
	private static final int REQUEST_BEGINRECORD = 0;

	private static final String[] PERMISSION_BEGINRECORD = 
			new String[]{Manifest.permission.RECORD_AUDIO};

	private CiDianActivityPermissionsDispatcher() {
	}

	static void beginRecordWithPermissionCheck(
			@NonNull CiDianActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_BEGINRECORD)) {
			target.beginRecord();
		} else {
			if (PermissionUtils
					.shouldShowRequestPermissionRationale(target, PERMISSION_BEGINRECORD)) {
				target.showRationaleForBeginRecord(new CiDianActivityBeginRecordPermissionRequest(
						target));
			} else {
				ActivityCompat
						.requestPermissions(target, PERMISSION_BEGINRECORD,
								REQUEST_BEGINRECORD);
			}
		}
	}

	static void onRequestPermissionsResult(
			@NonNull CiDianActivity target,
			int requestCode, @NonNull int[] grantResults) {
		// Only REQUEST_BEGINRECORD is handled; any other request code is ignored.
		switch (requestCode) {
			case REQUEST_BEGINRECORD:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.beginRecord();
				} else {
					// After a denial, a false rationale flag means the user chose not to be asked
					// again, so showNeverAskForBeginRecord is called instead of
					// showDeniedForBeginRecord.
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

	private static final class CiDianActivityBeginRecordPermissionRequest
			implements PermissionRequest {
		/**
		 * Held weakly so that a pending rationale prompt does not keep a finished activity alive;
		 * proceed and cancel do nothing once the activity is gone.
		 */
		private final WeakReference<CiDianActivity> weakTarget;

		private CiDianActivityBeginRecordPermissionRequest(
				@NonNull CiDianActivity target) {
			this.weakTarget = new WeakReference<CiDianActivity>(target);
		}

		@Override
		public void proceed() {
			CiDianActivity target = weakTarget.get();
			if (target == null) {
				return;
			}
			ActivityCompat
					.requestPermissions(target, PERMISSION_BEGINRECORD,
							REQUEST_BEGINRECORD);
		}

		@Override
		public void cancel() {
			CiDianActivity target = weakTarget.get();
			if (target == null) {
				return;
			}
			target.showDeniedForBeginRecord();
		}
	}
}
