/*
 * Stand-in for the phone that runs the app: Robolectric is the host here, and this class does the
 * part a phone's system would do and nothing more. It starts the content providers the manifest
 * declares, opens the launcher activity, starts each activity the app asks for (and brings back the
 * one below when the top one finishes, handing it the result it asked for), and runs the main
 * looper in step with real time so that replies from the network arrive. It runs the work that the
 * app enqueues for its JobIntentServices (PhoneJobScheduler). It draws the foreground window's
 * frames, loads the app's own web pages and runs their scripts. It turns the phone, and takes the
 * user to the home screen and back. It also reads what the screen shows: the texts and a PNG.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import access.sdk.core.channel.ChannelSocketFactory;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.core.app.JobIntentService;
import api.callback.ChannelRegistry;
import api.callback.DeviceListener;
import com.calnelio.gtoaccess.application.ConnectivityChangeReceiver;
import com.calnelio.gtoaccess.application.Foreground;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.database.SiteDbHelper;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.google.android.gms.location.GeofenceMonitor;
import com.google.firebase.FirebaseApp;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent that no activity of its own takes (a web page, the dialer...). */
    public final List<Intent> outside = new ArrayList<>();
    private Bitmap frame;
    private final Map<WebView, String> webPages = new WeakHashMap<>();
    private final Map<WebView, ValueCallback<String>> webCallbacks = new WeakHashMap<>();
    /** The activity that started each one for a result, which gets it when that one finishes. */
    private final Map<Activity, Activity> callers = new HashMap<>();

    /** Starts the manifest's providers, then opens the launcher activity, as a tap on its icon does. */
    public static Host start() throws Exception {
        Host host = new Host();
        // a new process has no goodbye pending (see stop(); a test without the host, as the SDK's,
        // reaches the app's channel manager left from a test before)
        AppChannelManager.handleReceivedGoodbye(DeviceListener.DisconnectReason.None);
        host.launch();
        return host;
    }

    private void launch() throws Exception {
        // The app's tracker of its activities registers itself once per process; Robolectric makes a
        // new Application per test in the same JVM, so the tracker is registered with this one.
        app.unregisterActivityLifecycleCallbacks(Foreground.get(app));
        app.registerActivityLifecycleCallbacks(Foreground.get(app));
        offlineRefusesSockets();
        PackageManager pm = app.getPackageManager();
        ProviderInfo[] providers = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        }
        open(pm.getLaunchIntentForPackage(app.getPackageName()), false);
    }

    /**
     * The phone's network: while it has none, the sockets the app opens (through the factory its
     * Application gave the SDK) fail to connect, as on a phone (here they would reach the stand-in
     * all the same, and a message sent while offline logged the user in again).
     */
    private void offlineRefusesSockets() {
        ChannelSocketFactory sockets = ChannelRegistry.getSocketFactory();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ChannelRegistry.setSocketFactory(new ChannelSocketFactory() {
            @Override
            public Socket createSocketForBackendChannel(String host, int port) throws IOException {
                return online().createSocketForBackendChannel(host, port);
            }

            @Override
            public Socket createSocketForDeviceChannel(String host, int port) throws IOException {
                return online().createSocketForDeviceChannel(host, port);
            }

            private ChannelSocketFactory online() throws ConnectException {
                if (cm.getActiveNetworkInfo() == null) {
                    throw new ConnectException("Network is unreachable");
                }
                return sockets;
            }
        });
    }

    /**
     * The program is closed and started again: its process ends (see end()), the Application starts
     * anew from its saved files (the same object's onCreate: the app's own singletons keep their
     * state), and the launcher activity opens.
     */
    public Host restart() throws Exception {
        stop();
        app.onCreate();
        launch();
        return this;
    }

    /**
     * The phone starts again: the program's process ends, Google Play services comes back without
     * the geofences it watched, and the program's process starts (its Application, as restart()
     * does, with no activity) to take the BOOT_COMPLETED broadcast.
     */
    public Host reboot() throws Exception {
        stop();
        GeofenceMonitor.phoneRestarted();
        app.onCreate();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    private void open(Intent intent, boolean forResult) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())
                && !component.getClassName().startsWith("com.calnelio")) {
            outside.add(intent);
            return;
        }
        ActivityController<? extends Activity> below = top();
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls, intent).setup();
        stack.add(opened);
        if (forResult && below != null) {
            callers.put(opened.get(), below.get());
        }
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Lets the app run for the given time: its main looper, the activities it starts and finishes.
     * The phone's clock goes on by the time too (a slow run's steps take longer than the 20 ms they
     * move it, and an animation, as a page's slide after a swipe, was left half way).
     */
    public Host run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long phoneEnd = SystemClock.uptimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            step();
            draw();
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < phoneEnd);
        return this;
    }

    /** The display draws a frame of the foreground window: views that move as they draw (a drawer sliding open) go on. */
    private void draw() throws IOException {
        View decor = foreground() == null ? null : foreground().getWindow().getDecorView();
        // as a phone's display, it draws no window whose layout is still to be done
        if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0 && !decor.isLayoutRequested()) {
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
            web(decor);
        }
    }

    /**
     * The phone's web engine for the app's own pages: a page that a WebView loads from the assets
     * finishes loading, and the script the app evaluates in it runs (Rhino) over the page's own
     * scripts, its result handed back JSON-encoded as a WebView does.
     */
    private void web(View view) throws IOException {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            ShadowWebView page = shadowOf(web);
            String url = page.getLastLoadedUrl();
            if (url != null && !url.equals(webPages.put(web, url)) && web.getWebViewClient() != null) {
                web.getWebViewClient().onPageStarted(web, url, null);
                web.getWebViewClient().onPageFinished(web, url);
            }
            ValueCallback<String> callback = page.getLastEvaluatedJavascriptCallback();
            if (callback != null && webCallbacks.put(web, callback) != callback) {
                callback.onReceiveValue(script(url, page.getLastEvaluatedJavascript()));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                web(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private String script(String url, String expression) throws IOException {
        String html;
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setOptimizationLevel(-1);
            Scriptable scope = js.initStandardObjects();
            Matcher scripts = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL).matcher(html);
            while (scripts.find()) {
                js.evaluateString(scope, scripts.group(1), url, 1, null);
            }
            Object json = js.evaluateString(scope, "JSON.stringify(" + expression + ")", url, 1, null);
            return json instanceof String ? (String) json : "null";
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private void step() throws Exception {
        Intent[] job;
        while ((job = PhoneJobScheduler.next()) != null) {
            runJob(job[0], job[1]);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult asked = shadowOf(foreground()).getNextStartedActivityForResult();
            open(next, asked != null && asked.requestCode >= 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                c.pause().stop().destroy();
                stack.remove(i);
                Activity caller = callers.remove(c.get());
                if (caller != null && !caller.isDestroyed()) {
                    shadowOf(caller).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                if (wasTop && top() != null) {
                    top().restart().resume();
                }
            }
        }
    }

    /**
     * The phone's job scheduler runs the work enqueued for a JobIntentService: a new instance of the
     * service handles it on a worker thread, as the service's own does, and ends after it.
     */
    private void runJob(Intent service, Intent work) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(
                Class.forName(service.getComponent().getClassName()).asSubclass(Service.class)).create();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        Throwable[] failed = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(controller.get(), work);
            } catch (ReflectiveOperationException e) {
                failed[0] = e.getCause() != null ? e.getCause() : e;
            }
        }, "job " + service.getComponent().getShortClassName());
        worker.start();
        worker.join();
        controller.destroy();
        if (failed[0] != null) {
            throw new IllegalStateException(failed[0]);
        }
    }

    /** Runs until the foreground activity is of the given class, for at most the given time. */
    public <T extends Activity> T await(Class<T> cls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!(foreground() != null && cls.isInstance(foreground())) && System.currentTimeMillis() < end) {
            run(50);
        }
        if (!cls.isInstance(foreground())) {
            throw new AssertionError("Expected " + cls.getSimpleName() + " in front, found " + foreground() + ": " + screenText());
        }
        return cls.cast(foreground());
    }

    /**
     * The program ends at the end of a test, and the next test starts it as newly installed: its
     * process ends (see stop()) and its database is deleted. The database helper stays one per
     * process, as the app has it, so it keeps the first test's file: that file is closed and deleted,
     * and the next start creates it empty.
     */
    public void end() {
        stop();
        while (PhoneJobScheduler.next() != null) {
            // the next start is a new install: no work of this one is left for it
        }
        SiteDbHelper helper = SiteDbHelper.getInstance();
        File file = new File(helper.getReadableDatabase().getPath());
        helper.close();
        SQLiteDatabase.deleteDatabase(file);
    }

    /**
     * The program's process ends: its activities are destroyed, its connections close, and what a
     * new process starts without is cleared, since the next Application starts in the same JVM: the
     * app's in-memory session flag (its onCreate leaves it as found), the user's profile it keeps in
     * memory, the goodbye from the server that it keeps pending for its next screen, the network
     * its connectivity receiver last reported (a join of the same network in the next test went
     * unreported), and the Firebase library's registry of apps.
     */
    private void stop() {
        for (boolean top = true; !stack.isEmpty(); top = false) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            if (top) {
                c.pause().stop();
            }
            c.destroy();
        }
        // the app's own end of its process: the listeners it gave the SDK's and its own singletons
        // go with it (here they would outlive it, and every later start's events reached them too)
        ((GtoApplication) app).onDestroy();
        ChannelRegistry.getCmpProtocol().logoutUser();
        GtoApplication.setIsLoggedIn(false);
        UserManager.getInstance().setUserProfile(null);
        AppChannelManager.handleReceivedGoodbye(DeviceListener.DisconnectReason.None);
        try {
            Field informed = ConnectivityChangeReceiver.class.getDeclaredField("informed");
            informed.setAccessible(true);
            informed.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.clearInstancesForTest();
    }

    public Activity foreground() {
        return top() == null ? null : top().get();
    }

    /** A tap on the shown view of the foreground activity whose text is the given one. */
    public Host tap(String text) throws Exception {
        // a dialog that shows is in front of the activity
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        view = view != null ? view : find(foreground().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + foreground() + ": " + screenText());
        }
        // the finger lands on the text: the first clickable view under it takes the tap (none if it is
        // disabled), or the list row it is in
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else if ((target.isClickable() ? target : view).isEnabled()) {
            (target.isClickable() ? target : view).performClick();
        }
        return run(100);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The outside app that the last outside intent opened (a picker) answers the activity in front that asked. */
    public Host answer(int resultCode, Intent data) throws Exception {
        shadowOf(foreground()).receiveResult(outside.get(outside.size() - 1), resultCode, data);
        return run(100);
    }

    /**
     * The phone's Wi-Fi scans find these networks ("SSID,BSSID,capabilities,dBm,MHz" each, as
     * "HomeNet,02:00:00:00:00:01,[WPA2-PSK-CCMP],-50,2437"); the apps hear that new results are in.
     */
    public Host wifiScan(String... networks) throws Exception {
        List<ScanResult> results = new ArrayList<>();
        for (String n : networks) {
            String[] f = n.split(",");
            results.add(ShadowScanResult.newInstance(f[0], f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])));
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return run(100);
    }

    /**
     * The phone joins a Wi-Fi network (the user picks it in the system's settings): it is the
     * network the phone is on, the app's pending requests for a Wi-Fi network are answered with it,
     * and the connectivity broadcasts go out.
     */
    public Host joinWifi(String ssid, int rssi) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setRssi(rssi);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(ssid.hashCode());
        shadowOf(cm).addNetwork(network, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        return run(100);
    }

    /**
     * The phone's drag and drop: a long press has started a drag in the foreground window (the
     * window holds its local state); the finger moves from one point of the window to another in
     * steps and lifts there. The window gets DRAG_STARTED, DRAG_LOCATION along the way, DROP and
     * DRAG_ENDED, as the system sends them.
     */
    public Host drag(float fromX, float fromY, float toX, float toY) throws Exception {
        ViewRootImpl window = foreground().getWindow().getDecorView().getViewRootImpl();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setX(fromX).setY(fromY).build());
        run(100);
        for (int i = 1; i <= 10; i++) {
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                    .setX(fromX + (toX - fromX) * i / 10).setY(fromY + (toY - fromY) * i / 10).build());
            run(100);
        }
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(toX).setY(toY).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(true).build());
        return run(500);
    }

    /**
     * The phone turns: the system destroys the foreground activity and creates it again from the
     * state it saved, with the fragments its fragment manager kept, as for any configuration change.
     */
    public Host rotate() throws Exception {
        top().recreate();
        return run(100);
    }

    /** The user goes to the phone's home screen: the foreground activity pauses, stops and saves its state. */
    public Host home() {
        top().pause().stop().saveInstanceState(new Bundle());
        return this;
    }

    /** The user comes back to the app from the home screen: the activity that was in front starts again. */
    public Host backToApp() throws Exception {
        top().restart().resume();
        return run(100);
    }

    /** The back key on the foreground activity. */
    public Host back() throws Exception {
        foreground().onBackPressed();
        return run(100);
    }

    /** The texts shown on the foreground activity's window, then those of a dialog shown in front of it, one per line. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        if (foreground() != null) {
            collect(foreground().getWindow().getDecorView(), sb);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                sb.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Writes what the foreground activity's window shows as a PNG. */
    public void screenshot(File file) throws IOException {
        View decor = foreground().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
