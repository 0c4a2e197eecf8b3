/*
 * Reports one tap's measured lag to the mic calibration service and publishes a status carrying
 * the sequence number.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class MicCalibUpload extends HttpJob {
    final TapDetector owner;

    MicCalibUpload(TapDetector owner) {
        this.owner = owner;
    }

    int seq;
    int lag;

    JSONObject send() throws IOException, JSONException {
        String request = owner.owner.serverUrl + "/mic-calib/" + owner.owner.hub.deviceUuid + "?seq=" + seq + "&lag=" + lag;
        JSONObject result = owner.owner.http.getJson(request);
        // if the most recent tap was the last straw, get serious
        if (seq >= owner.maxTaps) {
            owner.owner.lastResult = result;
            owner.owner.onCalibrationDone();
        }
        owner.owner.hub.state.publish(new CalibrationStatus(seq, null));
        return result;
    }
}
