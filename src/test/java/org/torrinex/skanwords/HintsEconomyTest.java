/*
 * Robolectric tests that drive MainActivity, and the shop, game and dialogs it opens, through the
 * ways hints are bought, earned and spent. They check the balance from UserManager, visible texts,
 * shown dialogs and the intents that were started. setUp builds the main screen and gives its
 * start-up requests three seconds. tearDown clears the paid-billing flag and resets the singletons
 * through Host.reset, so the next test starts clean. Each step clicks a view and then polls with
 * Host.idleUntil, because answers arrive later on the main looper.
 */
package org.torrinex.skanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.squareup.picasso.PicassoProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.activities.ShopActivity;
import org.torrinex.global.database.DataBaseManager;
import org.torrinex.global.games.skanword.SkanwordGameActivity;
import org.torrinex.global.managers.AdsDialogsManager;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.widgets.dialogs.HintsBonusDialogFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The hints economy (shop, rewards, add game, daily bonus, game lock, ad dialogs), from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp")
public class HintsEconomyTest {
    /**
     * The main screen's controller, rebuilt in setUp; tests reach the activity through it, start
     * the shop from it and drive its lifecycle (stop and restart, recreate).
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Picasso gets its context from this provider, and Robolectric starts a provider only when
        // asked, so it is set up before the activity loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds of looper and real time let the start-up requests answer, so the game
        // list, user and settings are loaded before any test step.
        Host.settle(3000);
    }

    @After
    public void tearDown() throws Exception {
        // The tests use this static flag as the switch for paid purchases; statics outlive a test
        // under Robolectric, so it is cleared here.
        BillingClient.testPaid = false;
        // Drops the app's singletons so that the next test's MainActivity builds them again on its
        // fresh application.
        Host.reset();
    }

    /**
     * Tests read the balance before an action and again after it, so deltas such as +5, -3 or +6
     * show what the action paid or gave.
     */
    private static int hints() {
        return UserManager.getSharedInstance().getUserHintsCount();
    }

    private static List<String> texts(Dialog dialog) {
        return Host.texts(dialog.getWindow().getDecorView());
    }

    private static boolean dialogSays(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it shows; an older dialog with the same
        // text does not match.
        return d != null && d.isShowing() && texts(d).contains(text);
    }

    /** The games stored on the device (their progress keys). */
    private static Set<String> stored() {
        // The dailyBonus test maps a game id to its key here as id * 3; for example game 205 has
        // key "615".
        return DataBaseManager.getInstance().getRecordsTableManager().getUserDBProgress();
    }

    /**
     * This is how tests see a new game row such as №203 arrive: its text is among the visible
     * TextViews of the main window.
     */
    private boolean listShows(String text) {
        return Host.texts(main.get().getWindow().getDecorView()).contains(text);
    }

    private ShopActivity openShop() {
        // Under Robolectric the click only records the start intent; the shop is then built from
        // that same intent, so it gets whatever extras MainActivity put in.
        main.get().findViewById(R.id.shop_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        // Half a second for the product list to load before any row is looked up.
        Host.settle(500);
        return shop;
    }

    /** The buy button of the shop row named so. */
    private static View buyButton(ShopActivity shop, String name) {
        ListView list = shop.findViewById(R.id.items_list);
        // Each row is inflated from the adapter with no convertView, so every item is read, not
        // just those on screen; rows without a product_value view fail the null check and are
        // passed over.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView value = row.findViewById(R.id.product_value);
            if (value != null && name.equals(value.getText().toString())) return row.findViewById(R.id.buy_button);
        }
        // A missing row fails here with its name, not as a NullPointerException later.
        throw new AssertionError("no shop row " + name);
    }

    private Dialog openDailyBonus() {
        main.get().findViewById(R.id.timer).performClick();
        // The bonus dialog is a fragment added after the click, so the test waits for its tag
        // before it reads the dialog.
        Host.idleUntil(() -> main.get().getFragmentManager().findFragmentByTag("daily_bonus") != null);
        return ((android.app.DialogFragment) main.get().getFragmentManager().findFragmentByTag("daily_bonus")).getDialog();
    }

    @Test
    public void shopListsProductsWithPricesVideoAndShare() {
        // Signed in with VK (the stand-in's sign-in answered), so sharing is open.
        main.get().findViewById(R.id.avatar_container).findViewById(R.id.vk_button).performClick();
        // The sign-in starts an activity for result; answering it with RESULT_OK completes sign-in
        // without opening the real sign-in screen.
        assertTrue(Host.idleUntil(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null));
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Waits for the social user, so the shop built next sees the signed-in state.
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().getSocialUser() != null));
        ShopActivity shop = openShop();
        List<String> texts = Host.texts(shop.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Подсказка открывает одну букву") && texts.contains("50 подсказок"));
        // Paid rows show a price such as "149 руб.": digits, a space, then the ruble abbreviation.
        assertTrue(((TextView) buyButton(shop, "50 подсказок")).getText().toString().matches("\\d+ руб\\."));
        assertTrue(buyButton(shop, "1 подсказку").isEnabled());
        assertEquals(shop.getString(R.string.video_ads), ((TextView) buyButton(shop, "1 подсказку")).getText());
        // The share row's label is the share message format filled with the reward name, so the
        // test builds the same string to find that row.
        assertEquals(shop.getString(R.string.share_button_title), ((TextView) buyButton(shop, String.format(shop.getString(R.string.share_bonus_shop_message), "3 подсказки"))).getText());
    }

    @Test
    public void shopRowsStayProductsWhileTheListScrolls() {
        ShopActivity shop = openShop();
        ListView list = shop.findViewById(R.id.items_list);
        // scrolled down past the description header and back up
        for (int dy : new int[]{60, 60, 60, 60, -60, -60, -60, -60}) {
            // Four steps of 60 px down and four back make the list recycle and rebind its rows.
            list.scrollListBy(dy);
            // settle(0) skips the sleep loop and only idles the looper, which is enough for layout
            // to run after the scroll.
            Host.settle(0);
            // firstVisible + i is child i's adapter position; for example, first visible 1 and i =
            // 2 give position 3. Position 0 is skipped, and every later visible row must keep its
            // product_value view.
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getFirstVisiblePosition() + i > 0) assertNotNull(list.getChildAt(i).findViewById(R.id.product_value));
        }
    }

    @Test
    public void buyingAnswersUnpaidAndRestoreFindsNothing() {
        ShopActivity shop = openShop();
        int before = hints();
        buyButton(shop, "10 подсказок").performClick();
        // Without the paid flag the purchase fails: the balance is unchanged, no success dialog
        // shows, and a toast appears.
        Host.settle(1500);
        assertEquals(before, hints());
        assertFalse(dialogSays("Вы приобрели 10 подсказок."));
        assertEquals("Оплата не прошла", ShadowToast.getTextOfLatestToast());
        // Restoring with nothing paid still ends in the restored dialog, and the balance stays as
        // it was.
        shop.findViewById(R.id.restore_button).performClick();
        assertTrue(Host.idleUntil(() -> dialogSays(shop.getString(R.string.purchases_restored))));
        assertEquals(before, hints());
    }

    @Test
    public void paidPurchaseDeliversHintsAndGames() {
        ShopActivity shop = openShop();
        int before = hints();
        assertFalse(listShows("№203"));
        // The flag is set after the shop opens and before the click, so only this purchase is
        // answered as paid.
        BillingClient.testPaid = true;
        buyButton(shop, "Сканворд и 5 подсказок").performClick();
        // The bought game shows up as №203 in MainActivity's list, and the balance grows by
        // exactly 5.
        assertTrue(Host.idleUntil(() -> listShows("№203")));
        assertEquals(before + 5, hints());
        assertTrue(Host.idleUntil(() -> {
            // All shown dialogs are scanned, because the success dialog need not be the latest
            // one.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (texts(d).contains("Вы приобрели сканворд и 5 подсказок.")) return true;
            return false;
        }));
    }

    @Test
    public void watchVideoInShopAndGameGivesHintsWithTheirDialog() {
        ShopActivity shop = openShop();
        int before = hints();
        buyButton(shop, "1 подсказку").performClick();
        // The wait ends once the balance reaches before + 1.
        assertTrue(Host.idleUntil(() -> hints() == before + 1));
        assertTrue(shop.getFragmentManager().findFragmentByTag("ads") instanceof HintsBonusDialogFragment);
        assertTrue(dialogSays(shop.getString(R.string.hints_reward_dialog_message, "1 подсказку")));

        // The game screen's own video button must add one more hint, which brings the total to
        // before + 2.
        tapGame("№2");
        assertTrue(Host.idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The game is built from the intent MainActivity recorded when the row was tapped.
        Activity game = Robolectric.buildActivity(SkanwordGameActivity.class, intent).setup().get();
        Host.settle(500);
        game.findViewById(R.id.watchVideoButton).performClick();
        assertTrue(Host.idleUntil(() -> hints() == before + 2));
        assertTrue(game.getFragmentManager().findFragmentByTag("ads") instanceof HintsBonusDialogFragment);
        // The message is formatted from the shop's resources, and the string is the same on both
        // screens.
        assertTrue(dialogSays(shop.getString(R.string.hints_reward_dialog_message, "1 подсказку")));
    }

    @Test
    public void addGameTakesHintsOrOpensShopOrPlaysVideo() {
        int before = hints();
        main.get().findViewById(R.id.add_crossword_button).performClick();
        // The add dialog is the latest one right after the click; choosing medium shows the 3-hint
        // price.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.medium_rb).performClick();
        assertTrue(texts(dialog).contains("За 3 подсказки"));
        dialog.findViewById(R.id.hints_price_area).performClick();
        assertTrue(Host.idleUntil(() -> listShows("№203")));
        // Paying 3 hints of the balance adds game №203 to the list.
        assertEquals(before - 3, hints());

        main.get().findViewById(R.id.add_crossword_button).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.hard_rb).performClick();
        second.findViewById(R.id.hints_price_area).performClick();
        // On hard the same tap starts the shop instead of paying, and the add dialog stays open
        // behind it.
        Intent shop = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(second.isShowing());

        // The video path then adds game №204 and closes the dialog.
        second.findViewById(R.id.video_ad_area).performClick();
        assertTrue(Host.idleUntil(() -> listShows("№204")));
        assertFalse(second.isShowing());
    }

    @Test
    public void addGameWithoutEasyGamesStartsOnMedium() {
        // With type 2's easy variants removed, the dialog must open on medium with medium's 3-hint
        // price.
        SettingsManager.getSharedInstance().getGameType(2).variants.easy = null;   // the type has medium and hard games only
        int before = hints();
        main.get().findViewById(R.id.add_crossword_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.medium_rb)).isChecked());
        assertTrue(texts(dialog).contains("За 3 подсказки"));
        dialog.findViewById(R.id.hints_price_area).performClick();
        assertTrue(Host.idleUntil(() -> listShows("№203")));
        assertEquals(before - 3, hints());
    }

    @Test
    public void dailyBonusTakeStoresHintsAndGameTimerCountsDownSwitchSetsReminder() {
        View ready = main.get().findViewById(R.id.bonus_ready_label);
        // The bonus-ready label is visible right after start, so the bonus is due.
        assertTrue(ready.isShown());
        AlarmManager alarms = (AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE);
        Dialog dialog = openDailyBonus();
        // Opening the dialog leaves one reminder alarm. The first checkbox click removes it (0
        // alarms) and the second puts it back (1).
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        int before = hints();
        Set<String> owned = new HashSet<>(UserManager.getSharedInstance().getUserGames(false));
        dialog.findViewById(R.id.checkBox).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        dialog.findViewById(R.id.checkBox).performClick();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        dialog.findViewById(R.id.take_button).performClick();
        assertTrue(Host.idleUntil(() -> hints() == before + 3));
        // The bonus game is stored; the user's games list it from the next settings refresh (the screen's next start).
        main.pause().stop().restart().start().resume();
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().getUserGames(false).size() == owned.size() + 1));
        // Every listed id is either one owned before or one whose stored key is id * 3 as a
        // string.
        for (String id : UserManager.getSharedInstance().getUserGames(false))
            assertTrue(owned.contains(id) || stored().contains(Integer.parseInt(id) * 3 + ""));
        TextView time = main.get().findViewById(R.id.time_label);
        assertTrue(Host.idleUntil(time::isShown));
        String first = time.getText().toString();
        // Just after taking the bonus, the next one is about a day away, so the timer starts at
        // 23:59.
        assertTrue(first, first.startsWith("23:59"));
        // Times of the same width compare lexicographically, so "23:59:58" < "23:59:59"; a smaller
        // string means the timer went down.
        assertTrue(first + " " + time.getText(), Host.idleUntil(() -> time.getText().toString().compareTo(first) < 0));
    }

    @Test
    public void dailyBonusDoubledThroughVideo() {
        Dialog dialog = openDailyBonus();
        int before = hints();
        // The video doubles the bonus: the button hides, the text reads 6 hints, and taking it
        // adds 6 instead of 3.
        dialog.findViewById(R.id.double_button).performClick();
        assertTrue(Host.idleUntil(() -> dialog.findViewById(R.id.double_button).getVisibility() == View.GONE));
        assertTrue(texts(dialog).contains("Ежедневный бонус: 6 подсказок и новый сканворд"));
        dialog.findViewById(R.id.take_button).performClick();
        assertTrue(Host.idleUntil(() -> hints() == before + 6));
    }

    /** Taps the row of the game list that shows the text. */
    private void tapGame(String name) {
        // The text must be on screen. The click goes to the first ancestor with id row_background.
        View view = find(main.get().getWindow().getDecorView(), name);
        while (view.getId() != R.id.row_background) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Searches depth-first in child order and returns the first TextView whose whole text
        // equals the target, hidden views included; returns null if none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void lockedGameOffersUnlockingForHints() {
        // A day passes: yesterday's daily game is locked.
        assertTrue(Host.idleUntil(() -> listShows("Бесплатно сегодня")));
        // The daily model is changed in place: moving today's first game id into the previous-days
        // list stands for a day passing, and the retry handler then redraws the list.
        org.torrinex.global.models.network.UserModel.DailyModel daily = UserManager.getSharedInstance().getUserDaily();
        String id = daily.getCurrent().getGamesIds().get(0);
        daily.getPrevGamesIds().add(id);
        daily.getCurrent().getGamesIds().clear();
        main.get().onRetryButtonClick(null);
        Host.settle(500);
        // The lock icon shows the locked games, where the moved game now appears.
        main.get().findViewById(R.id.lock_icon).performClick();
        assertTrue(Host.idleUntil(() -> listShows("№" + id)));
        int before = hints();
        tapGame("№" + id);
        // A locked game offers unlocking for 2 hints; unlocking makes it active and takes exactly
        // 2.
        assertTrue(Host.idleUntil(() -> dialogSays("Открыть за 2 подсказки")));
        ShadowDialog.getLatestDialog().findViewById(R.id.unlock_button).performClick();
        assertTrue(Host.idleUntil(() -> UserManager.getSharedInstance().isGameActive(id)));
        assertEquals(before - 2, hints());
    }

    @Test
    public void adRequiredDialogPlaysVideoThenOpensTheGame() {
        String game = "№2";
        // The last video was watched two days ago: the game waits for one.
        PreferencesManager.getSharedInstance().setLongPref(main.get(), "VIDEO_ADS_SHOW_TIME_KEY", System.currentTimeMillis() - 2 * 86400000L);
        tapGame(game);
        assertTrue(Host.idleUntil(() -> dialogSays("Помогите проекту")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        int before = hints();
        dialog.findViewById(R.id.video_ad_area).performClick();
        // The video in this dialog gives one hint and then opens the game that was tapped.
        assertTrue(Host.idleUntil(() -> hints() == before + 1));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(next);
        // GAME_ID carries the id without the № sign: "№2".substring(1) is "2".
        assertEquals(game.substring(1), next.getStringExtra("GAME_ID"));
    }

    @Test
    public void closedAdDialogsStayClosed() {
        // A game waits for a video; the user closes that dialog and then earns a game by a video.
        PreferencesManager.getSharedInstance().setLongPref(main.get(), "VIDEO_ADS_SHOW_TIME_KEY", System.currentTimeMillis() - 2 * 86400000L);
        tapGame("№2");
        assertTrue(Host.idleUntil(() -> dialogSays("Помогите проекту")));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        main.get().findViewById(R.id.add_crossword_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.medium_rb).performClick();
        add.findViewById(R.id.video_ad_area).performClick();
        assertTrue(Host.idleUntil(() -> listShows("№203")));
        // After that dialog was closed, earning a game by video must not open the closed dialog's
        // game, so no activity is started.
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());

        // The banner dialog asked for on the main screen is not shown again by the next screen.
        for (int i = 0; i <= 3; i++) AdsManager.getSharedInstance().showBannerDialog(main.get(), "game_start");
        // Four calls (i from 0 to 3) reach the banner's start offset on the main screen.
        Host.settle(300);
        assertNotNull(main.get().getFragmentManager().findFragmentByTag("ads_dialog"));
        // The shop opened next has no ads_dialog fragment, so the request stays with the screen it
        // was made on.
        assertEquals(null, openShop().getFragmentManager().findFragmentByTag("ads_dialog"));
    }

    @Test
    public void serverPromoAndBannerDialogsShowWithTheirActions() {
        // The promo waits while the daily bonus is due: take it first; this is the user's second session.
        openDailyBonus().findViewById(R.id.take_button).performClick();
        // Gives the bonus time to be taken before the promo is tried.
        Host.settle(1500);
        // commit() writes synchronously, so the manager reads a session count of 2 at once.
        main.get().getSharedPreferences("AdsDialog", Context.MODE_PRIVATE).edit().putInt("session_count", 2).commit();
        boolean shown = false;
        // Up to 50 tries, stopping at the first that reports a dialog shown.
        for (int i = 0; i < 50 && !shown; i++) shown = AdsDialogsManager.getSharedInstance().showDialog(main.get());
        assertTrue(shown);
        Host.settle(300);
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(texts(promo).containsAll(Arrays.asList("Викторина", "Играть", "Закрыть")));
        // The promo's action adds its quiz to the list and closes the promo.
        promo.findViewById(R.id.action_button).performClick();
        assertTrue(Host.idleUntil(() -> listShows("Викторина")));
        assertFalse(promo.isShowing());

        // A type-4 ad rule asks for the banner dialog; it shows once the start offset (3 asks) is reached.
        for (int i = 0; i <= 3; i++) AdsManager.getSharedInstance().showBannerDialog(main.get(), "game_start");
        Host.settle(300);
        Dialog banner = ShadowDialog.getLatestDialog();
        // A close label with (5) and a disabled close button: at first the dialog cannot be
        // closed.
        assertTrue(texts(banner).containsAll(Arrays.asList("Отключить рекламу", "Закрыть (5)")));
        assertFalse(banner.findViewById(R.id.close_button).isEnabled());
        // The screen turns: the dialog comes back, the first one no longer listens.
        main.recreate();
        Host.settle(300);
        // After recreation the old dialog object is off the EventBus, and the fragment's new
        // dialog shows the banner again.
        assertFalse(EventBus.getDefault().isRegistered(banner));
        banner = ((DialogFragment) main.get().getFragmentManager().findFragmentByTag("ads_dialog")).getDialog();
        assertTrue(banner.isShowing() && texts(banner).contains("Отключить рекламу"));
        // Waits 5.5 seconds, past the 5 in the close label, before tapping close.
        Host.settle(5500);
        banner.findViewById(R.id.close_button).performClick();
        assertFalse(banner.isShowing());
        // The closed dialog is also left unregistered from the EventBus.
        assertFalse(EventBus.getDefault().isRegistered(banner));
    }
}
