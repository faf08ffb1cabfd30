/*
 * Robolectric tests of the launcher screen. Each test may first store an account in the "USER"
 * preferences and put canned replies into Host.answers, and only then call launch, because the
 * login and version requests fire during setup. The tests then check views, toasts, the upgrade
 * dialog and which activity is opened next. setUp runs Host.start before every test.
 */
package com.garrolin.apps.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * A successful login reply ("id" is "1") whose "VipExpireTimeAll" pairs a carrier name with a
     * time, in the same format UserTest parses.
     */
    static final String LOGIN = "{\"id\":\"1\",\"msg\":{\"acct\":\"alice\",\"userid\":\"7\",\"VipExpireTime\":\"1900000000\","
            + "\"VipExpireTimeAll\":\"中国电信,1900000000\",\"client_ip\":\"127.0.0.1\",\"isp_name\":\"中国电信\"}}";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Writes the credentials under "username" and "password" in the "USER" preferences (mode 0),
     * with commit. Call it before launch so the activity finds a stored account when it starts.
     */
    static void storeAccount() {
        RuntimeEnvironment.getApplication().getSharedPreferences("USER", 0).edit()
                .putString("username", "alice").putString("password", "secret").commit();
    }

    /**
     * Builds MainActivity from the package's own launch intent, so it gets the same intent as a
     * home-screen launch. setup() carries it through create, start and resume before returning the
     * instance.
     */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsTheStartScreen() {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.startButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void storedAccountIsWelcomedBackAndANewerVersionOffersTheUpgrade() {
        // A stored account makes the activity log in with those credentials, and version code 2
        // makes it offer the upgrade.
        storeAccount();
        Host.answers.put("memberpanel/login/", LOGIN);
        Host.answers.put("wap/getversion/", "{\"id\":\"1\",\"msg\":\"\",\"name\":\"2.0\",\"code\":2,\"desc\":\"\","
                + "\"upurl\":\"http://gs.speedmaster.example/gsds.apk\"}");
        MainActivity main = launch();
        Host.toast("欢迎回来 alice");
        assertEquals(View.VISIBLE, main.findViewById(R.id.startButton).getVisibility());
        // The credentials travel in the login request's query string.
        assertTrue(Host.requests.contains("memberpanel/login/?username=alice&password=secret"));
        // The version check answers later, so the test waits for the dialog rather than expecting
        // it straight after launch.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("有新版本的光速大师", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button should open the "upurl" from the version reply as an
        // ACTION_VIEW intent.
        Host.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent upgrade = Host.started();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals("http://gs.speedmaster.example/gsds.apk", upgrade.getDataString());
    }

    @Test
    public void theCurrentVersionShowsNoDialog() throws InterruptedException {
        Host.answers.put("wap/getversion/", "{\"id\":\"1\",\"msg\":\"\",\"name\":\"1.0\",\"code\":1,\"desc\":\"\",\"upurl\":\"\"}");
        launch();
        // Waits until the version request has been made, then sleeps and idles, so that a dialog
        // posted late would have appeared before the null check.
        Host.waitUntil(() -> Host.requests.size() > 0);
        Thread.sleep(500);
        Host.idle();
        assertNull(ShadowDialog.getLatestDialog());
        // Without a stored account, the first recorded request is the version check.
        assertTrue(Host.requests.get(0).startsWith("wap/getversion/androidapp"));
    }

    @Test
    public void startButtonOpensIndexWithAStoredAccountOnceItsAnimationEnds() {
        storeAccount();
        Host.answers.put("memberpanel/login/", LOGIN);
        MainActivity main = launch();
        // The button is only tapped once it is visible, and the test then waits for MainActivity
        // to finish before expecting IndexActivity.
        Host.waitUntil(() -> main.findViewById(R.id.startButton).getVisibility() == View.VISIBLE);
        Host.tap(main, R.id.startButton);
        Host.waitUntil(main::isFinishing);
        Host.open(IndexActivity.class);
    }

    @Test
    public void jumpButtonOpensLoginAtOnceWithoutAStoredAccount() {
        MainActivity main = launch();
        // Without a stored account, the jump button leads straight to LoginActivity, with no
        // waiting.
        Host.tap(main, R.id.jumpButton);
        Host.open(LoginActivity.class);
    }

    @Test
    public void withoutWifiTheStartButtonOnlyToastsAndBackAsksForASecondPress() {
        MainActivity main = launch();
        // With wifi off, tapping start only shows the network-error toast and sets no animation on
        // the button. A single back press shows the press-again toast and leaves the activity
        // running.
        Host.wifi(false);
        Host.tap(main, R.id.startButton);
        assertEquals("网络连接错误，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(main.findViewById(R.id.startButton).getAnimation());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出光速大师", ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
    }
}
