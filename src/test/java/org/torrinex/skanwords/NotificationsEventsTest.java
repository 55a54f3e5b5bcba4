/*
 * Exercises the app's push, push-token, reminder, event, tutorial, rating and update-check paths
 * under Robolectric, checking both what Android shows (notifications, alarms, dialogs, overlays)
 * and what the app sends over HTTP. setUp swaps NetworkManager's private OkHttp client for a copy
 * with an interceptor that appends each exchange to calls, and sent() searches those lines while
 * tracked() searches the event tracker's hits. Tests open MainActivity in try-with-resources so
 * each activity closes before the next one starts and before tearDown's Host.reset.
 */
package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.toptas.fancyshowcase.FancyShowCaseView;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.push.AlarmReceiver;
import org.torrinex.global.managers.push.AlarmService;
import org.torrinex.global.managers.push.CrossFirebaseInstanceIdService;
import org.torrinex.global.managers.push.CrossFirebaseMessagingService;
import org.torrinex.global.managers.push.NotificationsConfig;
import org.torrinex.global.managers.settings.SettingsManager;

/** Pushes, the push token, the daily-bonus reminder, events, the tutorial, the rating prompt and the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp")
public class NotificationsEventsTest {
    /**
     * The Robolectric application, used for system services, preferences and the tracker.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the app sent to the backend stand-in: "path request-body -> answer". */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // client is private; reflection replaces it on the shared NetworkManager so later requests
        // pass through the interceptor.
        Field client = NetworkManager.class.getDeclaredField("client");
        client.setAccessible(true);
        NetworkManager network = NetworkManager.getSharedInstance();
        client.set(network, ((OkHttpClient) client.get(network)).newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            // The request body is copied before the call proceeds; a request without a body
            // records an empty string.
            if (chain.request().body() != null) chain.request().body().writeTo(body);
            Response response = chain.proceed(chain.request());
            // peekBody reads up to 100000 bytes of the answer without consuming it, so the app
            // still reads the full body.
            calls.add(chain.request().url().encodedPath() + " " + body.readUtf8() + " -> " + response.peekBody(100000).string());
            return response;
        }).build());
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    private boolean sent(String path, String... parts) {
        synchronized (calls) {
            // The labelled continue skips to the next call as soon as one part is missing;
            // matching on path plus a space stops "/api/event" from matching a longer path with
            // that prefix.
            outer:
            for (String call : calls) {
                if (!call.startsWith(path + " ")) continue;
                for (String part : parts) if (!call.contains(part)) continue outer;
                return true;
            }
        }
        return false;
    }

    private boolean tracked(String action) {
        List<Map<String, String>> hits = EventManager.getInstance().getDefaultTracker(app).hits;
        synchronized (hits) {
            // Actions must match exactly here, unlike the suffix match used for picture failures.
            for (Map<String, String> hit : hits) if (action.equals(hit.get("action"))) return true;
        }
        return false;
    }

    private static boolean overlay(Activity activity, int title) {
        // Both the overlay and the given string's text must be on screen, so a different tutorial
        // step does not count.
        return FancyShowCaseView.isVisible(activity) && Host.texts(activity.getWindow().getDecorView()).contains(activity.getString(title));
    }

    @Test
    public void pushShowsNotificationWhoseTapOpensMainAndIsReported() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Новые сканворды");
        data.put("message", "Заходите решать");
        // The id is also the notification id looked up below.
        data.put("id", "7");
        data.put("payload", "{\"screen\":\"list\"}");
        Robolectric.setupService(CrossFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertNotNull("a push with a payload string is shown", n);
        assertEquals("Заходите решать", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the content PendingIntent is what a tap would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Starting the activity from that intent must report an open event carrying the push id,
        // both in a request whose answer holds "complete":true and in the tracker.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup()) {
            assertTrue(Host.idleUntil(() -> sent("/api/event", "MainActivity_notification_open_7", "\"complete\":true")));
            assertTrue(tracked("MainActivity_notification_open_7"));
        }

        Map<String, String> empty = new HashMap<>();
        empty.put("id", "12");
        empty.put("message", "");
        // A push whose message is empty must post no notification under its id 12.
        Robolectric.setupService(CrossFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(empty));
        assertNull("a push with an empty message posts nothing", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12));
    }

    @Test
    public void newTokenIsStoredAndSentOnceTheUserIsKnown() {
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences prefs = app.getSharedPreferences("USER_PREFERENCES", 0);
        // the token comes on the first start, before the backend knows the user: stored, not yet taken
        Robolectric.buildService(CrossFirebaseInstanceIdService.class).create().startCommand(0, 1);
        assertTrue(Host.idleUntil(() -> token.equals(prefs.getString("FCM_TOKEN_KEY", null))));
        Host.settle(1500);
        // The default is true, so this passes only when the flag was written as false.
        assertFalse(prefs.getBoolean("FCM_TOKEN_SENT_KEY_2", true));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Once MainActivity runs and the user is known, the flag flips and the request carries
            // both the token and the user id.
            assertTrue(Host.idleUntil(() -> prefs.getBoolean("FCM_TOKEN_SENT_KEY_2", false)));
            assertTrue(sent("/api/fcm_token", token, UserManager.getSharedInstance().getUserId(), "\"complete\":true"));
        }
    }

    @Test
    public void dailyBonusReminderFiresAtItsTimeInTheBackground() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The activity stays open until the settings with four game types arrive.
            assertTrue(Host.idleUntil(() -> SettingsManager.getSharedInstance().getGameTypes().length == 4));
            Host.settle(500);
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) reminder = alarm;
        assertNotNull(reminder);
        // The settings give the bonus time in seconds and the alarm in milliseconds, so a bonus
        // time of 1000 means a trigger at 1000000.
        assertEquals(SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusTime() * 1000, reminder.triggerAtTime);

        // the app is in the background when the alarm goes off
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // Marking the app's only process as cached makes the app count as in the background when
        // the alarm fires.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        alarms.fireAlarm(reminder);
        Host.settle(100);
        // 100 is the reminder's notification id, the same one the next test passes to
        // AlarmService.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertNotNull(n);
        assertEquals("Ежедневный бонус", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(SettingsManager.getSharedInstance().getDailyBonusSettings().getText(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmServiceStartedInTheBackgroundShowsTheReminder() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        Intent intent = new Intent(app, AlarmService.class).putExtra(NotificationsConfig.EXTRA_NOTIFICATION_TITLE, "Ежедневный бонус")
                .putExtra(NotificationsConfig.EXTRA_NOTIFICATION_MESSAGE, "Бонус ждёт").putExtra(NotificationsConfig.NOTIFICATION_ID_KEY, 100);
        // The service starts with the title, text and id 100 extras while the process looks
        // cached.
        AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1).get();
        // It must show its notification in the foreground with the given text instead of stopping
        // itself.
        assertFalse("the service keeps running to show its notification", shadowOf(service).isStoppedBySelf());
        assertEquals("Бонус ждёт", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void actionsAreQueuedAndSentOnTheIntervalWithoutTheBlacklisted() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            // The blacklist arrives with the backend's settings, so the events are sent only once
            // it has.
            assertTrue(Host.idleUntil(() -> SettingsManager.getSharedInstance().getEventsBlackList().contains("gameplay_cell_click")));
            EventManager.getInstance().sendCustomEvent(a, "filter_open");
            EventManager.getInstance().sendCustomEvent(a, "gameplay_cell_click");
            EventManager.getInstance().sendCustomEvent(a, "filter_chose");
            EventManager.getInstance().sendCustomEvent(a, "filter_cancel");
            // the later ones wait for the timer and go together in one request
            assertTrue(Host.idleUntil(() -> sent("/api/event", "MainActivity_filter_chose", "MainActivity_filter_cancel", "\"complete\":true")));
            // filter_open only has to appear in some request.
            assertTrue(sent("/api/event", "MainActivity_filter_open"));
            // The unprefixed name also matches the prefixed one, so this rules out any request
            // carrying the blacklisted event.
            assertFalse(sent("/api/event", "gameplay_cell_click"));
            assertTrue(tracked("MainActivity_filter_chose") && tracked("MainActivity_filter_cancel"));
            assertFalse(tracked("MainActivity_gameplay_cell_click"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tutorialShowsStepByStepOnListAndGameAndNotAgain() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            assertTrue(Host.idleUntil(() -> overlay(a, R.string.start_play_tutorial)));
            assertTrue(Host.idleUntil(() -> SettingsManager.getSharedInstance().getGameTypes().length == 4));
            Host.settle(500);
            RecyclerView list = a.findViewById(R.id.grid_view);
            // The row at adapter position 1 opens a game, whose class is then taken from the
            // started intent.
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_background).performClick();
            assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
            Intent game = shadowOf(a).getNextStartedActivity();
            try (ActivityController<Activity> g = Robolectric.buildActivity((Class<Activity>) Class.forName(game.getComponent().getClassName()), game).setup()) {
                // The game window gets focus before its choose-cell overlay is expected.
                g.windowFocusChanged(true);
                assertTrue(Host.idleUntil(() -> overlay(g.get(), R.string.choose_cell_tutorial)));
            }
            Host.settle(500);
        }
        // back on the list: the menu, then the add-game button
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            assertTrue(Host.idleUntil(() -> overlay(a, R.string.side_menu_tutorial)));
            // Hiding the current overlay must at once show the next step.
            FancyShowCaseView.hideCurrent(a);
            assertTrue(overlay(a, R.string.add_game_tutorial));
            FancyShowCaseView.hideCurrent(a);
            Host.settle(500);
        }
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // On the third start, after two seconds, no overlay is shown at all.
            Host.settle(2000);
            assertFalse(FancyShowCaseView.isVisible(c.get()));
        }
    }

    @Test
    public void ratingPromptShowsAfterTheSessionsSetInSettings() {
        // The session count comes from the settings, and the loop starts one activity per session.
        int sessions = SettingsManager.getSharedInstance().getRateSessionsCount();
        for (int session = 1; session <= sessions; session++) {
            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                Host.settle(200);
                int prompts = 0;
                for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof RatingDialog) prompts++;
                // The prompt must appear only in the last session, once.
                assertEquals("session " + session, session == sessions ? 1 : 0, prompts);
            }
        }
    }

    @Test
    public void updateCheckRunsWhenSettingsAskForIt() {
        SharedPreferences updater = app.getSharedPreferences("AppUpdater", 0);
        // the built-in settings ask for it; the backend's (app_updater false) do not
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The counter is 1 right after setup, so the check runs during startup on the built-in
            // settings.
            assertEquals(1, updater.getInt("checks", 0));
            assertTrue(Host.idleUntil(() -> SettingsManager.getSharedInstance().getGameTypes().length == 4));
            Host.settle(500);
        }
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The second start leaves the counter at 1.
            assertEquals(1, updater.getInt("checks", 0));
            Host.settle(500);
        }
    }
}
