/*
 * Dialog button handler that only logs the pressed button index as "play solo" and cancels the
 * dialog.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class PlaySoloClickListener implements DialogInterface.OnClickListener {
	final BaseFlockedupActivity owner;
	
	PlaySoloClickListener(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.logNamedClick("play solo", which);
		dialog.cancel();
	}
}
