/*
 * Parses one JSON purchase record into its sku, its token and its developer payload.
 */
package com.allatia.googleiapv3;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store describes it in its JSON purchase data. */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        // A missing productId or purchaseToken throws JSONException.
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
        // An absent payload becomes an empty string rather than null.
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
