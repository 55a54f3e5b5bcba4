package org.torrinex.skanwords;

import static org.junit.Assert.assertTrue;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.torrinex.global.activities.MainActivity;

/**
 * The start: launches the launcher activity in its host (Robolectric) through CustomApplication, as a device would,
 * with the backend stand-in answering; prints what the screen shows and writes target/screens/main.png.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp")
public class Start {
    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void main() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.settle(3000);
            MainActivity activity = c.get();
            System.out.println("== screen: " + String.join(" | ", Host.texts(activity.getWindow().getDecorView())));
            System.out.println("== " + Host.screenshot(activity, "main"));
            assertTrue(activity.getWindow().getDecorView().isShown());
        }
    }
}
