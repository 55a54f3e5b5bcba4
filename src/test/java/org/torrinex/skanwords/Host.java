package org.torrinex.skanwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in runs and tests: idling the main looper while the backend stand-in answers, reading the screen. */
public final class Host {
    private Host() {}

    private static final String[] SINGLETONS = {
            "org.torrinex.global.database.DataBaseManager", "org.torrinex.global.managers.UserManager",
            "org.torrinex.global.managers.ShopManager", "org.torrinex.global.managers.RatingsManager",
            "org.torrinex.global.managers.PreferencesManager", "org.torrinex.global.managers.TutorialManager",
            "org.torrinex.global.managers.AdsManager", "org.torrinex.global.managers.network.social.SocialNetworkManager",
            "org.torrinex.global.managers.network.NetworkManager", "org.torrinex.global.managers.AdsDialogsManager",
            "org.torrinex.global.managers.events.EventManager", "org.torrinex.global.managers.TriviaManager",
            "org.torrinex.global.managers.settings.SettingsManager", "org.torrinex.global.managers.GameManager",
            "org.torrinex.global.managers.push.LocalNotificationsManager", "org.torrinex.global.managers.ImagesManager",
            "org.torrinex.global.managers.GamesUtils", "org.torrinex.global.activities.CustomActivity",
            "org.greenrobot.eventbus.EventBus"};

    /**
     * Forgets the app's singletons and the default EventBus, as a new process would: Robolectric keeps static state
     * between tests, while it gives each test a new application, preferences and files. Call it after each test.
     */
    public static void reset() throws Exception {
        // the app's background tasks still queued run against this test's singletons, not the next test's
        java.util.concurrent.FutureTask<Void> drained = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(20, java.util.concurrent.TimeUnit.SECONDS);
        // and the backend's answers still under way arrive now, so that the next test's start, which drops the main
        // looper's queue and then idles it, can't hand an answer of this test to the next test's fresh singletons
        Field client = org.torrinex.global.managers.network.NetworkManager.class.getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(org.torrinex.global.managers.network.NetworkManager.getSharedInstance())).dispatcher();
        for (int i = 0; i < 400 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) Thread.sleep(50);
        EventBus.getDefault().removeAllStickyEvents();
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    Object old = f.get(null);
                    if (old instanceof org.torrinex.global.managers.events.EventManager)
                        ((org.torrinex.global.managers.events.EventManager) old).stop(org.robolectric.RuntimeEnvironment.getApplication());
                    f.set(null, null);
                }
        }
    }

    /** Idles the main looper with short real sleeps until the condition holds (or about ten seconds pass). */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return done.getAsBoolean();
    }

    /** Lets pending network answers and delayed messages arrive. */
    public static void settle(int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
