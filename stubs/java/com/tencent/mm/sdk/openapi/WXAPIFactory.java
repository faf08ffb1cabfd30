// Stand-in for the WeChat SDK (not served by any registry here). WeChat Pay is billing, so no
// payment is made: the stand-in plays WeChat's part by opening the app's wxapi.WXPayEntryActivity
// with a pay response for the request's app id and prepay order, as WeChat returns to the app,
// and that response is unpaid (errCode -2, cancelled) unless a test's own call sets another with
// answerPayWith.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public final class WXAPIFactory {
    private static final int TYPE_PAY = 5;
    private static final String EXTRA_TYPE = "wxapi_resp_type";
    private static final String EXTRA_ERR_CODE = "wxapi_resp_err_code";
    public static final String EXTRA_APP_ID = "wxapi_app_id";
    public static final String EXTRA_PREPAY_ID = "wxapi_prepay_id";

    private static int payErrCode = -2;

    private WXAPIFactory() {
    }

    /** For tests: the error code that WeChat answers the next pay requests with. */
    public static void answerPayWith(int errCode) {
        payErrCode = errCode;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true here. The SDK registers with the installed WeChat app.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Only pay requests are answered. Anything else gives false without reaching
                // WeChat.
                if (!(req instanceof PayReq)) {
                    return false;
                }
                Intent intent = new Intent();
                intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_TYPE, TYPE_PAY);
                intent.putExtra(EXTRA_ERR_CODE, payErrCode);
                intent.putExtra(EXTRA_APP_ID, ((PayReq) req).appId);
                intent.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                handler.onResp(new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0),
                        intent.getIntExtra(EXTRA_ERR_CODE, -1)));
                return true;
            }
        };
    }
}
