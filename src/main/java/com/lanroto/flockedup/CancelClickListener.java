/*
 * Dialog button handler whose click cancels the dialog that delivered it, so any follow-up runs
 * through that dialog's cancel handling.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final PlaylistActivity activity;

	CancelClickListener(PlaylistActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
