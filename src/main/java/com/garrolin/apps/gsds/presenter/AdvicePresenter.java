/*
 * Sends a login and feedback submissions to a server on background threads, using the shared HTTP
 * client and the stored credentials. loginToCS sends a GET that carries the username and password
 * in the path, and advice posts feedback text with the same credentials. Worker threads never call
 * the view directly. They post a message whose what code picks the IAdvice callback and whose obj
 * is the text to show, and the Handler delivers it.
 */
package com.garrolin.apps.gsds.presenter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.garrolin.apps.gsds.activity.iview.IAdvice;
import com.garrolin.apps.gsds.model.UserModelImpl;
import com.garrolin.apps.gsds.services.HttpUtil;

public class AdvicePresenter {
    private IAdvice view;
    private Context context;
    private OkHttpClient client;
    /**
     * Snapshot of the stored user taken at construction; a login saved later by another model
     * isn't seen here.
     */
    private UserModelImpl userModel;

    /**
     * Message codes read by the handler; each maps to exactly one view callback.
     */
    private static final int MSG_LOGIN_SUCCESS = 1;
    private static final int MSG_ADVICE_SUCCESS = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_LOGIN_ERROR = 4;

    public AdvicePresenter(IAdvice view){
        this.view = view;
        // Only a view that is also a Context supplies the preferences the user model reads.
        if (view instanceof Context) {
            this.context = (Context) view;
        }
        this.client = HttpUtil.getInstance().getClient();
        this.userModel = new UserModelImpl(context);
    }

    /**
     * Built while the presenter is constructed, so its messages run on the looper of the thread
     * that built it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_LOGIN_SUCCESS:
                    view.adviceLoginSuccess(msg.obj.toString());
                    break;
                case MSG_ADVICE_SUCCESS:
                    view.adviceSuccess(msg.obj.toString());
                    break;
                case MSG_ERROR:
                    view.adviceError(msg.obj.toString());
                    break;
                case MSG_LOGIN_ERROR:
                    view.adviceLoginError(msg.obj.toString());
                    break;
            }
        }
    };

    public void loginToCS(){
        String url = "http://cs.helpdesk.example/index.php/user/newsetUserInfo/";
        // Uri.encode also escapes the slash, so a password like a/b becomes a%2Fb and stays one
        // path segment.
        url += Uri.encode(userModel.getUser().getUserName())+"/"+Uri.encode(userModel.getUser().getPassword());
        final Request request = new Request.Builder().url(url)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    String r = response.body().string();
                    // a successful login answers with a page containing a script
                    if(r.indexOf("script") != -1){
                        handler.obtainMessage(MSG_LOGIN_SUCCESS,"登录客服系统成功").sendToTarget();
                    }else{
                        handler.obtainMessage(MSG_LOGIN_ERROR,"登录客服系统失败, 请稍后再试").sendToTarget();
                    }
                } catch (Exception e) {
                    // Any exception, from the call or from reading the body, ends as a login error
                    // with a fixed message.
                    handler.obtainMessage(MSG_LOGIN_ERROR,"网络连接错误，请稍后再试").sendToTarget();

                }
            }
        }).start();
    }

    public void advice(String content, String qq){
        String url = "http://cs.helpdesk.example/index.php/newthread/newsaveThread/";
        // The qq argument travels in the email field; the credentials come from the stored user,
        // not from the caller.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("content", content)
                .add("email",qq)
                .add("userid",userModel.getUser().getUserName())
                .add("pwd",userModel.getUser().getPassword())
                .build();
        final Request request = new Request.Builder().url(url).post(requestBody)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    String s = response.body().string();
                    // Only a body of exactly 1 counts as success. Any other body, even 1 followed
                    // by a newline, is shown to the user as the error text.
                    if(s.equals("1")){
                        handler.obtainMessage(MSG_ADVICE_SUCCESS,"提交成功, 感谢您的意见或建议").sendToTarget();
                    }else{
                        handler.obtainMessage(MSG_ERROR,s).sendToTarget();
                    }
                } catch (Exception e) {
                    handler.obtainMessage(MSG_ERROR,"网络连接错误，请稍后再试").sendToTarget();
                }
            }
        }).start();
    }
}
