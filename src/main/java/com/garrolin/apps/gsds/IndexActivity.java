/*
 * Runs the speed-up screen: a touch on start shows a circular progress bar, asks SpeedPresenter to
 * check and then apply the speed-up, and answers its ISpeed callbacks by moving the bar to 20, 50
 * and then 100. The bar's onProgressChange callback drives the button states and, on reaching 100,
 * starts counting received bytes. Progress is animated by TimerTasks on progressTimer that hop to
 * the UI thread and share progressLimit and progressEnabled with onProgressChange. Stopping clears
 * the byte count, drains the bar back to 0 and unbinds SpeedUpService, which is bound only after a
 * successful speed-up.
 */
package com.garrolin.apps.gsds;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.garrolin.apps.gsds.activity.iview.ISpeed;
import com.garrolin.apps.gsds.presenter.SpeedPresenter;
import com.garrolin.apps.gsds.services.SpeedUpService;
import com.garrolin.apps.gsds.views.CircleProgressBar;
import com.garrolin.apps.gsds.views.OnProgressBarListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class IndexActivity extends BaseActivity implements OnProgressBarListener, ISpeed {

    /**
     * What value sent to handler that refreshes the received-bytes text.
     */
    private static final int MSG_SET_TEXT = 0;

    private CircleProgressBar progressBar;
    private TextView progressTextView;
    private TextView speedDesc;
    private TextView speedWidth;
    private TextView currentWidth;

    private View rechargeButton;
    private Button startButton;
    private Button stopButton;
    private Button loadingButton;

    private TimerTask currentTimerTask;
    private TimerTask nextTimerTask;

    private GoogleApiClient client;

    /**
     * Target the current animation stops at; onProgressChange clears progressEnabled when the bar
     * reaches it.
     */
    private int progressLimit;
    /**
     * While true, the running TimerTask keeps stepping the bar; onProgressChange sets it false at
     * the limit, at 0 or at max.
     */
    private boolean progressEnabled = false;
    private SpeedUpState state = SpeedUpState.Normal;
    private Intent serviceIntent;

    private SpeedPresenter speedPresenter;

    private SpeedUpService speedUpService;

    /**
     * Holds the bound service in speedUpService until the system reports it disconnected.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            speedUpService = ((SpeedUpService.SpeedUpServiceBinder)iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            speedUpService = null;
        }
    };

    private void startService() {
        serviceIntent = new Intent(this, SpeedUpService.class);
        bindService(serviceIntent, conn, BIND_AUTO_CREATE);
    }

    /**
     * serviceIntent is non-null only while bound, so unbindService is never called twice, which
     * would throw IllegalArgumentException.
     */
    private void stopService() {
        if (serviceIntent != null) {
            unbindService(conn);
            serviceIntent = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService();
        traceClear();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Blocking download of an image; returns null when the URL, connection or decode fails, so a
     * caller must check for null and keep it off the main thread.
     */
    public static Bitmap getHttpBitmap(String url){
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        progressBar = (CircleProgressBar) findViewById(R.id.progressbar);
        progressBar.setOnProgressBarListener(this);

        progressTextView = (TextView) findViewById(R.id.progressTextView);
        speedDesc = (TextView) findViewById(R.id.speedDesc);
        speedWidth = (TextView) findViewById(R.id.speedWidth);
        currentWidth = (TextView) findViewById(R.id.currentWidth);

        rechargeButton = findViewById(R.id.rechargeButton);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndexActivity.this, RechargeActivity.class);
                startActivity(intent);
            }
        });

        startButton = (Button) findViewById(R.id.startButton);
        loadingButton = (Button) findViewById(R.id.loadingButton);
        stopButton = (Button) findViewById(R.id.stopButton);

        // The action runs on finger release only; returning true consumes every touch event.
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Order matters: the bar must be animating and the state set to Loading
                        // before the check, since onProgressChange starts byte tracing only if the
                        // state is Loading when 100 is reached.
                        if (checkWifi()) {
                            progressStart();
                            changeSpeedUpState(SpeedUpState.Loading);
                            speedPresenter.checkSpeed();
                        }
                        break;
                }
                return true;
            }
        });

        stopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Sets StopLoading before the stop request so the loading button shows the
                        // stopping text until speedStopSuccess drains the bar.
                        if (checkWifi()) {
                            changeSpeedUpState(SpeedUpState.StopLoading);
                            traceClear();
                            speedPresenter.speedStop();
                        }
                        break;
                }
                return true;
            }
        });

        speedPresenter = new SpeedPresenter(this);

        changeSpeedUpState(SpeedUpState.Normal);

        indexActivity = this;
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    private String bwidth;

    /**
     * The loading text is chosen from the previous state: leaving Normal shows the speed-up text,
     * any other start shows the stopping text and, for StopLoading, sets the label to 100%.
     */
    private void changeSpeedUpState(SpeedUpState state) {
        String loadingText = "停止提速中...";
        if (this.state == SpeedUpState.Normal) {
            loadingText = "提速中...";
        } else if (state == SpeedUpState.StopLoading) {
            progressTextView.setText("100%");
        }

        this.state = state;
        switch (state) {
            case Normal:
                startButton.setVisibility(View.VISIBLE);
                loadingButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                currentWidth.setVisibility(View.GONE);
                break;
            case Loading:
            case StopLoading:
                loadingButton.setText(loadingText);
                startButton.setVisibility(View.GONE);
                loadingButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                currentWidth.setVisibility(View.GONE);
                break;
            case Success:
                startButton.setVisibility(View.GONE);
                loadingButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                currentWidth.setVisibility(View.VISIBLE);
                // bwidth is filled by speedUpSuccess before progressTo(100), so it holds the
                // second bandwidth value by the time the bar hits 100.
                progressTextView.setText(bwidth + "M");
                Toast.makeText(this, "提速成功", Toast.LENGTH_LONG).show();
                break;
        }
    }

    private Timer progressTimer;
    /**
     * progressTimer is replaced on each start, after the previous Timer is cancelled.
     */
    private void progressStart() {
        progressLimit = 0;
        progressEnabled = true;
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTo(20);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so every animation step set needs a new
     * instance.
     */
    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Timer threads cannot touch views, so each tick is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.incrementProgressBy(1);
                        // Each tick adds 1 first; after onProgressChange clears progressEnabled,
                        // the task cancels itself and hands over to a queued nextTimerTask at a
                        // 300 ms period.
                        if (!progressEnabled) {
                            currentTimerTask.cancel();
                            if (nextTimerTask != null) {
                                currentTimerTask = nextTimerTask;
                                nextTimerTask = null;
                                timerSchedule(currentTimerTask, 300);
                            }
                        }
                    }
                });
            }
        };
    }

    private void timerSchedule(TimerTask timerTask, long t) {
        // No delay and a fixed period of t milliseconds.
        progressTimer.schedule(timerTask, 0, t);
    }

    /**
     * Only a higher target starts a new animation; a lower or equal value just cancels the running
     * task.
     */
    private void progressTo(int value) {
        if (currentTimerTask != null) {
            currentTimerTask.cancel();
            currentTimerTask = null;
        }
        if (value > progressLimit) {
            currentTimerTask = getTimerTask();

            int currentProgress = progressBar.getProgress();
            // The bar is still short of the old limit, so the remaining gap is covered faster: at
            // 10 with limit 20, the period is 300 / 10 = 30 ms.
            if (currentProgress < progressLimit) {
                nextTimerTask = getTimerTask();

                timerSchedule(currentTimerTask, 300 / (progressLimit - currentProgress));
            } else {
                int t = 300;
                // For the final jump the whole way to 100 is spread over about 300 ms: from 50 the
                // period is 300 / 50 = 6 ms.
                if (value == 100) {
                    t = 300 / (100 - currentProgress);
                }
                timerSchedule(currentTimerTask, t);
            }
            progressLimit = value;
            progressEnabled = true;
        }
    }

    /**
     * Counts the bar down to 0; onProgressChange disables progress at 0, and the task then cancels
     * itself.
     */
    private void progressClear() {
        progressLimit = 0;
        if (currentTimerTask != null) {
            currentTimerTask.cancel();
            currentTimerTask = null;
        }
        progressEnabled = true;
        currentTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.incrementProgressBy(-1);
                        if (!progressEnabled && currentTimerTask != null) {
                            currentTimerTask.cancel();
                            currentTimerTask = null;
                        }
                    }
                });
            }
        };
        int progress = progressBar.getProgress();
        // Avoids division by zero; at 50 the period is 1000 / 50 = 20 ms, so draining takes about
        // a second from any level.
        if (progress == 0) {
            progress = 1;
        }
        timerSchedule(currentTimerTask, 1000 / progress);
    }

    @Override
    public void onProgressChange(int current, int max) {
        if (current == 0) {
            changeSpeedUpState(SpeedUpState.Normal);
            progressTextView.setText("0%");
        } else if (current == 100 && progressEnabled) {
            if (state == SpeedUpState.Loading) {
                traceStart();
            }
            changeSpeedUpState(SpeedUpState.Success);
        } else {
            if (progressEnabled) {
                progressTextView.setText(current + "%");
            }
        }

        // Halts the running animation at the top, at the current limit or at 0.
        if (current == max && progressEnabled) {
            progressEnabled = false;
        } else if (current == progressLimit || current == 0) {
            progressEnabled = false;
        }
    }

    /**
     * Starts true, so a connect callback with no prior disconnect does nothing.
     */
    private boolean wifiIsConnected = true;

    @Override
    protected void wifiConnected() {
        if (!wifiIsConnected) {
            wifiIsConnected = true;
            // Only when a speed-up was shown does reconnecting open a new instance of this screen.
            if (progressBar.getProgress() > 0) {
                Intent intent = new Intent(this, IndexActivity.class);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void wifiDisconnected() {
        wifiIsConnected = false;
    }

    /**
     * Created on the main thread with the activity, so its messages update views there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TEXT:
                    speedDesc.setText("已加速流量:"+ Formatter.formatFileSize(IndexActivity.this, currentBytes));
                    break;
            }
        }
    };

    private long startBytes = 0L;

    private long currentBytes = 0L;

    private Timer bytesTimer;
    private TimerTask bytesTimerTask;

    private boolean byteTimerOn = false;

    /**
     * Measures bytes received by the whole device since the start, refreshed every 5 s from a
     * timer thread via handler.
     */
    protected void traceStart() {
        startBytes = TrafficStats.getTotalRxBytes();
        bytesTimer = new Timer();
        bytesTimerTask = new TimerTask() {
            @Override
            public void run() {
                currentBytes = TrafficStats.getTotalRxBytes() - startBytes;
                handler.obtainMessage(MSG_SET_TEXT).sendToTarget();
            }
        };
        bytesTimer.schedule(bytesTimerTask, 0, 5000);
    }

    /**
     * Safe to call repeatedly; both timer references are nulled after cancelling.
     */
    protected void traceClear() {
        speedDesc.setText("");
        speedWidth.setText("");
        if (bytesTimer != null) {
            bytesTimer.cancel();
            bytesTimer = null;
        }
        if (bytesTimerTask != null) {
            bytesTimerTask.cancel();
            bytesTimerTask = null;
        }
    }

    public void toUserActivity(View v) {
        toActivity(UserActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void checkSpeedSuccess(JSONObject message) {
        // Second stage: bar to 50 while the speed-up request runs.
        progressTo(50);
        speedPresenter.speedUp();
    }

    @Override
    public void speedUpSuccess(JSONObject message) {
        // Binds the service before parsing, so it stays bound even if parsing fails.
        startService();
        try {
            String bandwidths = message.getString("bandwidths");
            // The second comma-separated value is the new bandwidth; with fewer than two values
            // the exception is caught and the bar stays at 50.
            String[] bwidths = bandwidths.split(",");
            bwidth = bwidths[1];
            speedWidth.setText("当前宽带已提速到：" + bwidths[1] + "M");

            progressTo(100);
        } catch (Exception e) {

        }
    }

    @Override
    public void speedError(String err) {
        progressClear();

        // Text after the first # is shown; without a # a generic retry message is used.
        int indexOf = err.indexOf("#");
        String message = "提速错误,请重试";
        if (indexOf != -1) {
            message = err.substring(indexOf + 1);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void speedStopSuccess(String message) {
        progressClear();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        stopService();
    }

    @Override
    public void speedStopError(String err) {

    }

    /**
     * The client must connect before the view action starts; onStop ends it before disconnecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Index Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.garrolin.apps.gsds/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Index Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.garrolin.apps.gsds/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
