/*
 * Runs the whole app inside one JUnit test. launch() builds the launcher activity, then replays
 * each step against whichever screen is on top. Between steps, settle() keeps pumping the main
 * looper: it turns each started intent into a new screen, tears down finished ones and echoes new
 * toasts. At the end, the top screen and any showing dialog are printed as text and drawn together
 * into one PNG. The screens stack is the shared state, and once it empties, both the step loop and
 * settle() stop.
 */
package com.garrolin.apps.gsds;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrolin.apps.gsds.views.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start (start.sh runs it; mvn test leaves it out): the device's part for a person. It opens
 * the app's launcher activity with Wi-Fi on and the HTTP proxy at the API stand-in (-Dgsds.port),
 * plays the person's input (-Dgsds.input, steps split by ';'), starts each screen that the app
 * asks for, then prints what the screen shows and saves it as a PNG (-Dgsds.screenshot). A step
 * is an id to tap, id=text to type, the text of a button or list item to tap (dialogs too),
 * "back", or "wait" for three more seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Newest screen on top: show() pushes, so peek() is always the screen the person sees.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * How many toasts have already been echoed; if several arrive between checks, only the latest
     * text is printed.
     */
    private int toasts;

    @Test
    public void launch() throws Exception {
        Host.device();
        Host.proxy("127.0.0.1", Integer.getInteger("gsds.port", 8808));
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(1500);
        // An empty property splits into one empty step, which the trim check skips; steps that
        // come after the app has closed are skipped too.
        for (String step : System.getProperty("gsds.input", "").split(";")) {
            if (!step.trim().isEmpty() && !screens.isEmpty()) {
                System.out.println("> " + step.trim());
                play(step.trim());
                // "wait" does nothing in play(); its only effect is this longer settle of 3000 ms
                // instead of 1500.
                settle(step.trim().equals("wait") ? 3000 : 1500);
            }
        }
        if (screens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        Activity screen = screens.peek().get();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screen must have been through
        // layout before this point.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            View box = dialog.getWindow().getDecorView();
            print(box);
            // Dims the screen with black at alpha 128 of 255. The next line centres the dialog: a
            // 1080-wide root and an 800-wide box shift it right by 140.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        String file = System.getProperty("gsds.screenshot", "target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private void play(String step) {
        Activity screen = screens.peek().get();
        // The limit of 2 keeps any further '=' in the typed text: "note=a=b" types "a=b" into the
        // field named note.
        String[] typed = step.split("=", 2);
        // getIdentifier returns 0 when there is no id by that name, and the step is then treated
        // as visible text to tap.
        int id = screen.getResources().getIdentifier(typed[0], "id", screen.getPackageName());
        if (step.equals("back")) {
            // The back key goes to onKeyDown first, and onBackPressed runs only when that reports
            // the key as handled.
            if (screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
                screen.onBackPressed();
            }
        } else if (typed.length == 2) {
            Host.type(screen, id, typed[1]);
        } else if (!step.equals("wait")) {
            // An id name wins over text; text is searched in the showing dialog first, then on the
            // screen.
            View view = id != 0 ? screen.findViewById(id) : Host.find(screen, step);
            if (view == null) {
                System.out.println("nothing to tap: " + step);
            } else {
                Host.tap(view);
            }
        }
    }

    /** Runs the device for a while: answers land, asked-for screens start, finished ones close. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !screens.isEmpty()) {
            Host.idle();
            // Drains every intent started since the last pass, so a chain of screens opens within
            // one pass.
            for (Intent intent = Host.started(); intent != null; intent = Host.started()) {
                show(intent);
            }
            // Iterates over a copy so that removing from the deque inside the loop does not break
            // the iteration.
            for (ActivityController<? extends Activity> controller : screens.toArray(new ActivityController<?>[0])) {
                if (controller.get().isFinishing()) {
                    screens.remove(controller);
                    // Takes the finished screen through pause, stop and destroy, as leaving it
                    // would on a device.
                    controller.pause().stop().destroy();
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(10);
        }
    }

    private void show(Intent intent) throws Exception {
        // Intents without a component, such as a link opened by action and data, are only printed
        // and never built.
        if (intent.getComponent() == null) {
            System.out.println("opens " + intent.getAction() + " " + intent.getData());
            return;
        }
        // asSubclass throws if the named class is not an Activity, which stops the run.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
        System.out.println("screen: " + type.getSimpleName());
    }

    private static void print(View view) {
        // A hidden view is skipped along with everything inside it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field prints its hint instead, in square brackets.
            System.out.println("  [" + (field.length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof Button) {
            // Button is checked before TextView because a Button is also a TextView and would
            // otherwise print without angle brackets.
            System.out.println("  <" + ((Button) view).getText() + ">");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof CircleProgressBar) {
            System.out.println("  (progress " + ((CircleProgressBar) view).getProgress() + ")");
        }
        // The loop condition re-checks ViewGroup, so a leaf view runs zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
