/*
 * Reacts to hub events for FlockedupService: it tracks connectivity, picks a device or group to
 * join after a location lookup, keeps members in step with join, leave and nickname events, and
 * starts the queue, uploader and player when a session starts. Group messages are routed to the
 * queue, uploader and player. Settings from a server response take effect only on sessions started
 * after it.
 */
package com.lanroto.flockedup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanroto.SDK2.ConnectivityEvent;
import com.lanroto.SDK2.HubMessage;
import com.lanroto.SDK2.HubState;
import com.lanroto.SDK2.NearbyGroup;
import com.lanroto.SDK2.NearbyResult;

public class ServiceCallback extends HubState {
	final FlockedupService service;
	
	public ServiceCallback(FlockedupService service) {
		super(service.server);
		this.service = service;
	}
	
	@Override
	public void onMessage(HubMessage message) {
		if (message instanceof ConnectivityEvent) {
			ConnectivityEvent connEvent = (ConnectivityEvent) message;
			service.connected = connEvent.value;
		} else {
			service.setNotificationText(message.text);
		}
	}

	@Override
	public Integer onLookup(NearbyResult result) {			
		if (result == null) {
			return null;
		}
		service.pendingLookup = result;
		service.radar.setLocation(service.pendingLookup.latitude, service.pendingLookup.longitude);
		
		if (service.server.hasNoSession()) {
			// Without a session, no nearby devices sets regrouping and calls joinById with nulls,
			// devices but no groups joins the first listed device's uuid, and otherwise the best
			// group is joined by code.
			if (result.devicesByUuid.size() == 0) {
				service.regrouping = true;
				service.server.joinById(null, null);
			}
			else if (result.groups.length == 0) {
				String uuid = (String) result.devicesByUuid.keySet().toArray()[0];
				service.server.join(uuid, null);
			}
			else if (result.groups.length > 0) {
				NearbyGroup group = result.bestGroup();
				service.server.joinByCode(group.id, null);
			}
		} else if (result.groups.length > 0) {
			NearbyGroup group = result.bestGroup();
			if (group.id.equals(service.server.getSession()))
				return null;
			service.groupSession = group.id;
			if (service.player.isActive() || !service.queue.isQueueEmpty())				
				return service.groupSession;
			service.regroup();
		}
		return null;
	}

	@Override
	public void onSessionEvent(JSONObject jsonObj) throws JSONException {
		super.onSessionEvent(jsonObj);
		
		service.server.log("session", jsonObj.toString());
		
		// Upper-casing with the root locale keeps event matching independent of the device's
		// language settings.
		String event = jsonObj.getString("what").toUpperCase(java.util.Locale.ROOT);
		
		if (event.equals("JOIN")) {
			int deviceId = jsonObj.getInt("device");
			Member member = new Member(deviceId, jsonObj.getString("uuid"), jsonObj.getString("name"));
			service.members.put(deviceId, member);
		} 
		
		else if (event.equals("LEAVE")) {
			int deviceId = jsonObj.getInt("device");
			service.members.remove(Integer.valueOf(deviceId));
			service.queue.removeDevice(deviceId);
			service.server.log("session", jsonObj.toString());
		} 
		
		else if (event.equals("NICKNAME")) {
			int deviceId = jsonObj.getInt("device");
			Member member = service.members.get(deviceId);
			if (member == null)
				service.server.log("nickname", "received nickname for " + deviceId + " but not a member");
			else
				member.nickname = jsonObj.getString("name"); 
		}
	}

	@Override
	public void onJoinRequest(JSONObject jsonObj) throws JSONException {
		super.onJoinRequest(jsonObj);
		
		int callerId = jsonObj.getInt("caller");
		service.server.accept(callerId, null);
		service.server.log("join", "accepted " + callerId);
	}

	@Override
	public void onSessionStarted(JSONObject jsonObj) throws JSONException {
		super.onSessionStarted(jsonObj);
		
		// Members are cleared so the new session rebuilds them from JOIN events; each worker
		// starts only if not alive, since a Thread cannot start twice.
		service.members.clear();
		if (!service.queue.isAlive()) 
			service.queue.start();
		service.queue.shareAllIfEnabled();

		// chunkSize, from the latest response, sizes the uploader's read buffer.
		if (!service.uploader.isAlive() && service.uploadEnabled)
			service.uploader.startStreaming(service.chunkSize);
		
		if (!service.player.isAlive() && service.playbackEnabled)
			service.player.start();
	}


	@Override
	public void onSessionCreated(JSONObject jsonObj) throws JSONException {
		super.onSessionCreated(jsonObj);
		
		JSONObject playState;
		String playStateJson;
		
		// Only a session created while regrouping restores the saved play state.
		if (!service.regrouping)
			return;		
		
		// restore the saved play state into the new group
		playStateJson = service.prefs.getString("playstate", null);
		if (playStateJson == null)
			return;
		playState = new JSONObject(playStateJson);

		// The saved state holds "head", a seek offset defaulting to 0, and "queue", tracks
		// re-added one song request each.
		service.player.setSeekOffset(playState.optInt("head", 0));
		
		JSONArray queue = playState.optJSONArray("queue");
		for (int i = 0; queue != null && i < queue.length(); i++)
			service.queue.sendSongRequest("add", new Track(queue.getJSONObject(i)));
	}

	@Override
	public void onSessionEnded(JSONObject jsonObj) {
		super.onSessionEnded(jsonObj);
		service.members.clear();
	}

	@Override
	public void onGroupMessage(JSONObject jsonObj) throws JSONException {
		super.onGroupMessage(jsonObj);
		
		String msg = jsonObj.getString("msg");
		// msg is itself a JSON string; one message may carry several keys, each handled in turn
		// below.
		JSONObject msgObj = new JSONObject(msg);
		
		if (msgObj.has("inventory")) 
			service.queue.sendInventory(msgObj.getJSONObject("inventory"));
		
		if (msgObj.has("playlist")) {
			service.server.log("playlist", msg);
			JSONArray playlist = msgObj.getJSONArray("playlist");
			service.queue.updatePlaylist(playlist);
		}
		
		if (msgObj.has("skip")) {
			service.server.log("skip", msg);

			String uri = msgObj.getString("skip");
			// The uploader stops streaming this uri if it is the one being sent.
			service.uploader.onItemUploaded(uri);
			service.player.skipTrack(uri);
		}
		
		if (msgObj.has("survey")) {
			JSONArray survey = msgObj.getJSONArray("survey");
			// The whole survey array replaces the previous surveyQuestions.
			service.surveyQuestions = new String[survey.length()];
			for (int i = 0; i < survey.length(); i++)
				service.surveyQuestions[i] = survey.getString(i);
		}
		
		if (msgObj.has("pause")) {
			service.player.pauseTrack(msgObj.getString("pause"));
		}
		
		if (msgObj.has("resume")) {
			JSONObject resume = msgObj.getJSONObject("resume");
			service.player.resumeTrack(resume.getString("uri"), resume.getLong("offset"));
		}
	}

	@Override
	public void onResponse(JSONObject jsonObj) {
		super.onResponse(jsonObj);
				
		service.serverMessage = jsonObj.optString("warning", null);
		service.setNotificationText(service.serverMessage == null ? "Connected" : service.serverMessage);		

		// Missing fields default to playback and upload on with a 65536-byte chunk size.
		service.playbackEnabled = jsonObj.optBoolean("playback", true);
		service.uploadEnabled = jsonObj.optBoolean("upload", true);
		service.chunkSize = jsonObj.optInt("chunk_size", 65536);
		
	}
}
