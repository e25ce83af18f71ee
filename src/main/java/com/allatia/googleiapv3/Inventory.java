/*
 * Holds the results of an inventory query: one Purchase and one SkuDetails per sku, each keyed by
 * its sku.
 */
package com.allatia.googleiapv3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: the items' details and the purchases owned, by sku. */
public class Inventory {
    /**
     * The insertion order is kept, so getAllSku returns details in the order of the store's
     * details list.
     */
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    /**
     * There is one purchase per sku; adding another purchase with the same sku replaces the first.
     */
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public List<SkuDetails> getAllSku() {
        return new ArrayList<>(mSkuMap.values());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
