/*
 * Tests the recharge screen, the pay result screen and the feedback screen under Robolectric with
 * Host's local server. Each test sets answers by path, builds the activity, then waits on the main
 * looper for answers that arrive on other threads. It checks button texts, list dialogs, toasts,
 * the recorded form bodies and the next started intent. setUp restarts Host and stores alice and
 * secret in "USER", which these screens read for their requests.
 */
package com.garrolin.apps.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.garrolin.apps.gsds.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * One payment method, two carriers under "sms", and three pay objects. Objects 31 and 32 carry
     * product_id 18 and object 41 carries 19. The test expects the second carrier to leave only
     * object 41, sent as pay_object=41&product_id=19.
     */
    static final String PAY_OBJECTS = "{\"id\":\"1\",\"msg\":\"\",\"eid\":\"60005\",\"sms\":[\"中国电信\",\"北京联通\"],"
            + "\"pm\":[{\"id\":\"wx\",\"name\":\"微信支付\"}],\"po\":[{\"id\":\"31\",\"product_id\":18,\"desc\":\"电信1月\"},"
            + "{\"id\":\"32\",\"product_id\":18,\"desc\":\"电信3月\"},{\"id\":\"41\",\"product_id\":19,\"desc\":\"联通1月\"}]}";

    @Before
    public void setUp() throws Exception {
        Host.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("USER", 0).edit()
                .putString("username", "alice").putString("password", "secret").commit();
    }

    private static String text(RechargeActivity recharge, int id) {
        return ((Button) recharge.findViewById(id)).getText().toString();
    }

    @Test
    public void rechargeListsTheCarriersDurationsThenOrdersAndHandsThePrepayToWechat() {
        // The eid 60005 is part of the path here, comes back in the answer, and is sent again as
        // eid in the order request.
        Host.answers.put("wap/getpayobjects/60005", PAY_OBJECTS);
        Host.answers.put("wap/wxpay/", "{\"id\":\"1\",\"msg\":\"\",\"partnerid\":\"p\",\"prepayid\":\"wx42\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // The buttons are filled only after the answer lands, so the test waits on the method text
        // before reading any of them.
        Host.waitUntil(() -> "微信支付".equals(text(recharge, R.id.paymentmethod)));
        assertEquals("中国电信", text(recharge, R.id.paymentproduct));
        assertEquals("电信1月", text(recharge, R.id.paymentobject));
        // Index 0 of getCompoundDrawables is the left drawable, so the method button must show an
        // icon.
        assertNotNull(((Button) recharge.findViewById(R.id.paymentmethod)).getCompoundDrawables()[0]);

        Host.tap(recharge, R.id.paymentproduct);
        Host.tap(recharge, "北京联通");
        assertEquals("北京联通", text(recharge, R.id.paymentproduct));
        assertEquals("联通1月", text(recharge, R.id.paymentobject));
        Host.tap(recharge, R.id.paymentobject);
        // After switching carriers, the object dialog lists a single entry, the one whose
        // product_id matches.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        Host.tap(recharge, "联通1月");

        Host.tap(recharge, "立即支付");
        Host.waitUntil(recharge::isFinishing);
        assertEquals("请在微信中完成支付", ShadowToast.getTextOfLatestToast());
        // Host decodes the form before recording it, so the carrier name appears unescaped; the
        // fields are matched in this exact order.
        assertTrue(Host.requests.contains("wap/wxpay/?eid=60005&sms=北京联通&pay_object=41&product_id=19"
                + "&payment_method=wx&username=alice"));
        Intent wechat = Host.started();
        // The started intent carries the prepayid from the answer and the app id from Constants.
        assertEquals("wx42", wechat.getStringExtra(WXAPIFactory.EXTRA_PREPAY_ID));
        assertEquals(Constants.WX_APP_ID, wechat.getStringExtra(WXAPIFactory.EXTRA_APP_ID));

        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, wechat).setup().get();
        // With the answer code left at -2, the result screen toasts the failure or cancel text and
        // finishes.
        assertEquals("支付失败或者您取消了支付，重新试试？", ShadowToast.getTextOfLatestToast());
        assertTrue(result.isFinishing());
        Host.open(RechargeActivity.class);
    }

    @Test
    public void aRefusedLoadToastsAndCloses() {
        Host.answers.put("wap/getpayobjects/60005", "{\"id\":\"0\",\"msg\":\"没有可购买的产品\"}");
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        Host.waitUntil(recharge::isFinishing);
        assertEquals("没有可购买的产品", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidAnswerShowsTheMessage() {
        // Code 0 makes the next pay request answer as paid; the finally block puts -2 back even if
        // sendReq throws, so later tests see the usual answer.
        WXAPIFactory.answerPayWith(0);
        try {
            WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), "GSDS").sendReq(new PayReq());
        } finally {
            WXAPIFactory.answerPayWith(-2);
        }
        // sendReq leads to a started WXPayEntryActivity, which Host.open builds with that intent.
        WXPayEntryActivity result = Host.open(WXPayEntryActivity.class);
        // On a paid answer the message field becomes visible and the screen stays open.
        assertEquals(View.VISIBLE, result.findViewById(R.id.msgField).getVisibility());
        assertFalse(result.isFinishing());
    }

    @Test
    public void feedbackLogsIntoTheHelpDeskChecksItsFieldsAndSaves() {
        // The help-desk login path includes the user and password; an HTML body with a script
        // counts as a good login here.
        Host.answers.put("user/newsetUserInfo/alice/secret", "<html><script>ok</script></html>");
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
        // Feedback first logs into the help desk behind a dialog, so input is checked only after
        // that dialog closes.
        Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Each row holds content, QQ and the expected toast. 201 characters is over the limit,
        // while exactly 200 passes and reaches the empty-QQ check. Twelve digits is one over the
        // 11 allowed.
        String[][] cases = {{"", "", "内容不能为空"}, {"x".repeat(201), "", "内容长度不能超过200个字符"},
                {"x".repeat(200), "", "联系QQ不能为空"}, {"好", "123456789012", "联系QQ长度不能超过11位"}};
        for (String[] c : cases) {
            Host.type(advice, R.id.contentField, c[0]);
            Host.type(advice, R.id.qqField, c[1]);
            Host.tap(advice, R.id.adviceButton);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Eleven digits is the longest QQ that passes, so the request is sent.
        Host.type(advice, R.id.qqField, "12345678901");
        // A plain-text body other than "1" is toasted as it is and keeps the screen open; "1"
        // finishes it with the thanks toast.
        Host.answers.put("newthread/newsaveThread/", "用户验证失败");
        Host.tap(advice, R.id.adviceButton);
        Host.toast("用户验证失败");
        assertFalse(advice.isFinishing());
        Host.answers.put("newthread/newsaveThread/", "1");
        Host.tap(advice, R.id.adviceButton);
        Host.waitUntil(advice::isFinishing);
        assertEquals("提交成功, 感谢您的意见或建议", ShadowToast.getTextOfLatestToast());
        // The QQ number goes out as the email field, and the stored user and password go out as
        // userid and pwd.
        assertTrue(Host.requests.contains("newthread/newsaveThread/?content=好&email=12345678901&userid=alice&pwd=secret"));
    }

    @Test
    public void aPasswordWithAHashLogsIntoTheHelpDeskWhole() {
        AccountTest.account().edit().putString("password", "se#cret").commit();
        // The answer key holds the raw '#', so it matches only if the whole password reaches the
        // request path. A cut at '#' would leave the path ending in "alice/se" with no answer.
        Host.answers.put("user/newsetUserInfo/alice/se#cret", "<html><script>ok</script></html>");
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
        Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(advice.isFinishing());
    }

    @Test
    public void aRefusedHelpDeskLoginClosesFeedback() {
        // The prefix matches any user; an HTML body carrying the error text makes the screen toast
        // and close.
        Host.answers.put("user/newsetUserInfo/", "<html>用户名或密码错误</html>");
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
        Host.waitUntil(advice::isFinishing);
        assertEquals("登录客服系统失败, 请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
