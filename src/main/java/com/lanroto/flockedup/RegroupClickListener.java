/*
 * Dialog button handler that logs the pressed button index as "regroup" and calls service.regroup;
 * it does not cancel the dialog itself.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;

class RegroupClickListener  implements DialogInterface.OnClickListener {
	final BaseFlockedupActivity owner;
	
	RegroupClickListener(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.logNamedClick("regroup", which);
		owner.service.regroup();
	}
}
