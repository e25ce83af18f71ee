package com.allatia.googleiapv3;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details as the store describes them in its JSON details list. */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mTitle;
    private final String mPrice;
    private final String mMicroPrice;
    private final String mCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mType = o.optString("type");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        mMicroPrice = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The price as the store shows it, with its currency sign. */
    public String getPrice() {
        return mPrice;
    }

    /** The price in millionths of the currency unit, as text. */
    public String getMicroPrice() {
        return mMicroPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
