// Stand-in for the Play Store's billing service. It answers unpaid: it owns nothing until a test's
// own call records a purchase, and its buy intent opens a purchase screen that never completes by
// itself. consumePurchase removes an owned purchase by its token.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    // purchase token -> SKU
    private final Map<String, String> owned = new LinkedHashMap<>();
    private int purchaseCount;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    /** Records a purchase of sku as owned and returns its purchase data. Only tests call this. */
    public synchronized String recordPurchase(String sku) {
        String token = sku + "-token-" + (++purchaseCount);
        owned.put(token, sku);
        return purchaseData(token);
    }

    private String purchaseData(String token) {
        return "{\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\""
                + owned.get(token) + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("ITEM_ID", sku)
                .putExtra("ITEM_TYPE", type)
                .putExtra("PACKAGE_NAME", packageName);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String token : owned.keySet()) {
            skus.add(owned.get(token));
            data.add(purchaseData(token));
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null
                ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
