// Stand-in for Google Play Billing's PurchasesUpdatedListener: how a purchase flow ends (purchases null unless OK).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
