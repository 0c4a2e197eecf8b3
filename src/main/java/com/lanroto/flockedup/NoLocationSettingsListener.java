/*
 * Dialog button handler that, like NoLocationCancelListener, logs the click, cancels the dialog
 * and calls joinById(null, null), then sets ConfigurationActivity as the service's content
 * activity and opens the system location settings.
 */
package com.lanroto.flockedup;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class NoLocationSettingsListener implements DialogInterface.OnClickListener {
	final BaseFlockedupActivity owner;
	
	NoLocationSettingsListener(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.logNamedClick("no location", which);
		dialog.cancel();
		owner.service.server.joinById(null, null);
		owner.service.setContentActivity(ConfigurationActivity.class);
		
		try {
			owner.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (ActivityNotFoundException anf) {
			owner.service.server.logError("location", anf);
		}
	}
}
