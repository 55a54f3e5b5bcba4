/*
 * Wraps the Play Billing client for the shop. init connects, the client reconnects whenever the
 * service drops, and once setup reports it restores purchase history, posts a sticky
 * ShopInitializedEvent and prefetches product details. Product ids and visibility come from
 * settings passed to setShopSettings. SKU details are cached in products and, once matched to
 * visible settings entries, in names. Purchases from the purchase flow and from history restore
 * are sent to the server, and processPurchaseResponse grants hints or games for each product
 * returned, consuming consumable products first.
 */
package org.torrinex.global.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.activities.CustomActivity;
import org.torrinex.global.activities.ShopActivity;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.PurchaseResponseModel;
import org.torrinex.global.models.network.settings.ShopProductResponseModel;
import org.torrinex.global.models.network.settings.ShopResponseModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

public class ShopManager implements PurchasesUpdatedListener, EventsSender {
    private static ShopManager staticInstance = null;
    /**
     * Becomes true only on a successful setup. After that, later setup results from reconnects are
     * ignored.
     */
    private boolean finished;
    /**
     * Holds SKU details for both in-app products and subscriptions; getProducts fills it once and
     * nothing clears it.
     */
    private ArrayList<SkuDetails> products = new ArrayList<>();
    /**
     * Maps settings products to their visible SKU details in settings order. It stays null until
     * getProductNames builds it, and is reused as built after that.
     */
    private LinkedHashMap<ShopProductResponseModel, SkuDetails> names;
    private ShopResponseModel mShopSettings;
    private BillingClient billingClient;
    /**
     * Holds the activity of the latest purchase flow. It is used when reporting that purchase, and
     * a non-null value makes the purchase post a PurchaseEvent.
     */
    private Context purchaseContext = null;

    private ShopManager() {

    }

    public static ShopManager getSharedInstance() {
        if (staticInstance == null) {
            staticInstance = new ShopManager();
        }
        return staticInstance;
    }

    @Override
    public String eventSenderName() {
        return getClass().getSimpleName();
    }

    @Override
    public Context eventContext() {
        return CustomApplication.getInstance();
    }

    public void setShopSettings(ShopResponseModel shopSettings) {
        mShopSettings = shopSettings;
    }

    /**
     * Must run before purchase, restorePurchases or getProducts, which all use billingClient. This
     * object receives purchase updates through setListener.
     */
    public void init(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        connect();
    }

    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // A failed setup leaves finished false but still runs onBillingInitialized, so
                // each setup result triggers it again until one succeeds.
                if (!finished) {
                    finished = responseCode == BillingClient.BillingResponse.OK;
                    onBillingInitialized();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects straight away, so connection attempts repeat for as long as the
                // service keeps dropping.
                connect();
            }
        });
    }

    /**
     * The activity is stored first so that the later onPurchasesUpdated path reports with it. The
     * SKU type is chosen by name: an id containing "subscription" launches as SUBS, any other as
     * INAPP. The analytics event is sent right after the flow launches, before its result is
     * known.
     */
    public void purchase(Activity activity, String productId) {
        purchaseContext = activity;
        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
        flowParams.setSku(productId);
        if (!productIsSubscription(productId)) {
            flowParams.setType(BillingClient.SkuType.INAPP);
        } else {
            flowParams.setType(BillingClient.SkuType.SUBS);
        }
        billingClient.launchBillingFlow(activity, flowParams.build());
        EventManager.getInstance().sendCustomEvent(this, "purchase_" + productId);
    }

    /**
     * In-app history is queried first and subscription history inside its callback, so both are
     * merged into one list before being reported. A non-null callback marks a restore started by
     * the user: only then is "restore" logged, and the callback runs after the server replies, or
     * at once when no purchases were found.
     */
    public void restorePurchases(Handler.Callback callback) {
        if (callback != null) {
            EventManager.getInstance().sendCustomEvent(this, "restore");
        }
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (responseCode, purchasesList) -> {
            ArrayList<Purchase> purchases = new ArrayList<>();
            if (purchasesList != null) {
                purchases.addAll(purchasesList);
            }
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (responseCodeSubs, purchasesListSubs) -> {
                if (purchasesListSubs != null) {
                    purchases.addAll(purchasesListSubs);
                }
                onPurchaseHistoryRestored(purchases, callback);
            });
        });
    }


    /**
     * Restores history with a null callback, so nothing is logged or awaited. The event is posted
     * sticky so subscribers that register later still get it, and the getProducts call with an
     * empty callback only fills the products cache.
     */
    private void onBillingInitialized() {
        restorePurchases(null);
        EventBus.getDefault().postSticky(new ShopInitializedEvent());
        getProducts(CustomApplication.getInstance(), data -> {
        });
    }

    private void sendProductPurchase(Purchase purchase) {
        // Reports a single purchase with purchaseContext, and a successful reply is processed with
        // that same context, so a PurchaseEvent can follow.
        NetworkManager.getSharedInstance().sendPurchaseData(purchaseContext, purchase, new NetworkManager.NetworkRequestObserver<PurchaseResponseModel>(PurchaseResponseModel.class) {
            @Override
            public void onComplete(PurchaseResponseModel responseObject) {
                processPurchaseResponse(responseObject, purchaseContext);
            }

            @Override
            public void onFail(Error error) {
            }
        });
    }

    private void onPurchaseHistoryRestored(List<Purchase> purchases, Handler.Callback callback) {
        if (purchases == null || purchases.isEmpty()) {
            if (callback != null) {
                callback.handleMessage(null);
            }
        } else {
            // All restored purchases go out in one request. The reply is processed with a null
            // context, so items are granted without posting a PurchaseEvent.
            NetworkManager.getSharedInstance().sendPurchaseData(CustomApplication.getInstance(), new ArrayList<>(purchases), new NetworkManager.NetworkRequestObserver<PurchaseResponseModel>(PurchaseResponseModel.class) {
                @Override
                public void onComplete(PurchaseResponseModel responseObject) {
                    processPurchaseResponse(responseObject, null);
                    if (callback != null) {
                        callback.handleMessage(null);
                    }
                }

                @Override
                public void onFail(Error error) {
                }
            });
        }
    }

    /**
     * For each product in the reply, a listener applies the grants. Consumable products run it
     * when consumeAsync answers; other products run it immediately with OK and their own token. A
     * non-OK consume result grants nothing for that product.
     */
    private void processPurchaseResponse(PurchaseResponseModel model, Context alertContext) {
        if (model.getPurchases() != null) {
            for (ShopProductResponseModel shopProduct : model.getPurchases()) {
                ConsumeResponseListener listener = (responseCode, purchaseToken) -> {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        if (shopProduct.getProductCount() > 0) {
                            UserManager.getSharedInstance().addPurchasedHints(shopProduct.getProductCount());
                        }
                        if (shopProduct.getGames() != null) {
                            GameManager.getSharedInstance().requestGames(CustomActivity.getCurrentActivity(), 0, shopProduct.getGames());
                        }
                        // Records the current time in milliseconds under "VIDEO_ADS_SHOW_TIME_KEY"
                        // for each product granted.
                        PreferencesManager.getSharedInstance().setLongPref(CustomApplication.getInstance(), "VIDEO_ADS_SHOW_TIME_KEY", new Date().getTime());
                        if (alertContext != null) {
                            // Posted sticky so that a subscriber registering after the post still
                            // receives the message.
                            EventBus.getDefault().postSticky(new PurchaseEvent(shopProduct.getMessage()));
                        }
                    }
                };
                if (shopProduct.isConsumable()) {
                    billingClient.consumeAsync(shopProduct.getToken(), listener);
                } else {
                    listener.onConsumeResponse(BillingClient.BillingResponse.OK, shopProduct.getToken());
                }
            }
        }
        // Runs once after the loop, even when the reply lists no products. Because consumeAsync is
        // asynchronous, grants for consumable products can arrive after this refresh.
        SettingsManager.getSharedInstance().updateSettings(CustomApplication.getInstance());
    }

    private void getProducts(Context context, @NonNull Utils.GeneralCallback<List<SkuDetails>> callback) {
        // Billing is queried only when the cache is empty and the client is ready. Otherwise, or
        // when there are no shop settings, the callback gets the current list at once, and that
        // list may be empty.
        if (products.size() <= 0 && billingClient.isReady()) {
            if (mShopSettings != null) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                ArrayList<String> ids = new ArrayList<>();
                ArrayList<String> sIds = new ArrayList<>();
                for (ShopProductResponseModel model : mShopSettings.getProducts()) {
                    if (!productIsSubscription(model.getProductId())) {
                        ids.add(model.getProductId());
                    } else {
                        sIds.add(model.getProductId());
                    }
                }
                // In-app ids are queried first and subscription ids inside its callback. The same
                // builder is reused with new ids and type, and the callback fires once, after both
                // replies have been added.
                params.setSkusList(ids).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {
                    if (skuDetailsList != null) {
                        products.addAll(skuDetailsList);
                    }
                    params.setSkusList(sIds).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(), (responseCodeSubs, skuDetailsListSubs) -> {
                        if (skuDetailsListSubs != null) {
                            products.addAll(skuDetailsListSubs);
                        }
                        callback.onDone(products);
                    });
                });
            } else {
                callback.onDone(products);
            }
        } else {
            callback.onDone(products);
        }
    }

    /**
     * Searches the settings list for an exact id match and returns null when settings are unset or
     * nothing matches.
     */
    private ShopProductResponseModel getProduct(String productId) {
        if (mShopSettings != null) {
            for (ShopProductResponseModel model : mShopSettings.getProducts()) {
                if (model.getProductId().equals(productId)) {
                    return model;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * An id missing from settings counts as not visible.
     */
    private boolean isProductVisible(String productId) {
        ShopProductResponseModel product = getProduct(productId);
        return product != null && product.isVisible();
    }

    /**
     * An id missing from settings counts as not default.
     */
    private boolean isProductDefault(String productId) {
        ShopProductResponseModel product = getProduct(productId);
        return product != null && product.isDefault();
    }

    private String getProductTitle(String productId) {
        ShopProductResponseModel product = getProduct(productId);
        // Falls back to "Unknown" when the id is missing from settings.
        return product != null ? product.getProductName() : "Unknown";
    }

    /**
     * Opens ShopActivity only when the device is online and there is something to offer: at least
     * one loaded SKU detail or a configured reward video.
     */
    public void openShop(Activity activity, String title) {
        if (!Utils.isOnline(activity)) {
            Utils.showErrorDialog(activity, new Error(activity.getString(R.string.shop_need_internet)));
        } else if (products.isEmpty() && !hasVideo()) {
            // nothing to offer yet, so the shop stays closed
        } else {
            Intent intent = new Intent(activity, ShopActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Builds names once and returns the cached map after that. SKU details are first filtered to
     * visible settings entries, then the map is filled by walking settings products in order. For
     * example, settings [a, b] with visible SKUs [b, a] iterate as a then b. An empty product list
     * skips the callback and leaves names null, so a later call tries again.
     */
    public void getProductNames(Activity activity, Utils.GeneralCallback<LinkedHashMap<ShopProductResponseModel, SkuDetails>> callback) {
        if (names != null) {
            callback.onDone(names);
        } else {
            ShopManager.getSharedInstance().getProducts(activity, products -> {
                if (products.size() >= 1) {
                    List<SkuDetails> visible = new ArrayList<>();
                    for (SkuDetails details : products) {
                        if (isProductVisible(details.getSku())) {
                            visible.add(details);
                        }
                    }
                    names = new LinkedHashMap<>();
                    // names is already an empty map at this point, so this empty result is cached
                    // and returned by later calls without retrying.
                    if (mShopSettings == null || mShopSettings.getProducts() == null) {
                        callback.onDone(names);
                        return;
                    }
                    for (ShopProductResponseModel shopProductResponseModel : mShopSettings.getProducts()) {
                        for (SkuDetails skuDetails : visible) {
                            if (skuDetails.getSku().equals(shopProductResponseModel.getProductId())) {
                                names.put(shopProductResponseModel, skuDetails);
                            }
                        }
                    }
                    callback.onDone(names);
                }
            });
        }
    }

    /**
     * Never returns null: missing settings or a missing description give an empty string.
     */
    public String getDescription() {
        return mShopSettings != null && mShopSettings.getDescription() != null ? mShopSettings.getDescription() : "";
    }

    /**
     * A synchronous lookup that only sees a names map already built by getProductNames. It returns
     * null before that, or when the id is absent.
     */
    SkuDetails getSkuForProductId(String productId) {
        if (productId != null && names != null) {
            for (ShopProductResponseModel model : names.keySet()) {
                if (model.getProductId().equals(productId)) {
                    return names.get(model);
                }
            }
        }
        return null;
    }

    public void getSkuForProductId(Activity activity, String productId, Utils.GeneralCallback<SkuDetails> callback) {
        // A null id answers null straight away, without touching the product map.
        if (productId == null) {
            callback.onDone(null);
        } else {
            ShopManager.getSharedInstance().getProductNames(activity, products -> {
                for (ShopProductResponseModel model : products.keySet()) {
                    if (model.getProductId().equals(productId)) {
                        callback.onDone(products.get(model));
                        break;
                    }
                }
            });
            callback.onDone(null);
        }
    }

    public boolean hasVideo() {
        // A non-null reward video prize text in game settings is taken to mean a video offer
        // exists.
        return SettingsManager.getSharedInstance().getGameSettings().getRewardVideoPrizeText() != null;
    }

    public String getShopVideoIconUrl() {
        return mShopSettings != null ? mShopSettings.getVideoShopIcon() : null;
    }

    /**
     * Returns the first settings product whose id contains "subscription", or null if there is
     * none or no settings are set.
     */
    public ShopProductResponseModel getSubscriptionProduct() {
        if (mShopSettings != null) {
            for (ShopProductResponseModel model : mShopSettings.getProducts()) {
                if (productIsSubscription(model.getProductId())) {
                    return model;
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            EventManager.getInstance().sendCustomEvent(this, "purchased");
            for (Purchase purchase : purchases) {
                sendProductPurchase(purchase);
            }
        } else {
            EventManager.getInstance().sendCustomEvent(this, "update_response_" + responseCode);
        }
    }

    /**
     * Posted sticky by onBillingInitialized; it carries no data.
     */
    public class ShopInitializedEvent {

    }

    /**
     * Carries the server-supplied message for a product granted after a purchase flow.
     */
    public class PurchaseEvent {
        private final String message;

        PurchaseEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A case-sensitive substring test: "premium_subscription" matches but "Subscription" does not.
     * A null id throws NullPointerException.
     */
    public static boolean productIsSubscription(String productId) {
        return productId.contains("subscription");
    }
}
