/*
 * On each ACTION_TIME_TICK broadcast, starts SpeedUpService unless it already appears among the
 * running services.
 */
package com.garrolin.apps.gsds.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpeedUpBroadcastReceiver extends BroadcastReceiver {
    boolean isServiceRunning = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Matches by the fully qualified class name across every running service the system
            // reports.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SpeedUpService.class.getName().equals(service.service.getClassName())) {
                    isServiceRunning = true;
                }
            }
            if (!isServiceRunning) {
                Intent i = new Intent(context, SpeedUpService.class);
                context.startService(i);
            }
        }
    }
}
