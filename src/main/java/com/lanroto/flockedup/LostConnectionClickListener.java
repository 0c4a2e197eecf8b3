/*
 * Handles a click in the ACTIVITY_LOSTCONN_ID dialog: logs it as "lost_connection", calls
 * startFlockedupService, then dismisses that dialog.
 */
package com.lanroto.flockedup;

import android.view.View;

class LostConnectionClickListener implements View.OnClickListener {
	final BaseFlockedupActivity owner;
	
	LostConnectionClickListener(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.logNamedClick("lost_connection", 0);
		owner.startFlockedupService();
		owner.dismissDialog(BaseFlockedupActivity.ACTIVITY_LOSTCONN_ID);
	}
}
