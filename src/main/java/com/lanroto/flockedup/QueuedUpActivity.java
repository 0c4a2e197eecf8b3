/*
 * Shows the shared play queue and lets the user vote tracks up or down or open a track's album in
 * the library. onServiceReady registers a change tracker that refreshes the list, and onPause
 * resets it. Each vote also refreshes the list at once. Button handlers find their Track on the
 * tag of the button's parent row.
 */
package com.lanroto.flockedup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class QueuedUpActivity extends SwipeableActivity {
    View emptyView;
    QueuedUpAdapter queueAdapter;
    ListView queueList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queuedup);
        
        queueList = (ListView)findViewById(R.id.nextup);
        queueAdapter = new QueuedUpAdapter(this, this, R.layout.queuedup_item);
        queueList.setAdapter(queueAdapter);
        emptyView = findViewById(R.id.emptyplaylist);
        
        updateSwipeTabs(QueuedUpActivity.class);
    }
    
    public void onClick_voteDown(View source) {
        logButton(source);
        // The track is on the parent row's tag, not on the button.
        View parent = (View)source.getParent();
        Track t = (Track)parent.getTag();
        // Sends a vote of -1, then redraws the list without waiting for the change tracker.
        service.queue.sendVote(t, -1);
        refreshQueue();
    }
    
    public void onClick_voteUp(View source) {
        logButton(source);
        View parent = (View)source.getParent();
        Track t = (Track)parent.getTag();
        service.queue.sendVote(t, 1);
        refreshQueue();
    }
    
    public void onClick_showAlbum(View source) {
        logButton(source);
        View parent = (View)source.getParent();
        Track t = (Track)parent.getTag();
        // A result of 0 means no owning device could be taken from the uri, and the tap does
        // nothing.
        int ownerDeviceId = Track.deviceIdOf(t.uri);
        if (ownerDeviceId != 0) {
            Intent i = new Intent(getApplicationContext(), LibraryActivity.class);
            i.putExtra("uri", t.uri.substring(0, t.uri.lastIndexOf('/')) + "/%");
            i.putExtra("artist_filter", "%");
            i.putExtra("groupby", "uri");
            i.putExtra("orderby", "track_no");
            i.putExtra("device", ownerDeviceId);
            i.putExtra("artist", t.artist);
            i.putExtra("album", t.album);
            i.putExtra("tab", R.id.albums_tab);
            startActivity(i);
        }
    }
    
    @Override
    protected void onPause() {
        // Skipped when the service is not yet bound.
        if (service != null) {
            service.queue.resetChangeTracker();
        }
        super.onPause();
    }
    
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        service.setContentActivity(QueuedUpActivity.class);
        // Paired with resetChangeTracker in onPause.
        service.queue.setChangeTracker(new QueuedUpRefreshListener(this));
        refreshQueue();
    }
    
    /**
     * Can be called from any thread, because RefreshQueueTask always runs on the UI thread.
     */
    final void refreshQueue() {
        runOnUiThread(new RefreshQueueTask(this));
    }
}
