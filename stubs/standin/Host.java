package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.lanroto.flockedup.FlockedupService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the Android host under Robolectric. It does only the host's part: it creates the
 * service the app asks to start and connects the connections bound to it (a bind with flags 0
 * waits for the start), destroys it when asked to stop, launches the activities the app starts
 * (back stack, results), lets the main looper's time follow the wall clock, and prints each
 * screen the app reaches.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<FlockedupService> service = null;
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> background = new ArrayList<>();
	private final ComponentName serviceName = new ComponentName(app, FlockedupService.class);
	private final java.util.Map<Activity, Intent> forResult = new java.util.HashMap<>();
	private IBinder binder;
	private final java.util.Set<ServiceConnection> connected =
			java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	private Location position = null;
	private long lastFeel = 0;
	private final Thread clock = new Thread(this::tick, "device clock");
	/** The clock of the device before this one; a new device's clock alone keeps time. */
	private static Thread lastClock = null;
	private long lastFix = 0;

	/**
	 * The app's service intents have no action: Robolectric is told not to bind them, and the
	 * host connects each bound connection while the service runs, as a bind with flags 0 waits
	 * for the service's start.
	 */
	public Host() {
		shadowOf(app).declareActionUnbindable(null);
		if (lastClock != null)
			lastClock.interrupt();
		lastClock = clock;
		DeviceClock.follow(true);
		clock.setDaemon(true);
		clock.start();
		DeviceMicrophone.reset();
		DeviceAudioTrack.reset();
		// A screen frame moves the device's clock on by a millisecond, not by a whole frame.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A media player used in the wrong state goes to its error state, as on a device.
		// The device's battery report, sticky as on a device.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The media player knows a local file's duration, as on a device.
		DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				duration(org.robolectric.util.ReflectionHelpers.getField(source, "dataSource")), 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	/**
	 * The device's location stand-in: GPS is on from the start and, like a receiver, gives a fix
	 * of this place from the next step on, and again every half minute. Without it, no fix comes.
	 */
	public void locate(double latitude, double longitude) {
		position = new Location(LocationManager.GPS_PROVIDER);
		position.setLatitude(latitude);
		position.setLongitude(longitude);
		position.setAccuracy(10);
		lastFix = 0;
	}

	private void fix() {
		if (position == null || service == null || (lastFix != 0 && SystemClock.uptimeMillis() - lastFix < 30000))
			return;
		lastFix = SystemClock.uptimeMillis();
		Location fix = new Location(position);
		// Only the wall-clock time is set on the fix, not its elapsed realtime, which a device's
		// GPS fixes carry.
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	/** The file an open descriptor reads, as the device's kernel tells it. */
	private static String path(java.io.FileDescriptor fd) {
		try {
			java.lang.reflect.Field number = java.io.FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			return java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
		} catch (ReflectiveOperationException | java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The milliseconds of an Ogg Vorbis file. */
	private static int duration(String path) {
		try {
			OggFrames ogg = new OggFrames(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)));
			return (int) (ogg.totalSamples * 1000 / ogg.info.rate);
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	/** The device's media store, filled from a folder of Ogg Vorbis files. */
	public MediaFolder media(java.io.File folder) throws java.io.IOException {
		MediaFolder media = Robolectric.setupContentProvider(MediaFolder.class, "media");
		media.load(folder);
		return media;
	}

	/** Starts the app as the launcher does, from the manifest's launcher activity. */
	public Activity launcher() {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);
	}

	/** Starts an activity as the launcher or another app would. */
	public Activity launch(Class<? extends Activity> cls) {
		return open(new Intent(app, cls), false);
	}

	/** The activity on top of the back stack. */
	public Activity screen() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/**
	 * The device's clock: what is posted for a time runs when the wall clock reaches it, checked
	 * each millisecond on a thread of its own.
	 */
	private void tick() {
		while (true) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
			DeviceClock.tick();
		}
	}

	/** Runs the host for the given wall-clock time. */
	public void run(long millis) {
		long end = System.nanoTime() + millis * 1000000L;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			serve();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.nanoTime() < end);
	}

	/** The user leaves the app: the top screen goes to the background. */
	public void home() {
		ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
		top.pause().stop();
		background.add(top);
		System.out.println("[host] home screen");
	}

	/** Runs the host until the condition holds, for at most the given wall-clock time. */
	public boolean await(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.nanoTime() + millis * 1000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				return false;
			run(20);
		}
		return true;
	}

	/** Moves the host's time ahead and does what is due. */
	public void step(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		serve();
	}

	/** Stops what the host runs: the screens and the service. */
	public void close() {
		while (!screens.isEmpty()) {
			ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
			top.pause().stop().destroy();
		}
		for (ActivityController<? extends Activity> left : background)
			left.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		if (service != null)
			stopService();
		clock.interrupt();
		DeviceClock.follow(false);
	}

	private void serve() {
		// Starts and stops asked for since the last step come in turns, the first one that
		// changes what runs first.
		List<Intent> starts = new ArrayList<>();
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null)
			starts.add(start);
		int stops = 0;
		while (shadowOf(app).getNextStoppedService() != null)
			stops++;
		for (boolean startNext = service == null; !starts.isEmpty() || stops > 0; startNext = !startNext) {
			if (startNext && !starts.isEmpty()) {
				start = starts.remove(0);
				if (service == null)
					startService(start);
			} else if (!startNext && stops > 0) {
				stops--;
				if (service != null)
					stopService();
			}
		}
		if (service != null && shadowOf(service.get()).isStoppedBySelf())
			stopService();
		connect();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult result = shadowOf(app).peekNextStartedActivityForResult();
			boolean wantsResult = result != null && result.intent == next;
			if (wantsResult)
				shadowOf(app).getNextStartedActivityForResult();
			open(next, wantsResult);
		}
		if (!screens.isEmpty() && screen().isFinishing())
			back();
		fix();
		DeviceMicrophone.notifyListeners();
		feel(9.81f);
	}

	/** The accelerometer's reading now, timed since boot as on a device: gravity, or a jolt. */
	private void feel(float z) {
		long now = System.currentTimeMillis();
		if (z < 10 && now - lastFeel < 20)
			return;
		lastFeel = now;
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, z })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/**
	 * The user taps the phone beside its microphone: the accelerometer jolts, and the room hears
	 * each click, 120 ms apart, at that amplitude (none for a soft tap).
	 */
	public void tap(int clicks, int amplitude) {
		long now = SystemClock.elapsedRealtime();
		feel(25f);
		for (int i = 0; i < clicks; i++)
			DeviceMicrophone.sound(now + 120 * i, 10, amplitude);
	}

	/** Headphones plugged in, or not. */
	public void headset(boolean on) {
		app.getSystemService(android.media.AudioManager.class).setWiredHeadsetOn(on);
	}

	private void startService(Intent intent) {
		// Only onCreate runs: the service never gets onStartCommand, neither now nor for a later
		// start while it runs, where Android calls it for each start.
		service = Robolectric.buildService(FlockedupService.class, intent).create();
		// onBind runs at once, before any client binds; Android calls it only when the first
		// client binds.
		binder = service.get().onBind(intent);
		System.out.println("[host] service started");
	}

	private void connect() {
		List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
		// Connections that unbind only leave this set: the service's onUnbind never runs, where
		// Android calls it once all clients have unbound.
		connected.retainAll(bound);
		if (service == null)
			connected.clear();
		else
			for (ServiceConnection connection : new ArrayList<>(bound))
				if (connected.add(connection))
					connection.onServiceConnected(serviceName, binder);
	}

	private void stopService() {
		ServiceController<FlockedupService> stopped = service;
		service = null;
		stopped.destroy();
		System.out.println("[host] service stopped");
	}

	private Activity open(Intent intent, boolean wantsResult) {
		ActivityController<? extends Activity> previous = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		if (previous != null)
			previous.pause();
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException | NullPointerException e) {
			System.out.println("[host] no screen for " + intent);
			if (previous != null)
				previous.resume();
			return null;
		}
		// The matching screen and those above it always go and a new one is built, even with
		// FLAG_ACTIVITY_SINGLE_TOP, with which Android keeps the existing instance and hands it
		// the intent through onNewIntent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = screens.size() - 1; i >= 0; i--) {
				if (screens.get(i).get().getClass() == cls) {
					while (screens.size() > i)
						screens.remove(screens.size() - 1).stop().destroy();
					break;
				}
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		if (wantsResult)
			forResult.put(controller.get(), intent);
		controller.setup();
		if (previous != null && screens.contains(previous)) {
			previous.stop();
			if ((previous.get().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
				screens.remove(previous);
				previous.destroy();
			}
		}
		screens.add(controller);
		System.out.println("[host] screen " + cls.getSimpleName());
		serve();
		return controller.get();
	}

	/** The top screen finished: it goes, and the one below comes back with its result. */
	private void back() {
		ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
		Activity finished = top.get();
		top.pause();
		if (!screens.isEmpty()) {
			ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
			Intent request = forResult.remove(finished);
			// The result arrives before the screen below restarts; Android delivers
			// onActivityResult after onRestart and onStart, just before onResume.
			if (request != null)
				shadowOf(below.get()).receiveResult(request, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
			below.restart().resume();
			System.out.println("[host] screen " + below.get().getClass().getSimpleName());
		}
		top.stop().destroy();
	}
}
