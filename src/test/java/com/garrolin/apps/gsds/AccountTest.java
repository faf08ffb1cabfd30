/*
 * Runs the login, register and user-centre screens under Robolectric against Host's local server.
 * Each test sets canned answers by path, taps and types as a person would, then checks the latest
 * toast, the "USER" preferences, the recorded form bodies and which activity the app asked to
 * start next. setUp calls Host.start before every test, which clears earlier answers and requests,
 * so each test begins with an empty server.
 */
package com.garrolin.apps.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * The same "USER" preferences file (mode 0) that the app reads; PayTest reuses this helper to
     * change the stored password.
     */
    static SharedPreferences account() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER", 0);
    }

    @Test
    public void loginChecksItsFieldsAndTheServerThenStoresTheAccountAndOpensIndex() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.tap(login, "登录");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        Host.type(login, R.id.usernameField, "alice");
        Host.tap(login, "登录");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        Host.type(login, R.id.passwordField, "secret");
        // An answer with id "0" is a refusal, so its msg is toasted and the login screen must stay
        // open.
        Host.answers.put("memberpanel/login/", "{\"id\":\"0\",\"msg\":\"用户名或密码错误\"}");
        Host.tap(login, "登录");
        Host.toast("用户名或密码错误");
        assertFalse(login.isFinishing());
        // The successful answer replaces the refusal under the same path prefix, so the next tap
        // reaches the server again and gets it.
        Host.answers.put("memberpanel/login/", StartupTest.LOGIN);
        Host.tap(login, "登录");
        Host.toast("登录成功");
        assertEquals("secret", account().getString("password", ""));
        assertEquals("7", account().getString("userid", ""));
        assertEquals("中国电信,1900000000", account().getString("vipexpiretimeall", ""));
        assertEquals("127.0.0.1", account().getString("ip", ""));
        // Host.open takes the next started intent and fails unless it names IndexActivity, which
        // proves the login led there.
        Host.open(IndexActivity.class);

        Host.tap(login, "忘记密码");
        // The forgot-password link starts a view intent with no component, so only its action is
        // checked.
        assertEquals(Intent.ACTION_VIEW, Host.started().getAction());
        Host.tap(login, "注册新用户");
        Host.open(RegisterActivity.class);
    }

    @Test
    public void registerChecksThePasswordsShowsARefusalAndLogsInOnSuccess() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.tap(login, "注册新用户");
        RegisterActivity register = Host.open(RegisterActivity.class);
        Host.type(register, R.id.usernameField, "alice");
        Host.type(register, R.id.passwordField, "secret");
        Host.type(register, R.id.rePasswordField, "secrets");
        Host.tap(register, "注册");
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        Host.type(register, R.id.rePasswordField, "secret");
        Host.answers.put("wap/register/", "{\"id\":\"0\",\"msg\":\"用户名已存在\"}");
        Host.tap(register, "注册");
        Host.toast("用户名已存在");
        // After the refusal, the latest dialog (the one raised by the request) must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Host.answers.put("wap/register/", "{\"id\":\"1\",\"msg\":\"注册成功\"}");
        Host.answers.put("memberpanel/login/", StartupTest.LOGIN);
        Host.tap(register, "注册");
        Host.toast("注册成功");
        Host.waitUntil(register::isFinishing);
        assertTrue(login.isFinishing());
        // Host records each request as path plus the decoded form body, so this shows that
        // registering logged in with the same name and password.
        assertTrue(Host.requests.contains("memberpanel/login/?username=alice&password=secret"));
        Host.open(IndexActivity.class);
    }

    @Test
    public void userCentreShowsExpiryPerCarrierOpensItsScreensAndLogsOut() {
        account().edit().putString("username", "alice").putString("password", "secret")
                .putString("viptime", "1900000000").putString("ip", "127.0.0.1")
                .putString("vipexpiretimeall", "北京联通,1800000000,中国电信,1900000000").commit();
        // IndexActivity is built first because the logout check later reads
        // BaseActivity.indexActivity.
        Robolectric.buildActivity(IndexActivity.class).setup();
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        SimpleDateFormat date = new SimpleDateFormat("yyyy年M月dd号");
        assertEquals("alice", ((TextView) user.findViewById(R.id.usernameField)).getText().toString());
        // The stored times are seconds, and the expected dates are those values times 1000 in
        // milliseconds: 1900000000 becomes 1900000000000L. The expected text lists the carriers in
        // the reverse of their stored order, each preceded by a space.
        assertEquals(" 中国电信: " + date.format(1900000000000L) + " 北京联通: " + date.format(1800000000000L),
                ((TextView) user.findViewById(R.id.vipTimeField)).getText().toString());

        Host.tap(user, "关于我们");
        Host.tap(Host.open(AboutActivity.class), "返回");
        Host.tap(user, "常见问题");
        FaqActivity faq = Host.open(FaqActivity.class);
        Host.tap(faq, "返回");
        assertTrue(faq.isFinishing());
        Host.tap(user, "会员充值");
        assertEquals(RechargeActivity.class.getName(), Host.started().getComponent().getClassName());
        Host.tap(user, "意见反馈");
        assertEquals(AdviceActivity.class.getName(), Host.started().getComponent().getClassName());

        Host.tap(user, "退出登录");
        // Logout asks for confirmation, and Host.tap looks in the showing dialog before the
        // screen, so this taps the dialog's button.
        Host.tap(user, "确定");
        // The default "?" tells a removed key from an empty one; expecting "" means logout stores
        // empty strings rather than removing the keys.
        assertEquals("", account().getString("username", "?"));
        assertEquals("", account().getString("password", "?"));
        assertEquals("", account().getString("viptime", "?"));
        assertEquals("", account().getString("ip", "?"));
        assertTrue(BaseActivity.indexActivity.isFinishing());
        assertTrue(user.isFinishing());
        Host.open(LoginActivity.class);
    }

    @Test
    public void userCentreTellsANonMember() {
        // Only a username is stored, with no expiry data, so the screen must show the non-member
        // text.
        account().edit().putString("username", "bob").commit();
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals("您还不是光速大师会员", ((TextView) user.findViewById(R.id.vipTimeField)).getText().toString());
    }
}
