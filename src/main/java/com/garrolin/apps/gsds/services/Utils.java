/*
 * Returns a short Toast, reusing one instance while the same Context is passed in, so a new text
 * replaces the previous one instead of queuing a second toast.
 */
package com.garrolin.apps.gsds.services;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    private static Toast toast = null;
    private static Context context = null;

    public static Toast getToast(Context ct, String str) {
        if (context == ct) {
            toast.setText(str);
        } else {
            context = ct;
            toast = Toast.makeText(ct, str, Toast.LENGTH_SHORT);
        }
        return toast;
    }
}
