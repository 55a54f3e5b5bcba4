/*
 * Shop screen that lists in-app products plus extra entries for a rewarded video, a login bonus
 * and a share bonus, and routes each row's button press to purchase, ad reward or sharing.
 * getItems asks ShopManager for products and prices, keeps the visible ones, appends the extra
 * entries whose conditions hold and hands the list to a callback. updateList wraps that list in
 * ShopItemsListAdapter with a description header and installs it. The whole list is rebuilt
 * whenever an ads update or a settings update event arrives. Rows are told apart by product id,
 * with "share", "auth" and the video_ads string reserved for the entries that are not store
 * products.
 */
package org.torrinex.global.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.settings.ShopProductResponseModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.utils.interfaces.ShopItemListener;
import org.torrinex.global.widgets.DescriptionHeaderViewHolder;
import org.torrinex.skanwords.R;

public class ShopActivity extends CustomActivity implements ShopItemListener {
    ListView itemsListView;
    private ShopItemsListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop);
        setTitle(R.string.shop_title);

        itemsListView = (ListView) findViewById(R.id.items_list);

        // The confirmation dialog is shown whatever message the restore callback receives.
        findViewById(R.id.restore_button).setOnClickListener(view -> ShopManager.getSharedInstance().restorePurchases(message -> {
            Utils.showMessageDialog(this, null, getString(R.string.purchases_restored));
            return false;
        }));

        // The list fills asynchronously; itemsListView has no adapter until ShopManager's product
        // callback runs.
        updateList();
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        titleTextView.setTypeface(Paints.getFont(4));
        titleTextView.setTextSize(26);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void itemClicked(ItemModel item) {
        // Sharing acts only for a logged-in social user; otherwise the press does nothing.
        if (item.getProductId().equals("share")) {
            if (UserManager.getSharedInstance().getSocialUser() != null) {
                SocialNetworkManager.getSharedInstance().shareLink(this);
            }
        } else if (item.getProductId().equals(getString(R.string.video_ads))) {
            // The video entry is recognised by the video_ads string, which is both its product id
            // and its button text. It builds a reward with a message formatted from the prize text
            // and a hint count from game settings, and passes it to sendEvent under
            // "video_reward_".
            AdsManager.Reward reward = new AdsManager.Reward();
            reward.setMessage(String.format(Locale.getDefault(), getString(R.string.hints_reward_dialog_message), SettingsManager.getSharedInstance().getGameSettings().getRewardVideoPrizeText()));
            reward.setHints(SettingsManager.getSharedInstance().getGameSettings().getAdsHints());
            sendEvent("video_reward_", reward);
        } else {
            // The "auth" row also falls here by id, but its button text is null, so rebuildView
            // hides its button; in practice only store products reach purchase.
            ShopManager.getSharedInstance().purchase(this, item.getProductId());
        }
    }

    /**
     * Items come out in this order: visible store products in the map's key iteration order, then
     * the video, login-bonus and share entries when their conditions hold.
     */
    private void getItems(Utils.GeneralCallback<List<ItemModel>> callback) {
        ShopManager.getSharedInstance().getProductNames(this, model -> {
            List<ItemModel> items = new ArrayList<>();
            for (ShopProductResponseModel product : model.keySet()) {
                if (product.isVisible()) {
                    String name = product.getProductName();
                    String description = product.getProductDescription();
                    // The button shows the store price; a subscription adds a second line with its
                    // duration, so a price "99" and duration "month" give "99\n/month".
                    String buttonText = model.get(product).getPrice();
                    if (ShopManager.productIsSubscription(product.getProductId())) {
                        buttonText = buttonText + "\n/" + product.getDuration();
                    }
                    String imgUrl = product.getProductShopImageUrl();
                    // A row counts as owned only for a subscription while the user is premium;
                    // every other row, including the extra entries, is built with owned false.
                    boolean isOwned = UserManager.getSharedInstance().isPremium() && ShopManager.productIsSubscription(product.getProductId());
                    ItemModel item = new ItemModel(name, buttonText, description, imgUrl, isOwned);
                    item.setDefault(product.isDefault());
                    item.setProductId(product.getProductId());
                    items.add(item);
                }
            }
            if (ShopManager.getSharedInstance().hasVideo()) {
                // The name is the reward prize text, and the video_ads string serves as both
                // button text and product id, which itemClicked and rebuildView compare against.
                ItemModel item = new ItemModel(SettingsManager.getSharedInstance().getGameSettings().getRewardVideoPrizeText(), getString(R.string.video_ads), null, ShopManager.getSharedInstance().getShopVideoIconUrl(), false);
                item.setProductId(getString(R.string.video_ads));

                items.add(item);
            }
            if (SettingsManager.getSharedInstance().getLoginBonus() > 0) {
                int bonus = SettingsManager.getSharedInstance().getLoginBonus();
                // The login-bonus row has no button, description or image. Its message holds the
                // bonus count and a word form picked for that number from three hint strings.
                ItemModel item = new ItemModel(String.format(Locale.getDefault(), getString(R.string.auth_bonus_shop_message),
                        bonus + " " + getString(Utils.spellVariantForNumber(bonus, R.string.hint1, R.string.hints, R.string.hints2))
                ), null, null, null, false);
                item.setProductId("auth");
                items.add(item);
            }
            // The share row is added only when sharing is active and the share bonus is positive.
            if (SettingsManager.getSharedInstance().isSharingActive(true) && SettingsManager.getSharedInstance().getShareBonus() > 0) {
                int bonus = SettingsManager.getSharedInstance().getShareBonus();
                ItemModel item = new ItemModel(String.format(Locale.getDefault(), getString(R.string.share_bonus_shop_message),
                        bonus + " " + getString(Utils.spellVariantForNumber(bonus, R.string.hint1, R.string.hints, R.string.hints2))
                ), getString(R.string.share_button_title), null, null, false);
                item.setProductId("share");
                items.add(item);
            }
            // Runs inside ShopManager's callback, so the caller receives the list only after
            // product data is available.
            callback.onDone(items);
        });
    }

    /**
     * Row data for the adapter; productId and the default flag are set after construction, and
     * rows without a productId would fail the equals checks in itemClicked and rebuildView.
     */
    public class ItemModel {
        String buttonText;
        String description;
        String name;
        boolean owned;
        String imgUrl;
        private boolean defaultP;
        private String productId;

        public ItemModel(String name, String buttonText, String description, String imgUrl, boolean isOwned) {
            this.buttonText = buttonText;
            this.description = description;
            this.name = name;
            this.owned = isOwned;
            this.imgUrl = imgUrl;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        public boolean isOwned() {
            return owned;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setDefault(boolean aDefault) {
            defaultP = aDefault;
        }

        public boolean isDefault() {
            return defaultP;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }

    /**
     * An optional header shifts every product position by one: getCount adds a row and getView
     * decrements the position before looking up the item. For example, with a header and five
     * products getCount is 6, position 0 is the header and position 3 binds item 2.
     */
    public class ShopItemsListAdapter extends ArrayAdapter<ItemModel> {
        private final int mResourceId;
        private ShopItemListener listener;
        private DescriptionHeaderViewHolder descriptionHeaderViewHolder;

        public ShopItemsListAdapter(Context context, int resource, List<ItemModel> list) {
            super(context, resource, list);
            mResourceId = resource;
        }

        public void setListener(ShopItemListener listener) {
            this.listener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // The optional header occupies the first row
            if (descriptionHeaderViewHolder != null) {
                --position;
            }

            if (position < 0) {
                // The header view is returned directly, not recycled. getItemViewType keeps it out
                // of the ListView's recycling, so it is never handed back for a product row.
                view = descriptionHeaderViewHolder.itemView;
            } else {
                if (convertView != null) {
                    rebuildView(convertView, getItem(position));
                    view = convertView;
                } else {
                    convertView = createRowView(parent);
                    rebuildView(convertView, getItem(position));
                    view = convertView;
                }
            }

            return view;
        }

        @Override
        public int getCount() {
            return descriptionHeaderViewHolder != null ? super.getCount() + 1 : super.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return descriptionHeaderViewHolder != null && position == 0 ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
        }

        private void rebuildView(View view, ItemModel entry) {
            // The background depends only on whether the id is a subscription, and is set even for
            // views that have no buy button.
            if (ShopManager.productIsSubscription(entry.getProductId())) {
                view.setBackgroundResource(R.drawable.game_list_row_complete_bg);
            } else {
                view.setBackgroundResource(R.drawable.game_list_row_bg);
            }
            Button buyButton = (Button) view.findViewById(R.id.buy_button);

            // Rows without a buy_button are left unbound apart from their background; the header,
            // which has none, is not recycled into a product row.
            if (buyButton != null) {
                // Owned rows get a disabled button; for the video row this is overridden further
                // down by ad availability.
                buyButton.setEnabled(!entry.isOwned());

                // A null button text hides the button, which is how the login-bonus row shows no
                // action.
                buyButton.setVisibility(entry.getButtonText() != null ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.product_description).setVisibility(entry.getDescription() != null ? View.VISIBLE : View.GONE);
                if (entry.getDescription() != null) {
                    ((TextView) view.findViewById(R.id.product_description)).setText(entry.getDescription());
                }

                if (entry.isOwned()) {
                    if (ShopManager.productIsSubscription(entry.getProductId())) {
                        // An owned subscription shows the premium end date through the active_till
                        // format instead of a price.
                        buyButton.setText(String.format(Locale.getDefault(), getString(R.string.active_till), UserManager.getSharedInstance().getPremiumEndDate()));
                    } else {
                        buyButton.setText(view.getContext().getString(R.string.bought));
                    }
                    buyButton.setBackgroundResource(R.drawable.shop_item_owned_shape);
                } else {
                    buyButton.setText(entry.getButtonText());
                    buyButton.setBackgroundResource(R.drawable.play_fast_shape);
                }

                ((TextView) view.findViewById(R.id.product_value)).setText(entry.getName());
                // The icon area is hidden before binding so that a recycled row does not keep the
                // previous item's icon area when the new item has no image.
                view.findViewById(R.id.product_icon_container).setVisibility(View.GONE);


                if (entry.getImgUrl() != null) {
                    view.findViewById(R.id.product_icon_container).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.downloading_progress_bar).setVisibility(View.VISIBLE);

                    // The progress bar stays visible until Picasso reports back; product_icon is
                    // made visible only on success, and on error it keeps whatever visibility it
                    // already had.
                    com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback(){
                        @Override
                        public void onSuccess() {
                            view.findViewById(R.id.product_icon).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.downloading_progress_bar).setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            view.findViewById(R.id.downloading_progress_bar).setVisibility(View.GONE);
                        }
                    };

                    Picasso.get()
                            .load(entry.getImgUrl())
                            .into(
                                    (ImageView) view.findViewById(R.id.product_icon),
                                    callback
                            );
                }


                // The video row's enabled state and alpha follow current ad availability,
                // replacing the owned-based state set above; 0.6 alpha dims it while no ad is
                // ready.
                if (entry.getProductId().equals(view.getContext().getString(R.string.video_ads))) {
                    if (AdsManager.getSharedInstance().videoAdAvailable()) {
                        buyButton.setAlpha(1f);
                        buyButton.setEnabled(true);
                    } else {
                        buyButton.setAlpha(0.6f);
                        buyButton.setEnabled(false);
                    }
                }

                // The listener is set again on every bind so that a recycled row reports its
                // current entry, not the one it was first built for.
                view.findViewById(R.id.buy_button).setOnClickListener(v -> {
                    if (listener != null) {
                        listener.itemClicked(entry);
                    }
                });
            }
        }

        private View createRowView(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return inflater.inflate(mResourceId, parent, false);
        }

        /**
         * updateList calls this before setAdapter, so the first layout already counts the header
         * row.
         */
        public void setHeaderView(DescriptionHeaderViewHolder descriptionHeaderViewHolder) {
            this.descriptionHeaderViewHolder = descriptionHeaderViewHolder;
        }
    }

    /**
     * Each call builds a new adapter and header that replace the previous ones, so the list
     * reflects current products, settings and ad availability.
     */
    private void updateList() {
        getItems(items -> {
            adapter = new ShopItemsListAdapter(this, R.layout.shop_product_view, items);
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapter.setHeaderView(new DescriptionHeaderViewHolder(inflater.inflate(R.layout.description_header_view, null)).setDescription(ShopManager.getSharedInstance().getDescription()));
            adapter.setListener(ShopActivity.this);
            itemsListView.setAdapter(adapter);
        });
    }

    /**
     * Sticky, so an ads update posted before this activity subscribed is still delivered and
     * triggers a rebuild.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(AdsManager.AdsUpdateEvent event) {
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingsManager.UpdateSettingsEvent event) {
        updateList();
    }
}
