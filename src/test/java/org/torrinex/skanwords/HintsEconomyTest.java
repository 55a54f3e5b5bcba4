package org.torrinex.skanwords;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.activities.ShopActivity;

/** Issue 7: the hints economy (shop, rewards, add game, daily bonus, game lock, ad dialogs). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp")
public class HintsEconomyTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(3000);
    }

    @After
    public void tearDown() throws Exception {
        com.android.billingclient.api.BillingClient.testPaid = false;
        main.close();
        Host.reset();
    }

    private ShopActivity openShop() {
        main.get().findViewById(R.id.shop_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        Host.settle(1000);
        return shop;
    }

    @Test
    public void shopListsProducts() throws Exception {
        ShopActivity shop = openShop();
        ListView list = shop.findViewById(R.id.items_list);
        System.out.println("== shop: " + String.join(" | ", Host.texts(shop.getWindow().getDecorView())));
        Host.screenshot(shop, "shop");
        assertTrue(list.getAdapter().getCount() > 3);
    }
}
