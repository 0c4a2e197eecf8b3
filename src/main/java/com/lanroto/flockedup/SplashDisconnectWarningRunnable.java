/*
 * After a lost connection on the splash screen, shows the disconnect_warning text as status and
 * hides the splash_progress bar.
 */
package com.lanroto.flockedup;

import android.view.View;
import android.widget.ProgressBar;

class SplashDisconnectWarningRunnable implements Runnable {
	final SplashEventHandler owner;
	
	SplashDisconnectWarningRunnable(SplashEventHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.activity.showStatus(owner.activity.getResources().getString(R.string.disconnect_warning));
		((ProgressBar) owner.activity.findViewById(R.id.splash_progress)).setVisibility(View.GONE);
	}
}
