/*
 * Logs a user in on a background thread. On success it copies the returned account fields and the
 * typed password into the preference-backed user model before telling the view. The Handler turns
 * the worker's message into loginSuccess with the account name, or loginFail with text. The
 * accessor methods read the same model, so after a successful login they return the saved values.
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
import com.garrolin.apps.gsds.activity.iview.IUserLoginView;
import com.garrolin.apps.gsds.model.IUserModel;
import com.garrolin.apps.gsds.model.UserModelImpl;
import com.garrolin.apps.gsds.services.HttpUtil;

import org.json.JSONObject;

public class UserLoginPresenter {
    private IUserLoginView view;
    private IUserModel model;

    /**
     * Static, so every instance shares it, and each constructor reassigns it.
     */
    private static OkHttpClient client;

    public static final int MSG_LOGIN_SUCCESS = 1;
    public static final int MSG_ERROR = 2;

    public UserLoginPresenter(IUserLoginView view) {
        this.view = view;
        if (this.view instanceof Context) {
            // Only a view that is a Context gets a preference-backed model.
            this.model = new UserModelImpl((Context) this.view);
        }
        client = HttpUtil.getInstance().getClient();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                    view.loginSuccess(msg.obj.toString());
                    break;
                case MSG_ERROR:
                    view.loginFail(msg.obj.toString());
                    break;
            }
        }
    };


    public void login(final String username, final String password) {
        String url = "http://gs.portal.example/index.php/memberpanel/login/";
        RequestBody body = new FormEncodingBuilder()
                .add("username", username)
                .add("password", password)
                .build();
        final Request request = new Request.Builder().url(url).post(body).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject jo = new JSONObject(response.body().string());
                    String id = jo.getString("id");
                    String msg = jo.getString("msg");
                    // Only id 1 is success; then msg is an object of account fields rather than
                    // text.
                    if (id.equals("1")) {
                        JSONObject resultData = jo.getJSONObject("msg");
                        String uname = resultData.getString("acct");
                        // An empty acct falls back to the typed name: with acct "" and username
                        // u1, u1 is stored and reported.
                        if (uname.equals("")) {
                            uname = username;
                        }
                        model.getUser().setUserName(uname);
                        model.getUser().setPassword(password);
                        model.getUser().setUserid(resultData.getString("userid"));
                        model.getUser().setVipTime(resultData.getString("VipExpireTime"));
                        model.getUser().setVipExpireTimeAll(resultData.getString("VipExpireTimeAll"));
                        model.getUser().setIp(resultData.getString("client_ip"));
                        model.getUser().setIsp(resultData.getString("isp_name"));
                        // Saved before success is posted, so the view's callback runs after the
                        // new values are committed.
                        model.save();
                        handler.obtainMessage(MSG_LOGIN_SUCCESS, uname).sendToTarget();
                    } else {
                        handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                    }
                } catch (Exception e) {
                    // Also catches JSON errors such as a missing acct or userid, which are then
                    // reported as network failures.
                    handler.obtainMessage(MSG_ERROR, "网络连接错误，请稍后再试").sendToTarget();
                }
            }
        }).start();
    }

    public String getUserName(){
        return model.getUser().getUserName();
    }

    public String getPassword(){
        return model.getUser().getPassword();
    }

    /**
     * Answers from the model loaded at construction or updated by a login on this presenter.
     */
    public boolean hasUsernameAndPassword(){
        return model.hasUsernameAndPassword();
    }
}
