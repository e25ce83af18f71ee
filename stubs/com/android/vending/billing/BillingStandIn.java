/*
 * Stand-in for the Play Store's in-app billing service, which this project can't have. It answers
 * in the app's own process as a store whose buyer never pays: billing is supported, item details
 * come from the product list below (a sku not in it gets none), nothing is owned, and the buy
 * screen comes back cancelled. The buy screen is not shown: the intent that would start it carries
 * the answer it gives back. A subclass whose pays(sku) answers true has the buyer pay; the item is
 * then owned until its purchase is consumed, and buying an owned item answers "already owned".
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStandIn extends Binder implements IInAppBillingService {
    /** The store's products: sku, title, price text, price in micros, currency code. */
    private static final String[][] PRODUCTS = {
        {"coins_100", "100 Coins", "$0.99", "990000", "USD"},
        {"full_game", "Full Game", "\u20ac4,99", "4990000", "EUR"},
    };
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    /** Owned purchases' data by sku, and their skus by purchase token. */
    private final Map<String, String> mOwned = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();

    public BillingStandIn(Context context) {
        mContext = context;
        attachInterface(this, Stub.DESCRIPTOR);
    }

    /** Whether the buyer pays for sku on the buy screen: this store's buyer always cancels. */
    protected boolean pays(String sku) {
        return false;
    }

    public IBinder asBinder() {
        return this;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            for (String[] p : PRODUCTS)
                if (p[0].equals(sku))
                    details.add(json("productId", p[0], "type", type, "title", p[1], "price", p[2],
                            "price_amount_micros", p[3], "price_currency_code", p[4]));
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (mOwned.containsKey(sku))
            return answer(RESULT_ITEM_ALREADY_OWNED);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        if (pays(sku)) {
            String token = UUID.randomUUID().toString();
            String purchase = json("productId", sku, "purchaseToken", token, "developerPayload", developerPayload);
            mOwned.put(sku, purchase);
            mTokens.put(token, sku);
            screen.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase);
        }
        Bundle answer = answer(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = mTokens.remove(purchaseToken);
        if (sku == null)
            return RESULT_ITEM_NOT_OWNED;
        mOwned.remove(sku);
        return RESULT_OK;
    }

    private static Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }

    private static String json(String... keysAndValues) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            fields.put(keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(fields).toString();
    }
}
