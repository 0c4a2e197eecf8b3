/*
 * Dialog click handler: it stores the typed name on the activity, asks the service's playlists to
 * create it, closes the dialog and switches the activity to edit mode. The name is passed as
 * typed, so an empty field passes an empty string.
 */
package com.lanroto.flockedup;

import android.content.DialogInterface;
import android.widget.EditText;

class CreatePlaylistClickListener implements DialogInterface.OnClickListener {
	private final EditText nameInput;

	final PlaylistActivity activity;

	CreatePlaylistClickListener(PlaylistActivity activity, EditText nameInput) {
		this.activity = activity;
		this.nameInput = nameInput;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.playlistName = nameInput.getText().toString();
		FlockedupService service = activity.service;
		service.playlists.createPlaylist(activity.playlistName);
		dialog.dismiss();
		activity.switchMode(PlaylistMode.EDIT);
	}
}
