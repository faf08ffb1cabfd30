package com.garrolin.apps.gsds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the tests and the launcher: Wi-Fi, taps, typing, starting the activity
 * that the app asks for, and waiting for answers that come back on other threads. Requests go to
 * a local server through the HTTP proxy setting; tests set its answers by path, and the launcher
 * points the proxy at the API stand-in instead.
 */
public final class Host {
    /** Answers by path (after /index.php/), matched by prefix. */
    public static final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Each request as "path?form", newest last. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * One server for the whole JVM; serve() resets answers and requests for each test.
     */
    private static HttpServer server;

    private Host() {
    }

    /** Starts the test server once and points the app's HTTP client at it. */
    public static void serve() throws Exception {
        answers.clear();
        requests.clear();
        if (server == null) {
            // Port 0 picks any free port, and backlog 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Strips "/index.php/" so the keys read like "memberpanel/login/".
                String path = exchange.getRequestURI().getPath().replaceFirst("^/index.php/", "");
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The form is decoded so that tests can compare plain text, e.g.
                // "username=alice&password=secret".
                requests.add(path + "?" + URLDecoder.decode(form, "UTF-8"));
                String body = null;
                // Each matching key overwrites the last, and the map's order is unspecified, so
                // keys in one test must not be prefixes of each other.
                for (Map.Entry<String, String> answer : answers.entrySet()) {
                    if (path.startsWith(answer.getKey())) {
                        body = answer.getValue();
                    }
                }
                byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                // With no answer, a 404 with no body; -1 tells HttpServer there is no body, where
                // 0 would mean chunked.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
        // The app reaches this server through the JVM-wide proxy properties, whatever host its
        // URLs name.
        proxy("127.0.0.1", server.getAddress().getPort());
    }

    /** Sets up the device for a test, with the test server. */
    public static void start() throws Exception {
        serve();
        device();
    }

    /** Wi-Fi on, and the class loader fix below. */
    public static void device() {
        wifi(true);
        // AppCompat wraps each activity's resources in a Resources made without a class loader,
        // which then loads framework drawables through the JVM's class loader; on a device that is
        // the framework's own, here it must be Robolectric's.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Lifecycle() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                try {
                    // A private field of Resources; a rename in a later Robolectric framework jar
                    // throws here.
                    Field loader = Resources.class.getDeclaredField("mClassLoader");
                    loader.setAccessible(true);
                    // Set before onCreate so that inflating the layout already uses this loader.
                    loader.set(activity.getResources(), Host.class.getClassLoader());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    public static void proxy(String host, int port) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Available in both states; connected only when on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** A finger down and up on the view, as a person taps it; a list item is clicked in its list. */
    public static void tap(View view) {
        // A touch at (0,0) would not reach a list's item listener, so items are clicked through
        // their list.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            long now = SystemClock.uptimeMillis();
            // Down and up at the same instant at (0,0), so the view sees a tap, not a long press.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // Runs the click handlers and anything they post before returning.
        idle();
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Taps the shown view with this text, in the open dialog if there is one, else on the screen. */
    public static void tap(Activity activity, String text) {
        View view = find(activity, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        tap(view);
    }

    public static View find(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and it comes first because it covers the screen.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return view != null ? view : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // The first shown match in depth-first order wins, so tests need text that is unique on
        // the screen.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sets the text directly, without key events; the id must be a TextView on the screen.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Thirty seconds, long enough for answers coming from other threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Empty bodies so that device() need only override onActivityPreCreated.
     */
    private abstract static class Lifecycle implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** Waits until the latest toast shows this text. */
    public static void toast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity that the app started, or null. */
    public static Intent started() {
        // Each call takes one intent off the queue; a second call returns the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the next activity that the app asked for, which must be of the given class. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent intent = started();
        // A missing intent fails as an expected class against null, not as a NullPointerException.
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
