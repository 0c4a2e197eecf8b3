/*
 * Receives hub messages for the calibration, bound to the activity's calibrator through the
 * superclass constructor, and hands each one to a CalibrationProgressRunnable on the UI thread
 * because the runnable changes views. The two frame arrays hold the ten-frame egg animation and
 * the thirteen-frame hatching animation that the runnable picks from by progress value.
 */
package com.lanroto.flockedup;

import com.lanroto.SDK2.HubMessage;
import com.lanroto.SDK2.HubState;

class CalibrationProgressCallback extends HubState {
	final CalibrationActivity activity;
	
	final int[] eggFrames = { R.drawable.egg1, R.drawable.egg2, R.drawable.egg3, R.drawable.egg4, R.drawable.egg5, R.drawable.egg6,
			R.drawable.egg7, R.drawable.egg8, R.drawable.egg9, R.drawable.egg10 };
	
	final int[] hatchFrames = { R.drawable.hatch1, R.drawable.hatch2, R.drawable.hatch3, R.drawable.hatch4, R.drawable.hatch5, R.drawable.hatch6,
			R.drawable.hatch7, R.drawable.hatch8, R.drawable.hatch9, R.drawable.hatch10, R.drawable.hatch11, R.drawable.hatch12, R.drawable.hatch13};
	
	CalibrationProgressCallback(CalibrationActivity activity) {
		super(activity.calibrator);
		this.activity = activity;
	}
	
	@Override
	public void onMessage(HubMessage message) {		
		activity.runOnUiThread(new CalibrationProgressRunnable(this, message));	
	}
}
