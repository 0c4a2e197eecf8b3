/*
 * Button handler that calls cancel on its dialog, which also runs any cancel listener registered
 * on that dialog.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class CalibrationDialogCancelListener implements DialogInterface.OnClickListener {
	final CalibrationActivity activity;
	
	CalibrationDialogCancelListener(CalibrationActivity activity) { 
		this.activity = activity; 
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
