/*
 * Lets the user buy a recharge through WeChat pay. onCreate asks RechargePresenter for payment
 * data while onStart shows a spinner; paymentsSuccess stores the option arrays, filters payment
 * objects for the current carrier and fills the buttons. The carrier and period dialogs update
 * smsIndex, currentIndex and the filtered payments array, and pay sends an order built from those
 * selections. orderSuccess passes the signed server fields to the WeChat API and finishes, while
 * rechargeError hides the spinner, shows the message and finishes.
 */
package com.garrolin.apps.gsds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garrolin.apps.gsds.activity.iview.IRecharge;
import com.garrolin.apps.gsds.presenter.RechargePresenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements IRecharge{

    private static final int MSG_ERROR = 0;
    private static final int MSG_GET_SUCCESS = 1;
    private static final int MSG_ORDER_SUCCESS = 2;

    private TextView usernameField;
    private ProgressDialog progress;

    /**
     * currentIndex indexes the filtered payments and resets to 0 on a carrier change; smsIndex
     * indexes payment_products; pmIndex indexes payment_methods, starts at 0 and
     * selectPaymentMethod leaves it unchanged.
     */
    private int currentIndex = 0;
    private int smsIndex = 0;
    private int pmIndex = 0;

    private JSONArray payment_objects;
    private JSONArray payment_methods;
    private JSONArray payment_products;
    // 当前smsIndex所对应的payments
    private JSONArray payments;
    private String eid;
    private RechargePresenter rechargePresenter;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        usernameField = (TextView)findViewById(R.id.usernameField);
        usernameField.setText(super.user.getUserName());
        rechargePresenter = new RechargePresenter(this);
        // The answer arrives in paymentsSuccess or rechargeError; until then the arrays below are
        // null.
        rechargePresenter.getPaymentObject();

    }
    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is created here, so pay, orderSuccess and rechargeError rely on onStart
        // having run first.
        progress = new ProgressDialog(this);
        progress.setMessage("载入中，请稍后...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
    }

    @Override
    protected void onDestroy() {
        if(progress != null) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Orders with eid, the carrier name at smsIndex, the chosen payment object's id and
     * product_id, the method id at pmIndex and the username; any exception while building it is
     * caught silently.
     */
    public void pay(View view) {
        if(checkWifi()) {
            progress.setMessage("下单中，请稍后...");
            progress.show();
            try {
                JSONObject po = payments.getJSONObject(currentIndex);
                rechargePresenter.order(eid, payment_products.getString(smsIndex), po.getString("id"), po.getString("product_id"), payment_methods.getJSONObject(pmIndex).getString("id"), user.getUserName());
            } catch(Exception e) {

            }

        }
    }

    /**
     * Fills the request from server fields plus the app id and sends it through api, which
     * paymentsSuccess creates, then finishes this screen.
     */
    private void wxPay(String partnerId,String prepayId,String pack,String nonceStr,String timeStamp,String sign) {
        PayReq req = new PayReq();
        req.partnerId = partnerId;          //商家id
        req.prepayId = prepayId;          //预支付订单
        req.packageValue = pack;
        req.nonceStr = nonceStr;         //随机数
        req.timeStamp = timeStamp;        //时间戳
        req.sign = sign;                  //签名
        req.appId = Constants.WX_APP_ID;
        api.sendReq(req);
        this.finish();
    }



    @Override
    public void orderSuccess(JSONObject data) {
        progress.hide();
        Toast.makeText(this, "请在微信中完成支付", Toast.LENGTH_SHORT).show();
        try {
            // Reads the keys partnerid, prepayid, package, noncestr, timestamp and sign; a missing
            // key throws before wxPay, so no request is sent and the screen stays open.
            wxPay(data.getString("partnerid"), data.getString("prepayid"), data.getString("package"), data.getString("noncestr"), data.getString("timestamp"), data.getString("sign"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear filter that keeps order: for payment objects with product_id 18, 19, 18 and id 18 it
     * returns the first and third; no match gives an empty array.
     */
    protected JSONArray getPaymentsById(int id) throws JSONException {
        JSONArray payments = new JSONArray();
        for (int i = 0; i < payment_objects.length(); i++) {
            JSONObject tempP = payment_objects.getJSONObject(i);
            if(tempP.getInt("product_id") == id) {
                payments.put(tempP);
            }
        }
        return payments;
    }
    @Override
    public void paymentsSuccess(JSONObject data) {
        try {
            // The WeChat API is created and registered once, on the first successful load.
            if(api == null) {
                api = WXAPIFactory.createWXAPI(this, "GSDS");
                api.registerApp(Constants.WX_APP_ID);
            }
            payment_objects = data.getJSONArray("po");
            payment_methods = data.getJSONArray("pm");
            payment_products = data.getJSONArray("sms");
            eid = data.getString("eid");
            // Order matters: selectSms fills payments, which selectPaymentObject then reads.
            selectSms(smsIndex);
            selectPaymentObject(currentIndex);
            Button paymentmethod = (Button)findViewById(R.id.paymentmethod);
            JSONObject pm = payment_methods.getJSONObject(pmIndex);
            paymentmethod.setText(pm.getString("name"));
            // Only the method with id "wx" gets an icon; any other method shows text only.
            if(pm.getString("id").equals("wx")) {
                Drawable drawable = getResources().getDrawable(R.drawable.wx);
                // setCompoundDrawables draws with the drawable's existing bounds, so they must be
                // set first or nothing sensible appears.
                drawable.setBounds(10, 0, 58, 48);
                paymentmethod.setCompoundDrawables(drawable, null, null, null);
            }
            Button paymentobject = (Button)findViewById(R.id.paymentobject);
            Button paymentproduct = (Button)findViewById(R.id.paymentproduct);
            Drawable drawable = getResources().getDrawable(R.drawable.more);
            drawable.setBounds(0, 0, 48, 48);
            paymentobject.setCompoundDrawables(null, null, drawable, null);
            paymentproduct.setCompoundDrawables(null, null, drawable, null);
            // Reached only if every step above succeeds; an exception skips it and is swallowed.
            progress.hide();
        } catch(Exception e) {

        }

    }

    /**
     * Lists carrier names; if a read fails the loop stops and the remaining entries stay null.
     */
    public void selectSms(View v) {
        int len = payment_products.length();
        String[] items = new String[len];
        for (int i = 0; i < len; i++) {
            try {
                items[i] = payment_products.getString(i);
            } catch (JSONException e) {
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择运营商");
        builder.setSingleChoiceItems(items, smsIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Picking the same carrier only dismisses; a new one refilters payments and resets
                // currentIndex to 0, since the old index may not exist in the new list.
                if(smsIndex != which) {
                    smsIndex = which;
                    selectSms(smsIndex);
                    currentIndex = 0;
                    selectPaymentObject(currentIndex);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    protected void selectSms(int index) {
        try {
            TextView paymentproduct = (TextView)findViewById(R.id.paymentproduct);
            // 按运营商下标选择对应的产品id
            int smsId = 18;
            // Index 0 maps to 18 and 1 to 19; any other index keeps the default 18.
            if(index == 0) {
                smsId = 18;
            } else if(index == 1) {
                smsId = 19;
            }
            payments = getPaymentsById(smsId);
            // payments is already replaced before this label is set, so a failure here still
            // leaves the new filter in place.
            paymentproduct.setText(payment_products.getString(index));
        } catch(JSONException e) {

        }
    }
    protected void selectPaymentObject(int index) {
        try {
            TextView paymentobject = (TextView)findViewById(R.id.paymentobject);
            // An index past the end of payments throws JSONException, which is caught and leaves
            // the label unchanged.
            paymentobject.setText(payments.getJSONObject(index).getString("desc"));
        } catch(JSONException e) {

        }
    }
    /**
     * Lists the desc of each filtered payment object, with the current selection preselected.
     */
    public void selectPayments(View v) {
        int len = payments.length();
        String[] items = new String[len];
        for (int i = 0; i < len; i++) {
            try {
                items[i] = payments.getJSONObject(i).getString("desc");
            } catch (JSONException e) {
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择充值时间");
        builder.setSingleChoiceItems(items, currentIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(currentIndex != which) {
                    currentIndex = which;
                    selectPaymentObject(currentIndex);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    public void selectPaymentMethod(View v) {

    }

    @Override
    public void rechargeError(String msg) {
        progress.hide();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        this.finish();
    }
}
