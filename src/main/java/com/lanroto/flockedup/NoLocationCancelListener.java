/*
 * Dialog button handler that logs the pressed button index as "no location", cancels the dialog,
 * then calls server.joinById with both arguments null.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class NoLocationCancelListener implements DialogInterface.OnClickListener {
	final BaseFlockedupActivity owner;
	
	NoLocationCancelListener(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.logNamedClick("no location", which);
		dialog.cancel();
		owner.service.server.joinById(null, null);
	}
}
