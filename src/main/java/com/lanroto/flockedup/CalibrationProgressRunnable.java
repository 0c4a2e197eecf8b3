/*
 * Applies one calibration message to the screen on the UI thread: CalibrationStatus drives the tap
 * phase, ResultMessage drives the analysis phase, and any other message except a connectivity
 * event appears as a toast. When a phase ends it swaps the layout and rebinds the activity's
 * micImage and hintView fields to the new layout's views, so later messages update the screen that
 * is showing.
 */
package com.lanroto.flockedup;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanroto.SDK2.CalibrationStatus;
import com.lanroto.SDK2.ConnectivityEvent;
import com.lanroto.SDK2.HubMessage;
import com.lanroto.SDK2.ResultMessage;

class CalibrationProgressRunnable implements Runnable {
	final CalibrationProgressCallback owner;
	private final HubMessage message;
	
	CalibrationProgressRunnable(CalibrationProgressCallback owner, HubMessage message) {
		this.owner = owner;
		this.message = message;
	}
	
	public void run() {
				
		if (message instanceof CalibrationStatus) {
			CalibrationStatus status = (CalibrationStatus) message;
								
			if (status.text == null) {
				if (status.value < 10) {
					// Spreads values 0 to 9 over the egg frames: value 5 gives 5*9/10 = 4 and
					// value 9 gives 8, so the tenth frame is never shown before the layout switch
					// at 10.
					int frameIndex = (status.value * (owner.eggFrames.length - 1)) / 10;
					owner.activity.micImage.setImageResource(owner.eggFrames[frameIndex]);
				} else {
					owner.activity.setContentView(R.layout.calibration_spkr);
					
					owner.activity.micImage = (ImageView) owner.activity.findViewById(R.id.calib_spkr_image);
					owner.activity.hintView = (TextView) owner.activity.findViewById(R.id.calib_spkr_hint);
				}
			} else {
				if (!status.text.equals("Good tap")) {
					owner.activity.micImage.startAnimation(owner.activity.shakeAnimation);
				}
				
				owner.activity.hintView.setText(String.format("%s\n%d more taps to go", status.text, 10 - status.value));
			}
		} else if (message instanceof ResultMessage) {
			ResultMessage result = (ResultMessage) message;
			
			if (result.value < 7) {
				owner.activity.hintView.setText(String.format("Analyzing %d%%", (result.value * 100) / 7));
				// Spreads values 0 to 6 over the thirteen hatch frames: value 3 gives 3*12/7 = 5,
				// while the hint shows 3*100/7 = 42%.
				int frameIndex = (result.value * (owner.hatchFrames.length - 1)) / 7;
				owner.activity.micImage.setImageResource(owner.hatchFrames[frameIndex]);
			} else {
				owner.activity.setContentView(R.layout.calibration_done);
				owner.activity.micImage = (ImageView) owner.activity.findViewById(R.id.calib_done_image);
			}
		} else if (message instanceof ConnectivityEvent) {
			return;
		} else {
			Toast.makeText(owner.activity, message.text, Toast.LENGTH_LONG).show();
		}
	}
}
