/*
 * Runs one background looper thread that owns the device's link to the server: public calls build
 * small task objects and enqueue them as messages, and onMessage executes each task and hands its
 * JSON result or error to the task's callback. Connection events go to the current HubState, which
 * setState stacks and popState restores. Three separate HTTP clients keep the long downstream
 * poll, upstream pushes and short control requests from sharing one open response. start launches
 * the thread and queues the start and connect tasks; shutdown stops helper threads, releases the
 * Wi-Fi lock and restores the crash handler.
 */
package com.lanroto.SDK2;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public final class Hub extends LooperThread {
	private final int version = 6;

	String appName;
	int appVersion;
	public String baseUrl;
	public String deviceUuid;

	/**
	 * Starts empty, so isVerbose is false until a verbose key is put here.
	 */
	public JSONObject info = new JSONObject();

	LocationManager locationManager = null;

	/**
	 * Receives connection events such as onConnect; replaced through setState, popState and
	 * shutdown.
	 */
	HubState state = new HubState(this);
	/**
	 * Holds the states displaced by setState, most recent on top.
	 */
	private Stack<HubState> stateStack = new Stack<HubState>();

	private DiagnosticsLogger tracker = null;

	boolean running = true;

	AudioRouter audioRouter;

	NotificationThread reader = null;
	NtpClient clock = null;
	LocationThread pinger = null;

	/**
	 * -1 means no id yet, and awaitSessionId blocks while it holds that value; volatile so a write
	 * from one thread is seen by readers that take no lock.
	 */
	volatile int sessionId = -1;
	/**
	 * null means not in a session; connect clears it before the state handles the reply, and
	 * sendMessage refuses session mine while it is null.
	 */
	volatile Integer session = null;
	volatile String currentUrl;

	/**
	 * Each client keeps its own last request and open stream, so the downstream poll stays
	 * readable while pushes and control calls run; read timeouts are 50 s, 25 s and 5 s.
	 */
	HttpClientWrapper pollClient = new HttpClientWrapper(50000);
	private HttpClientWrapper pushClient = new HttpClientWrapper(25000);
	HttpClientWrapper connectClient = new HttpClientWrapper(5000);

	int seq = 0;
	/**
	 * Built once in the constructor and handed to the audio router each time audio is switched.
	 */
	JSONObject deviceJson;

	private WifiManager.WifiLock wifiLock;

	private SharedPreferences prefs;
	private final Thread.UncaughtExceptionHandler parentHandler;

	/**
	 * Order matters: the crash handler goes in first, appName and appVersion are set before
	 * buildDeviceInfo reads them, and deviceUuid is loaded or created before the logger that takes
	 * it is built.
	 */
	public Hub(Context context, String appName, int appVersion, String baseUrl,
			String audioConfig, String logUrl) {
		super("Hub");

		setDaemon(true);
		parentHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this,
				parentHandler));

		this.appName = appName;
		this.appVersion = appVersion;

		deviceJson = buildDeviceInfo();

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		WifiManager wm = (WifiManager) (context
				.getSystemService(Context.WIFI_SERVICE));
		wifiLock = wm
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Playback wifi");
		// Held from here until shutdown releases it.
		wifiLock.acquire();

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		this.baseUrl = baseUrl;
		currentUrl = baseUrl;

		// A random UUID is made on first run and saved under dev_uuid, so later runs reuse the
		// same id.
		deviceUuid = prefs.getString("dev_uuid", null);
		if (deviceUuid == null) {
			deviceUuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("dev_uuid", deviceUuid);
			// commit writes before returning, so the new id is stored before the logger starts
			// using it.
			editor.commit();
		}

		tracker = new DiagnosticsLogger(logUrl, "android", appVersion,
				deviceUuid);
		tracker.start();

		audioRouter = new AudioRouter(this, context, audioConfig);
	}

	/**
	 * Only clears running; it does not block or wait for anything.
	 */
	public void awaitReady() {
		running = false;
	}

	/**
	 * Starts the looper thread, then queues the start task followed by a connect task whose
	 * outcome goes to ReconnectCallback.
	 */
	public void start() {
		super.start();

		scheduleStart();
		requestConnect();
	}

	/**
	 * Swaps in a new HubState first, leaving stateStack as it is, then stops each helper thread
	 * only if it exists and is still alive.
	 */
	public void shutdown() {
		state = new HubState(this);

		if (clock != null) {
			if (clock.isAlive()) {
				clock.cancel();
			}
		}
		if (pinger != null) {
			if (pinger.isAlive()) {
				pinger.quit();
			}
		}
		if (reader != null) {
			if (reader.isAlive()) {
				reader.requestStop();
			}
		}
		if (tracker != null) {
			tracker.quit();
		}

		wifiLock.release();

		// Restores the process-wide handler captured in the constructor.
		Thread.setDefaultUncaughtExceptionHandler(parentHandler);

		super.shutdown();
	}

	/**
	 * Waits on this Hub's monitor and rechecks after every wakeup, so it returns only once
	 * sessionId differs from -1; wait wakes only on notify or notifyAll on this Hub, an interrupt,
	 * or a spurious wakeup.
	 */
	public synchronized int awaitSessionId() {
		while (sessionId == -1) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Keep waiting until the session id is set.
			}
		}

		return sessionId;
	}

	public boolean hasNoSession() {
		return (session == null);
	}

	public Integer getSession() {
		return session;
	}

	/**
	 * requireNonNull makes a missing logger fail here with NullPointerException rather than later
	 * inside the metric.
	 */
	public CounterMetric createEventMetric(String name) {
		return new CounterMetric(Objects.requireNonNull(tracker), name);
	}

	public CounterMetric createEventMetric(String name, long interval) {
		return new CounterMetric(Objects.requireNonNull(tracker), name,
				interval);
	}

	public StatsMetric createStatsMetric(String name) {
		return new StatsMetric(Objects.requireNonNull(tracker), name);
	}

	public StatsMetric createStatsMetric(String name, long interval) {
		return new StatsMetric(Objects.requireNonNull(tracker), name, interval);
	}

	public void log(String tag, String msg) {
		tracker.submit(tag, msg);
	}

	public void logError(String tag, Throwable t) {
		tracker.logException(tag, t);
	}

	/**
	 * Uses the NTP clock once one is set, otherwise system time.
	 */
	public long now() {
		return (clock != null) ? clock.now() : System.currentTimeMillis();
	}

	/**
	 * E.g. clock 1,000,250 ms against system 1,000,000 ms gives an offset of 250.
	 */
	public long getClockOffset() {
		return now() - System.currentTimeMillis();
	}

	/**
	 * The server's info event sets the verbose flag.
	 */
	public boolean isVerbose() {
		// optBoolean gives false when the key is missing or not a boolean.
		return info.optBoolean("verbose");
	}

	public synchronized HubState getHubState() {
		return state;
	}

	/**
	 * Pushes the current state so popState can restore it: from A, setState(B) then setState(C)
	 * leaves C current, and two pops return to A.
	 */
	public synchronized void setState(HubState state) {
		stateStack.push(this.state);
		this.state = state;
	}

	/**
	 * With nothing pushed it falls back to a fresh HubState instead of throwing
	 * EmptyStackException.
	 */
	public synchronized void popState() {
		if (stateStack.empty()) {
			state = new HubState(this);
		} else {
			state = stateStack.pop();
		}
	}

	/**
	 * Hands pollClient to the new packet's readFrom; pollClient's stored response is the one
	 * opened by the last successful pollDownstream.
	 */
	public DataPacket newBuffer() throws IOException {
		DataPacket buff = new DataPacket();
		buff.readFrom(pollClient);
		return buff;
	}

	/**
	 * Aborts any earlier poll so one downstream request is open at a time, then posts with cursor
	 * as seqno, e.g. 42 gives seqno=42, and leaves the response open.
	 */
	public void pollDownstream(int cursor) throws IOException {
		pollClient.abort();
		pollClient.post(currentUrl + "/downstream/" + sessionId + "?seqno="
				+ cursor, (HttpEntity) null);
	}

	public boolean isPollActive() {
		return pollClient.isActive();
	}

	public void resetPoll() {
		pollClient.abort();
	}

	/**
	 * The query ts is the hub clock at send time, while the ts argument goes inside the packet.
	 * Returns the server's backpressure flag; a reply that lacks it or is not JSON becomes
	 * ClientProtocolException, an IOException, so callers handle a single exception type.
	 */
	public boolean sendUpstream(short type, long ts, byte[] msg)
			throws IOException {
		String url = currentUrl + "/upstream/" + sessionId + "?ts=" + now();
		DataPacket pkt = new DataPacket(type, ts, msg);
		ByteBuffer payload = pkt.toBuffer();
		try {
			JSONObject obj = pushClient.postJsonBytes(url, payload.array());
			return (obj.getBoolean("backpressure"));
		} catch (JSONException e) {
			throw new ClientProtocolException(e);
		}
	}

	/**
	 * Goes through the push client, so it replaces that client's stored request like an upstream
	 * send.
	 */
	public void clearUpstream() throws IOException {
		String url = currentUrl + "/upstream/clear/" + sessionId;
		pushClient.get(url);
	}

	/**
	 * If the request fails, session is left unchanged; on success it is cleared before onConnect
	 * runs, so hasNoSession is true there unless the state sets a session.
	 */
	void connect() throws JSONException, IOException {
		JSONObject obj = connectClient.getJson(currentUrl + "/connect/"
				+ sessionId);
		session = null;
		state.onConnect(obj);
	}

	/**
	 * Runs on the looper thread. A task without its own callback gets a default Callback; the
	 * result of execute, null included, goes to onSuccess, and the three checked failures are
	 * logged under the task's tag and passed to onError. Other exceptions are not caught here.
	 */
	@Override
	public void onMessage(Message msg) {
		HubTask task = (HubTask) msg.obj;

		Callback cb;
		if (task.callback == null) {
			cb = new Callback(this);
		} else {
			cb = task.callback;
		}

		try {
			cb.onSuccess(task.execute());
		} catch (ClientProtocolException e) {
			logError(task.tag, e);
			cb.onError(e);
		} catch (IOException e) {
			logError(task.tag, e);
			cb.onError(e);
		} catch (JSONException e) {
			logError(task.tag, e);
			cb.onError(e);
		}
	}

	void enqueue(HubTask action) {
		Message m = new Message();
		m.obj = action;
		send(m);
	}

	/**
	 * Removal is keyed on what 0 and this action object, the same pair the new message carries;
	 * ConnectivityCheckTask reposts itself through here every second, and a delay of 0 posts at
	 * once.
	 */
	void enqueueDelayed(HubTask action, long delay) {
		Message m = new Message();
		m.obj = action;
		m.what = 0;
		removeMessages(0, action);
		sendDelayed(m, delay);
	}

	/**
	 * ReconnectCallback, not the default Callback, receives the connect outcome.
	 */
	public void requestConnect() {
		ConnectTask connect = new ConnectTask(this);
		connect.callback = new ReconnectCallback(this);
		enqueue(connect);
	}

	/**
	 * The session check ignores case, so Mine or MINE while not in a session is only logged and
	 * dropped, and the callback is never called. Otherwise a null callback is kept and onMessage
	 * substitutes a default.
	 */
	public void sendMessage(Recipient r, List users, String session,
			String type, byte[] data, Callback callback) {
		if (session != null && session.toLowerCase().equals("mine")
				&& this.session == null) {
			log("msg:error",
					"trying to send message to session=mine but device is not in a session");
		} else {
			SendMessageTask msg = new SendMessageTask(this);
			msg.callback = callback;
			msg.recipient = r;
			msg.users = users;
			msg.session = session;
			msg.type = type;
			msg.payload = data;

			enqueue(msg);
		}
	}

	/**
	 * A null user leaves users null; the text is encoded as UTF-8 and no callback is passed.
	 */
	public void sendMessage(Recipient r, String user, String session,
			String type, String msg) throws UnsupportedEncodingException {
		List users = null;
		if (user != null) {
			users = new ArrayList(1);
			users.add(user);
		}

		sendMessage(r, users, session, type, msg.getBytes("UTF8"), null);
	}

	public void refresh(Callback callback) {
		// A state is installed at once, so it is current before any later setState.
		if (callback instanceof HubState) {
			setState((HubState) callback);
		}
		RefreshTask refresh = new RefreshTask(this);
		refresh.callback = callback;
		enqueue(refresh);
	}

	/**
	 * A null callback becomes NoopCallback; each join variant sets only one of name, id or code on
	 * the task.
	 */
	public void join(String name, Callback callback) {
		JoinTask join = new JoinTask(this);
		join.callback = (callback == null) ? new NoopCallback(this) : callback;
		join.name = name;
		enqueue(join);
	}

	public void joinById(Integer id, Callback callback) {
		JoinTask join = new JoinTask(this);
		join.callback = (callback == null) ? new NoopCallback(this) : callback;
		join.id = id;
		enqueue(join);
	}

	public void joinByCode(Integer code, Callback callback) {
		JoinTask join = new JoinTask(this);
		join.callback = (callback == null) ? new NoopCallback(this) : callback;
		join.code = code;
		enqueue(join);
	}

	/**
	 * Unlike join, a null callback is kept, so onMessage's default Callback handles the result.
	 */
	public void accept(int destination, Callback callback) {
		AcceptTask accept = new AcceptTask(this);
		accept.callback = callback;
		accept.destination = destination;
		enqueue(accept);
	}

	public void sendChar(char c, Callback callback) {
		SendCharTask task = new SendCharTask(this, c, callback);
		enqueue(task);
	}

	/**
	 * An empty nickname is sent as *, and a null one throws NullPointerException here before
	 * anything is queued; bt stays null, so only nickname is sent.
	 */
	public void edit(String nickname) {
		EditTask edit = new EditTask(this);
		edit.nickname = nickname.length() > 0 ? nickname : "*";
		enqueue(edit);
	}

	final void scheduleStart() {
		enqueue(new StartTask(this));
	}

	public int getAudioState() {
		return audioRouter.audioState;
	}

	public void setVolume(int volume) throws IOException {
		audioRouter.setVolume(volume);
	}

	public void setAudioMode(int mode) throws IOException {
		audioRouter.setAudioMode(mode);
	}

	public void startAudio() {
		audioRouter.startAudio();
	}

	public void stopAudio() {
		audioRouter.stopAudio();
	}

	/**
	 * The route must equal headset exactly; any other name, including a different case, counts as
	 * not connected.
	 */
	public boolean isHeadsetConnected() {
		return audioRouter.getOutputRoute().equals("headset");
	}

	/**
	 * Queued so the switch, and the connectivity check it schedules, run on the hub thread.
	 */
	public void setEnabled(boolean enabled) {
		AudioSwitchTask audioSwitch = new AudioSwitchTask(this);
		audioSwitch.enabled = enabled;
		enqueue(audioSwitch);
	}

	/**
	 * Collects Build fields, SDK markers and app identity; a JSONException yields null, which
	 * leaves deviceJson null.
	 */
	private JSONObject buildDeviceInfo() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("OS", "android");

			obj.put("BOARD", Build.BOARD);
			obj.put("BRAND", Build.BRAND);
			obj.put("DEVICE", Build.DEVICE);
			obj.put("FINGERPRINT", Build.FINGERPRINT);
			obj.put("MANUFACTURER", Build.MANUFACTURER);
			obj.put("MODEL", Build.MODEL);
			obj.put("PRODUCT", Build.PRODUCT);

			obj.put("ANDROID_SDK", Build.VERSION.SDK_INT);
			obj.put("RBL_SDK", "0.1");
			obj.put("MINION_SDK", 2);

			obj.put("APP_NAME", appName);
			obj.put("APP_VERSION", appVersion);

			return obj;
		} catch (JSONException e) {
			logError("hub", e);
			return null;
		}
	}
}
