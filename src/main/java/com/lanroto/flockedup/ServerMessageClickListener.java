package com.lanroto.flockedup;

import android.content.DialogInterface;

class ServerMessageClickListener implements DialogInterface.OnClickListener {
	final BaseFlockedupActivity owner;
	
	ServerMessageClickListener(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.logNamedClick("server message", which);
		// Clearing the message stops FlockEventHandler from showing dialog 1 again on the next
		// status update.
		owner.service.clearServerMessage();
		dialog.cancel();
	}
}
