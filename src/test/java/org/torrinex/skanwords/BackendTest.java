package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.skanwords.R;

/** From the start, the app initialises its user against the backend stand-in and applies the settings it fetches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp")
public class BackendTest {
    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void startInitsUserAndAppliesServerSettings() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            SettingsManager settings = SettingsManager.getSharedInstance();
            // the built-in settings know one game type and an easy game for 1 hint; the stand-in's know four, for 2
            assertEquals(1, settings.getGameTypes().length);
            assertTrue(Host.idleUntil(() -> settings.getGameTypes().length == 4));
            assertEquals(2, settings.getEasyGameCost());
            String userId = UserManager.getSharedInstance().getUserId();
            assertFalse("user id from init: " + userId, userId == null || userId.isEmpty());
            ListView menu = c.get().findViewById(R.id.side_menu_options_list);
            assertTrue(Host.texts(menu).contains("Викторина"));
            // a type with no games of its own asks for its free games
            c.get().openList(settings.getGameTypes()[3]);
            assertTrue(Host.idleUntil(() -> Host.texts(c.get().getWindow().getDecorView()).contains("№3")));
        }
    }
}
