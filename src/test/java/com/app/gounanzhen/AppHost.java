/*
 * Drives the app under Robolectric as Android would. start and step keep a stack of activity
 * controllers: step advances the main looper, starts in-app activity intents and records the rest
 * in outside, and tears down finishing activities, resuming the one below. until and run repeat
 * step in real time, so background threads get time between steps. Static helpers install fake
 * WeChat and JD packages, cut off one host, and read texts or a screenshot from views.
 */
package com.app.gounanzhen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test host: plays Android's part under Robolectric. It runs the main looper in real time, starts each
 * activity of this app that the app asks for, finishes the ones that finish, and records the intents
 * that go to other apps (WeChat, Taobao, JD, the browser).
 */
public class AppHost {
    /**
     * Bottom to top; the last element is the visible activity.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents whose component is null or in another package, in the order they were started.
     */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Simple class names of every activity started, kept even after it finishes.
     */
    public final List<String> screens = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package com.tencent.mm signed as WeChat is, so the WeChat SDK sees WeChat on the device. */
    public static void installWeChat() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.tencent.mm";
        try {
            // The expected signature is read from the SDK's own class so the SDK's check on the
            // package passes; a lookup failure becomes IllegalStateException.
            Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            cert.setAccessible(true);
            pi.signatures = new Signature[]{new Signature((String) cert.get(null))};
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app().getPackageManager()).installPackage(pi);
    }

    /** Installs a package com.jingdong.app.mall, so the app sees the JD app on the device. */
    public static void installJd() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.jingdong.app.mall";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app().getPackageManager()).installPackage(pi);
    }

    /** While open, the app's calls to one host go to a closed port on this machine and fail; failures counts them. */
    public static class CutOff extends ProxySelector implements AutoCloseable {
        public volatile int failures;
        private final String host;
        private final ProxySelector before = ProxySelector.getDefault();
        private final InetSocketAddress closed;

        public CutOff(String host) throws IOException {
            this.host = host;
            // The port is bound and then released when the try ends, leaving a local port with
            // nothing listening.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closed = new InetSocketAddress(InetAddress.getLoopbackAddress(), s.getLocalPort());
            }
            ProxySelector.setDefault(this);
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Only URIs whose host equals the given host go through an HTTP proxy at the closed
            // port; every other URI connects directly.
            return Collections.singletonList(host.equals(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, closed) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            // volatile because network threads report failures while the test thread reads the
            // count.
            failures++;
        }

        @Override
        public void close() {
            // Restores the selector captured when this object was built, so nested CutOffs must be
            // closed in reverse order.
            ProxySelector.setDefault(before);
        }
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Takes the first match; throws if the manifest declares no launcher activity.
        String name = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return start(new Intent().setClassName(app(), name));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Pausing the current top first mirrors Android handing focus to the new activity.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            // setup runs create, start, post-create, resume and makes the activity visible.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            // Gives the new window focus as a real device would after it appears.
            c.windowFocusChanged(true);
            stack.add(c);
            screens.add(cls.getSimpleName());
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** One step: runs what is due on the main looper, starts requested activities, removes finished ones. */
    public void step() {
        // idleFor also advances the looper clock by 10 ms, so delayed posts fall due over
        // successive steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            // Implicit intents have no component and always land in outside, even if this app
            // could handle them.
            if (next.getComponent() != null && app().getPackageName().equals(next.getComponent().getPackageName())) {
                start(next);
            } else {
                outside.add(next);
            }
        }
        // Walking from the top down keeps indices below i valid after a removal.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                c.pause().stop().destroy();
                // Resumes the activity below only when the removed one was the top: with stack A,
                // B, C and C finishing at i 2, the size drops to 2 and B resumes; if B finishes
                // under C, i is 1 and C stays on top.
                if (i == stack.size() && i > 0) stack.get(i - 1).resume().windowFocusChanged(true);
            }
        }
        try {
            // Real sleep lets network and worker threads progress between steps.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs in real time until the condition holds; false when maxMs passed first. */
    public boolean until(BooleanSupplier condition, long maxMs) {
        // The condition is checked after each step; with maxMs of 0 or less no step runs and the
        // result is false.
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    public void run(long ms) {
        // A condition that never holds turns until into a plain timed loop.
        until(() -> false, ms);
    }

    /** The visible texts of a view tree, one line. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t.toString().replace('\n', ' ')).append(" | ");
            CharSequence h = ((TextView) v).getHint();
            // A hint is added only when the text is empty, in brackets to tell it apart from typed
            // text.
            if ((t == null || t.length() == 0) && h != null) sb.append('[').append(h).append("] | ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The texts of the top activity, and of a dialog over it. */
    public String screenTexts() {
        // top() must not be null here; with an empty stack this line throws.
        StringBuilder sb = new StringBuilder(texts(top().getWindow().getDecorView()));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) sb.append(" || dialog: ").append(texts(d.getWindow().getDecorView()));
        return sb.toString();
    }

    public static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
