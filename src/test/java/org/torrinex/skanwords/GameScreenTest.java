/*
 * Drives the real MainActivity and the game activities it starts under Robolectric. Each test
 * opens a game of a given type by name, plays it with board taps and keyboard presses, and checks
 * labels, dialogs, the highlighted cell and stored answers. open and reopen reach a game as a
 * player would, through the games list, and then build the started activity from its intent.
 * questions and back make the same round trip for the questions list and its result. Private board
 * state is read by reflection, and the fields main and gameController carry the current screens
 * between helpers.
 */
package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.games.GameActivity;
import org.torrinex.global.games.field.GameField;
import org.torrinex.global.games.field.GameFieldCell;
import org.torrinex.global.games.field.GameFieldImageView;
import org.torrinex.global.games.skanword.SkanwordGameActivity;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.QuestionModel;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.widgets.GameFinishAlert;
import org.torrinex.global.widgets.dialogs.AdsDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Playing a scanword and a crossword, each job from the games list on MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp")
public class GameScreenTest {
    /**
     * Set anew by open; leave restarts it and reopen looks for rows in its window.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void scanwordPlay() throws Exception {
        // Scanword №1 starts with 7 unsolved words, and the count label falls as words are
        // completed.
        GameActivity game = open(2, "№1");
        assertEquals("7", text(game, R.id.questions_count_label));
        Dialog shown = ShadowDialog.getLatestDialog();
        game.findViewById(R.id.questionText).performClick();   // no cell chosen yet: the clue bar does nothing
        assertEquals("Выберите клетку", text(game, R.id.questionText));
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertNull(board(game).getHighlightQuestion());
        game.findViewById(R.id.questionPrevious).performClick(); // «Назад» first: the last question
        assertEquals("Часть пьесы", text(game, R.id.questionText));
        tap(game, 1, 1);                                       // луна (across) and лиса (down) start here
        assertEquals("Спутник Земли", text(game, R.id.questionText));
        assertEquals("луна", board(game).getHighlightQuestion().getSolution());
        assertEquals(View.VISIBLE, game.findViewById(R.id.keyboard_container).getVisibility());
        keys(game, "Л", "У", "Х", DEL);                        // delete takes the Х back
        // Л and У fill columns 1 and 2 and Х lands in column 3; the delete clears it and leaves
        // the cursor there, so the highlight sits on (3, 1) with a blank answer.
        assertEquals(new GameField.Position(3, 1), board(game).getHighlightPosition());
        assertEquals(" ", board(game).getHighlightedCell().getAnswer());
        keys(game, "Н", "А");
        // Н and А complete луна, which takes the count from 7 to 6.
        assertEquals("6", text(game, R.id.questions_count_label));
        assertTrue(board(game).getHighlightedCell().isComplete());
        // Next and then Previous must land back on the same clue.
        game.findViewById(R.id.questionNext).performClick();
        assertEquals("Вид, разряд", text(game, R.id.questionText));
        game.findViewById(R.id.questionPrevious).performClick();
        assertEquals("Спутник Земли", text(game, R.id.questionText));
        keys(game, "Скрыть");
        assertEquals(View.GONE, game.findViewById(R.id.keyboard_container).getVisibility());
        // Leaving the game and returning to the list must show the saved progress as one of seven
        // solved.
        leave();
        assertTrue(texts(main.get()).contains("Решено 1/7"));
        game = reopen("№1");                                   // the saved letters come back
        assertEquals("6", text(game, R.id.questions_count_label));
        assertEquals("Л", cellAnswer(game, 1, 1));
    }

    @Test
    public void scanwordQuestionsListHintAndHelp() throws Exception {
        GameActivity game = open(2, "№1");
        tap(game, 1, 1);
        // The hint fills the chosen cell with its letter and costs one of the five starting hints.
        game.findViewById(R.id.use_hint_button).performClick();
        assertEquals("Л", cellAnswer(game, 1, 1));
        assertEquals("4", text(game, R.id.hints_count_label));
        tap(game, 1, 1);                                       // the hinted cell again: free
        game.findViewById(R.id.use_hint_button).performClick();
        assertEquals("4", text(game, R.id.hints_count_label));
        assertEquals(4, UserManager.getSharedInstance().getUserHintsCount());

        // The help shows the clue, the л already in place and one star for each of the other three
        // letters of луна.
        game.findViewById(R.id.AskButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Спутник Земли  это л***"));
        ShadowDialog.getLatestDialog().dismiss();

        Activity list = questions(game);
        // The scanword's list shows the keyword strip above the questions.
        assertEquals(View.VISIBLE, list.findViewById(R.id.keyword_area).getVisibility());
        pick(list.findViewById(R.id.questions_list), "Жилище крота");
        // Choosing a row finishes the list activity, and its result makes that clue the current
        // one.
        back(game, list);
        assertEquals("Жилище крота", text(game, R.id.questionText));

        list = questions(game);
        View strip = ((ViewGroup) list.findViewById(R.id.keyword_area)).getChildAt(0);
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));   // places its cells
        long t = SystemClock.uptimeMillis();
        // A touch 30% of the way across the strip hits a keyword cell, and the game then moves to
        // the word holding that letter.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, strip.getWidth() * 0.3f, strip.getHeight() / 2f, 0));
        back(game, list);
        assertEquals("Рисунок на ткани", text(game, R.id.questionText));   // keyword letter 1 is in узор
        assertEquals(new GameField.Position(2, 2), board(game).getHighlightPosition());
    }

    @Test
    public void scanwordImageClueAndReplace() throws Exception {
        GameActivity game = open(2, "№2");
        tap(game, 1, 1);                                       // круг, the picture clue
        assertEquals(game.getString(R.string.image_question), text(game, R.id.questionText));
        // Tapping the clue bar of a picture clue opens a popup; its image is taken as loaded when
        // the drawable has a positive width.
        game.findViewById(R.id.questionText).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(((ImageView) views(popup.getWindow().getDecorView(), ImageView.class).get(0)).getDrawable().getIntrinsicWidth() > 0);
        popup.dismiss();

        tap(game, 1, 2);                                       // клён: Е typed on the Ё cell becomes Ё
        keys(game, "Л", "Е", "Н", "К");
        assertEquals("Ё", cellAnswer(game, 1, 3));
        assertEquals("5", text(game, R.id.questions_count_label));
    }

    @Test
    public void scanwordFinishKeywordAndNext() throws Exception {
        GameActivity game = open(2, "№1");
        // Single letters are enough where the crossing words already filled the rest: И alone
        // completes лиса between the Л of луна, the С of сорт and the А of араб.
        type(game, 1, 1, "ЛУНА"); type(game, 1, 3, "СОРТ"); type(game, 1, 4, "АРАБ");
        type(game, 1, 2, "И"); type(game, 4, 2, "К"); type(game, 2, 2, "З");
        type(game, 3, 2, "О");                                 // нора: the last word, and it opens the keyword ЗОНТ
        Dialog keyword = ShadowDialog.getLatestDialog();
        assertTrue(texts(keyword).contains("Поздравляем! Вы получили 1 подсказку."));
        ((android.support.v7.app.AlertDialog) keyword).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal and anything it posts run before the finish alert is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog finish = finishDialog();                        // under the keyword dialog, still there
        assertTrue(finish.isShowing());
        assertTrue(texts(finish).contains("Все слова разгаданы! Ваша награда: 3 подсказки."));
        // All 7 words are solved, so the count is 0.
        assertEquals("0", text(game, R.id.questions_count_label));
        assertEquals("9", text(game, R.id.hints_count_label));   // 5 + 1 for the keyword + 3 for the game
        // offline, with the next game's picture not on disk: the error shows and the screen stays
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The next game's picture list is swapped for a file that is not on disk, so starting that
        // game needs a download.
        ProgressModel nextGame = GameManager.getSharedInstance().getNextGame();
        List<String> pictures = nextGame.getImagesUrls();
        nextGame.setImagesUrls(Collections.singletonList("missing.png"));
        finish.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(game.getString(R.string.images_download_need_internet)));
        // No activity starts and the game screen is not finishing, so the player stays on the
        // finish alert.
        assertNull(shadowOf(game).peekNextStartedActivity());
        assertFalse(game.isFinishing());
        nextGame.setImagesUrls(pictures);                      // its pictures on hand: no connection needed
        finish.findViewById(R.id.next_button).performClick();
        // The start can come after further work, so the test idles until an intent appears; it
        // names the scanword screen with game id 2.
        assertTrue(Host.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null));
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(SkanwordGameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("GAME_ID"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void crosswordPlay() throws Exception {
        // Crossword №4 has 5 words.
        GameActivity game = open(1, "№4");
        assertEquals("5", text(game, R.id.questions_count_label));
        game.findViewById(R.id.questionNext).performClick();  // «Далее» before any tap: the first question
        assertEquals("1. Животное с хоботом", text(game, R.id.questionText));
        assertEquals(new GameField.Position(0, 0), board(game).getHighlightPosition());
        // The deleted К is replaced by Н, giving слон and taking the count from 5 to 4.
        keys(game, "С", "Л", "О", "К", DEL, "Н");
        assertEquals("4", text(game, R.id.questions_count_label));
        assertTrue(board(game).getHighlightedCell().isComplete());

        tap(game, 0, 2);                                       // КОБРА
        game.findViewById(R.id.use_hint_button).performClick();
        assertEquals("К", cellAnswer(game, 0, 2));
        // The hint reveals К and costs one of the five hints.
        assertEquals("4", text(game, R.id.hints_count_label));
        game.findViewById(R.id.AskButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Crossword clues carry their number, and the help hides the four letters after к.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("3. Очковая змея  это к****"));
        ShadowDialog.getLatestDialog().dismiss();

        game.findViewById(R.id.questionNext).performClick();
        // Next from clue 3 gives a different clue also numbered 1, and Previous brings clue 3
        // back.
        assertEquals("1. Напиток из фруктов", text(game, R.id.questionText));
        game.findViewById(R.id.questionPrevious).performClick();
        assertEquals("3. Очковая змея", text(game, R.id.questionText));

        Activity list = questions(game);
        List<View> tabs = views(list.findViewById(R.id.tabs_questions), TextView.class);
        assertEquals("По горизонтали", ((TextView) tabs.get(0)).getText().toString());
        // After switching tabs, the test takes the second ListView in the list's window as the
        // vertical clues.
        tabs.get(1).performClick();                           // По вертикали
        shadowOf(Looper.getMainLooper()).idle();
        pick((ListView) views(list.getWindow().getDecorView(), ListView.class).get(1), "2. Жилище лисы");
        back(game, list);
        assertEquals("2. Жилище лисы", text(game, R.id.questionText));
        // Only слон is solved, so the list shows 1/5.
        leave();
        assertTrue(texts(main.get()).contains("Решено 1/5"));
    }

    @Test
    public void crosswordFinishDoubleAndTake() throws Exception {
        GameActivity game = open(1, "№4");
        // The five calls complete all five words; the short strings fill only the cells the
        // crossing words left empty.
        type(game, 0, 0, "СЛОН"); type(game, 0, 2, "КОБРА"); type(game, 0, 1, "О");
        type(game, 3, 1, "ОА"); type(game, 1, 3, "СА");
        Dialog finish = finishDialog();
        assertTrue(texts(finish).contains("Все слова разгаданы! Ваша награда: 3 подсказки."));
        // No hints were used, so finishing gives 5 + 3 = 8.
        assertEquals("8", text(game, R.id.hints_count_label));
        finish.findViewById(R.id.double_button).performClick();   // the video plays and rewards at once
        // Doubling replaces the finish alert with a new one, which the test waits for by comparing
        // instances.
        assertTrue(Host.idleUntil(() -> finishDialog() != finish));
        Dialog doubled = finishDialog();
        assertTrue(texts(doubled).contains("Все слова разгаданы! Ваша награда: 6 подсказок."));
        // The doubled reward adds 3 more, 8 + 3 = 11, and the new alert reads 6.
        assertEquals("11", text(game, R.id.hints_count_label));
        doubled.findViewById(R.id.take_button).performClick();
        // Take closes the game screen.
        assertTrue(game.isFinishing());
    }

    private GameActivity open(int typeCode, String name) throws Exception {
        // Registers Picasso's provider, from which Picasso gets its context under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // a player past the list's tutorial: its delayed overlay outlives a replaced list (GamesListFragment:326)
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCES", 0).edit().putInt("TUTORIAL_STEP", 3).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(3000);
        // A sticky post stays on the bus, so a subscriber that registers later still receives it;
        // only the type with the matching code is posted.
        for (GameTypeResponseModel type : GameManager.getSharedInstance().getGameTypes())
            if (type.typeCode == typeCode)                        // what a side menu row posts
                EventBus.getDefault().postSticky(new AdsDialog.OpenGameEvent(type));
        Host.settle(1000);
        return reopen(name);
    }

    /** Taps the game's row in the shown list and starts the game screen it asks for. */
    private GameActivity reopen(String name) throws Exception {
        // Every row carrying the game's name is clicked; if none matches, nothing starts and the
        // wait below fails.
        for (View row : views(main.get().getWindow().getDecorView(), View.class))
            if (row.getId() == R.id.row_background && Host.texts(row).contains(name)) row.performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped, as it would be behind the started game.
        main.pause().stop();
        // The class name in the intent picks the game activity, so scanwords and crosswords open
        // through the same code.
        ActivityController<? extends GameActivity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(GameActivity.class), intent).setup();
        // Gives the game window focus, as a shown screen has.
        c.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        gameController = c;
        return c.get();
    }

    private ActivityController<? extends GameActivity> gameController;

    private void leave() {
        // Destroying the game and restarting the main screen replays a return to the list, which
        // then shows the saved progress.
        gameController.pause().stop().destroy();
        main.restart().resume();
        Host.settle(1000);
    }

    private static String text(Activity a, int id) {
        // Trimmed so that spaces around a label do not affect the comparisons.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    private static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    private static List<String> texts(Dialog d) {
        return Host.texts(d.getWindow().getDecorView());
    }

    /** Taps the cell and types the letters. */
    private static void type(GameActivity game, int x, int y, String letters) {
        tap(game, x, y);
        // Splitting on the empty pattern yields one string per letter with no leading empty
        // string, so ЛУНА gives Л, У, Н and А.
        keys(game, letters.split(""));
    }

    private static String cellAnswer(GameActivity game, int x, int y) throws Exception {
        Field f = GameField.class.getDeclaredField("mCells");
        f.setAccessible(true);
        // Reads the private cell grid, indexed by column and then row, and returns that cell's
        // typed answer.
        return ((GameFieldCell[][]) f.get(board(game)))[x][y].getAnswer();
    }

    /** Opens the questions list from the game, as the list button does. */
    private static Activity questions(GameActivity game) throws Exception {
        game.findViewById(R.id.questions_list_button).performClick();
        // The list is started for a result, and the test builds that activity itself from the
        // recorded intent.
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Hands the list's result back to the game. */
    private static void back(GameActivity game, Activity list) {
        assertTrue(list.isFinishing());
        // Passes the list's result code and intent to the game as if the list had returned, then
        // lets the handling run.
        shadowOf(game).receiveResult(new Intent(game, list.getClass()), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(ListView rows, String clue) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((QuestionModel) rows.getAdapter().getItem(i)).getQuestionText().trim().equals(clue)) {
                // No view is passed, and the position also serves as the row id.
                rows.performItemClick(null, i, i);
                return;
            }
        // A clue that is not found fails the test and names the clue.
        throw new AssertionError("no question " + clue);
    }

    private static Dialog finishDialog() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof GameFinishAlert) found = d;
        return found;
    }

    private static List<View> views(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        // Collects matches depth first, each parent before its children.
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** A finger tap on the board over cell (x, y). */
    private static void tap(GameActivity game, int x, int y) {
        shadowOf(Looper.getMainLooper()).idle();
        GameFieldImageView view = game.findViewById(R.id.board);
        // One cell is BOX_SIZE units, scaled by the view's render scale.
        float box = GameFieldCell.BOX_SIZE * view.getRenderScale();
        // The cell's centre in board units: cell (1, 2) sits at 1.5 and 2.5 boxes.
        float[] p = {(x + 0.5f) * box, (y + 0.5f) * box};
        // The image matrix turns board units into the view's pixels, where the touch is sent.
        view.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // A down and an up at the same point, 20 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p[0], p[1], 0));
        // Half a second of idle lets delayed tap handling on the main looper run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static final String DEL = "Стереть";

    /** Presses the game keyboard's keys by their labels. */
    private static void keys(GameActivity game, String... labels) {
        for (String label : labels) {
            View key = null;
            for (View b : views(game.findViewById(R.id.keyboard_container), Button.class))
                if (((Button) b).getText().toString().equals(label)) key = b;
            // The last button with the label is pressed; if no button has the label, key stays
            // null and the press throws.
            key.performClick();
        }
    }

    private static GameField board(GameActivity game) throws Exception {
        Field f = GameActivity.class.getDeclaredField("mBoard");
        f.setAccessible(true);
        // Reads the activity's private board field.
        return (GameField) f.get(game);
    }
}
