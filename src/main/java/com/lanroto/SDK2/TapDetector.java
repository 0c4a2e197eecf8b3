package com.lanroto.SDK2;

import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches accelerometer taps against loud spikes in the recorded audio to
 * measure the microphone lag.
 *
 */
class TapDetector extends AudioRecordListener {
    final AudioRouter owner;
    int tapCount;
    int maxTaps;
    private int micSeq = 0;

    TapDetector(AudioRouter owner, int maxTaps) {
        super(8000, 4);
        this.owner = owner;
        this.maxTaps = maxTaps;
    }

    public void onPeriodicNotification(AudioRecord recorder) {
        super.onPeriodicNotification(recorder);
        // Analysis runs only once the buffers are full.
        if (buffers.size() >= maxBuffers) {
            /*
             * State machine over the buffered audio:
             * - PRE until the first sample above the threshold; its time is
             * the tap start.
             * - IN while samples stay above the threshold.
             * - POST once a sample falls back below the threshold.
             * - BAD if a loud sample shows up again more than 50ms after the
             * tap start.
             */
            TapPhase state = TapPhase.PRE;
            // drop sensor samples older than the first buffered chunk
            AudioChunk earliestChunk = buffers.get(0);
            // The scan stops at the first sample not older than the first chunk.
            for (Iterator<SensorSample> iter = owner.sensors.samples.iterator(); iter.hasNext();) {
                SensorSample sample = iter.next();
                if (sample.timestamp < earliestChunk.startMs)
                    iter.remove();
                else
                    break;
            }
            long motionStart = -1;
            SensorSample tap = null;

            // then check for taps
            for (Iterator<SensorSample> iter = owner.sensors.samples.iterator(); iter.hasNext();) {
                tap = iter.next();
                if (tap.tapped
                        && earliestChunk.startMs <= tap.timestamp
                        && tap.timestamp <= earliestChunk.endMs) {
                    break;
                }
                tap = null;
            }

            if (tap == null)
                return;

            // Starting at 10000 keeps the threshold at or above 8000. A peak of 20000 gives 16000.
            // Negative samples are tested against -threshold.
            short maxVolume = 10000;
            for (AudioChunk chunk : buffers) {
                for (short w : chunk.samples) {
                    if (w > maxVolume)
                        maxVolume = w;
                }
            }
            short threshold = (short) (maxVolume * .8);
            // Search through all waves to find where the pre-tap segment is
            int iStart = 0;
            long tStart = -1;
            for (AudioChunk chunk : buffers) {
                int i = 0;
                for (short w : chunk.samples) {
                    if (state == TapPhase.PRE)
                        iStart++;
                    if (w <= threshold && w >= -threshold) {
                        if (state == TapPhase.IN) {
                            state = TapPhase.POST;
                        }
                    } else {
                        // i is the index within the chunk. At 8000 Hz, i=400 is 50 ms after
                        // startMs.
                        long t = chunk.startMs + 1000 * i / sampleRate;
                        switch (state) {
                            case PRE:
                                // this is the first above-max sample in our
                                // buffer. not sure if this is the tap yet, set
                                // out to prove it wrong
                                state = TapPhase.IN;
                                tStart = t;
                                break;
                            case IN:
                                break;
                            case POST:
                                // A loud sample within 50 ms of the start counts as the same tap.
                                // A later one makes the window BAD, and BAD never changes.
                                if (t > tStart + 50)
                                    state = TapPhase.BAD;
                                break;
                            case BAD:
                                break;
                        }
                    }
                    i++;
                }
            }

            // In PRE no spike was found, so tStart is still -1 in t_lag.
            if (state != TapPhase.POST) {
                // log it so we can go look at it if we want
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("tap_state", state);
                    obj.put("acc", owner.sensors.samples);
                    obj.put("i_start", iStart);
                    obj.put("t_lag", tStart - tap.timestamp);
                    owner.hub.log("calibration:badmiclags", obj.toString());
                } catch (JSONException e) {
                    // eat this exception?
                }
            }

            switch (state) {
                case PRE:
                    owner.hub.state.publish(new CalibrationStatus(tapCount, "Tap harder"));
                    break;
                case IN:
                case BAD:
                    owner.hub.state.publish(new CalibrationStatus(tapCount, "Scratchy tap"));
                    break;
                case POST:
                    // Milliseconds from the accelerometer tap to the audio spike; positive when
                    // the sound is detected later.
                    int lag = (int) (tStart - tap.timestamp);
                    tapCount++;

                    MicCalibUpload upload = new MicCalibUpload(this);
                    upload.seq = tapCount;
                    upload.lag = lag;
                    owner.hub.enqueue(upload);

                    MicDebugUpload debugUpload = new MicDebugUpload(owner);
                    debugUpload.seq = micSeq++;
                    debugUpload.lag = lag;
                    debugUpload.tBegin = buffers.getFirst().startMs;
                    debugUpload.tEnd = buffers.getLast().endMs;
                    debugUpload.tStart = tStart;
                    debugUpload.iStart = iStart - 1;
                    debugUpload.state = state;
                    debugUpload.samples = new ArrayList<SensorSample>(owner.sensors.samples);
                    debugUpload.payload = concatBuffers();
                    owner.hub.enqueue(debugUpload);

                    if (tapCount >= maxTaps) {
                        owner.finishCalibration();
                    }


                    // Only a good tap clears the sensor samples and the buffered audio here.
                    owner.sensors.samples.clear();
                    buffers.clear();

                    owner.hub.log("calibration:miclag", tapCount + ":" + lag);

                    owner.hub.state.publish(new CalibrationStatus(tapCount, "Good tap"));
                    break;
            }

        }

    }
}
