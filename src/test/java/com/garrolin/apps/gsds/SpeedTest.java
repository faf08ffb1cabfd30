/*
 * Tests the speed-up flow on IndexActivity and SpeedUpService. setUp stores alice's account with
 * userid 7, answers the bandwidth lookup and speed-up paths, and builds IndexActivity. Tests tap
 * start or stop, wait for looper-delivered answers, then check the CircleProgressBar, the texts,
 * toasts, recorded requests and the service connections. Host.wifi switches the network off to
 * reach the no-Wi-Fi branch.
 */
package com.garrolin.apps.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.garrolin.apps.gsds.services.SpeedUpService;
import com.garrolin.apps.gsds.views.CircleProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest {
    /**
     * The exact decoded body expected: bandwidth 3101 is the Bandwidth_Id from the
     * getBindWidthInfo/7 answer, where 7 is the stored userid.
     */
    static final String SPEED_UP = "memberpanel/speedUp/?username=alice&password=secret&bandwidth=3101&client_type=android";
    private final Application app = RuntimeEnvironment.getApplication();
    private IndexActivity index;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app.getSharedPreferences("USER", 0).edit().putString("username", "alice")
                .putString("password", "secret").putString("userid", "7").commit();
        Host.answers.put("memberpanel/getBindWidthInfo/7", "{\"id\":\"1\",\"msg\":{\"Bandwidth_Id\":\"3101\"}}");
        // With bandwidths "20,100", the tests expect the bar and texts to end at 100, the second
        // value.
        Host.answers.put("memberpanel/speedUp/", "{\"id\":\"1\",\"msg\":{\"bandwidths\":\"20,100\"}}");
        index = Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    private int progress() {
        return ((CircleProgressBar) index.findViewById(R.id.progressbar)).getProgress();
    }

    private String text(int id) {
        return ((TextView) index.findViewById(id)).getText().toString();
    }

    private void speedUp() {
        // A real service is created and its binder registered with the shadow application before
        // the tap, so the activity's bind after success receives it.
        SpeedUpService service = Robolectric.buildService(SpeedUpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeedUpService.class),
                service.onBind(null));
        Host.tap(index, R.id.startButton);
        // The loading button shows at once, before any answer has landed.
        assertEquals(View.VISIBLE, index.findViewById(R.id.loadingButton).getVisibility());
        Host.waitUntil(() -> index.findViewById(R.id.stopButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startRunsTheBarToSuccessAndBindsTheService() {
        speedUp();
        assertEquals(100, progress());
        assertEquals("当前宽带已提速到：100M", text(R.id.speedWidth));
        assertEquals("100M", text(R.id.progressTextView));
        assertEquals("提速成功", ShadowToast.getTextOfLatestToast());
        // The bandwidth id from the lookup is saved as bandid, which the service reads on its own.
        assertEquals("3101", app.getSharedPreferences("USER", 0).getString("bandid", ""));
        assertTrue(Host.requests.contains(SPEED_UP));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Host.waitUntil(() -> text(R.id.speedDesc).startsWith("已加速流量:"));
    }

    @Test
    public void anErrorAnswerToastsItsMessageAndRunsTheBarBack() {
        // The message has a "1002#" code prefix, and only the text after '#' is expected in the
        // toast.
        Host.answers.put("memberpanel/speedUp/", "{\"id\":\"0\",\"msg\":\"1002#宽带信息不存在\"}");
        Host.tap(index, R.id.startButton);
        Host.toast("宽带信息不存在");
        // On failure the bar runs back to 0 and the start button returns, so the test waits for
        // both.
        Host.waitUntil(() -> progress() == 0 && index.findViewById(R.id.startButton).getVisibility() == View.VISIBLE);
        assertEquals("0%", text(R.id.progressTextView));
    }

    @Test
    public void stopNeedsWifiThenEndsTheSpeedUpAndUnbinds() {
        speedUp();
        // Stop is refused without Wi-Fi, and only the network toast appears.
        Host.wifi(false);
        Host.tap(index, R.id.stopButton);
        assertEquals("网络连接错误，请稍后再试", ShadowToast.getTextOfLatestToast());
        Host.wifi(true);
        Host.answers.put("memberpanel/speedEnd/", "{\"id\":\"1\",\"msg\":\"停止提速成功\"}");
        Host.tap(index, R.id.stopButton);
        Host.toast("停止提速成功");
        Host.waitUntil(() -> progress() == 0 && index.findViewById(R.id.startButton).getVisibility() == View.VISIBLE);
        // Stopping unbinds the one connection that the start made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("", text(R.id.speedWidth));
        // channel_id is sent empty in this flow.
        assertTrue(Host.requests.contains("memberpanel/speedEnd/?channel_id=&username=alice&password=secret"));
    }

    @Test
    public void withoutWifiStartOnlyToasts() {
        Host.wifi(false);
        Host.tap(index, R.id.startButton);
        assertEquals("网络连接错误，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, index.findViewById(R.id.startButton).getVisibility());
        // Host.start cleared the requests, so an empty list proves the tap sent nothing.
        assertTrue(Host.requests.isEmpty());
    }

    @Test
    public void aRingMadeInCodeKeepsRoundInAWideParentAndDraws() {
        CircleProgressBar ring = new CircleProgressBar(app);
        // A ring built in code, given up to 1000 pixels each way, must still measure square.
        int wide = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        ring.measure(wide, wide);
        assertEquals(ring.getMeasuredHeight(), ring.getMeasuredWidth());
        // Drawing on a bare Canvas must not throw.
        ring.draw(new Canvas());
    }

    @Test
    public void theServiceSpeedsUpAtOnceHandsOnItselfAndTheTimeTickRestartsIt() {
        // The service reads bandid, and creating it alone sends the speed-up request, without any
        // tap.
        app.getSharedPreferences("USER", 0).edit().putString("bandid", "3101").commit();
        SpeedUpService service = Robolectric.buildService(SpeedUpService.class).create().get();
        // The binder hands back the service instance itself.
        assertEquals(service, ((SpeedUpService.SpeedUpServiceBinder) service.onBind(null)).getService());
        Host.waitUntil(() -> Host.requests.contains(SPEED_UP));
        // A time-tick broadcast makes the service start itself again, which shows up as the next
        // started service.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(SpeedUpService.class.getName(), restart.getComponent().getClassName());
    }
}
