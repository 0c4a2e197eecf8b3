/*
 * Draws each queued Track for QueuedUpActivity as a queuedup_item row. A row shows the title,
 * artist, vote counts on the up and down buttons, who shared the track and its cached album art. A
 * view passed in is reused instead of inflating a new one, and the Track is stored as the row's
 * tag. The sharer and art lookups are skipped while the activity has no service, and the art then
 * falls back to a placeholder.
 */
package com.lanroto.flockedup;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class QueuedUpAdapter extends ArrayAdapter<Track> {
    final QueuedUpActivity activity;

    public QueuedUpAdapter(QueuedUpActivity act, Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        activity = act;
    }

    @Override
    public View getView (int position, View view, ViewGroup parent) {
    	if (view == null) {
    		view = View.inflate(activity, R.layout.queuedup_item, null);
    	}
    	
        Track next = getItem(position);
        TextView tv = (TextView) view.findViewById(R.id.nextup_title);
        tv.setText(next.title);
        tv = (TextView) view.findViewById(R.id.nextup_artist);
        tv.setText(next.artist);

        Button button = (Button) view.findViewById(R.id.voteup);
        button.setText("+" + next.upvotes);
        // fave above zero selects the up button, below zero the down button, and zero neither. For
        // example, fave -1 highlights votedown.
        button.setSelected(next.fave>0);

        button = (Button) view.findViewById(R.id.votedown);
        button.setText("-" + next.downvotes);
        button.setSelected(next.fave<0);
        
        if (activity.service != null) {
            tv = (TextView) view.findViewById(R.id.nextup_user);
            // Looks up the member by the device id taken from the track URI.
            Member m = activity.service.members.get(Track.deviceIdOf(next.uri));
            if (m != null) {
                tv.setText("shared by " + m.nickname);
            } else {
                tv.setText("shared by " + activity.service.prefs.getString("nickname", "Anonymous Flocker") + " (you)");
            }
        }

        ImageView iv = (ImageView) view.findViewById(R.id.nextup_art);
        Bitmap bitmap = null;
        if (activity.service != null) {
            bitmap = activity.service.artwork.loadCachedBitmap(next.uri);
        }
        if (bitmap == null) {
        	iv.setImageResource(R.drawable.placeholder_albumart);
        } else {
        	iv.setImageBitmap(bitmap);
        }

        view.setTag(next);
        return view;
    }
}
