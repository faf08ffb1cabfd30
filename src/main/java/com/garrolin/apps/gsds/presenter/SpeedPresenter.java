/*
 * Drives a bandwidth boost for the stored user through three calls. checkSpeed looks up the user's
 * bandwidth info and saves its Bandwidth_Id, speedUp posts that id with the credentials, and
 * speedStop posts the stored channel id. Each call runs its request on a new thread and reports
 * back through a Handler that picks the ISpeed callback from the message code. speedUp reads the
 * band id from this presenter's user model, so checkSpeed should finish first. Otherwise speedUp
 * sends whatever was stored when the presenter was built, or an empty string.
 */
package com.garrolin.apps.gsds.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.garrolin.apps.gsds.activity.iview.ISpeed;
import com.garrolin.apps.gsds.model.UserModelImpl;
import com.garrolin.apps.gsds.services.HttpUtil;

import org.json.JSONObject;

public class SpeedPresenter {

    private ISpeed view;
    private OkHttpClient client;
    private Context context;
    /**
     * Loaded from preferences at construction and updated in place by checkSpeed from its worker
     * thread.
     */
    private UserModelImpl userModel;
    private static final int MSG_CHECKSPEED_SUCCESS = 1;
    private static final int MSG_SPEEDUP_SUCCESS = 2;
    private static final int MSG_SPEEDSTOP_SUCCESS = 3;
    private static final int MSG_ERROR = 4;
    private static final int MSG_SPEEDSTOP_ERROR = 5;

    /**
     * This field initializer runs before the constructor body, binding the handler to the
     * constructing thread's looper.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CHECKSPEED_SUCCESS:
                    view.checkSpeedSuccess((JSONObject)msg.obj);
                    break;
                case MSG_SPEEDUP_SUCCESS:
                    view.speedUpSuccess((JSONObject)msg.obj);
                    break;
                case MSG_SPEEDSTOP_SUCCESS:
                    view.speedStopSuccess(msg.obj.toString());
                    break;
                case MSG_ERROR:
                    view.speedError(msg.obj.toString());
                    break;
                case MSG_SPEEDSTOP_ERROR:
                    view.speedStopError(msg.obj.toString());
                    break;
            }
        }
    };

    public SpeedPresenter(ISpeed view){
        this.view = view;
        this.client = HttpUtil.getInstance().getClient();
        if (view instanceof Context) {
            this.context = (Context) this.view;
        }
        this.userModel = new UserModelImpl(this.context);
    }

    public void checkSpeed(){
        // The stored user id is appended as the last path segment; an empty id leaves just the
        // endpoint path.
        String url = "http://gs.portal.example/index.php/memberpanel/getBindWidthInfo/" + userModel.getUser().getUserid();
        final Request request = new Request.Builder().url(url).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject jo = new JSONObject(response.body().string());
                    if (jo.getString("id").equals("1")) {
                        // On success msg holds an object, not text. Its Bandwidth_Id is saved to
                        // preferences before the view is told, so a following speedUp sees it.
                        JSONObject data = jo.getJSONObject("msg");
                        String bandId = data.getString("Bandwidth_Id");
                        userModel.getUser().setBandId(bandId);
                        userModel.save();
                        handler.obtainMessage(MSG_CHECKSPEED_SUCCESS, data).sendToTarget();
                    } else {
                        // On failure the same msg key holds the error text shown to the user.
                        String msg = jo.getString("msg");
                        handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                    }
                }catch (Exception e){
                    handler.obtainMessage(MSG_ERROR,"网络连接错误，请稍后再试").sendToTarget();
                }
            }
        }).start();
    }

    public void speedUp(){
        // client_type is always android; bandwidth is the id saved by the last checkSpeed on this
        // presenter.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("username",userModel.getUser().getUserName())
                .add("password", userModel.getUser().getPassword())
                .add("bandwidth",userModel.getUser().getBandId())
                .add("client_type","android")
                .build();
        final Request request = new Request.Builder()
                .url("http://gs.portal.example/index.php/memberpanel/speedUp/")
                .post(requestBody).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject jo = new JSONObject(response.body().string());
                    if(jo.getString("id").equals("1")){
                        JSONObject data = jo.getJSONObject("msg");
                        handler.obtainMessage(MSG_SPEEDUP_SUCCESS, data).sendToTarget();
                        // Returning here stops the error message below from also being sent.
                        return;
                    }
                    // A reply whose id isn't 1 is reported through speedError with the server's
                    // msg text.
                    String msg = jo.getString("msg");
                    handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                }catch (Exception e){
                    handler.obtainMessage(MSG_ERROR,"网络出错，请稍后再试").sendToTarget();
                }

            }
        }).start();
    }

    public void speedStop(){
        String url = "http://gs.portal.example/index.php/memberpanel/speedEnd/";
        // channel_id comes from the stored user; this presenter never sets it, so it holds
        // whatever preferences had at construction.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("channel_id",userModel.getUser().getChannelId())
                .add("username",userModel.getUser().getUserName())
                .add("password", userModel.getUser().getPassword())
                .build();
        final Request request = new Request.Builder().url(url).post(requestBody).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // the response is not inspected; any completed call counts as stopped
                    client.newCall(request).execute().body().close();
                    handler.obtainMessage(MSG_SPEEDSTOP_SUCCESS,"停止提速成功").sendToTarget();
                }catch (Exception e){
                    // Stop failures use the general speedError callback, not speedStopError.
                    handler.obtainMessage(MSG_ERROR,"网络出错，请稍后再试").sendToTarget();
                }
            }
        }).start();
    }
}
