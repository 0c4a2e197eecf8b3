/*
 * Turns hub control events into overridable hooks while keeping hub fields in step: onConnect
 * starts missing threads, onStart and onIdle set and clear hub.session, and onInfo merges into
 * hub.info. Most control methods replace a null params with an empty object before the hooks see
 * it; onIdle and onActive pass params on unchanged and onMigrate ignores it. Location results
 * reach onCheckFailed and onLocationEvent through a StateEventTask posted to the hub with no
 * delay, so those hooks run on the hub thread. Messages go through publish to
 * onMessage(HubMessage).
 */
package com.lanroto.SDK2;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub's current event handler. The control events from NotificationThread are turned into the
 * hooks below, which do nothing here; subclasses call super first in every hook.
 */
public class HubState extends Callback {

	public HubState(Hub hub) {
		super(hub);
	}

	private static JSONObject orEmpty(JSONObject params) {
		return params != null ? params : new JSONObject();
	}

	/**
	 * Starts the threads that need a connection and are not running yet; the location thread only
	 * while the hub runs. Waiters on the hub are woken before onStarting.
	 */
	void onConnect(JSONObject reply) throws JSONException {
		// The session is taken only when present, so a reply without it keeps the earlier value.
		if (reply.has("session"))
			hub.session = reply.getInt("session");
		// Each thread is replaced only when missing or dead, so repeated connects never start a
		// second live reader, clock or pinger.
		if (hub.reader == null || !hub.reader.isAlive()) {
			hub.reader = new NotificationThread(hub);
			hub.reader.start();
		}
		if (hub.clock == null || !hub.clock.isAlive()) {
			hub.clock = new NtpClient(hub);
			hub.clock.start();
		}
		if (hub.running && (hub.pinger == null || !hub.pinger.isAlive())) {
			hub.pinger = new LocationThread(hub);
			hub.pinger.start();
		}
		synchronized (hub) {
			hub.notifyAll();
		}
		onStarting(reply);
	}

	void onStart(JSONObject params) throws JSONException {
		params = orEmpty(params);
		// getInt throws JSONException when session is absent, including when params was null and
		// became empty.
		hub.session = params.getInt("session");
		// optBoolean is false when created is absent, so onSessionCreated runs only for true, and
		// always before onSessionStarted.
		if (params.optBoolean("created"))
			onSessionCreated(params);
		onSessionStarted(params);
	}

	void onIdle(JSONObject params) {
		hub.session = null;
		onSessionEnded(params);
	}

	void onWait(JSONObject params) throws JSONException {
		onWaiting(orEmpty(params));
	}

	void onActive(JSONObject params) throws JSONException {
		onReady(params);
	}

	void onCall(JSONObject params) throws JSONException {
		onJoinRequest(orEmpty(params));
	}

	void onInfo(JSONObject params) throws JSONException {
		params = orEmpty(params);
		// Existing keys are overwritten and keys absent from params remain; e.g. {a:1} then {b:2}
		// leaves both a and b in hub.info.
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String key = keys.next();
			hub.info.put(key, params.get(key));
		}
		onStatusUpdate(params);
	}

	/**
	 * Membership messages (type "session") go to onSessionEvent and onJoinMessage; the others to
	 * onGroupMessage.
	 */
	void onMessage(JSONObject params) throws JSONException {
		params = orEmpty(params);
		// optString gives an empty string when type is missing, so untyped messages go to
		// onGroupMessage.
		if (params.optString("type").equals("session")) {
			onSessionEvent(params);
			onJoinMessage(params);
		} else {
			onGroupMessage(params);
		}
	}

	void onMigrate(JSONObject params) {
	}

	/**
	 * Runs onCheckFailed on the hub thread; a null result is dropped.
	 */
	void enqueue(NearbyResult result) {
		if (result != null)
			hub.post(new StateEventTask(this, result), 0);
	}

	void enqueue(NoLocationEvent event) {
		hub.post(new StateEventTask(this, event), 0);
	}

	void publish(HubMessage message) {
		onMessage(message);
	}

	void onConnectivityChanged(ConnectivityEvent event) {
		publish(event);
	}

	@Override
	public void onResponse(JSONObject reply) {
	}

	/**
	 * Returns whatever onLookup returns, null by default; StateEventTask discards the value.
	 */
	public Integer onCheckFailed(NearbyResult result) {
		return onLookup(result);
	}

	public void onMessage(HubMessage message) {
	}

	public Integer onLookup(NearbyResult result) {
		return null;
	}

	public void onSessionEvent(JSONObject event) throws JSONException {
	}

	public void onJoinRequest(JSONObject request) throws JSONException {
	}

	public void onSessionStarted(JSONObject params) throws JSONException {
	}

	public void onSessionCreated(JSONObject params) throws JSONException {
	}

	public void onSessionEnded(JSONObject params) {
	}

	public void onGroupMessage(JSONObject message) throws JSONException {
	}

	public void onStatusUpdate(JSONObject status) {
	}

	public void onLocationEvent(LocationEvent event) {
	}

	public void onJoinMessage(JSONObject message) throws JSONException {
	}

	public void onConnectionLost() {
	}

	public void onStarting(JSONObject status) throws JSONException {
	}

	public void onReady(JSONObject status) throws JSONException {
	}

	public void onWaiting(JSONObject status) throws JSONException {
	}
}
