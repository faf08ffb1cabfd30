/*
 * Callbacks receiving parsed JSON replies for payment options or orders, or error text.
 */
package com.garrolin.apps.gsds.activity.iview;

import org.json.JSONObject;

public interface IRecharge {
    void paymentsSuccess(JSONObject jo);
    void orderSuccess(JSONObject jo);
    void rechargeError(String msg);
}
