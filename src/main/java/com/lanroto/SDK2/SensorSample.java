/*
 * Holds one accelerometer reading with its time, a value, the three axes and a tap flag, and
 * renders it as a JSON object.
 */
package com.lanroto.SDK2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to store the raw data from the accelerometer, plus timestamp.
 *
 * toString() serializes the sample as JSON.
 *
 */
class SensorSample {
    final AccelerometerListener owner;
    long timestamp;
    float value;
    float x, y, z;
    boolean tapped;

    public SensorSample(AccelerometerListener owner, long timestamp, float value, boolean tapped, float x, float y, float z) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.value = value;
        this.x = x;
        this.y = y;
        this.z = z;
        this.tapped = tapped;
    }

    public String toString() {
        JSONObject json;
        try {
            json = new JSONObject();
            // The short keys t, v, b, x, y and z match the parameter names MicDebugUpload sends
            // for each sample.
            json.put("t", timestamp);
            json.put("v", value);
            json.put("b", tapped);
            json.put("x", x);
            json.put("y", y);
            json.put("z", z);
            return json.toString();
        } catch (JSONException e) {
            // JSONObject rejects NaN or infinite numbers, so such a reading prints as null.
            return null;
        }

    }

}
