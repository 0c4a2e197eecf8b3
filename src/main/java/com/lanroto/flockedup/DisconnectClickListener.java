/*
 * Handles a click that reconnects: it logs the click as "disconnect", calls startFlockedupService,
 * hides the given button and image, and dismisses the ACTIVITY_DISCONNECT_ID dialog.
 */
package com.lanroto.flockedup;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

class DisconnectClickListener implements View.OnClickListener {
	final BaseFlockedupActivity owner;
	
	private final Button button;
	private final ImageView image;

	DisconnectClickListener(BaseFlockedupActivity owner, Button button, ImageView image) {
		this.owner = owner;
		this.button = button;
		this.image = image;
	}
	
	@Override
	public void onClick(View v) {
		owner.logNamedClick("disconnect", 0);
		owner.startFlockedupService();
		// Only the passed widgets are hidden, and they stay gone until other code makes them
		// visible.
		button.setVisibility(View.GONE);
		image.setVisibility(View.GONE);
		owner.dismissDialog(BaseFlockedupActivity.ACTIVITY_DISCONNECT_ID);
	}
}
