/*
 * Posts a mic calibration debug record: tap timings and state go in the query string, the raw
 * recorded audio is the request body, and the JSON reply is returned.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MicDebugUpload extends HttpJob {
    final AudioRouter owner;

    MicDebugUpload(AudioRouter owner) {
        this.owner = owner;
    }

    int iStart;
    int lag;
    int seq;
    TapPhase state;
    long tStart;
    long tBegin;
    long tEnd;
    List<SensorSample> samples;
    byte[] payload;

    JSONObject send() throws IOException, JSONException {
        StringBuilder builder = new StringBuilder(owner.serverUrl + "/mic-dbg-calib/" + owner.hub.deviceUuid + "?");
        builder.append("seq=" + seq);
        builder.append("&t_b=" + tBegin);
        builder.append("&t_e=" + tEnd);
        builder.append("&t_lag=" + lag);
        builder.append("&t_start=" + tStart);
        builder.append("&i_start=" + iStart);
        // TapPhase prints its constant name, such as POST.
        builder.append("&state=" + state);

        // Each sensor sample adds its own t, v, b, x, y and z parameters, so the server sees
        // repeated keys in list order; b is 1 for a tapped sample.
        Iterator<SensorSample> iter = samples.iterator();
        while (iter.hasNext()) {
            SensorSample s = iter.next();
            builder.append("&t=" + s.timestamp);
            builder.append("&v=" + s.value);
            builder.append("&b=" + (s.tapped ? '1' : '0'));
            builder.append("&x=" + s.x);
            builder.append("&y=" + s.y);
            builder.append("&z=" + s.z);
        }
        return owner.http.postJsonBytes(builder.toString(), payload);
    }
}
