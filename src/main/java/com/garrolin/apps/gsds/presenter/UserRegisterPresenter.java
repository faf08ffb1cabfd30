/*
 * Registers a new account by posting the username and password as a form on a background thread,
 * then reports the outcome to the view through a Handler. On a success reply the credentials are
 * written into the user model and saved before the view is told. The model is built from the view
 * only when the view is also a Context, and the two getters read through that model's user.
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
import com.garrolin.apps.gsds.activity.iview.IUserRegisterView;
import com.garrolin.apps.gsds.model.IUserModel;
import com.garrolin.apps.gsds.model.UserModelImpl;
import com.garrolin.apps.gsds.services.HttpUtil;

import org.json.JSONObject;

public class UserRegisterPresenter {
    private static final int MSG_REGISTER_SUCCESS = 1;
    private static final int MSG_ERROR = 2;
    private IUserRegisterView view;
    private IUserModel model;
    /**
     * Static, so every instance shares one client, and each constructor call reassigns it from
     * HttpUtil.
     */
    private static OkHttpClient client;

    public UserRegisterPresenter(IUserRegisterView view) {
        this.view = view;
        if (view instanceof Context) {
            this.model = new UserModelImpl((Context) view);
        }
        this.client = HttpUtil.getInstance().getClient();
    }

    public String getUserName() {
        return this.model.getUser().getUserName();
    }

    public String getPassword() {
        return this.model.getUser().getPassword();
    }

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the presenter; the worker thread posts here so that view callbacks happen on that
     * thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_SUCCESS:
                    view.registerSuccess(msg.obj.toString());
                    break;
                case MSG_ERROR:
                    view.registerFail(msg.obj.toString());
                    break;
            }
        }
    };

    public void register(final String username, final String password) {
        String url = "http://gs.speedmaster.example/index.php/wap/register/";

        RequestBody body = new FormEncodingBuilder()
                .add("username", username)
                .add("password", password)
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // The blocking execute call has to stay off the calling thread, so the request runs on a
        // new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject jo = new JSONObject(response.body().string());
                    String id = jo.getString("id");
                    String msg = jo.getString("msg");
                    // The server's id field decides the outcome: "1" saves the credentials and
                    // posts a fixed success text, and any other value posts the server's msg text
                    // to registerFail.
                    if (id.equals("1")) {
                        model.getUser().setUserName(username);
                        model.getUser().setPassword(password);
                        model.save();
                        handler.obtainMessage(MSG_REGISTER_SUCCESS, "注册成功").sendToTarget();
                    } else {
                        handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any failure, such as a network error, a body that is not JSON, or a missing
                    // id or msg key, is reported as the same connection error text.
                    handler.obtainMessage(MSG_ERROR, "网络连接错误，请稍后再试").sendToTarget();
                }
            }
        }).start();
    }
}
