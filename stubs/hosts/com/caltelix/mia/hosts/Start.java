/*
 * The start: the phone's and the user's part, under Robolectric (the app's host here). It starts the app as Android
 * would, from the manifest alone: the Application, then the MAIN/LAUNCHER activity (or the activity that takes the
 * invitation link, a VIEW intent, when -Dlink is given), runs the main looper, follows each activity that the app
 * starts (with its result back to the caller), and after each user step writes a PNG of every screen and its visible
 * texts under target/start/. The stand-in servers are started first (Hosts).
 *
 *   mvn -q test -Dtest=Start [-Dlink='https://invite.example/?...'] [-Dsteps='wait:2000|tap:btn_continue|back']
 *
 * Steps, separated by '|': tap:<id name>, type:<id name>=<text>, menu:<id name>, scan:<decoded text> (handed to
 * the QR scanner as the camera would), back, wait:<milliseconds>.
 */
package com.caltelix.mia.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** One activity of the task's back stack, with the request code it was started for (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final List<String> log = new ArrayList<>();
    private File out;
    private int shot;

    @Test
    public void start() throws Exception {
        out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        try (Hosts hosts = Hosts.start()) {
            Application app = RuntimeEnvironment.getApplication();
            Intent first = firstIntent(app, System.getProperty("link"));
            say("application " + app.getClass().getName() + ", first intent " + first);
            open(first, -1);
            settle(Duration.ZERO);
            screenshot("start");
            String steps = System.getProperty("steps", "");
            for (String step : steps.split("\\|")) {
                if (step.trim().isEmpty()) {
                    continue;
                }
                run(step.trim());
                settle(Duration.ZERO);
                screenshot(step.trim());
            }
        } finally {
            try (PrintWriter w = new PrintWriter(new File(out, "log.txt"), StandardCharsets.UTF_8)) {
                log.forEach(w::println);
            }
        }
    }

    /** The launcher intent, or the VIEW intent of the link, resolved through the PackageManager. */
    private static Intent firstIntent(Application app, String link) {
        if (link == null || link.isEmpty()) {
            return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no activity of the app takes the link " + link);
        }
        return view.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
    }

    private void run(String step) throws Exception {
        say("step " + step);
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                view(arg).performClick();
                break;
            case "type": {
                int eq = arg.indexOf('=');
                ((TextView) view(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            }
            case "menu":
                if (!shadowOf(top()).clickMenuItem(id(arg))) {
                    say("menu item " + arg + " was not handled");
                }
                break;
            case "scan":
                scanner(top()).handleResult(new Result(arg, null, null, BarcodeFormat.QR_CODE));
                break;
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            case "wait":
                settle(Duration.ofMillis(Long.parseLong(arg)));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Runs the main looper, letting background threads post to it, for the given time (at least until it is idle),
     * and follows each activity that is started or finished meanwhile.
     */
    private void settle(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + time.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            if (System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Starts what the activities started and closes what they finished, as the activity manager would. */
    private void follow() {
        boolean moved = true;
        while (moved && !stack.isEmpty()) {
            moved = false;
            Activity top = top();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            Intent started = next != null ? next.intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                open(started, next != null ? next.requestCode : -1);
                moved = true;
                continue;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.activity().isFinishing()) {
                    close(screen);
                    moved = true;
                    break;
                }
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo.name : null;
        if (name == null) {
            say("outside the app, not followed: " + intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.peek().controller.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.peek().controller.stop();
            }
            stack.push(new Screen(controller, intent, requestCode));
            say("started " + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the manifest names " + name + ", which the app doesn't have", e);
        }
    }

    /** Destroys a finished activity; the one below it gets its result and comes back to the front. */
    private void close(Screen screen) {
        boolean wasTop = stack.peek() == screen;
        stack.remove(screen);
        ShadowActivity shadow = shadowOf(screen.activity());
        int resultCode = shadow.getResultCode();
        Intent data = shadow.getResultIntent();
        screen.controller.pause().stop().destroy();
        say("finished " + screen.activity().getClass().getName());
        if (!wasTop || stack.isEmpty()) {
            return;
        }
        Screen below = stack.peek();
        if (screen.requestCode >= 0) {
            shadowOf(below.activity()).receiveResult(screen.intent, resultCode, data);
        }
        below.controller.restart().resume();
    }

    private Activity top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity is open");
        }
        return stack.peek().activity();
    }

    private int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The view with that id in the dialog in front, else in the activity in front. */
    private View view(String name) {
        int id = id(name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (found == null) {
            found = top().findViewById(id);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
        }
        return found;
    }

    /** The fragment that takes the camera's decoded results. */
    private static ZXingScannerView.ResultHandler scanner(Activity activity) {
        if (activity instanceof ZXingScannerView.ResultHandler) {
            return (ZXingScannerView.ResultHandler) activity;
        }
        if (activity instanceof FragmentActivity) {
            ZXingScannerView.ResultHandler found = scanner(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException("no QR scanner on " + activity.getClass().getSimpleName());
    }

    private static ZXingScannerView.ResultHandler scanner(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ZXingScannerView.ResultHandler && fragment.isResumed()) {
                return (ZXingScannerView.ResultHandler) fragment;
            }
            ZXingScannerView.ResultHandler child = scanner(fragment.getChildFragmentManager().getFragments());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** A PNG and the visible texts of the screen in front (and of a dialog over it). */
    private void screenshot(String label) throws IOException {
        if (stack.isEmpty()) {
            say("no screen: the app has closed");
            return;
        }
        Activity activity = top();
        String name = String.format("%02d-%s", shot++, activity.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        save(activity.getWindow().getDecorView(), new File(out, name + ".png"), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            save(dialog.getWindow().getDecorView(), new File(out, name + "-dialog.png"), texts);
        }
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), StandardCharsets.UTF_8)) {
            w.println("# after: " + label);
            texts.forEach(w::println);
        }
        say("screen " + name + ": " + String.join(" / ", texts));
    }

    private static void save(View root, File png, List<String> texts) throws IOException {
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream o = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        collect(root, texts);
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private void say(String line) {
        log.add(line);
        System.out.println("[start] " + line);
    }
}
