/*
 * Runs a microphone calibration screen around a Hub instance that it builds on every resume and
 * shuts down on every pause. onResume inflates the layout, creates the Hub from package info and
 * three server strings, starts it, and then either shows a headphone warning dialog when a headset
 * is connected or goes straight to calibrate. Dialog listeners and the start-chirping button drive
 * the next steps. Any IOException from the Hub is logged, stored in errorMessage and shown through
 * the error dialog. The done and cancel buttons finish the activity with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.lanroto.flockedup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import com.lanroto.SDK2.Hub;

public class CalibrationActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on them.
	 */
	private static final int DIALOG_HEADPHONE_WARNING = 1001;
	private static final int DIALOG_ERROR = 1002;
	Hub calibrator;
	/**
	 * Set just before showDialog(DIALOG_ERROR), so that onPrepareDialog can copy it into the error
	 * dialog.
	 */
	private String errorMessage = null;
	ImageView micImage;
	Animation shakeAnimation;
	TextView hintView;
	/**
	 * Builds a dialog for either id and returns null for any other id. The error text is set here
	 * for the first showing, and onPrepareDialog sets it again for each later one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = null;
		switch (id) {
		case DIALOG_HEADPHONE_WARNING:
			builder.setMessage(R.string.calib_warn_headphones);
			builder.setCancelable(true);
			builder.setPositiveButton("Proceed", new CalibrationOkListener(this));
			builder.setNegativeButton("Cancel", new CalibrationDialogCancelListener(this));
			alert = builder.create();
			break;
		case DIALOG_ERROR:
			builder.setMessage(errorMessage);
			builder.setNegativeButton("Skip Calibration", new CalibrationDialogDismissListener(this));
			builder.setOnCancelListener(new CalibrationBackoutListener(this));
			alert = builder.create();

		}
		return alert;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_HEADPHONE_WARNING:
			break;
		// Without this, a reused error dialog would still show the first failure's text.
		case DIALOG_ERROR:
			((AlertDialog)dialog).setMessage(errorMessage);
			break;
		}
	}
    public void onClick_cancel(View v) {
    	setResult(RESULT_CANCELED);
    	finish();  
    }	
    public void onClick_done(View v) {
    	setResult(RESULT_OK);
    	finish();
    }
    /**
     * The button disappears after one press, so chirp runs once per press; the fresh layout
     * inflated in onResume brings the button back.
     */
    public void onClick_startChirping(View v) {
    	v.setVisibility(View.GONE);
    	v.setEnabled(false);
    	chirp();
    }
    @Override
	public void onResume() {
		super.onResume();
		// The layout is set here rather than in onCreate, so each resume rebuilds the views and
		// fetches micImage, hintView and the animation again.
		setContentView(R.layout.calibration_mic);
		micImage = (ImageView)findViewById(R.id.calib_mic_image);
		hintView = (TextView)findViewById(R.id.calib_mic_hint);
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		Resources res = getResources();
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
		}				
		calibrator = new Hub(this,
				packageInfo.packageName,
				packageInfo.versionCode,
				res.getString(R.string.root_server), 
				res.getString(R.string.calibration_server), 
				res.getString(R.string.log_server));				
		calibrator.awaitReady();
		calibrator.start();
		calibrator.refresh(new CalibrationProgressCallback(this));
		calibrator.setEnabled(true);
		// With a headset connected, calibration waits for Proceed in the warning dialog; otherwise
		// it starts at once.
		if(calibrator.isHeadsetConnected()) {
			showDialog(DIALOG_HEADPHONE_WARNING);			
		} else {
			calibrate();
		}
	}
    /**
     * Starts calibration; on failure logs the error and shows the error dialog.
     */    	
	final void calibrate() {
		try {
			calibrator.setVolume(10);
		} catch (IOException e) {
			calibrator.logError("calib", e);
			errorMessage = e.getMessage();
			showDialog(DIALOG_ERROR);
		}
	}
	/**
	 * Takes the same error path as calibrate, but sets the audio mode instead of the volume.
	 */
	private void chirp() {
		try {
			calibrator.setAudioMode(7);
		} catch (IOException e) {
			calibrator.logError("calib", e);
			errorMessage = e.getMessage();
			showDialog(DIALOG_ERROR);
		}
	}
    @Override
    protected void onPause() {
    	// Releases the hub built in onResume; the next resume builds a new one.
    	calibrator.startAudio();
    	calibrator.stopAudio();
    	calibrator.popState();
    	calibrator.shutdown();
		super.onPause();
	}
    
}
