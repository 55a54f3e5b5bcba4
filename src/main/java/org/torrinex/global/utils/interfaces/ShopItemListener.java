/*
 * Callback that receives the shop item model a user clicked to buy.
 */
package org.torrinex.global.utils.interfaces;

import org.torrinex.global.activities.ShopActivity;

public interface ShopItemListener {
  void itemClicked(ShopActivity.ItemModel itemToBuy);
}
