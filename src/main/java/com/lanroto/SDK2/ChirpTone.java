/*
 * Records one chirp's frequency and the playback time it was scheduled for.
 */
package com.lanroto.SDK2;

class ChirpTone {
    final ChirpCalibrator owner;
    int frequency;
    long time;

    public ChirpTone(ChirpCalibrator owner, int freq, long time) {
        this.owner = owner;
        frequency = freq;
        this.time = time;
    }

}
