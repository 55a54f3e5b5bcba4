package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.activities.trivia.TriviaGameFragment;
import org.torrinex.global.managers.TriviaManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.settings.SettingsManager;

/** Trivia marathon: opened from the side menu, played against the backend stand-in's questions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp")
public class TriviaTest {
    private ActivityController<MainActivity> c;

    @After
    public void tearDown() throws Exception {
        if (c != null) c.close();
        Host.reset();
    }

    /** Starts the app, taps the trivia type in the side menu and returns the marathon's view once questions are in. */
    private View open() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView menu = c.get().findViewById(R.id.side_menu_options_list);
        assertTrue(Host.idleUntil(() -> SettingsManager.getSharedInstance().getGameTypes().length == 3 && Host.texts(menu).contains("Марафон")));
        for (int i = 0; i < menu.getChildCount(); i++)
            if (Host.texts(menu.getChildAt(i)).contains("Марафон"))
                menu.performItemClick(menu.getChildAt(i), menu.getFirstVisiblePosition() + i, 0);
        Host.idleUntil(() -> TriviaManager.getSharedInstance().getQuestions().size() == 10);
        return c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder).getView();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void explore() {
        View v = open();
        System.out.println("== frag " + c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder));
        System.out.println("== screen: " + Host.texts(v));
        System.out.println("== hints " + UserManager.getSharedInstance().getUserHintsCount());
        v.findViewById(R.id.start_button).performClick();
        Host.settle(1200);
        System.out.println("== screen: " + Host.texts(v) + " img " + v.findViewById(R.id.question_image).getVisibility());
        v.findViewById(R.id.answer_2).performClick();
        Host.settle(2000);
        System.out.println("== screen: " + Host.texts(v) + " img " + v.findViewById(R.id.question_image).getVisibility());
        System.out.println("== stock " + TriviaManager.getSharedInstance().getQuestions().size() + " last " + TriviaManager.getSharedInstance().getQuestions().get(9).getQuestion().getId());
        v.findViewById(R.id.answer_2).performClick();
        Host.settle(2000);
        System.out.println("== screen: " + Host.texts(v));
        v.findViewById(R.id.close_button).performClick();
        Host.settle(500);
        System.out.println("== screen: " + Host.texts(v) + " hints " + UserManager.getSharedInstance().getUserHintsCount());
    }
}
