package standin;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the device's clock under Robolectric (robolectric.properties names it): while a
 * host runs, elapsed realtime goes on with the wall clock at every reading, as on a device, and
 * the looper's time follows it when the host's clock ticks; time the looper is moved ahead stays
 * ahead. Without a host, the clock moves only when the looper is moved.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceClock extends ShadowPausedSystemClock {
	private static boolean following = false;
	/** The looper's elapsed realtime less the wall clock, in nanoseconds, while following. */
	private static long offset = 0;

	/** From now on the clock goes on with the wall clock, or no longer does. */
	static void follow(boolean on) {
		synchronized (ShadowPausedSystemClock.class) {
			following = on;
			offset = ShadowPausedSystemClock.elapsedRealtimeNanos() - System.currentTimeMillis() * 1000000;
		}
	}

	/** How far the wall clock has gone past the looper's time; the caller holds the clock. */
	private static long ahead() {
		if (!following)
			return 0;
		long wall = System.currentTimeMillis() * 1000000, elapsed = ShadowPausedSystemClock.elapsedRealtimeNanos();
		offset = Math.max(offset, elapsed - wall);
		return wall + offset - elapsed;
	}

	/** Moves the looper's time on to the wall clock's, so that what is due now runs. */
	static void tick() {
		long ahead;
		synchronized (ShadowPausedSystemClock.class) {
			ahead = ahead();
		}
		if (ahead > 0)
			ShadowSystemClock.advanceBy(Duration.ofNanos(ahead));
	}

	@Implementation
	protected static long elapsedRealtimeNanos() {
		synchronized (ShadowPausedSystemClock.class) {
			return ShadowPausedSystemClock.elapsedRealtimeNanos() + ahead();
		}
	}

	@Implementation
	protected static long elapsedRealtime() {
		return elapsedRealtimeNanos() / 1000000;
	}
}
