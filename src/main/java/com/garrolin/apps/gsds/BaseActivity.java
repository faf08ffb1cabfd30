/*
 * Shared base for the app's activities: onCreate calls init, which passes this activity to the
 * UserManager singleton, caches its user and requests the HttpUtil client. It offers subclasses
 * navigation helpers, a Wi-Fi check and a double-press exit. showLoading, hideLoading, error,
 * wifiConnected and wifiDisconnected have empty bodies for subclasses to override. The handler
 * routes MSG_ERROR messages to error. preActivity and indexActivity are static, so every instance
 * shares them.
 */
package com.garrolin.apps.gsds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.garrolin.apps.gsds.services.HttpUtil;
import com.garrolin.apps.gsds.services.UserManager;
import com.garrolin.apps.gsds.services.Utils;
import com.garrolin.apps.gsds.vo.User;

import java.util.List;

/**
 * 基础Activity
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * 错误消息
     */
    public static final int MSG_ERROR = 0;

    /**
     * 加速第一步骤加载完毕
     */
    public static final int MSG_SPEEDUP_STEP_1_SUCCESS = 1;

    /**
     * 加速加载完毕
     */
    public static final int MSG_SPEEDUP_SUCCESS = 2;

    /**
     * 加速错误
     */
    public static final int MSG_SPEEDUP_ERROR = 3;

    /**
     * 停止加速成功
     */
    public static final int MSG_SPEEDSTOP_SUCCESS = 4;

    /**
     * 登陆成功
     */
    public static final int MSG_LOGIN_SUCCESS = 5;

    /**
     * 登陆失败
     */
    public static final int MSG_LOGIN_ERROR = 6;

    /**
     * 用户管理器
     */
    protected UserManager userManager;

    /**
     * 唯一的Handler
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_ERROR is handled. msg.obj must be non-null, because toString is called on
            // it. Other codes are ignored.
            switch (msg.what) {
                case MSG_ERROR:
                    error(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 活动列表
     */
    protected List<Activity> activityList;

    public static Activity preActivity;

    public static IndexActivity indexActivity;

    /**
     * 用户
     */
    protected User user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs inside super.onCreate, so in a subclass it finishes before that subclass sets
        // its layout.
        init();
    }

    @Deprecated
    private boolean isConnected(Context context) {
        // True if a network of any type reports CONNECTED. False when the manager or the list is
        // null.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 初始化
     */
    protected void init() {
        userManager = UserManager.getInstance();
        userManager.setContext(this);
        user = userManager.getUser();

        try{
            // Any exception here is swallowed, so init still completes.
            HttpUtil.getInstance().getClient();
        }catch(Exception e){

        }
    }

    protected void showLoading() {

    }

    protected void hideLoading() {

    }

    public void back(View view) {
        finish();
    }

    protected void error(String errorMsg) {

    }

    protected void toActivity(Class targetActivityClass) {
        Intent intent = new Intent(this, targetActivityClass);
        startActivity(intent);
    }

    protected void toActivityAndFinish(Class targetActivityClass) {
        toActivity(targetActivityClass);
        finish();
    }

    protected void wifiConnected() {

    }

    protected void wifiDisconnected() {

    }

    protected boolean checkWifi() {

        // Only Wi-Fi counts, so a device on mobile data alone gets the error toast and false.
        boolean isConnected = isWifiConnected(this);
        if (!isConnected) {
            Utils.getToast(this, "网络连接错误，请稍后再试").show();
        }

        return isConnected;

    }

    protected static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // A null info means no Wi-Fi interface, which is treated as disconnected.
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    protected void toIndex()
    {
        // Starts IndexActivity, then finishes this one so it leaves the back stack.
        Intent intent = new Intent(this, IndexActivity.class);
        startActivity(intent);

        this.finish();

    }

    /**
     * Starts at 0, so the first exit() call always shows the toast.
     */
    private long exitTime = 0;

    public void exit() {
        // A press at time t shows the toast and sets exitTime to t. A press at t+1500 is within
        // 2000 ms, so it finishes and calls System.exit(0). A press at t+2500 shows the toast
        // again and resets the timer.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出光速大师",
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

}
