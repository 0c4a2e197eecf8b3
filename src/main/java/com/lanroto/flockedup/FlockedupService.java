/*
 * A foreground service that owns the shared Hub connection, the preferences and the worker threads
 * that activities reach through the binder. onCreate puts up an ongoing notification and builds
 * the Hub from package info and server strings, with info key partition set to false. It then
 * creates the playback and upload threads, starts the sync, artwork, radar and playlist threads
 * and the Hub, and posts the status reporter. onDestroy saves play state and stops the threads
 * through saveAndStop, then pops the Hub's state and shuts it down and removes the notification.
 * The notification opens whichever activity was last passed to setContentActivity, and one
 * watchdog runnable can be scheduled or cancelled on the handler.
 */
package com.lanroto.flockedup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanroto.SDK2.Callback;
import com.lanroto.SDK2.Hub;
import com.lanroto.SDK2.NearbyResult;

public class FlockedupService extends Service { 

	Hub server;
	SharedPreferences prefs;
    PlaybackThread player;
    MusicSyncThread queue;
    UploadThread uploader;
    ArtworkLoader artwork;
    PlaylistSyncThread playlists;
    RadarThread radar;
	/**
	 * Session that regroup joins by code; regroup sets it back to null after joining.
	 */
	Integer groupSession = null;
	Handler handler;
	/**
	 * Members keyed by integer id; LibraryActivity looks entries up by device id.
	 */
	ConcurrentHashMap<Integer, Member> members;	
	/**
	 * Static, so it is shared by all instances: true from onCreate until onDestroy.
	 */
	static boolean running = false;
	/**
	 * Static, so the last screen chosen outlives a service instance and the next notification
	 * opens it.
	 */
	static Class contentActivity = PlaylistActivity.class;
    String serverMessage;
    NearbyResult pendingLookup = null;    
    private NotificationManager notificationManager;
    private Notification notification;
    private String notificationText = "Started";
    String[] surveyQuestions = null;
    Boolean connected = null;
    /**
     * Volatile, so a write from one thread is seen by other threads without locking.
     */
    volatile boolean playbackEnabled = true;
    volatile boolean uploadEnabled = true;
    boolean regrouping = false;
    int chunkSize = 65536;    
    private final ServiceBinder binder = new ServiceBinder(this);
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onCreate() {
        super.onCreate();        
        running = true;
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.drawable.ic_library_albumart_placeholder_transparent, "flockedup", System.currentTimeMillis());
        // notificationManager and notification must be assigned before this call, because
        // updateNotification uses both.
        updateNotification();
        // Id 1 is also used by notify in updateNotification and by cancel in onDestroy, so each
        // update replaces this same notification.
        startForeground(1, notification);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        members = new ConcurrentHashMap<Integer, Member>();
        handler = new Handler();
		Resources res = getResources();
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
		}				
		server = new Hub(getApplication(), packageInfo.packageName, packageInfo.versionCode, res.getString(R.string.root_server), res.getString(R.string.calibration_server), res.getString(R.string.log_server));
		try {
			server.info.put("partition", false);			
		} catch (JSONException e1) {
			// Wraps the checked exception so that onCreate does not need to declare it.
			throw new RuntimeException(e1);
		}
        // player and uploader are created but not started here, unlike the other threads.
        player = new PlaybackThread(this);
        uploader = new UploadThread(this);
        queue = new MusicSyncThread(this, getApplication());
        queue.start();
        artwork = new ArtworkLoader(server, getApplicationContext());
        artwork.start();
        radar = new RadarThread(this, getApplicationContext());
        radar.start();
        playlists = new PlaylistSyncThread(this,getApplicationContext());
        playlists.start();
        server.start();                
        server.refresh(new ServiceCallback(this));
        // statusReporter is already set: field initializers run at construction, before onCreate.
        handler.post(statusReporter);
    }
    private Runnable statusReporter = new StatusReporter(this);
    private Runnable watchdog = new WatchdogRunnable(this);
    @Override
    public void onDestroy() {
    	// Saving and thread shutdown happen before the hub's state is popped and the hub is shut
    	// down.
    	saveAndStop();
    	server.popState();
        if(server.isAlive()) {
        	server.shutdown();
        }
        stopForeground(true);
        notificationManager.cancel(1);
        running = false;
    }
    void saveAndStop() {
    	JSONObject playState = new JSONObject();
        Track currentTrack = player.getCurrentTrack();
    	// A queue and head position are saved only while regrouping with a solo current track. For
    	// example, a solo track at 42000 ms with two queued tracks gives a queue of three entries
    	// and head 42000. In every other case "{}" is written, replacing any earlier saved state.
    	if(regrouping && currentTrack != null && currentTrack.solo) {
    		try {
    			JSONArray newQueue = new JSONArray();
    			newQueue.put(currentTrack.toJson());
    			ArrayList<Track> queueSongs = queue.getQueueExcludingCurrent();
    			for(Track track : queueSongs) {
    				newQueue.put(track.toJson());
    			}
    			playState.put("queue", newQueue);
    			playState.put("head", player.getPositionMs());
    		} catch(JSONException je) {
    		}
    	}
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("playstate", playState.toString());
		ed.commit();
    	// The cast selects the Callback overload of refresh for the null argument.
    	server.refresh((Callback)null);
		// Each thread is stopped only if it is alive, and player and uploader are not started in
		// onCreate.
		if(player.isAlive()) { player.shutdown(); }
        if(queue.isAlive()) { queue.quit(); }
        if(uploader.isAlive()) { uploader.requestStop(); }
        if(artwork.isAlive()) { artwork.shutdown(); }
        if(radar.isAlive()) { radar.shutdown(); }
        if(playlists.isAlive()) { playlists.quit(); }
    }
    String getServerMessage() {
    	return serverMessage;
    }
    void clearServerMessage() { 
    	setNotificationText(""); 
    	serverMessage = null; 
    }
    String[] getSurveyQuestions() {
    	return surveyQuestions;
    }
    void setContentActivity(Class activity) {
    	contentActivity = activity;
    	updateNotification();
    }
    void setNotificationText(String text) {
    	notificationText = text;
    	updateNotification();
    }
	/**
	 * Looks up the file path and MIME type of one media row. type is a 1-based index into
	 * MediaTrackReader.mediaUris, so type 1 uses mediaUris[0]. Returns null when the cursor is
	 * null or has no rows, and closes the cursor on both paths that have one.
	 */
	String[] queryMediaInfo(int id, int type) {
		String[] info = null;
			Cursor c = getApplicationContext().getContentResolver().query(MediaTrackReader.mediaUris[type-1],
					new String[]{Media.DATA, Media.MIME_TYPE}, Media._ID+"="+id, null, null);		
			if(c != null && c.moveToFirst()) {
				String fileUri = c.getString(0);
				String contentType = c.getString(1);
				c.close();

				info = new String[]{fileUri, contentType};
			} else if (c != null)
				c.close();
		return info;
	}
    void regroup() {
    	// Clearing the flag first means a later saveAndStop stores an empty play state instead of
    	// the solo queue.
    	regrouping = false;
    	player.pauseCurrent();
    	server.log("LGD:regroup", "from session "+server.getSession()+" to "+groupSession);
    	server.refresh((Callback)null);
    	server.joinByCode(groupSession, null);
    	groupSession = null;    	
    }
    private void updateNotification() {
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, contentActivity);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Rebuilt on every update, so that tapping the notification opens the current
		// contentActivity in a new task.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, "flockedup", notificationText, contentIntent);
        notificationManager.notify(1, notification);    	
    }
    void scheduleWatchdog(int seconds) {
    	// Removing first keeps at most one watchdog pending; for example, 30 seconds becomes a
    	// 30000 ms delay.
    	handler.removeCallbacks(watchdog);
    	handler.postDelayed(watchdog, seconds*1000);    	
    }
    void cancelWatchdog() {
    	handler.removeCallbacks(watchdog);
    }
}
