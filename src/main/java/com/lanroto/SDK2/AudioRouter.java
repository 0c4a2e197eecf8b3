/*
 * Wraps the platform's audio, sensor and connectivity services for the hub. setEnabled registers
 * or removes the accelerometer listener and returns a copy of the device JSON with the enabled
 * flag and output route. setVolume and setAudioMode with mode 7 each open the microphone through
 * record, which keeps at most one AudioRecord by stopping any earlier one first. The listener
 * handed to record gets the recorder's periodic callbacks and a baseTime on the clock its
 * timestamps use. stopAudio tears down recorder, sync player and accelerometer together, while
 * finishCalibration and resetChirps only stop the recorder.
 */
package com.lanroto.SDK2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's audio side of the hub: output route, volume, accelerometer and the microphone
 * recorder that drives the tap and chirp calibrations against the calibration server.
 */
class AudioRouter {
	final Hub hub;
	final String serverUrl;
	HttpClientWrapper http = new HttpClientWrapper(5000);
	/**
	 * Read by onCalibrationDone, which logs it through String.valueOf, so a null result is logged
	 * as the text null.
	 */
	JSONObject lastResult = null;
	AudioSyncPlayer syncPlayer = null;
	AccelerometerListener sensors = new AccelerometerListener(this);
	/**
	 * Holds the last mode given to setAudioMode, including modes other than 7 that start nothing.
	 */
	int audioState = 0;

	private Context context;
	private AudioRecord recorder = null;

	AudioRouter(Hub hub, Context context, String serverUrl) {
		this.hub = hub;
		this.context = context;
		this.serverUrl = serverUrl;
	}

	/**
	 * Listens to the accelerometer while enabled; returns deviceJson with the audio facts added.
	 */
	JSONObject setEnabled(JSONObject deviceJson, boolean enabled) throws JSONException {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (enabled) {
			sensorManager.registerListener(sensors,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);
		} else {
			sensorManager.unregisterListener(sensors);
		}
		// Copying through toString leaves the caller's deviceJson unchanged.
		JSONObject obj = new JSONObject(deviceJson.toString());
		obj.put("enabled", enabled);
		obj.put("route", getOutputRoute());
		return obj;
	}

	boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	String getOutputRoute() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only a wired headset gives headset; every other state reports speaker.
		return am.isWiredHeadsetOn() ? "headset" : "speaker";
	}

	String speakerMode() {
		return getOutputRoute();
	}

	/**
	 * Sets the music volume, at most the stream's maximum, and starts the tap calibration.
	 */
	void setVolume(int volume) throws IOException {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The volume is capped at the stream maximum; only the upper bound is enforced here.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				Math.min(volume, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
		// Goes through record, so any recording already running is stopped and replaced.
		record(new TapDetector(this, 10));
	}

	/**
	 * Mode 7 plays chirps through a new sync player and records them.
	 */
	void setAudioMode(int mode) throws IOException {
		audioState = mode;
		if (mode == 7) {
			// 8000 and 1 are passed as sample rate and channel count, the same form
			// AudioSyncPlayerTest uses for mono.
			syncPlayer = new AudioSyncPlayer(hub, 8000, 1);
			record(new ChirpCalibrator(this, 7));
		}
	}

	/**
	 * Records mono 16-bit audio at the listener's rate; the listener hears of every bufferSize
	 * frames.
	 */
	private void record(AudioRecordListener listener) throws IOException {
		// Stopping first keeps a single AudioRecord on the microphone at any time.
		stopRecorder();
		int minSize = AudioRecord.getMinBufferSize(listener.sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Mono 16-bit frames take 2 bytes, so 4 * bufferSize bytes hold two notification periods;
		// e.g. bufferSize 800 asks for 3200 bytes unless the platform minimum is larger.
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, listener.sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minSize, 4 * listener.bufferSize));
		// Checked before any listener is attached, so a failed open never delivers callbacks.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
			throw new IOException("the microphone cannot be opened");
		recorder.setRecordPositionUpdateListener(listener);
		// The period is in frames, so the listener is called once per bufferSize samples.
		recorder.setPositionNotificationPeriod(listener.bufferSize);
		// Taps are matched with the accelerometer's times, since boot; chirps play on the hub's clock.
		listener.baseTime = listener instanceof TapDetector ? SystemClock.elapsedRealtime() : hub.now();
		recorder.startRecording();
		if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			throw new IOException("the microphone cannot start recording");
	}

	private void stopRecorder() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	void finishCalibration() {
		stopRecorder();
	}

	void resetChirps() {
		stopRecorder();
	}

	void onCalibrationDone() {
		hub.log("calibration:result", String.valueOf(lastResult));
	}

	void startAudio() {
		// Does nothing when no recorder exists, e.g. after stopAudio or a finished calibration.
		if (recorder != null)
			recorder.startRecording();
	}

	/**
	 * Stops the recorder and releases the player and the accelerometer.
	 */
	void stopAudio() {
		stopRecorder();
		if (syncPlayer != null) {
			syncPlayer.release();
			syncPlayer = null;
		}
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Unregistering also covers a listener registered earlier by setEnabled(true).
		sensorManager.unregisterListener(sensors);
	}
}
