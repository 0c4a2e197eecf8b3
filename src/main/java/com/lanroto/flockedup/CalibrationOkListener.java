/*
 * Button handler that starts calibration by calling calibrate on the owning calibration activity,
 * leaving the dialog itself untouched.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class CalibrationOkListener implements DialogInterface.OnClickListener {
	final CalibrationActivity activity;
	
	CalibrationOkListener(CalibrationActivity activity) { 
		this.activity = activity; 
	}
	
	public void onClick(DialogInterface dialog, int which) {
		activity.calibrate();
	}
}
