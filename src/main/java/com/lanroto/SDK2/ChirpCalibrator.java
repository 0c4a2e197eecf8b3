/*
 * Generates a random sine chirp on each recorder notification, schedules it on the owner's sync
 * player and remembers its frequency and time. Once the inherited buffer list holds maxBuffers
 * chunks, it trims tones too old for the buffered audio, packs the audio and tones into a
 * SpeakerCalibUpload and enqueues it on the hub. Nothing is played or uploaded while the owner has
 * no sync player.
 */
package com.lanroto.SDK2;

import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

/**
 * Plays chirps of random frequency through the speaker and uploads the
 * recorded audio for speaker calibration.
 *
 */
class ChirpCalibrator extends AudioRecordListener {
    final AudioRouter owner;

    private Random random = new Random();
    private int minFreq;
    private int maxFreq;
    int periodSamples;
    int maxChirps;
    private LinkedList<ChirpTone> tones = new LinkedList<ChirpTone>();
    private short[] buffer;
    private int chirpIndex = 0;

    ChirpCalibrator(AudioRouter owner, int maxChirps) {
        super(8000, 30);
        this.owner = owner;
        this.maxChirps = maxChirps;
        minFreq = 500;
        // Half the sample rate, the highest frequency the samples can represent.
        maxFreq = sampleRate / 2;
        periodSamples = 8000 / sampleRate;
        buffer = new short[periodSamples * bufferSize];
    }

    public void onPeriodicNotification(AudioRecord recorder) {
        super.onPeriodicNotification(recorder);
        if (owner.syncPlayer == null)
            return;

        int freqLnChoice = random.nextInt(10);
        // Step k of ten on a log scale from minFreq: with maxFreq 4000 the integer ratio is 8, so
        // k=5 gives about 1414 Hz.
        int freq = (int) (minFreq * Math.exp(freqLnChoice
                * Math.log(maxFreq / minFreq) / 10));

        // build sin
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) (30000 * Math.sin(2 * Math.PI * freq * i
                    / (periodSamples * sampleRate)));
        }

        long time = baseTime + 1000 + 1000 * sampleOffset / sampleRate;
        owner.syncPlayer.feed(buffer, buffer.length, time);

        tones.addLast(new ChirpTone(this, freq, time));
        if (buffers.size() >= maxBuffers) {
            // remove tones that no longer correspond to the first sample in
            // buffers
            for (Iterator<ChirpTone> iter = tones.iterator(); iter.hasNext();) {
                ChirpTone tone = iter.next();
                // Drops tones older than the first chunk's start minus half the buffered span; for
                // example, start 10000 and end 13000 give a cutoff of 8500. Tones are added in
                // time order, so the scan stops at the first kept tone.
                if (tone.time < buffers.getFirst().startMs * 3 / 2
                        - buffers.getLast().endMs
                        / 2)
                    iter.remove();
                else
                    break;
            }

            if (chirpIndex >= maxChirps)
                owner.resetChirps();

            SpeakerCalibUpload upload = new SpeakerCalibUpload(this);
            upload.payload = concatBuffers();
            upload.sampleRate = sampleRate;
            upload.chirpSamples = buffers.getFirst().samples.length;

            upload.micStart = buffers.getFirst().startMs;
            upload.micEnd = buffers.getLast().endMs;
            upload.seq = chirpIndex++;
            upload.speakerMode = owner.speakerMode();
            // A copy, so later trimming of tones leaves the upload unchanged.
            upload.tones = new ArrayList<ChirpTone>(tones);
            owner.hub.enqueue(upload);
            buffers.clear();
        }
    }

}
