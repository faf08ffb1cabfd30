/*
 * Receives payment results from the WeChat SDK. onCreate and onNewIntent pass the launching intent
 * to the SDK, which calls back onResp. A successful payment reveals a message on the order screen,
 * while a failure or a cancel shows a toast and returns to RechargeActivity.
 */
package com.garrolin.apps.gsds.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garrolin.apps.gsds.BaseActivity;
import com.garrolin.apps.gsds.Constants;
import com.garrolin.apps.gsds.R;
import com.garrolin.apps.gsds.RechargeActivity;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private TextView msgField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        msgField = (TextView) findViewById(R.id.msgField);

		api = WXAPIFactory.createWXAPI(this, "GSDS");
        api.registerApp(Constants.WX_APP_ID);

        api.handleIntent(getIntent(), this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the intent just delivered.
		setIntent(intent);
        api.handleIntent(intent, this);
	}


	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		// 5: pay response
		if (resp.getType() == 5) {
			// Error codes other than the three listed fall through with no visible effect.
			switch (resp.errCode) {
				case 0: //支付成功
					msgField.setVisibility(View.VISIBLE);
					break;
				case -1: //支付失败
				case -2: //用户取消
					Toast.makeText(this, "支付失败或者您取消了支付，重新试试？", Toast.LENGTH_LONG).show();
					Intent intent = new Intent(this, RechargeActivity.class);
					startActivity(intent);
					// Finishing removes this screen, so going back from the recharge screen does
					// not land on it.
					finish();
					break;
			}
		}
	}
}
