/*
 * Adapts Member objects into Nearby rows that show nickname, shared-song count and avatar. The
 * ListView may hand back a used row, so each call sets every field again.
 */
package com.lanroto.flockedup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class NearbyPeopleAdapter extends ArrayAdapter<Member> {
    final NearbyActivity activity;
    
    public NearbyPeopleAdapter(NearbyActivity activity, Context context, int resource) {
        super(context, resource);
        this.activity = activity;
    }
    
    public View getView(int position, View itemView, ViewGroup parent) {
        // Only a fresh row is inflated. A recycled row keeps its views, and the lines below
        // overwrite them.
        if (itemView == null) {
            itemView = View.inflate(activity, R.layout.nearby_item, null);
        }
        
        Member p = getItem(position);
        // The row's tag carries the member so a click handler such as
        // NearbyActivity.onClick_viewLibrary can read it from the view.
        itemView.setTag(p);
        
        ((TextView)itemView.findViewById(R.id.person_name)).setText(p.nickname);
        String songCount;
        // A count of 0 or less falls to the fixed text. For example, 12 gives "Sharing 12 songs".
        if (p.songCount > 0) {
            songCount = String.format("Sharing %d songs", p.songCount);
        } else {
            songCount = "No shared songs";
        }
        ((TextView)itemView.findViewById(R.id.person_songs)).setText(songCount);
        ImageView avatar = (ImageView)itemView.findViewById(R.id.person_avatar);
        if (p.avatar != null) {
            avatar.setImageBitmap(p.avatar);
        } else {
            // Without a bitmap avatar, defaultAvatar is used as a drawable resource id.
            avatar.setImageResource(p.defaultAvatar);
        }
        
        return itemView;
    }
}
