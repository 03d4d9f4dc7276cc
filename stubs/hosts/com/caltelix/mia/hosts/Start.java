/*
 * The start: the phone's and the user's part, under Robolectric (the app's host here). It starts the app as Android
 * would, from the manifest alone: the Application, then the MAIN/LAUNCHER activity (or the activity that takes the
 * invitation link, a VIEW intent, when -Dlink is given), runs the main looper, follows each activity that the app
 * starts (with its result back to the caller), grants the permissions the app asks for, and after each user step
 * writes a PNG of every screen and its visible texts under target/start/. The app's process starts with the content
 * providers of its manifest. The stand-in servers are started first
 * (Hosts). The phone is online and has Bluetooth and location services on, at -Dlocation (latitude,longitude; default near the
 * data's resources).
 *
 *   mvn -q test -Dtest=Start [-Dlink='https://invite.example/?...'] [-Dsteps='until:Continue|tap:btn_continue|back']
 *
 * Steps, separated by '|': link:<invitation link> (the user opens it), tap:<id name or visible text>, type:<id name>=<text>, menu:<id name>, pull:<id name> (pull
 * to refresh), scan:<decoded text> (handed to the QR scanner as the camera would), back, wait:<milliseconds>,
 * until:<text> (waits up to 30 s for a visible text containing it), bluetooth:on|off, gps:on|off.
 * Tests drive the app the same way: new Start(), launch(link), step(...), texts().
 */
package com.caltelix.mia.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.calnelio.hosts.TrustonicStandIn;
import com.jallazo.inblue.hosts.KeyringStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {KeyringStandIn.class, TrustonicStandIn.class},
        instrumentedPackages = {"com.jallazo.inblue.keyring.gto.sdk", "com.welrotec.tee.trustonic.device"})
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
    private final Map<Object, Boolean> answeredPermissions = new IdentityHashMap<>();
    private final List<String> log = new ArrayList<>();
    private File out;
    private int shot;
    private long clock = System.currentTimeMillis();
    private static volatile boolean processEnded;

    @Test
    public void start() throws Exception {
        saveScreens(new File(System.getProperty("start.out", "target/start")));
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ProcessEnd());
        try (Hosts hosts = Hosts.start()) {
            launch(System.getProperty("link"));
            for (String step : System.getProperty("steps", "").split("\\|")) {
                if (!step.trim().isEmpty() && !processEnded) {
                    step(step.trim());
                }
            }
        } finally {
            System.setSecurityManager(before);
            try (PrintWriter w = new PrintWriter(new File(out, "log.txt"), StandardCharsets.UTF_8)) {
                log.forEach(w::println);
            }
        }
    }

    /** Each screen is then saved as a PNG with its visible texts under that folder. */
    public void saveScreens(File folder) {
        out = folder;
        out.mkdirs();
    }

    /** Readies the phone, then starts the app from the launcher, or from the invitation link when one is given. */
    public void launch(String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // the app's process, named as its manifest says, starts with the content providers its manifest declares
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        String[] at = System.getProperty("location", "48.1374,11.5755").split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(at[0]));
        location.setLongitude(Double.parseDouble(at[1]));
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location(true);
        bluetooth(true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        Intent first = firstIntent(app, link);
        say("application " + app.getClass().getName() + ", first intent " + first);
        open(first, -1);
        settle(Duration.ZERO);
        screenshot("start");
    }

    /** One user step (see the top of this file), then the phone runs until it is idle and the screen is saved. */
    public void step(String step) throws Exception {
        try {
            run(step);
            settle(Duration.ZERO);
        } catch (SecurityException e) {
            if (!processEnded) {
                throw e;
            }
        }
        if (processEnded) {
            String restart = "";
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                if (alarm.operation != null && shadowOf(alarm.operation).isActivityIntent()) {
                    restart = "; an alarm it set starts " + shadowOf(alarm.operation).getSavedIntent() + " again";
                }
            }
            say("the app ended its process" + restart);
            return;
        }
        screenshot(step);
    }

    /**
     * Under the start, the app's System.exit (on leaving its last screen, or to restart) ends its run rather than the
     * JVM, as the phone would end only the app's process.
     */
    private static final class ProcessEnd extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            processEnded = true;
            throw new SecurityException("the app ended its process");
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
                tap(arg);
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
            case "pull":
                pull(view(arg));
                break;
            case "link":
                open(firstIntent(RuntimeEnvironment.getApplication(), arg), -1);
                break;
            case "scan":
                scanner(top()).handleResult(new Result(arg, null, null, BarcodeFormat.QR_CODE));
                break;
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            case "wait":
                settle(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "until":
                for (long end = System.currentTimeMillis() + 30_000; !shows(arg); settle(Duration.ZERO)) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("'" + arg + "' did not show; the screen shows " + texts());
                    }
                }
                break;
            case "bluetooth":
                bluetooth(arg.equals("on"));
                break;
            case "gps":
                location(arg.equals("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Taps the view with that id name, else the clickable view that shows that text. */
    private void tap(String target) {
        if (!target.contains(" ") && idOrZero(target) != 0) {
            click(view(target));
            return;
        }
        View found = withText(front(), target);
        while (found != null && !found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        if (found == null) {
            throw new IllegalArgumentException("nothing shows '" + target + "'; the screen shows " + texts());
        }
        click(found);
    }

    /** A tap on a view that is not enabled does nothing. */
    private void click(View view) {
        if (view.isEnabled()) {
            view.performClick();
        } else {
            say("not enabled: the tap does nothing");
        }
    }

    private static View withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user's finger pulls the list down from its top. */
    private static void pull(View view) throws ReflectiveOperationException {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1200; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        finishAnimations(view);
    }

    /**
     * Plays the view animations under the view to their end, as the screen's next frames would (Robolectric draws
     * no frames, so they never end by themselves).
     */
    private static void finishAnimations(View view) throws ReflectiveOperationException {
        Animation animation = view.getAnimation();
        if (animation != null) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            animation.getTransformation(now, new Transformation());
            animation.getTransformation(now + animation.computeDurationHint() + 1, new Transformation());
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The user turns location on or off in the phone's settings. */
    private static void location(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(on);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /** The user turns Bluetooth on or off in the phone's settings. */
    private static void bluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /**
     * Runs the main looper, its clock following the real one as a phone's does, while background threads post to it,
     * for the given time (and at least a few frames' worth), and follows each activity started or finished meanwhile.
     */
    private void settle(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(time.toMillis(), 200);
        do {
            tick();
            follow();
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
        tick();
        follow();
    }

    /** Advances the main looper's clock by the real time passed since the last advance, running what falls due. */
    private void tick() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
    }

    /**
     * Starts what the activities started and closes what they finished, as the activity manager would, and answers
     * their permission requests as a user who allows them.
     */
    private void follow() {
        boolean moved = true;
        while (moved && !stack.isEmpty()) {
            moved = false;
            Activity top = top();
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null && answeredPermissions.put(asked, true) == null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                say("allowed " + String.join(", ", asked.requestedPermissions));
                // the system's permission dialog pauses the activity while it asks
                stack.peek().controller.pause();
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                stack.peek().controller.resume();
                moved = true;
                continue;
            }
            // every start is logged twice, once with its request code (-1: none)
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    open(next.intent, next.requestCode);
                }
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

    /** The activity in front. */
    public Activity top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no activity is open");
        }
        return stack.peek().activity();
    }

    private static int idOrZero(String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private static int id(String name) {
        int id = idOrZero(name);
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The dialog in front, else the activity in front. */
    private View front() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The dialog showing over the activity in front (the last one shown), or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (!(owner instanceof Activity) || owner == top())) {
                return dialog;
            }
        }
        return null;
    }

    /** The view with that id in the dialog in front, else in the activity in front. */
    private View view(String name) {
        int id = id(name);
        Dialog dialog = dialog();
        View found = dialog != null ? dialog.findViewById(id) : null;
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

    /** The visible texts of the activity in front and of a dialog over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (stack.isEmpty()) {
            return texts;
        }
        collect(top().getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Whether a visible text contains that text. */
    public boolean shows(String text) {
        return texts().stream().anyMatch(t -> t.contains(text));
    }

    /** A PNG and the visible texts of the screen in front (and of a dialog over it). */
    private void screenshot(String label) throws IOException {
        if (stack.isEmpty()) {
            say("no screen: the app has closed");
            return;
        }
        List<String> texts = texts();
        say("screen " + top().getClass().getSimpleName() + ": " + String.join(" / ", texts));
        if (out == null) {
            return;
        }
        String name = String.format("%02d-%s", shot++, top().getClass().getSimpleName());
        png(top().getWindow().getDecorView(), new File(out, name + ".png"));
        Dialog dialog = dialog();
        if (dialog != null) {
            png(dialog.getWindow().getDecorView(), new File(out, name + "-dialog.png"));
        }
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), StandardCharsets.UTF_8)) {
            w.println("# after: " + label);
            texts.forEach(w::println);
        }
    }

    private static void png(View root, File png) throws IOException {
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream o = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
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
