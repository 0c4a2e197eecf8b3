/*
 * Dialog button handler that logs the pressed button index as "regroup" and cancels the dialog
 * without regrouping.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class RegroupCancelClickListener implements DialogInterface.OnClickListener {
	final BaseFlockedupActivity owner;
	
	RegroupCancelClickListener(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.logNamedClick("regroup", which);
		dialog.cancel();
	}
}
