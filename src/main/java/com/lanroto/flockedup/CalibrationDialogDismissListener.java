/*
 * Button handler that calls cancel on its dialog, the same as the cancel button's handler, so a
 * registered cancel listener also runs.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class CalibrationDialogDismissListener implements DialogInterface.OnClickListener {
	final CalibrationActivity activity;
	
	CalibrationDialogDismissListener(CalibrationActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
