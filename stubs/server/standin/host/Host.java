/*
 * Stand-in for the phone that runs the app: Robolectric is the host here, and this class does the
 * part a phone's system would do and nothing more. It starts the content providers the manifest
 * declares, opens the launcher activity, starts each activity the app asks for (and brings back the
 * one below when the top one finishes), and runs the main looper in step with real time so that
 * replies from the network arrive. It also reads what the screen shows: the texts and a PNG.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent that no activity of its own takes (a web page, the dialer...). */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the manifest's providers, then opens the launcher activity, as a tap on its icon does. */
    public static Host start() throws Exception {
        Host host = new Host();
        PackageManager pm = host.app.getPackageManager();
        ProviderInfo[] providers = pm.getPackageInfo(host.app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        }
        Intent launch = pm.getLaunchIntentForPackage(host.app.getPackageName());
        host.open(launch);
        return host;
    }

    private void open(Intent intent) throws ClassNotFoundException {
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
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Lets the app run for the given time: its main looper, the activities it starts and finishes. */
    public Host run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            step();
        } while (System.currentTimeMillis() < end);
        return this;
    }

    private void step() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                c.pause().stop().destroy();
                stack.remove(i);
                if (wasTop && top() != null) {
                    top().restart().resume();
                }
            }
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

    public Activity foreground() {
        return top() == null ? null : top().get();
    }

    /** A tap on the shown view of the foreground activity whose text is the given one. */
    public Host tap(String text) throws Exception {
        View view = find(foreground().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + foreground() + ": " + screenText());
        }
        view.performClick();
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

    /** The back key on the foreground activity. */
    public Host back() throws Exception {
        foreground().onBackPressed();
        return run(100);
    }

    /** The texts shown on the foreground activity's window, one per line. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        if (foreground() != null) {
            collect(foreground().getWindow().getDecorView(), sb);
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
