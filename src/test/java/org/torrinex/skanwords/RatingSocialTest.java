/*
 * Drives the rating screen and the social sign-in, sharing and ask-for-help flows under
 * Robolectric, each test starting from MainActivity through start() and, where needed,
 * openRating(). Sign-in goes through answerLogin, which waits for the activity the login button
 * started for a result and feeds a result code back. So each flow is: tap a button, call
 * answerLogin, then poll with Host.idleUntil until the views or the UserManager and GameManager
 * singletons show the outcome. Private fields are read by reflection, with field and vkWall, to
 * see the static wall of posts kept on VKShareDialog.
 */
package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.vk.sdk.VKSdk;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.activities.RatingActivity;
import org.torrinex.global.games.GameActivity;
import org.torrinex.global.games.field.GameFieldCell;
import org.torrinex.global.games.field.GameFieldImageView;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.UserManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The rating screen, sign-in with VK, Facebook and Google, sharing and asking for help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp")
public class RatingSocialTest {
    /**
     * Kept as a field so the ask-for-help test can pause and stop the main activity before it
     * builds the game activity from the intent.
     */
    private ActivityController<MainActivity> main;

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** The main screen once the user and the server's settings are in. */
    private MainActivity start() {
        // Registered before the activity is built, because the avatars loaded later are checked to
        // hold a PicassoDrawable.
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // A user number above zero and exactly 4 game types show that the user and the server's
        // settings have arrived; idleUntil's result is asserted, so a timeout fails the test here
        // and not at a later step.
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().getUserNum() > 0
                && GameManager.getSharedInstance().getGameTypes().length == 4));
        // The extra 500 ms lets work posted after those values arrive finish before any view is
        // tapped.
        Host.settle(500);
        return main.get();
    }

    /**
     * Robolectric records a started activity without launching it, so the Intent taken from the
     * shadow is used to build RatingActivity by hand.
     */
    private RatingActivity openRating(MainActivity a) {
        a.findViewById(R.id.rating_icon).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        RatingActivity r = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        // The pager gets its adapter once the tables are in; the 1500 ms after that lets the page
        // fragments resume, which page() requires.
        assertTrue(Host.idleUntil(() -> ((ViewPager) r.findViewById(R.id.pager_ratings)).getAdapter() != null));
        Host.settle(1500);
        return r;
    }

    /** Answers the sign-in activity that the stand-in started, as the host does. */
    private static void answerLogin(Activity a, int resultCode, Intent data) {
        // The sign-in activity may be started from posted work, so this polls for it;
        // receiveResult then hands resultCode and data to the activity's onActivityResult, paired
        // with the same intent.
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /**
     * The lookup is limited to avatar_container, so the profile's button is clicked and not
     * another view in the window with the same id.
     */
    private static void tapProfile(MainActivity a, int id) {
        a.findViewById(R.id.avatar_container).findViewById(id).performClick();
    }

    private static String profileText(MainActivity a) {
        return String.join("|", Host.texts(a.findViewById(R.id.avatar_container)));
    }

    /**
     * Reads the platform message view; a dialog without one makes getText throw
     * NullPointerException.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Compares the class's simple name, so a placeholder drawable set before the download ends
     * does not count as loaded.
     */
    private static boolean picassoLoaded(View image) {
        return ((ImageView) image).getDrawable() != null && ((ImageView) image).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /** The rating page showing the table of that name. */
    private static View page(RatingActivity r, String name) {
        // A fragment counts only if it has a view, is resumed, and its serialized RatingListModel
        // argument carries the table name, so neighbour pages the pager keeps alive are skipped.
        for (Fragment f : r.getSupportFragmentManager().getFragments())
            if (f.getView() != null && f.isResumed() && name.equals(((org.torrinex.global.models.network.rating.RatingListModel)
                    f.getArguments().getSerializable("RATING_MODEL_EXTRA")).getName())) return f.getView();
        // Fails with the name that was sought when no live page shows it.
        throw new AssertionError("no page " + name);
    }

    /**
     * getDeclaredField sees only fields declared on c itself, so c must be the declaring class; o
     * is null for a static field, as in vkWall.
     */
    private static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The posts on the VK stand-in's wall: text and link. */
    private static List<String> vkWall() {
        List<String> out = new ArrayList<>();
        // wall is static, so null is passed as the owner; each post is read as a
        // VKShareDialogBuilder, and its text and linkUrl are joined with one space.
        for (Object post : (List<?>) field(null, VKShareDialog.class, "wall"))
            out.add(field(post, VKShareDialogBuilder.class, "text") + " " + field(post, VKShareDialogBuilder.class, "linkUrl"));
        return out;
    }

    @Test
    public void ratingScreenShowsTablesOfTheGameTypeWithTabsWinnersAndAvatars() {
        RatingActivity r = openRating(start());
        View tabs = r.findViewById(R.id.tabs_ratings);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("[ОБЩИЙ, НЕДЕЛЬНЫЙ]", Host.texts(tabs).toString().toUpperCase());
        // The tabs have no id, so find with View.NO_ID collects every view without one and clicks
        // the TextView titled Недельный; the match ignores case because the titles may be shown in
        // capitals.
        for (View tab : find(tabs, View.NO_ID)) if (tab instanceof TextView && ((TextView) tab).getText().toString().equalsIgnoreCase("Недельный")) tab.performClick();
        Host.settle(1500);
        View week = page(r, "Недельный");
        assertTrue(Host.texts(week).toString(), Host.texts(week).containsAll(List.of("Победители прошлой недели", "Пётр Сидоров", "Денис Зайцев", "Игорь Волков", "Нина Образцова")));
        assertTrue(picassoLoaded(week.findViewById(R.id.avatar_g_image)));
        assertEquals(View.GONE, week.findViewById(R.id.user_rating).getVisibility());
    }

    @Test
    public void loginFromRatingScreenWithVkThenPullToRefreshShowsOwnRow() {
        MainActivity a = start();
        RatingActivity r = openRating(a);
        r.findViewById(R.id.vk_button).performClick();
        answerLogin(r, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> r.findViewById(R.id.auth_container).getVisibility() == View.GONE));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("5"));

        View swipe = page(r, "Общий").findViewById(R.id.swiperefresh);
        // Dispatches DOWN at y=10, MOVE events at 50 through 570 in 40 px steps, and UP at 610, a
        // 600 px drag; the isRefreshing assertion below shows the layout took it as a pull.
        for (int y = 10; y <= 610; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 10 ? MotionEvent.ACTION_DOWN : y == 610 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        // The pull is taken; the layout tells its listener when the spinner's animation ends, a frame
        // that the host does not draw, so the test passes that word on.
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
        // The page is looked up again on each poll, because a reload can replace the fragment's
        // views.
        assertTrue(Host.idleUntil(() -> page(r, "Общий").findViewById(R.id.user_rating).getVisibility() == View.VISIBLE));
        View own = page(r, "Общий").findViewById(R.id.user_rating);
        assertEquals("Иван Петров", ((TextView) own.findViewById(R.id.name_label)).getText().toString());
        assertTrue(Host.idleUntil(() -> picassoLoaded(page(r, "Общий").findViewById(R.id.user_rating).findViewById(R.id.avatar_image))));
    }

    @Test
    public void sideMenuLoginWithVkShowsProfileSendsLoginAndGrantsBonus() {
        MainActivity a = start();
        int hints = UserManager.getSharedInstance().getUserHintsCount();
        tapProfile(a, R.id.vk_button);
        answerLogin(a, Activity.RESULT_FIRST_USER, null);   // a failed sign-in says so
        assertTrue(Host.idleUntil(() -> message(ShadowDialog.getLatestDialog()).equals("Не удалось войти. Попробуйте ещё раз.")));
        tapProfile(a, R.id.vk_button);
        answerLogin(a, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> profileText(a).contains("Иван Петров")));
        // The social user's database id must equal the app's own user id, which shows the login
        // reached the backend for this user.
        assertEquals(UserManager.getSharedInstance().getUserId(), UserManager.getSharedInstance().getSocialUser().getDbUserId());
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().getUserHintsCount() == hints + 5));
        assertEquals("Вам начислено: 5 подсказок!", message(ShadowDialog.getLatestDialog()));
        assertTrue(Host.idleUntil(() -> picassoLoaded(a.findViewById(R.id.avatar_container).findViewById(R.id.avatar_image))));
    }

    @Test
    public void facebookAndGoogleLoginFromSideMenu() {
        MainActivity a = start();
        tapProfile(a, R.id.fb_button);
        answerLogin(a, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> profileText(a).contains("Мария Смирнова|maria@example.com")));
        // Only dialogs still showing count, so a progress dialog opened and then dismissed during
        // the login passes.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof ProgressDialog));
        tapProfile(a, R.id.logout_btn);
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().getUserNum() > 0));
        tapProfile(a, R.id.gp_button);
        answerLogin(a, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> profileText(a).contains("Алексей Кузнецов|alexey@example.com")));
        assertEquals("gp", UserManager.getSharedInstance().getSocialUser().getNetworkId());
    }

    @Test
    public void accountOfAnotherUserAsksAndRestoresItThenLogoutReturnsToDeviceUser() {
        MainActivity a = start();
        String deviceUser = UserManager.getSharedInstance().getUserId();
        tapProfile(a, R.id.vk_button);
        // EXTRA_USER_ID "1001" makes the sign-in answer with the account that triggers the "уже
        // привязан" question; no social user is set until it is answered.
        answerLogin(a, Activity.RESULT_OK, new Intent().putExtra(VKSdk.EXTRA_USER_ID, "1001"));
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && message(ShadowDialog.getLatestDialog()).contains("уже привязан")));
        assertNull(UserManager.getSharedInstance().getSocialUser());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().getUserHintsCount() == 42));
        // After the restore the user id is the bound account's, and its hint count is the 42
        // awaited above.
        assertEquals("5c0000000000000000000001", UserManager.getSharedInstance().getUserId());
        // That account has no progress, so the restore answer carries neither list; the restore still ends.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof ProgressDialog)));

        tapProfile(a, R.id.logout_btn);
        assertTrue(Host.idleUntil(() -> deviceUser.equals(UserManager.getSharedInstance().getUserId())));
        assertNull(UserManager.getSharedInstance().getSocialUser());
        // A profile starting with "ID: " shows the signed-out view of the device user.
        assertTrue(Host.idleUntil(() -> profileText(a).startsWith("ID: ")));
    }

    @Test
    public void shareAppLinkGrantsShareBonusOncePerDelay() {
        MainActivity a = start();
        tapProfile(a, R.id.vk_button);
        answerLogin(a, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> profileText(a).contains("Иван Петров")));
        // Lets the sign-in bonus land before the hint count is read, so the +3 is measured from
        // the right base.
        Host.settle(500);
        int hints = UserManager.getSharedInstance().getUserHintsCount();
        int posts = vkWall().size();
        tapProfile(a, R.id.share_btn);
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().getUserHintsCount() == hints + 3));
        assertEquals("Бонус за публикацию", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The entry at index posts is the first one this tap added, with its text and link joined
        // by a space.
        assertEquals("Разгадываю сканворды — присоединяйтесь! https://share.example/app", vkWall().get(posts));
        tapProfile(a, R.id.share_btn);
        assertTrue(Host.idleUntil(() -> vkWall().size() == posts + 2));
        // Waits 500 ms so a late second bonus would show before the count is checked.
        Host.settle(500);
        assertEquals(hints + 3, UserManager.getSharedInstance().getUserHintsCount());
    }

    @Test
    public void askForHelpSharesClueTextOnceAfterCancelledVkLogin() throws Exception {
        MainActivity a = start();
        // A VK sign-in given up first: VK is then both the current network and the one asked.
        tapProfile(a, R.id.vk_button);
        answerLogin(a, Activity.RESULT_CANCELED, null);
        Host.settle(500);
        assertNull(UserManager.getSharedInstance().getSocialUser());
        // A cancelled sign-in must show no "Не удалось войти" error, unlike the RESULT_FIRST_USER
        // case.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof AlertDialog && message(d).contains("Не удалось войти")));

        while (shadowOf(a).getNextStartedActivity() != null) ;
        // Rows are searched across the whole window by id, and the one whose texts include "№1" is
        // clicked.
        for (View row : find(a.getWindow().getDecorView(), R.id.row_background)) if (Host.texts(row).contains("№1")) row.performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Pausing and stopping main leaves only the game activity running, as when one activity
        // covers another.
        main.pause().stop();
        // The class comes from the intent's component, so whichever GameActivity subclass the row
        // chose is built; windowFocusChanged(true) gives its window focus.
        GameActivity game = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(GameActivity.class), intent)
                .setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        GameFieldImageView board = game.findViewById(R.id.board);
        // The centre of cell (1, 1) is 1.5 cells in on each axis; with a BOX_SIZE of 100 and a
        // render scale of 1, for instance, that is (150, 150), which the matrix then maps to view
        // pixels.
        float[] p = {1.5f * GameFieldCell.BOX_SIZE * board.getRenderScale(), 1.5f * GameFieldCell.BOX_SIZE * board.getRenderScale()};
        board.getImageMatrix().mapPoints(p);   // a tap on cell (1, 1), a clue's answer
        // DOWN, then UP 20 ms later at the same point, makes a tap rather than a drag.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, p[0], p[1], 0));
        Host.settle(500);
        String clue = ((TextView) game.findViewById(R.id.questionText)).getText().toString();
        game.findViewById(R.id.AskButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog shows the clue followed by " это ", so the part before the first " это " must
        // be the question text shown on the game screen.
        assertEquals(clue, ((TextView) ask.findViewById(R.id.question_text)).getText().toString().split(" это ")[0]);
        int posts = vkWall().size();
        ask.findViewById(R.id.vk_button).performClick();
        answerLogin(game, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> vkWall().size() > posts));
        Host.settle(500);
        // Checked again after 500 ms, so the clue must be posted exactly once and not a second
        // time after the sign-in.
        assertEquals(posts + 1, vkWall().size());
        assertTrue(vkWall().get(posts), vkWall().get(posts).startsWith(clue + " это "));
        assertEquals("Вопрос отправлен друзьям!", message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Collects v and every descendant whose id equals id, depth-first with parents before
     * children; with View.NO_ID it gathers every view that has no id.
     */
    private static List<View> find(View v, int id) {
        List<View> out = new ArrayList<>();
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), id));
        return out;
    }
}
