/*
 * Posts one batch of recorded speaker calibration audio with the chirp frequencies and times,
 * publishes the sequence number, and finishes calibration on the last batch.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SpeakerCalibUpload extends HttpJob {
    final ChirpCalibrator owner;

    SpeakerCalibUpload(ChirpCalibrator owner) {
        this.owner = owner;
    }

    byte[] payload;
    int sampleRate;
    int chirpSamples;
    long micStart;
    long micEnd;
    int seq;
    List<ChirpTone> tones;
    String speakerMode;

    JSONObject send() throws IOException, JSONException {
        StringBuilder builder = new StringBuilder(owner.owner.serverUrl + "/spkr-calib/" + owner.owner.hub.deviceUuid + "?");
        builder.append("Hz=" + sampleRate);
        builder.append("&chirp_nsamps=" + chirpSamples);
        builder.append("&mic_t_b=" + micStart);
        builder.append("&mic_t_e=" + micEnd);
        builder.append("&seq=" + seq);
        builder.append("&speakermode=" + speakerMode);

        // Each tone adds an f and t pair, keeping the order of the tone list.
        Iterator<ChirpTone> iter = tones.iterator();
        while (iter.hasNext()) {
            ChirpTone t = iter.next();
            builder.append("&f=" + t.frequency);
            builder.append("&t=" + t.time);
        }

        JSONObject result = owner.owner.http.postJsonBytes(builder.toString(), payload);
        // alright stop playing noises at the phone, ya crazy people
        if (seq >= owner.maxChirps) {
            owner.owner.lastResult = result;
            owner.owner.onCalibrationDone();
        }
        // A ResultMessage carrying seq is published after every upload, final or not.
        ResultMessage message = new ResultMessage("");
        message.value = seq;
        owner.owner.hub.state.publish(message);
        return result;
    }
}
