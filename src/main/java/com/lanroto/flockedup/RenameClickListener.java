package com.lanroto.flockedup;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameClickListener implements DialogInterface.OnClickListener {
	private final EditText nameInput;

	final PlaylistActivity activity;

	RenameClickListener(PlaylistActivity activity, EditText nameInput) {
		this.activity = activity;
		this.nameInput = nameInput;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.playlistName = nameInput.getText().toString();
		FlockedupService service = activity.service;
		service.localScanner.createPlaylist(activity.playlistName);
		dialog.dismiss();
		PlaylistActivity.access$700(activity, PlaylistMode.EDIT);
	}
}
