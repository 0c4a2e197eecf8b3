/*
 * Opens the splash activity's next screen; posted by SplashEventHandler.onReady.
 */
package com.lanroto.flockedup;

class SplashNextRunnable implements Runnable {
	final SplashEventHandler owner;
	
	SplashNextRunnable(SplashEventHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.activity.openNextScreen();
	}
}
