/*
 * Plays the trivia marathon opened from MainActivity's side menu, checking both the views and the
 * TriviaManager, UserManager and PreferencesManager singletons. open() waits for four game types
 * and a "Марафон" menu entry, clicks that entry, waits for ten questions in stock and returns the
 * view of the fragment in the placeholder. Tests then tap answers with tap, which settles 300 ms,
 * and move past the pause between questions with next. Stock refills after sent answers are
 * watched through question ids 1 and 11; tearDown closes the controller c and resets Host after
 * each test.
 */
package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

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
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.TriviaManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.trivia.UserTriviaQuestion;

/** Trivia marathon: opened from the side menu, played against the backend stand-in's questions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp")
public class TriviaTest {
    /**
     * Stays null if open() never ran, which the check in tearDown allows for.
     */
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
        // Clicking before both are in would find no "Марафон" row to click.
        assertTrue(Host.idleUntil(() -> SettingsManager.getSharedInstance().getGameTypes().length == 4 && Host.texts(menu).contains("Марафон")));
        Host.settle(1500); // lets the games list settle: its tutorial step posts a call that fails once it is replaced
        // performItemClick needs the adapter position, which is the first visible position plus
        // the child index; for example, child 2 with first visible position 0 is position 2.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (Host.texts(menu.getChildAt(i)).contains("Марафон"))
                menu.performItemClick(menu.getChildAt(i), menu.getFirstVisiblePosition() + i, 0);
        // The result is not asserted here; tests that depend on the count check it themselves.
        Host.idleUntil(() -> TriviaManager.getSharedInstance().getQuestions().size() == 10);
        return c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder).getView();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The 300 ms settle runs the click and its posted updates, but not the 1.5 s pause, which
     * next() covers.
     */
    private void tap(View v, int id) {
        v.findViewById(id).performClick();
        Host.settle(300);
    }

    /** Lets the pause between questions (1.5 s on the main looper's clock) pass. */
    private void next() {
        // 1600 ms is just past the 1.5 s pause, so the following question or screen is showing
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    private boolean shown(View v, int id) {
        return v.findViewById(id).isShown();
    }

    /**
     * Scans the current stock by question id; an empty stock gives false.
     */
    private boolean inStock(long id) {
        for (UserTriviaQuestion q : TriviaManager.getSharedInstance().getQuestions())
            if (q.getQuestion().getId() == id) return true;
        return false;
    }

    @Test
    public void sideMenuTypeOpensMarathon() {
        View v = open();
        assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof TriviaGameFragment);
        assertTrue(Host.texts(v).containsAll(Arrays.asList("Каждые 3 верных ответа подряд — подсказка", "Начать")));
        assertEquals(10, TriviaManager.getSharedInstance().getQuestions().size());
    }

    @Test
    public void questionShowsTextImageAnswersAndCountdown() {
        View v = open();
        tap(v, R.id.start_button);
        assertTrue(Host.texts(v).containsAll(Arrays.asList("Какая фигура на картинке?", "Круг", "Квадрат", "Треугольник", "Звезда")));
        assertTrue(shown(v, R.id.question_image));
        String first = text(v, R.id.timer_label);
        Host.settle(2000);
        // The label reads like "15''"; stripping the two apostrophes turns it into a number, and
        // the later value must be smaller.
        assertTrue(first + " then " + text(v, R.id.timer_label), Integer.parseInt(first.replace("''", "")) > Integer.parseInt(text(v, R.id.timer_label).replace("''", "")));
    }

    @Test
    public void rightAnswerMovesOnWrongOneEndsRun() {
        View v = open();
        tap(v, R.id.start_button);
        tap(v, R.id.answer_2);
        assertEquals("Правильных ответов: 1", text(v, R.id.counter_label));
        next();
        assertEquals("Столица России?", text(v, R.id.question_text));
        assertFalse(shown(v, R.id.question_image));
        tap(v, R.id.answer_2);
        next();
        assertTrue(shown(v, R.id.second_chance_screen));
        tap(v, R.id.close_button);
        assertTrue(shown(v, R.id.trivia_marathon_finished_screen));
    }

    @Test
    public void timeOutEndsRunAndIsReported() {
        View v = open();
        tap(v, R.id.start_button);
        // 16 s lets the countdown run out, and next() then passes the pause.
        Host.settle(16000);
        next();
        assertTrue(shown(v, R.id.second_chance_screen));
        // the timed-out question leaves the stock (sent to user_stat), and the stock is topped up
        assertTrue(Host.idleUntil(() -> !inStock(1) && inStock(11)));
    }

    @Test
    public void hintRemovesTwoWrongAnswersForItsCost() {
        View v = open();
        tap(v, R.id.start_button);
        int hints = UserManager.getSharedInstance().getUserHintsCount();
        tap(v, R.id.hint_button);
        assertEquals(hints - 1, UserManager.getSharedInstance().getUserHintsCount());
        assertTrue(v.findViewById(R.id.answer_2).isEnabled());
        int enabled = 0;
        for (int id : new int[]{R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4})
            if (v.findViewById(id).isEnabled()) enabled++;
        assertEquals(2, enabled);
        assertFalse(v.findViewById(R.id.hint_button).isEnabled());
    }

    @Test
    public void secondChanceContinuesRunAfterVideo() {
        View v = open();
        tap(v, R.id.start_button);
        tap(v, R.id.answer_2);
        next();
        tap(v, R.id.answer_2);
        next();
        // The continue button appears only once the video has finished, hence the poll.
        tap(v, R.id.chance_video_ad_area);
        assertTrue(Host.idleUntil(() -> shown(v, R.id.continue_button)));
        tap(v, R.id.continue_button);
        assertEquals("Сколько дней в високосном году?", text(v, R.id.question_text));
        tap(v, R.id.answer_3);
        assertEquals("Правильных ответов: 2", text(v, R.id.counter_label));
        // lost again, then the next run's second chance asks for the video once more
        next();
        tap(v, R.id.answer_1);
        next();
        // A new run starts at the first question, where answer_1 is wrong, so its second chance
        // offers the video again rather than the continue button.
        tap(v, R.id.play_again_button);
        tap(v, R.id.answer_1);
        next();
        assertTrue(shown(v, R.id.chance_video_ad_area));
        assertFalse(shown(v, R.id.continue_button));
    }

    @Test
    public void endGivesEarnedHintsAndKeepsBestStreak() {
        View v = open();
        int hints = UserManager.getSharedInstance().getUserHintsCount();
        tap(v, R.id.start_button);
        for (int id : new int[]{R.id.answer_2, R.id.answer_1, R.id.answer_3}) {
            tap(v, id);
            next();
        }
        tap(v, R.id.answer_1);
        next();
        tap(v, R.id.close_button);
        assertEquals("Получено подсказок: 1", text(v, R.id.received_hints_label));
        assertEquals(hints + 1, UserManager.getSharedInstance().getUserHintsCount());
        tap(v, R.id.play_again_button);
        assertEquals("Лучший результат: 3", text(v, R.id.best_score_label));
        assertEquals(3, PreferencesManager.getSharedInstance().getIntPref(c.get(), "TRIVIA_BEST_STREAK"));
    }

    @Test
    public void answerIsSentToUserStatAndStockRefilled() {
        View v = open();
        tap(v, R.id.start_button);
        tap(v, R.id.answer_2);
        // the stock is topped up only once user_stat accepted the answer; a failed send would put it back in the queue
        assertTrue(Host.idleUntil(() -> inStock(11) && !inStock(1)));
        // An empty TRIVIA_EVENTS_KEY list shows the answer was not kept for a later resend.
        assertTrue(PreferencesManager.getSharedInstance().getListEvents(c.get(), "TRIVIA_EVENTS_KEY").isEmpty());
    }

    @Test
    public void runThatUsesUpTheStockGoesOnOnceItIsRefilled() {
        View v = open();
        // one question left in stock, answered before any refill is in
        TriviaManager.getSharedInstance().getQuestions().subList(1, 10).clear();
        tap(v, R.id.start_button);
        v.findViewById(R.id.answer_2).performClick();
        next();
        // The run goes on once a different question arrives from the refill.
        assertTrue(Host.idleUntil(() -> !text(v, R.id.question_text).equals("Какая фигура на картинке?")));
    }

    @Test
    public void leavingBeforeNextQuestionDoesNotCrash() {
        View v = open();
        tap(v, R.id.start_button);
        tap(v, R.id.answer_2);
        // Switches to the list of the first game type while the pause after an answer is still
        // running; the pause then ends without a crash, and the marathon fragment is gone.
        c.get().openList(GameManager.getSharedInstance().getGameTypes()[0]);
        next();
        assertFalse(c.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof TriviaGameFragment);
    }
}
