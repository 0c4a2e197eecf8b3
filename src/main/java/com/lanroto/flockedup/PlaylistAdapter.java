package com.lanroto.flockedup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Maintains a list of strings for the local player choices. Useful so a list
 * view can be used to interact with the ordered list of tracks.
 *
 */
class PlaylistAdapter extends ArrayAdapter<String> {
	/**
	 * Stays 0 when the three-argument constructor is used.
	 */
	private int primaryTagId;
	final PlaylistActivity activity;

	public PlaylistAdapter(PlaylistActivity activity, Context context, int res) {
		super(context, res);
		this.activity = activity;
	}

	public PlaylistAdapter(PlaylistActivity activity, Context context, int res, int primaryTagId) {
		this(activity, context, res);
		this.primaryTagId = primaryTagId;
	}

	/**
	 * Recycled views keep the tags of their last row, so both tags are reset on every call. Items
	 * must be Strings. The layout must contain playlist_primary.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = View.inflate(activity, R.layout.playlist_item, null);
		}
		String choice = getItem(position);
		view.setTag(R.id.playlist_name, choice);
		view.setTag(R.id.playlist_primary, primaryTagId);

		TextView primary = (TextView) view.findViewById(R.id.playlist_primary);
		primary.setText(choice);

		return view;
	}
}
