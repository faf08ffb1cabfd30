/*
 * Callbacks receiving bandwidth results as JSON or text from check, speed-up and stop requests,
 * plus two error channels.
 */
package com.garrolin.apps.gsds.activity.iview;

import org.json.JSONObject;

public interface ISpeed {

    void checkSpeedSuccess(JSONObject jo);
    void speedUpSuccess(JSONObject jo);
    void speedStopSuccess(String s);
    void speedError(String s);
    void speedStopError(String s);
}
