/*
 * Checks three parts of HubState and Hub. A Recorder logs each hook it hears, which shows how raw
 * control events reach HubState's hooks. Callback must pass good replies to onResponse and turn a
 * JSONException into onError. Hub's stack of states must respond correctly to refresh, setState
 * and popState. All three hub addresses point at local port 9, and no assertion here depends on a
 * reply from them.
 */
package com.lanroto.SDK2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HubStateTest {
	/**
	 * One hub per test instance; only the state-stack test starts it.
	 */
	private final Hub hub = new Hub(RuntimeEnvironment.getApplication(), "test", 1,
			"http://127.0.0.1:9", "http://127.0.0.1:9", "http://127.0.0.1:9");

	@After
	public void shutdown() {
		// The guard skips shutdown for the tests that never started the hub.
		if (hub.isAlive())
			hub.shutdown();
	}

	/** Records the hooks it hears, in order. */
	static class Recorder extends HubState {
		final List<String> heard = new ArrayList<>();

		Recorder(Hub hub) {
			super(hub);
		}

		@Override public void onSessionCreated(JSONObject p) { heard.add("created"); }
		@Override public void onSessionStarted(JSONObject p) { heard.add("started"); }
		@Override public void onSessionEnded(JSONObject p) { heard.add("ended"); }
		@Override public void onWaiting(JSONObject p) throws JSONException { heard.add("waiting " + p.getString("nickname")); }
		@Override public void onReady(JSONObject p) { heard.add("ready"); }
		@Override public void onJoinRequest(JSONObject p) throws JSONException { heard.add("call " + p.getInt("caller")); }
		@Override public void onStatusUpdate(JSONObject p) { heard.add("status"); }
		@Override public void onSessionEvent(JSONObject p) throws JSONException { heard.add("session " + p.getString("what")); }
		@Override public void onJoinMessage(JSONObject p) throws JSONException { heard.add("join " + p.getString("name")); }
		@Override public void onGroupMessage(JSONObject p) throws JSONException { heard.add("group " + p.getString("msg")); }
		@Override public void onMessage(HubMessage m) { heard.add("message " + m.text); }
		@Override public void onResponse(JSONObject reply) { heard.add("reply " + reply.optString("x")); }
		@Override public void onError(JSONException e) { heard.add("json error"); }
	}

	@Test
	public void controlEventsReachTheirHooks() throws Exception {
		Recorder state = new Recorder(hub);

		// A start with created true yields both created and started and stores session 7 on the
		// hub; a start without created yields only started.
		state.onStart(new JSONObject("{\"session\": 7, \"created\": true}"));
		assertEquals(Integer.valueOf(7), hub.getSession());
		state.onStart(new JSONObject("{\"session\": 8}"));
		state.onWait(new JSONObject("{\"nickname\": \"ann\"}"));
		// onActive accepts null and still reaches onReady.
		state.onActive(null);
		state.onCall(new JSONObject("{\"caller\": 3}"));
		// The verbose flag of an info event is copied onto the hub.
		state.onInfo(new JSONObject("{\"verbose\": true}"));
		assertTrue(hub.isVerbose());
		// A session message with JOIN reaches both onSessionEvent and onJoinMessage, and a group
		// message reaches onGroupMessage. The expected list below also fixes where the onMessage
		// with a null text falls, just before ended.
		state.onMessage(new JSONObject("{\"type\": \"session\", \"what\": \"JOIN\", \"name\": \"bob\"}"));
		state.onMessage(new JSONObject("{\"type\": \"group\", \"msg\": \"{}\"}"));
		state.onConnectivityChanged(new ConnectivityEvent(true));
		// onIdle clears the hub's session and ends it.
		state.onIdle(null);
		assertNull(hub.getSession());

		assertEquals(List.of("created", "started", "started", "waiting ann", "ready", "call 3",
				"status", "session JOIN", "join bob", "group {}", "message null", "ended"), state.heard);
	}

	@Test
	public void callbackPassesRepliesAndTurnsBadRepliesIntoErrors() throws Exception {
		Recorder state = new Recorder(hub);
		// A null reply records nothing, so only the second call adds reply 1.
		state.onSuccess(null);
		state.onSuccess(new JSONObject().put("x", "1"));
		// getString on a missing key throws JSONException inside onResponse; onSuccess must send
		// it to onError, which this Callback writes into the recorder's list.
		Callback failing = new Callback(hub) {
			@Override
			public void onResponse(JSONObject reply) throws JSONException {
				reply.getString("missing");
			}

			@Override
			public void onError(JSONException e) {
				state.heard.add("json error");
			}
		};
		failing.onSuccess(new JSONObject());
		assertEquals(List.of("reply 1", "json error"), state.heard);
	}

	@Test
	public void refreshInstallsAStateAndPopStateRemovesIt() {
		hub.start();
		HubState initial = hub.getHubState();
		Recorder screen = new Recorder(hub);
		Recorder handler = new Recorder(hub);

		// After these calls the stack is initial, screen, handler, so two pops walk back down to
		// initial.
		hub.refresh(screen);
		hub.setState(handler);
		assertSame(handler, hub.getHubState());
		hub.refresh(null);
		// refresh with null leaves the current state in place.
		assertSame(handler, hub.getHubState());
		hub.popState();
		assertSame(screen, hub.getHubState());
		hub.popState();
		assertSame(initial, hub.getHubState());
		// Popping past the bottom must still leave the hub with a state.
		hub.popState();
		hub.popState();
		assertNotNull(hub.getHubState());
	}
}
