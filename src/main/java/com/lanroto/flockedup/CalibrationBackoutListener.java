/*
 * When the calibration dialog is cancelled, sets RESULT_CANCELED on the calibration activity and
 * finishes it, so whatever started it receives a cancelled result.
 */
package com.lanroto.flockedup;

import android.app.Activity;
import android.content.DialogInterface;

class CalibrationBackoutListener implements DialogInterface.OnCancelListener {
	final CalibrationActivity activity;
	
	CalibrationBackoutListener(CalibrationActivity activity) {
		this.activity = activity;
	}
	
	public void onCancel(DialogInterface dialog) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
