/*
 * Sets the splash activity's statusText; Android views must be changed on the UI thread.
 */
package com.lanroto.flockedup;

class SplashStatusRunnable implements Runnable {
	final SplashActivity activity;
	private final String text;
	
	SplashStatusRunnable(SplashActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public void run() {
		activity.statusText.setText(text);
	}
}
