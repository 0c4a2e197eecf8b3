/*
 * Fills playlist_item rows from a playlist cursor for PlaylistActivity. Each row becomes a Track
 * stored as the view's tag, and its title and artist fill two text views. Cached album art, or a
 * transparent placeholder, fills the image. The button's icon depends on who owns the track in the
 * service's queue. Every bind reads activity.service, so the activity needs a bound service before
 * the list draws.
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

class PlaylistCursorAdapter extends CursorAdapter {
    final PlaylistActivity activity;

    public PlaylistCursorAdapter(PlaylistActivity act, Context context, Cursor c) {
        super(context, c, 0);
        activity = act;
    }

    @Override
    public void bindView(View rawView, Context context, Cursor cursor) {
        final LinearLayout view = (LinearLayout)rawView;
        final TextView tv = (TextView)view.findViewById(R.id.playlist_primary);
        final ImageView btn = (ImageView)view.findViewById(R.id.playlist_button);

        Track track = new Track(cursor);
        // Stores the row's Track so code holding the view can read it back with getTag.
        view.setTag(track);
        
        tv.setText(track.title);
        TextView sv = (TextView)view.findViewById(R.id.playlist_secondary);
        sv.setText(track.artist);
        sv.setVisibility(View.VISIBLE);

        ImageView iv = (ImageView)view.findViewById(R.id.playlist_art);
	    iv.setVisibility(View.VISIBLE);
	    // The art is looked up by the track's URI.
	    Bitmap bitmap = activity.service.artwork.loadCachedBitmap(track.uri);
	    if (bitmap != null) {
	        iv.setImageBitmap(bitmap);
	    } else {
	        iv.setImageResource(R.drawable.ic_library_albumart_placeholder_transparent);
	    }

        
        // No owner means the track is not queued, so the button offers add. An owner equal to
        // this device's id offers remove. Any other owner shows the cannot-remove icon.
        Integer ownerId = activity.service.queue.getSongOwner(track); 
        if (ownerId == null) {
            btn.setImageResource(R.drawable.ic_library_add_song);
        } else if (ownerId == activity.deviceId) {
            btn.setImageResource(R.drawable.ic_library_remove_song);
        } else {
            btn.setImageResource(R.drawable.ic_library_cannot_removesong);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates a fresh row without a parent. bindView fills both new and reused rows, so
        // per-track state must be set there.
        return LinearLayout.inflate(activity, R.layout.playlist_item, null);
    }

}
