/*
 * Fetches payment options and places orders on background threads, handing each parsed JSON reply
 * or error text to the IRecharge view through a Handler. Both calls expect the same reply shape:
 * an id field where 1 means success, and a msg field. On success the whole reply object goes to
 * the view; otherwise msg is passed on as text. The calls may come in any order, and each runs on
 * its own new thread.
 */
package com.garrolin.apps.gsds.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.garrolin.apps.gsds.activity.iview.IRecharge;
import com.garrolin.apps.gsds.services.HttpUtil;

import org.json.JSONObject;

public class RechargePresenter {
    private IRecharge view;
    private Context context;
    private OkHttpClient client;
    private static final int MSG_GET_PAYMENTS_SUCCESS = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_ORDER_SUCCESS = 3;

    public RechargePresenter(IRecharge view){
        this.view = view;
        if(view instanceof Context){
            this.context = (Context) view;
        }
        this.client = HttpUtil.getInstance().getClient();
    }

    /**
     * Runs on the looper of the constructing thread; the success codes cast obj back to the
     * JSONObject the worker posted.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_GET_PAYMENTS_SUCCESS:
                    view.paymentsSuccess((JSONObject)msg.obj);
                    break;
                case MSG_ERROR:
                    view.rechargeError(msg.obj.toString());
                    break;
                case MSG_ORDER_SUCCESS:
                    view.orderSuccess((JSONObject)msg.obj);
                    break;
            }
        }
    };


    public void getPaymentObject(){
        // A plain GET with no user data and no form body.
        final Request request = new Request.Builder().url(
                "http://gs.portal.example/index.php/wap/getpayobjects/60005")
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject jo = new JSONObject(response.body().string());
                    String id = jo.getString("id");
                    // msg is read before id is checked, so a reply without msg lands in the catch
                    // block even when id is 1.
                    String msg = jo.getString("msg");
                    if(id.equals("1")){
                        handler.obtainMessage(MSG_GET_PAYMENTS_SUCCESS,jo).sendToTarget();
                    }else{
                        handler.obtainMessage(MSG_ERROR,msg).sendToTarget();
                    }
                }catch (Exception e){
                    // Parse failures and missing keys are caught here too, so they surface as the
                    // same network message.
                    handler.obtainMessage(MSG_ERROR,"网络连接错误， 请稍后再试").sendToTarget();
                }
            }
        }).start();
    }

    public void order(String eid, String sms, String payObject, String productId, String paymentMethod, String username){

        // All six arguments go out unchecked as form fields.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("eid",eid)
                .add("sms", sms)
                .add("pay_object",payObject)
                .add("product_id",productId)
                .add("payment_method",paymentMethod)
                .add("username",username)
                .build();
        final Request request = new Request.Builder().url("http://gs.portal.example/index.php/wap/wxpay/")
                .post(requestBody).build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    // Example: a reply with id 1 delivers the full object to orderSuccess; any
                    // other id delivers its msg text to rechargeError.
                    JSONObject jo = new JSONObject(response.body().string());
                    // The reply is logged on every parsed call, success or not, under the error
                    // tag.
                    Log.e("error",jo.toString());
                    String id = jo.getString("id");
                    String msg = jo.getString("msg");
                    if(id.equals("1")){
                        handler.obtainMessage(MSG_ORDER_SUCCESS,jo).sendToTarget();
                    }else{
                        handler.obtainMessage(MSG_ERROR,msg).sendToTarget();
                    }
                } catch (Exception e) {
                    handler.obtainMessage(MSG_ERROR,"网络连接错误， 请稍后再试").sendToTarget();
                }
            }
        }).start();
    }
}
