/*
 * Browses a device's music library at three levels: artists, albums and songs. Each level is a new
 * instance of this activity, set up entirely through intent extras. onNewIntent copies the extras
 * into fields. onServiceReady fills any missing ones with defaults for the current device, queries
 * the library through the sync thread and binds the result to the list. Clicking an artist or
 * album row launches the next level down; clicking a song row toggles the song in the shared queue
 * or, when a playlist name was passed, in that playlist. Tabs and the back tap relaunch the
 * activity with CLEAR_TOP, and after binding, a banner for the album, member or playlist is
 * chosen.
 */
package com.lanroto.flockedup;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class LibraryActivity extends SwipeableActivity {
    ListView songList;
    LibraryAdapter adapter;
    Cursor cursor;
    /**
     * Uptime in ms of the last queue change made from this screen, taken from
     * SystemClock.uptimeMillis.
     */
    long lastUpdateTime = 0;
    /**
     * Query parameters; any left null by the extras get defaults in onServiceReady.
     */
    String uri = null, groupBy = null, orderBy = null, artistFilter = null;
    private Integer tabId = 0;
    /**
     * 0 means unset; onServiceReady replaces it with the current session id.
     */
    Integer deviceId = 0;
	private String artistName = null;
	String albumName = null, playlistName = null;
    private boolean nearbyDevice = false;
    TextView sharedCountView;
    /**
     * Stays -1 until onServiceReady reads the session id.
     */
    int currentDevice = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);
        songList = (ListView)findViewById(R.id.library_songs);
        sharedCountView = (TextView)findViewById(R.id.library_sharedcount);
        // Reads the extras before updateSwipeTabs, which depends on nearbyDevice and
        // playlistName.
        onNewIntent(getIntent());
        updateSwipeTabs(nearbyDevice ? NearbyActivity.class : 
        		(playlistName != null ? PlaylistActivity.class : LibraryActivity.class));
    }
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Bundle extras = intent.getExtras();
    	if(extras != null) {
    		uri = extras.getString("uri");
    		groupBy = extras.getString("groupby");
    		orderBy = extras.getString("orderby");
    		artistFilter = extras.getString("artist_filter");
    		artistName = extras.getString("artist");
    		albumName = extras.getString("album");
    		// getInt returns 0 for absent keys, and onServiceReady treats 0 as unset for device
    		// and tab.
    		deviceId = extras.getInt("device");
    		tabId = extras.getInt("tab");
    		nearbyDevice = extras.getBoolean("nearbydevice");
    		playlistName = extras.getString("playlist");
    	} 
    }
    public void onClick_select(View v) {
    	final Track item = (Track)v.getTag();
    	// Rows exist only after onServiceReady has bound the adapter, and by then groupBy has a
    	// default.
    	if(groupBy.equals("artist")) {    			    			
    		logButton(v.getId(), "artist");
			Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
			intent.putExtra("uri", "device://" + deviceId + "/%");
    		intent.putExtra("groupby", "album");
    		intent.putExtra("orderby", "album");
    		intent.putExtra("artist_filter", item.artist);
    		intent.putExtra("device", deviceId);
    		intent.putExtra("artist", item.artist);
    		intent.putExtra("album", "%");
    		intent.putExtra("tab", tabId);
    		intent.putExtra("nearbydevice", nearbyDevice);
    		intent.putExtra("playlist", playlistName);
    		startActivity(intent);
    	} else if(groupBy.equals("album")) {    			    			
    		logButton(v.getId(), "album");
			Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
			// Album level to song level: the row's uri up to its last slash, followed by %. For
			// example, a uri ending in /album/7 becomes one ending in /album/%, with songs ordered
			// by track_no.
			intent.putExtra("uri", item.uri.substring(0, item.uri.lastIndexOf('/')) + "/%");
			intent.putExtra("artist_filter", "%");
			intent.putExtra("groupby", "uri");
    		intent.putExtra("orderby", "track_no");
    		intent.putExtra("device", deviceId);
    		intent.putExtra("artist", item.artist);
    		intent.putExtra("album", item.album);
    		intent.putExtra("tab", tabId);
    		intent.putExtra("nearbydevice", nearbyDevice);
    		intent.putExtra("playlist", playlistName);
    		startActivity(intent);
    	} else if(groupBy.equals("uri")) {
    		if (playlistName != null)
    			togglePlaylistSong(v);
    		else
    			toggleSong(v);
    	}
    }
    /**
     * Picks one of three cases from the song's owner in the sync thread. With no owner, the song
     * is added. When this device is the owner, the song is removed, or skipped if it is playing
     * now. Any other owner is refused with a toast.
     */
    private void toggleSong(View v) {
    	Track track = (Track)v.getTag();
    	Integer owner = service.queue.getSongOwner(track);
    	ImageView iv = ((ImageView)v.findViewById(R.id.library_button));
    	if(owner == null) {
			logButton(v.getId(), "add");
    		service.queue.sendSongRequest("add", track);
    		iv.setImageResource(R.drawable.ic_library_remove_song);
        	String text = getResources().getString(R.string.library_added);
    		Toast.makeText(getApplicationContext(), text , Toast.LENGTH_SHORT).show();    		    		
    		lastUpdateTime = SystemClock.uptimeMillis();
    	} else if(owner == currentDevice){
			logButton(v.getId(), "remove");
    		String text;
    		Track current = service.player.getCurrentTrack();
    		// A song that is playing now is skipped instead of being removed from the queue.
    		if(current != null && track.uri.equals(current.uri)) {
    			service.player.skipCurrent();
            	text = getResources().getString(R.string.library_skipped);
    		} else {
    			service.queue.sendSongRequest("remove", track);
            	text = getResources().getString(R.string.library_removed);
    		}
    		iv.setImageResource(R.drawable.ic_library_add_song);
    		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    		lastUpdateTime = SystemClock.uptimeMillis();			    			
    	} else {
			logButton(v.getId(), "not-allowed");
        	String text = getResources().getString(R.string.library_noperm);
    		Toast.makeText(getApplicationContext(), text , Toast.LENGTH_LONG).show();
    	}    	
    }
    /**
     * Toggles the song's membership in playlistName and swaps the row icon to match the new state.
     */
    private void togglePlaylistSong(View v) {
    	final Track track = (Track)v.getTag();
    	ImageView iv = ((ImageView)v.findViewById(R.id.library_button));
    	if(service.playlists.containsSong(playlistName, track)) {
    		service.playlists.removeSongFromPlaylist(playlistName, track);
    		iv.setImageResource(R.drawable.ic_library_add_song);
    	} else {
    		service.playlists.addSongToPlaylist(playlistName, track);
    		iv.setImageResource(R.drawable.ic_library_remove_song);
    	}
    }
    /**
     * Resets the artist and album to % and picks the grouping from the tab: artists, albums, or
     * otherwise songs ordered by title.
     */
    public void onClick_switchTab(View v) {
		logButton(v);
    	int id = v.getId();
		Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
		intent.putExtra("uri", "device://" + deviceId + "/%");
		intent.putExtra("artist_filter", "%");
		if(id == R.id.artists_tab) {
			intent.putExtra("groupby", "artist");
    		intent.putExtra("orderby", "artist");
		} else if (id == R.id.albums_tab) {
			intent.putExtra("groupby", "album");
			intent.putExtra("orderby", "album");
		} else {
			intent.putExtra("groupby", "uri");
    		intent.putExtra("orderby", "title");
		}
		intent.putExtra("device", deviceId);
		intent.putExtra("artist", "%");
		intent.putExtra("album", "%");
		intent.putExtra("tab", id);
		intent.putExtra("nearbydevice", nearbyDevice);
		intent.putExtra("playlist", playlistName);
		// CLEAR_TOP closes the deeper library screens stacked above an existing instance, instead
		// of adding another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    public void onClick_addAlbum(View v) {
		logButton(v);
		// Walks every row of the current cursor, from first to last, and sends each one to the
		// queue or to the playlist.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			if (playlistName == null)
				service.queue.sendSongRequest("add", new Track(cursor));
			else
				service.playlists.addSongToPlaylist(playlistName, new Track(cursor));
			cursor.moveToNext();
		}
		adapter.notifyDataSetChanged();
		lastUpdateTime = SystemClock.uptimeMillis();
    }
    public void onClickAvatar(View v) {
		logButton(v);
		Intent intent = new Intent(getApplicationContext(), NearbyActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    public void onClickPlaylist(View v) {
		logButton(v);
		Intent intent = new Intent(getApplicationContext(), PlaylistActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    /**
     * Returns to the album level. From the artists tab it keeps the artist filter, so the user
     * sees that artist's albums; otherwise albums from all artists are shown.
     */
    public void onTapBack(View v) {
		logButton(v);
		Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
		intent.putExtra("uri", "device://" + deviceId + "/%");
		intent.putExtra("device", deviceId);
		if(tabId == R.id.artists_tab) {
			intent.putExtra("artist_filter", artistName);
			intent.putExtra("artist", artistName);
		} else {
			intent.putExtra("artist_filter", "%");
			intent.putExtra("artist", "%");
		}
		intent.putExtra("album", "%");
		intent.putExtra("groupby", "album");
		intent.putExtra("orderby", "album");
		
		intent.putExtra("tab", tabId);
		intent.putExtra("nearbydevice", nearbyDevice);
		intent.putExtra("playlist", playlistName);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    @Override
    protected void onDestroy() {
    	if(cursor != null) cursor.close();
    	super.onDestroy();
    }
    @Override
    protected void onPause() {
    	if(service != null) {
    		// Undoes the setChangeTracker call made in onServiceReady.
    		service.queue.resetChangeTracker();
    	}
		super.onPause();
    }
    @Override
    protected void onServiceReady() {
    	super.onServiceReady();
    	service.setContentActivity(LibraryActivity.class);
    	currentDevice = service.server.awaitSessionId();
		if(uri == null) uri = "device://" + currentDevice + "/%";
    	if(artistFilter == null) artistFilter = "%";
    	if(groupBy == null) groupBy = "album";
    	if(orderBy == null) orderBy = "album";
    	if(artistName == null) artistName = "%";
    	if(albumName == null) albumName = "%";
    	// The user's own device is shown when no device id was passed.
    	if(deviceId == 0) deviceId = currentDevice;
    	if(tabId == 0) tabId = R.id.albums_tab;
    	// Each binding queries again, so the cursor from the one before is closed.
    	if(cursor != null) cursor.close();
		cursor = service.queue.queryLibrary(groupBy, uri, artistFilter, orderBy);
        adapter = new LibraryAdapter(this, this, cursor);
        songList.setAdapter(adapter);
        // Only the queue view listens for library changes; playlist editing does not.
        if (playlistName == null)
        	service.queue.setChangeTracker(new LibraryRefreshListener(this));
        Button tabButton = (Button)findViewById(tabId);
        tabButton.setSelected(true);
        // Banners are chosen in order: a single album's song list first, then another member's
        // device, then a playlist.
        if(groupBy.equals("uri") && ! albumName.equals("%")) {
        	showAlbumBanner();
        } else if (deviceId != currentDevice){
        	showMemberBanner();
        } else if(playlistName != null) {
        	showPlaylistBanner();
        }
    }
    private void showAlbumBanner() {
    	findViewById(R.id.library_person_banner).setVisibility(View.GONE);
    	findViewById(R.id.library_album_banner).setVisibility(View.VISIBLE);
    	((TextView)findViewById(R.id.library_album)).setText(albumName);
    	((TextView)findViewById(R.id.library_artist)).setText(artistName);
		if(uri != null) {
			Bitmap artwork = service.artwork.loadCachedBitmap(uri);
			if(artwork != null) {
				((ImageView)findViewById(R.id.library_albumart)).setImageBitmap(artwork);
			}
		}
		// The add-album button is hidden while editing a playlist.
		if(playlistName != null) {
			findViewById(R.id.library_addsong).setVisibility(View.GONE);
		}
    }
    private void showMemberBanner() {
		Member owner = service.members.get(deviceId);
		// A missing member is only logged, and the person banner is not made visible.
		if(owner == null) {
			service.server.log("library","clicked on "+deviceId+" but cannot find in the members list");
		} else {
			((TextView)findViewById(R.id.library_nickname)).setText(owner.nickname);
			sharedCountView.setText("sharing "+owner.songCount+" songs");
			ImageView avatarView = ((ImageView)findViewById(R.id.library_avatar));
			if(owner.avatar != null) {
				avatarView.setImageBitmap(owner.avatar);			
			} else {
				// With no avatar bitmap, defaultAvatar is used as a drawable resource id.
				avatarView.setImageResource(owner.defaultAvatar);
			}
			findViewById(R.id.library_person_banner).setVisibility(View.VISIBLE);
		}
    }
    private void showPlaylistBanner() {
    	findViewById(R.id.library_playlist_banner).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.playlist_name)).setText(playlistName);
    }
}
