/*
 * Binds library cursor rows to list items whose look depends on the activity's groupBy mode:
 * artist rows show a next arrow, album rows show cached artwork or a placeholder, and song rows
 * ("uri") show an add, remove or cannot-remove button. Each item is tagged with the Track built
 * from its row.
 */
package com.lanroto.flockedup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class LibraryAdapter extends CursorAdapter {
	final LibraryActivity activity;
	
	public LibraryAdapter(LibraryActivity activity, Context context, Cursor cursor) {
		super(context, cursor, 0);
		this.activity = activity;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LinearLayout layout = (LinearLayout) view;
		
		Track track = new Track(cursor);
		// CursorAdapter reuses item views, so the tag is replaced on every bind and always matches
		// the row currently shown.
		layout.setTag(track);
		
		TextView primaryLabel = (TextView) layout.findViewById(R.id.library_primary);
		TextView secondaryLabel = (TextView) layout.findViewById(R.id.library_secondary);
		
		ImageView button = (ImageView) layout.findViewById(R.id.library_button);
		
		if (activity.groupBy.equals("artist")) {
			primaryLabel.setText(track.artist);
			secondaryLabel.setVisibility(View.GONE);
			
			button.setImageResource(R.drawable.ic_library_arrow_next);
		}
		
		else if (activity.groupBy.equals("album")) {
			primaryLabel.setText(track.album);
			secondaryLabel.setText(track.artist);
			
			button.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			Bitmap bitmap = activity.service.artwork.loadCachedBitmap(track.uri);
			if (bitmap != null)
				button.setImageBitmap(bitmap);
			else
				button.setImageResource(R.drawable.ic_library_albumart_placeholder_transparent);
			
		}
		
		else if (activity.groupBy.equals("uri")) {
			// With albumName "%", the secondary line carries both artist and album; with a named
			// album it is hidden and only the title shows.
			if (activity.albumName.equals("%")) {
				primaryLabel.setText(track.title);
				secondaryLabel.setText(track.artist + " | " + track.album);
			} else {
				primaryLabel.setText(track.title);
				secondaryLabel.setVisibility(View.GONE);
			}	
			
			// In playlist mode the owner is the current device if the playlist holds the track,
			// otherwise null; outside a playlist it is whatever queue.getSongOwner reports.
			Integer deviceId = activity.playlistName != null ? 
					( activity.service.playlists.containsSong(activity.playlistName, track) ? activity.currentDevice : null ) :
					activity.service.queue.getSongOwner(track);
			
			// No owner offers adding, the current device may remove its own song, and a song owned
			// by another device shows as not removable.
			if (deviceId == null)
				button.setImageResource(R.drawable.ic_library_add_song);
			else if (deviceId == activity.currentDevice)
				button.setImageResource(R.drawable.ic_library_remove_song);
			else
				button.setImageResource(R.drawable.ic_library_cannot_removesong);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LinearLayout.inflate(activity, R.layout.library_item, null);
	}
}
