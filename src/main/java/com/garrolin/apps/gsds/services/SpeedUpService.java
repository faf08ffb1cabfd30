/*
 * Keeps a periodic speed-up call going in the background. On creation it builds a SpeedPresenter
 * with itself as the callback target, schedules speedUp on a Timer and registers a
 * SpeedUpBroadcastReceiver for time-tick broadcasts; onDestroy undoes both.
 */
package com.garrolin.apps.gsds.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.garrolin.apps.gsds.activity.iview.ISpeed;
import com.garrolin.apps.gsds.presenter.SpeedPresenter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpeedUpService extends Service implements ISpeed {
    private Timer timer;
    private SpeedPresenter speedPresenter;
    private SpeedUpBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        this.speedPresenter = new SpeedPresenter(this);
        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                speedPresenter.speedUp();
            }
        };
        // No initial delay, then a run every 600,000 ms (ten minutes); the task runs on the
        // Timer's own background thread.
        this.timer.schedule(task, 0, 1000 * 60 * 10);

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        receiver = new SpeedUpBroadcastReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This unregisters the receiver registered in onCreate, and cancelling the timer stops any
        // further speedUp runs.
        unregisterReceiver(receiver);
        this.timer.cancel();
        this.timer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SpeedUpServiceBinder();
    }

    /**
     * Lets a bound client get the service instance directly.
     */
    public class SpeedUpServiceBinder extends Binder {
        public SpeedUpService getService() {
            return SpeedUpService.this;
        }
    }

    @Override
    public void checkSpeedSuccess(JSONObject jo) {

    }

    @Override
    public void speedUpSuccess(JSONObject jo) {

    }

    @Override
    public void speedError(String msg) {

    }

    @Override
    public void speedStopSuccess(String msg) {

    }

    @Override
    public void speedStopError(String errorMsg) {

    }
}
