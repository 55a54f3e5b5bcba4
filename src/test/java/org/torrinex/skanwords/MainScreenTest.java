/*
 * Drives the app's main screen under Robolectric and checks what a user sees and triggers: the
 * title and rows of the games list, the preview grid as drawn, the side menu, the filter dialog,
 * opening games with and without pictures to fetch, a rotation during a download and the offline
 * dialog, plus two plain checks of plural choice and progress strings. Most tests begin with
 * start(), which builds the activity and waits for rows, the CDN address and four game types, and
 * then read the list through rows(). The controller lives in one field so tearDown can close
 * whichever activity a test left open before Host.reset runs.
 */
package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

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
import org.torrinex.global.database.DataBaseManager;
import org.torrinex.global.games.skanword.SkanwordGameActivity;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.managers.ImagesManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.models.network.settings.SettingsResponseModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.widgets.GameListRowViewHolder;
import org.torrinex.global.widgets.GamePreviewImage;
import org.torrinex.global.widgets.GamesListAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The start and the main screen (list, previews, side menu, filters, opening a game, offline). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp")
public class MainScreenTest {
    /**
     * Holds the last built main activity; a test that rebuilds the activity stores the new
     * controller here so tearDown closes that one.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Stays null for tests that build no activity, such as the plural and progress checks.
        if (controller != null) controller.close();
        Host.reset();
    }

    private MainActivity start() {
        // Picasso takes its context from this provider, so the provider is registered before the
        // activity first loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first rows and the server's settings (the images address among them) arrive.
        Host.idleUntil(() -> rows(controller.get()).size() > 0 && SettingsManager.getSharedInstance().getCDNUrl() != null
                && GameManager.getSharedInstance().getGameTypes().length == 4);
        return controller.get();
    }

    /** The games the list shows, in its order. */
    private static List<ProgressModel> rows(MainActivity a) {
        RecyclerView rv = a.findViewById(R.id.grid_view);
        // A missing list view yields an empty list instead of null, so wait predicates can call
        // size() before the layout exists.
        return rv == null ? new ArrayList<>() : ((GamesListAdapter) rv.getAdapter()).getModels();
    }

    private static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void firstRunListsBundledGamesOfLastSeenTypeWithPreviews() throws Exception {
        MainActivity a = start();
        assertEquals("Сканворды", title(a));
        // On first run every bundled row is of game type 2, the type whose title is shown.
        for (ProgressModel g : rows(a)) assertEquals(2, g.getGameType());
        // All window texts are joined with '|' so a failing question-count check prints the whole
        // screen.
        String screen = String.join("|", Host.texts(a.getWindow().getDecorView()));
        assertTrue(screen, screen.contains("7 вопросов") && screen.contains("6 вопросов"));

        // The preview, as the window draws it, shows the grid: dark lines between white cells.
        View root = a.getWindow().getDecorView().getRootView();
        // The whole window is rendered into a bitmap so the preview is checked as actually drawn,
        // not through its own state.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        RecyclerView rv = a.findViewById(R.id.grid_view);
        // Child 1 of the list is taken as a game row, and the first child of its preview container
        // is the GamePreviewImage.
        GamePreviewImage preview = (GamePreviewImage) ((android.view.ViewGroup) rv.getChildAt(1).findViewById(R.id.game_preview_container)).getChildAt(0);
        int[] at = new int[2];
        // Window coordinates map straight to bitmap pixels because the bitmap covers the decor
        // view from its origin.
        preview.getLocationInWindow(at);
        int dark = 0, white = 0;
        for (int x = at[0]; x < at[0] + preview.getWidth(); x++)
            for (int y = at[1]; y < at[1] + preview.getHeight(); y++) {
                int p = bmp.getPixel(x, y);
                // Only exact opaque colours are counted, so blended edge pixels fall in neither
                // bucket.
                if (p == 0xff404040) dark++;
                if (p == 0xffffffff) white++;
            }
        // More than 50 line pixels shows the lines are drawn; more white than dark shows the cells
        // fill most of the area.
        assertTrue("grid lines " + dark + ", cells " + white, dark > 50 && white > dark);
    }

    @Test
    public void sideMenuListsTypesFromSettingsAndSwitchesListAndTitle() {
        MainActivity a = start();
        a.findViewById(R.id.menu_button_container).performClick();
        // The drawer gets time to open before its list and adapter are read.
        Host.settle(300);
        ListView menu = a.findViewById(R.id.side_menu_options_list);
        ListAdapter adapter = menu.getAdapter();
        List<String> items = new ArrayList<>();
        int crossword = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item view is taken straight from the adapter, so items scrolled out of sight
            // are read too.
            View v = adapter.getView(i, null, menu);
            String text = ((TextView) v.findViewById(R.id.option_name)).getText().toString();
            items.add(text);
            // crossword becomes the index of the item right after the "Кроссворды" header; with
            // the expected list that is 3.
            if (i > 0 && items.get(i - 1).equals("Кроссворды")) crossword = i;
        }
        assertEquals("[Сканворды, • Классические •, Кроссворды, Классические, Викторина, Марафон, Тематические сканворды, Тематические]", items.toString());
        // Clicking that item must switch both the title and the rows, all of type 1.
        menu.performItemClick(adapter.getView(crossword, null, menu), crossword, crossword);
        assertTrue(Host.idleUntil(() -> "Кроссворды".equals(title(a)) && rows(a).size() > 0));
        for (ProgressModel g : rows(a)) assertEquals(1, g.getGameType());
        // The next start opens the last seen type.
        controller.close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.idleUntil(() -> "Кроссворды".equals(title(controller.get())) && rows(controller.get()).size() > 0));
    }

    private static AlertDialog openFilters(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.filter_button);
        Host.settle(100);
        // The loop walks the shown dialogs from the newest back and returns the first AlertDialog,
        // passing over any later dialog of another class.
        List<Dialog> shown = ShadowDialog.getShownDialogs();   // the last one may be a progress dialog
        for (int i = shown.size() - 1; ; i--)
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
    }

    /** Sets the filter dialog's checks (new, started, finished) and presses OK. */
    private static void filter(MainActivity a, boolean... checks) {
        AlertDialog d = openFilters(a);
        ListView list = d.getListView();
        // The dialog has four items while checks covers only the first ones; items beyond
        // checks.length keep their state.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < checks.length; i++)
            if (list.isItemChecked(i) != checks[i]) list.performItemClick(list.getChildAt(i), i, i);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list gets time to reload with the new filter before the caller reads rows.
        Host.settle(300);
    }

    @Test
    public void filterDialogFiltersNewStartedFinishedAndDeletesSolved() {
        MainActivity a = start();
        List<ProgressModel> games = rows(a);
        // Answering one cell of the first bundled game makes it started; the second stays new for
        // now.
        ProgressModel started = games.get(0), finished = games.get(1);
        started.setAnswer("л", 6, false);

        // New only: the still-new second game stays and the started one goes.
        filter(a, true, false, false);
        assertTrue(rows(a).contains(finished) && !rows(a).contains(started));
        filter(a, false, true, false);
        assertEquals(List.of(started), rows(a));
        finished.setFinished(true);
        // Marking it finished in memory is not enough for the list, so the progress is written to
        // the database before the finished-only filter is applied.
        DataBaseManager.getInstance(null).getRecordsTableManager().saveProgress(finished, false); // as the game screen does
        filter(a, false, false, true);
        assertEquals(List.of(finished), rows(a));

        filter(a, true, true, true);
        assertTrue(rows(a).containsAll(List.of(started, finished)));
        // The neutral button deletes solved games: the finished one leaves the list while the
        // started one stays.
        openFilters(a).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.idleUntil(() -> !rows(a).contains(finished)));
        assertTrue(rows(a).contains(started));
        // and they stay deleted when the list is read again from the database (type switched away and back)
        GameTypeResponseModel[] types = GameManager.getSharedInstance().getGameTypes();
        // Settling before each switch lets the previous reload finish first.
        Host.settle(200);
        a.openList(types[1]);
        assertTrue(Host.idleUntil(() -> !rows(a).isEmpty() && rows(a).get(0).getGameType() == 1));
        Host.settle(200);
        a.openList(types[0]);
        assertTrue(Host.idleUntil(() -> !rows(a).isEmpty() && rows(a).get(0).getGameType() == 2));
        // After a fresh read from the database no row carries the deleted game's id.
        for (ProgressModel g : rows(a)) assertFalse(g.getGameId().equals(finished.getGameId()));
    }

    @Test
    public void playFastAndTapOnAGameOpenIt() {
        MainActivity a = start();
        View playFast = a.findViewById(R.id.btn_play_fast);
        assertTrue(playFast.isShown());
        playFast.performClick();
        // getNextStartedActivity pops the intent, so the later peeks wait for a new start instead
        // of seeing this one.
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent fast = shadowOf(a).getNextStartedActivity();
        assertEquals(SkanwordGameActivity.class.getName(), fast.getComponent().getClassName());

        RecyclerView rv = a.findViewById(R.id.grid_view);
        // The tapped model's real id and type 2 must reach the intent extras.
        View row = rv.getChildAt(2);
        ProgressModel tapped = ((GameListRowViewHolder) rv.getChildViewHolder(row)).getModel();
        row.findViewById(R.id.row_background).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SkanwordGameActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tapped.getRealGameIdString(), open.getStringExtra("GAME_ID"));
        assertEquals(2, open.getIntExtra("GAME_TYPE_EXTRA", 0));

        // The opened game has no pictures: its row shows no download button, and the daily game, which has a
        // picture clue, still opens after it.
        assertTrue(Host.idleUntil(() -> Host.texts(rv).contains("Бесплатно сегодня")));
        // The daily game is the first id in the user's current daily set, matched against each
        // row's real id.
        String daily = UserManager.getSharedInstance().getUserDaily().getCurrent().getGamesIds().get(0);
        View dailyRow = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (!(h instanceof GameListRowViewHolder)) continue;
            ProgressModel m = ((GameListRowViewHolder) h).getModel();
            // Only the row of the game opened above must have its download button gone.
            if (m.getGameId().equals(tapped.getGameId()))
                assertEquals(View.GONE, h.itemView.findViewById(R.id.download_images_button).getVisibility());
            if (m.getRealGameIdString().equals(daily)) dailyRow = h.itemView;
        }
        dailyRow.findViewById(R.id.row_background).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent dailyGame = shadowOf(a).getNextStartedActivity();
        assertEquals(daily, dailyGame.getStringExtra("GAME_ID"));
        // its picture is on disk now, and its game screen draws the picture clue and comes up with the clue bar
        ActivityController<SkanwordGameActivity> game = Robolectric.buildActivity(SkanwordGameActivity.class, dailyGame).setup();
        game.windowFocusChanged(true);
        Host.settle(300);
        assertTrue(game.get().findViewById(R.id.questionText).isShown());
    }

    /** How many picture download failures the games list reported. */
    private static int failures(MainActivity a) {
        // The tracker's hits are read under the list's own lock and counted by actions that end in
        // images_failed_zero_btm.
        List<Map<String, String>> hits = EventManager.getInstance().getDefaultTracker(a).hits;
        synchronized (hits) {
            return (int) hits.stream().filter(h -> String.valueOf(h.get("action")).endsWith("images_failed_zero_btm")).count();
        }
    }

    @Test
    public void aGameWithTwoPicturesToFetchEndsItsDownloadOnce() throws Exception {
        MainActivity a = start();
        // Both fields are private; reflection reaches the live settings object the manager holds
        // so the image address can change between taps.
        Field cdn = SettingsResponseModel.class.getDeclaredField("cdnUrl"), model = SettingsManager.class.getDeclaredField("mSettingsModel");
        cdn.setAccessible(true);
        model.setAccessible(true);
        SettingsResponseModel settings = (SettingsResponseModel) model.get(SettingsManager.getSharedInstance());
        // The original CDN address is kept so the last phase can restore it.
        String images = (String) cdn.get(settings);
        RecyclerView rv = a.findViewById(R.id.grid_view);
        View row = rv.getChildAt(2);
        ((GameListRowViewHolder) rv.getChildViewHolder(row)).getModel().setImagesUrls(List.of("fresh.png", "on_hand.png"));
        // no CDN and a files address that is no URL: the progress dialog still goes
        cdn.set(settings, null);
        settings.setFilesUrl("backend.example/images/");
        row.findViewById(R.id.row_background).performClick();
        // The newest dialog, the progress dialog, must stop showing even with no usable address.
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // the connection refused for both pictures: one failure for the game
        cdn.set(settings, "https://backend.example:1/images/");
        row.findViewById(R.id.row_background).performClick();
        assertTrue(Host.idleUntil(() -> failures(a) > 0));
        // After a further second the count is still exactly one: two failed pictures make one
        // failure for the game, and no game starts.
        Host.settle(1000);
        assertEquals(1, failures(a));
        assertNull(shadowOf(a).peekNextStartedActivity());
        // one picture already on disk: the other is fetched and the game opens once
        cdn.set(settings, images);
        File dir = new File(a.getFilesDir(), "cross_images");
        // mkdirs returns false if the folder already exists, so this also expects that no picture
        // was saved in the earlier phases.
        assertTrue(dir.mkdirs() && new File(dir, "on_hand.png").createNewFile());
        row.findViewById(R.id.row_background).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        // The start is consumed, and a second later no further start has appeared, so the game
        // opens once.
        shadowOf(a).getNextStartedActivity();
        Host.settle(1000);
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void screenTurnedWhileATappedGamesPictureLoads() {
        MainActivity a = start();
        RecyclerView rv = a.findViewById(R.id.grid_view);
        assertTrue(Host.idleUntil(() -> Host.texts(rv).contains("Бесплатно сегодня")));
        String daily = UserManager.getSharedInstance().getUserDaily().getCurrent().getGamesIds().get(0);
        ProgressModel tapped = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (h instanceof GameListRowViewHolder && ((GameListRowViewHolder) h).getModel().getRealGameIdString().equals(daily)) {
                tapped = ((GameListRowViewHolder) h).getModel();
                h.itemView.findViewById(R.id.row_background).performClick();
            }
        }
        // Recreating right after the tap rebuilds the activity while the picture is still loading;
        // controller.get() then returns the new instance.
        controller.recreate();
        List<String> pictures = tapped.getImagesUrls();
        // The download must still end, and the new activity must fill its list.
        assertTrue(Host.idleUntil(() -> !ImagesManager.getSharedInstance().isGameImagesDownloading(pictures)));
        assertTrue(Host.idleUntil(() -> rows(controller.get()).size() > 0));
    }

    @Test
    public void withoutNetworkTheOfflineDialogShows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network before the activity is built makes the app start with no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(300);
        boolean shown = false;
        // Any shown dialog counts if it is still showing and contains the offline text.
        for (Dialog d : ShadowDialog.getShownDialogs())
            shown |= d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains("Нет подключения");
        assertTrue(shown);
    }

    @Test
    public void pluralForms() {
        // Each pair is {n, expected form}: form 1 for numbers ending in 1 but not 11 (1, 21, 101),
        // form 2 for endings 2 to 4 outside 12 to 14 (2, 4, 23), and form 3 for the rest,
        // including 0, 11, 12, 14, 111 and 25.
        int[][] cases = {{1, 1}, {21, 1}, {101, 1}, {2, 2}, {4, 2}, {23, 2}, {0, 3}, {5, 3}, {11, 3}, {12, 3}, {14, 3}, {111, 3}, {25, 3}};
        for (int[] c : cases) assertEquals("n=" + c[0], c[1], Utils.spellVariantForNumber(c[0], 1, 2, 3));
    }

    @Test
    public void progressStringsAndGameStates() {
        // The stored strings read back to the same progress; a blank grid is a new game.
        String mask = " ab  cd ";
        // Eight spaces and eight dashes mean no answer and no hint in any cell.
        ProgressModel fresh = new ProgressModel("3", Utils.getArrayFromString("        "), Utils.getBoolArrayFromString("--------"), mask, null).setWidth(4).setHeight(2);
        assertFalse(fresh.hasAnswer());
        assertFalse(fresh.isFinished());
        // 'a' is answered at index 1 and 'c' at index 5, and '.' marks index 2 as hinted.
        ProgressModel p = new ProgressModel("3", Utils.getArrayFromString(" a   c  "), Utils.getBoolArrayFromString("--.-----"), mask, null).setWidth(4).setHeight(2);
        assertEquals(" a   c  ", p.getAnswers());
        assertEquals("--.-----", p.getHints());
        assertTrue(p.hasAnswer());
        assertFalse(p.isFinished());
        // Opened: a hinted cell or an upper-case (solved) letter; answers match the mask case-blind.
        assertTrue(GamesUtils.getSharedInstance().isOpenedForPosition(p, 2, 0));
        p.setAnswer("B", 2, false);
        // (1, 0) is index 1, holding lower-case 'a', which does not count as opened even though it
        // matches.
        assertFalse(GamesUtils.getSharedInstance().isOpenedForPosition(p, 1, 0));
        p.setAnswer("C", 5, false);
        // (1, 1) is index 5, now upper-case "C", so it is opened.
        assertTrue(GamesUtils.getSharedInstance().isOpenedForPosition(p, 1, 1));
        p.setAnswer("D", 6, false);
        // With "D" at index 6 all four mask letters match case-blind, so the game is finished.
        assertTrue(p.isFinished());
    }
}
