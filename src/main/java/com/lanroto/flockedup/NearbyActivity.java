/*
 * Shows the flock's members in a list and one song-radar track at a time. onServiceReady installs
 * a server state handler and a queue change tracker, both of which rebuild the member list, and
 * then draws the list and the first radar track. onPause pops that state and resets the tracker,
 * undoing the setup. NearbyPeopleAdapter renders the rows, and NearbyRefreshTask refills them on
 * the UI thread. A view tagged with a Member opens that member's library.
 */
package com.lanroto.flockedup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Controller for the Nearby screen.  Shows the member list and a song radar,
 * and refreshes the list when the flock changes.
 */
public class NearbyActivity extends SwipeableActivity {
    
    ListView peopleList;
    NearbyPeopleAdapter peopleAdapter;
    View emptyView;
    private View radarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby);
        
        peopleList = (ListView)findViewById(R.id.people);
        peopleAdapter = new NearbyPeopleAdapter(this, this, R.layout.nearby_item);
        peopleList.setAdapter(peopleAdapter);
        emptyView = findViewById(R.id.emptynearby);
        radarView = findViewById(R.id.radar);
        
        // Marks this screen as the selected tab in the swipe tabs.
        updateSwipeTabs(NearbyActivity.class);
    }
    
    public void onClick_viewLibrary(View v) {
        logButton(v);
        // The member comes from the tag that NearbyPeopleAdapter.getView puts on each row.
        Member p = (Member)v.getTag();
        
        Intent i = new Intent(getApplicationContext(), LibraryActivity.class);
        // The trailing % is a wildcard, so the library screen lists every track under this
        // member's device uri.
        i.putExtra("uri", "device://" + p.deviceId + "/%");
        i.putExtra("device", p.deviceId);
        i.putExtra("nearbydevice", true);
        startActivity(i);
        
        // Replaces the default activity transition with a cross-fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    /**
     * Fades the radar out, then shows the radar's next track. showSongRadar hides the radar when
     * there is none.
     */
    public void onClickNextRadarSong(View v) {
        Animation fadeAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        radarView.startAnimation(fadeAnimation);
        showSongRadar();
        logButton(v);
    }
    
    @Override
    protected void onPause() {
        // service is null until the activity is bound, so a pause before binding skips the
        // cleanup.
        if (service != null) {
            // Undoes the setState in onServiceReady.
            service.server.popState();
            service.queue.resetChangeTracker();
        }
        super.onPause();
    }
    
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        service.setContentActivity(NearbyActivity.class);
        // Each join message now refreshes the member list until onPause pops this state.
        service.server.setState(new NearbyPeerListener(this));
        service.queue.setChangeTracker(new NearbyActivityListener(this));
        
        refreshPeople();
        showSongRadar();
    }
    
    /**
     * Listener callbacks call this method, and the refresh always runs on the UI thread because
     * NearbyRefreshTask touches views.
     */
    final void refreshPeople() {
        runOnUiThread(new NearbyRefreshTask(this));
    }
    
    private void showSongRadar() {
        // Each call takes the next radar track, so repeated taps walk through the radar.
        Track t = service.radar.takeTrack();
        if (t == null) {
            radarView.setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.songradar_artist)).setText(t.artist);
            ((TextView)findViewById(R.id.songradar_title)).setText(t.title);
            ((TextView)findViewById(R.id.songradar_who)).setText(t.nickname);
            ((TextView)findViewById(R.id.songradar_city)).setText(t.city);
            ImageView i = (ImageView)findViewById(R.id.songradar_art);
            // Only the local artwork cache is read, with no network fetch, so an uncached cover
            // shows the placeholder.
            Bitmap bmp = service.artwork.loadCachedBitmap(t.uri);
            if (bmp != null) {
                i.setImageBitmap(bmp);
            } else {
                i.setImageResource(R.drawable.ic_library_albumart_placeholder_transparent);
            }
            
            Animation fadeAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            radarView.setVisibility(View.VISIBLE);
            radarView.startAnimation(fadeAnimation);
        }
    }
}
