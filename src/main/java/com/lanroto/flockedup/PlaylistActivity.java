/*
 * Shows three types of playlists in stacked lists and lets the user open one to see its songs, add
 * songs to or remove them from the shared queue, or edit the playlist in the library screen. The
 * mode field holds the screen state: switchMode rebuilds the views and swaps listeners for
 * PLAYLISTS or SONGS, or launches LibraryActivity for EDIT. onTapPlaylist reads the tapped view's
 * tags to pick the next step, and the playlist name and tab it records drive the SONGS query.
 * Every mode switch reads service, so each one waits for onServiceReady.
 */
package com.lanroto.flockedup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

public class PlaylistActivity extends SwipeableActivity {
    // Indexed by playlist type: 0 = local, 1 = global, 2 = nearby.
    private PlaylistAdapter[] playlistAdapters = new PlaylistAdapter[3];
    private ListView[] lists = new ListView[3];
    private TextView[] sectionHeaders = new TextView[3];
    /**
     * Rebuilt on each entry into SONGS mode over the current songCursor.
     */
    PlaylistCursorAdapter songAdapter;
    TextView actionText;
    private View banner;
    /**
     * The type index of the opened playlist: it selects the list that shows its songs and the sort
     * order.
     */
    private int currentTab = 0;
    /**
     * This device's session id. SONGS mode compares song owners with it, and EDIT puts it into the
     * library uri.
     */
    int deviceId;
    private PlaylistMode mode = PlaylistMode.PLAYLISTS;
    /**
     * Kept so the next SONGS entry can close the cursor before replacing it. onTapPlayAll reads it
     * and needs SONGS mode to have run.
     */
    private Cursor songCursor;
    /**
     * Uptime in milliseconds of the latest add, remove, skip or play-all.
     */
    long lastActionTime = 0;
    /**
     * Set by onTapPlaylist, then used as the SONGS banner text, in the song query and as the EDIT
     * extra.
     */
    String playlistName = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlists);
        banner = findViewById(R.id.playlist_banner);
        lists[0] = (ListView)findViewById(R.id.playlist_local);
        sectionHeaders[0] = (TextView)findViewById(R.id.playlist_section_local);
        lists[1] = (ListView)findViewById(R.id.playlist_global);
        sectionHeaders[1] = (TextView)findViewById(R.id.playlist_section_global);
        lists[2] = (ListView)findViewById(R.id.playlist_nearby);
        sectionHeaders[2] = (TextView)findViewById(R.id.playlist_section_nearby);
        
        // Index i is passed to each adapter as its playlist type, matching the index used by
        // getPlaylistNames.
        for (int i = 0; i < playlistAdapters.length; i += 1) {
            playlistAdapters[i] = new PlaylistAdapter(this, this, R.layout.playlist_item, i);
        }
        
        updateSwipeTabs(PlaylistActivity.class);
        
        // Built from the same item layout with the button hidden. It has no playlist_name tag, and
        // onTapPlaylist reads a null name as the request to create a playlist.
        View createPlaylist = View.inflate(this, R.layout.playlist_item, null);
        createPlaylist.findViewById(R.id.playlist_button).setVisibility(View.GONE);
        actionText = (TextView)createPlaylist.findViewById(R.id.playlist_primary);
        lists[0].addHeaderView(createPlaylist);
    }
    
    @Override
    protected void onServiceReady() {
        super.onServiceReady();        
        service.setContentActivity(PlaylistActivity.class);
        // The id must be known before any mode switch, because SONGS compares owners with it.
        deviceId = service.server.awaitSessionId();
        
        switchMode(PlaylistMode.PLAYLISTS);
    }
    
    @Override
    protected void onPause() {
        // The service may not be bound yet. This clears the queue listener that SONGS mode sets
        // and the playlist listener that PLAYLISTS mode sets; onServiceReady sets it again.
        if (service != null) {
            service.queue.resetChangeTracker();
            service.playlists.clearListener();
        }
        super.onPause();
    }
    
    /**
     * Sets the mode first, then reconfigures the views for it. EDIT leaves the views as they are
     * and only opens the library screen.
     */
    void switchMode(PlaylistMode newMode) {
        mode = newMode;
        switch (mode) {
        case PLAYLISTS:
            for (int playlistIdx = 0; playlistIdx < lists.length; playlistIdx += 1) {
                lists[playlistIdx].setVisibility(View.VISIBLE);
                // Weight 0 makes each list wrap its content.
                lists[playlistIdx].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
                sectionHeaders[playlistIdx].setVisibility(View.VISIBLE);
            }
            // The nearby list alone gets weight 1, so it takes whatever height is left.
            lists[2].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            
            for (int playlistIdx = 0; playlistIdx < playlistAdapters.length; playlistIdx += 1) {
                playlistAdapters[playlistIdx].clear();
                // One name set per type index, refilled from scratch because clear() ran above.
                Set<String> playlists = service.playlists.getPlaylistNames(playlistIdx);
                for (String playlist : playlists) {
                    playlistAdapters[playlistIdx].add(playlist);
                }
                lists[playlistIdx].setAdapter(playlistAdapters[playlistIdx]);
            }
            actionText.setText("New Playlist...");
            banner.setVisibility(View.GONE);
            // Playlist changes reach this screen only while PLAYLISTS mode is active. SONGS and
            // onPause clear the listener.
            service.playlists.setListener(new PlaylistChangeListener(this));
            break;
        case SONGS:
            service.playlists.clearListener();
            for (int playlistIdx = 0; playlistIdx < lists.length; playlistIdx += 1) {
                lists[playlistIdx].setVisibility(View.GONE);
                lists[playlistIdx].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
                sectionHeaders[playlistIdx].setVisibility(View.GONE);
            }
            String orderby = "title";
            // The predicate selects the songs of playlistName within the current tab's type. Only
            // the global tab (1) orders by track number; the others sort by title.
            String predicate = service.playlists.buildSongIdList(playlistName, currentTab);
            if (currentTab == 1) {
                orderby = "track_no";
            }
            // The songs of a playlist opened before are closed.
            if (songCursor != null) songCursor.close();
            songCursor = service.queue.queryByUris(predicate, orderby);
            songAdapter = new PlaylistCursorAdapter(this, this, songCursor);
            // The list that held the tab's playlist names now shows that playlist's songs and
            // fills the remaining height.
            lists[currentTab].setAdapter(songAdapter);
            lists[currentTab].setVisibility(View.VISIBLE);
            lists[currentTab].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            actionText.setText("Add/Remove Songs...");
            banner.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.playlist_name)).setText(playlistName);
            // Queue changes now reach this screen, for example to redraw the add and remove icons.
            service.queue.setChangeTracker(new PlaylistRefreshListener(this));
            break;
        case EDIT:
            Intent i;
            i = new Intent(getApplicationContext(), LibraryActivity.class);
            i.putExtra("uri", "device://" + deviceId + "/%");
            i.putExtra("device", deviceId);
            i.putExtra("playlist", playlistName);
            startActivity(i);
            break;
        }
    }
    
    /**
     * In PLAYLISTS mode, the view's tags choose between creating a playlist and opening one. In
     * SONGS mode, a view without a Track opens EDIT, and a track view toggles the song in the
     * queue by owner: with no owner it is added, with this device as owner it is removed or
     * skipped, and with any other owner it is refused.
     */
    public void onTapPlaylist(View source) {
        ImageView i;
        switch (mode) {
        case PLAYLISTS:
            playlistName = (String) source.getTag(R.id.playlist_name);
            if (playlistName == null) {
                logButton(source.getId(), "add playlist");
                showDialog(6);
            } else {
                // The type index stored on the tapped row selects the list that SONGS mode reuses.
                currentTab = (Integer) source.getTag(R.id.playlist_primary);
                switchMode(PlaylistMode.SONGS);
            }
            break;
        case SONGS:
            i = (ImageView) source.findViewById(R.id.playlist_button);
            Track t = (Track)source.getTag();
            if (t == null) {
                switchMode(PlaylistMode.EDIT);
            } else {
                // A null owner means the song is not in the queue.
                Integer songDeviceId = service.queue.getSongOwner(t);
                if (songDeviceId == null) {
                    logButton(source.getId(), "add");
                    service.queue.sendSongRequest("add", t);
                    i.setImageResource(R.drawable.ic_library_remove_song);
                    String toast = getResources().getString(R.string.library_added);
                    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                    lastActionTime = SystemClock.uptimeMillis();
                } else if (songDeviceId.intValue() == deviceId) {
                    logButton(source.getId(), "remove");
                    String toast;
                    Track current = service.player.getCurrentTrack();
                    // If the song being removed is playing now, it is skipped instead of being
                    // removed by request.
                    if (current != null && t.uri.equals(current.uri)) {
                        service.player.skipCurrent();
                        toast = getResources().getString(R.string.library_skipped);
                    } else {
                        service.queue.sendSongRequest("remove", t);
                        toast = getResources().getString(R.string.library_removed);
                    }
                    i.setImageResource(R.drawable.ic_library_add_song);
                    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                    lastActionTime = SystemClock.uptimeMillis();
                } else {
                    logButton(source.getId(), "not-allowed");
                    String toast = getResources().getString(R.string.library_noperm);
                    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }
    
    /**
     * Sends an add request for every row of the open playlist. An empty cursor adds nothing,
     * because moveToFirst leaves it after the last row.
     */
    public void onTapPlayAll(View source) {
        logButton(source);
        songCursor.moveToFirst();
        while (!songCursor.isAfterLast()) {
            service.queue.sendSongRequest("add", new Track(songCursor));
            songCursor.moveToNext();
        }
        
        // Redraws the playlist-name adapter of the current tab. The song list has its own adapter.
        playlistAdapters[currentTab].notifyDataSetChanged();
        lastActionTime = SystemClock.uptimeMillis();
    }
    
    public void onTapBack(View source) {
        logButton(source);
        switchMode(PlaylistMode.PLAYLISTS);
    }
    
    /**
     * Id 6 is the create-playlist dialog, which onTapPlaylist opens for the header row.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 6: // new playlist dialog
            AlertDialog.Builder addPlaylistBuilder = new AlertDialog.Builder(this);
            addPlaylistBuilder.setTitle("Create New Playlist");
            EditText nameEntry = new EditText(this);
            addPlaylistBuilder.setView(nameEntry);
            addPlaylistBuilder.setPositiveButton("Create", new CreatePlaylistClickListener(this, nameEntry));
            addPlaylistBuilder.setNegativeButton("Cancel", new CancelClickListener(this));
            return addPlaylistBuilder.create();
        default:
            return super.onCreateDialog(id);            
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case 6:
            // Opens the soft keyboard with the dialog so the name can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }
}
