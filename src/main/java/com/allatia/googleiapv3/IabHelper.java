/*
 * Binds to the Play Store's billing service and wraps its calls for owned purchases, item details,
 * buy intents and consumptions. startSetup must succeed first, because every other call checks the
 * mService it leaves behind. A purchase is split across two calls: launchPurchaseFlow starts the
 * store's buy intent and saves a request code and listener, and handleActivityResult later matches
 * the activity result to them. Each store Bundle is reduced to its RESPONSE_CODE and wrapped in an
 * IabResult. Inventory, Purchase and SkuDetails are built from the JSON strings the store returns.
 */
package com.allatia.googleiapv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3): binds to it, then asks it for owned
 * purchases, item details, buy intents and consumptions. Each operation runs at once on the calling
 * thread and answers its listener there. An operation asked before setup has finished, or after it
 * failed, answers a failed result.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Only these codes are named here; any other store code, such as 7 or 8, passes through to
     * IabResult as a plain number.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Every call to the service asks for this API version and for in-app items only.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    /**
     * The application context, so the helper holds no activity and binds and unbinds through the
     * same context.
     */
    private final Context mContext;
    private boolean mDebugLog = false;
    private ServiceConnection mServiceConn;
    /** The store's billing service once setup has succeeded, else null. */
    private IInAppBillingService mService;
    /**
     * The request code and listener of the single purchase flow in progress; a new flow replaces
     * both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /** Binds to the store's billing service; the listener hears whether it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only an OK answer from isBillingSupported keeps the service, so a non-null mService
        // means setup succeeded. A null binder answers 3, and a RemoteException answers 6.
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null)
                        response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                if (response == BILLING_RESPONSE_RESULT_OK)
                    mService = service;
                IabResult result = new IabResult(response, "Setting up in-app billing");
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }

            // Once the service is gone, every later operation answers 6 until a new connection
            // succeeds.
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Giving the intent the store's package makes it explicit, which bindService requires on
        // Android 5.0 and later.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When the bind fails, onServiceConnected never runs, so the listener is answered here and
        // only here.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Binding the billing service"));
    }

    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        // Clearing the listener means a late activity result makes handleActivityResult return
        // false.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Answers a buy intent's result; false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves the result to the caller's own handling, for example an activity
        // result with another request code.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so a second result with the same code is
        // not answered twice.
        mPurchaseListener = null;
        // Without data the flow counts as cancelled. Without the extra, the response counts as 0.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // For example, RESULT_CANCELED with response 0 becomes 1, while a nonzero store code such
        // as 7 is kept.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        Purchase purchase = null;
        try {
            // Only an OK result is parsed. Unreadable purchase JSON turns the result into 6 with a
            // null purchase.
            if (response == BILLING_RESPONSE_RESULT_OK)
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
        } catch (JSONException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase flow"), purchase);
        return true;
    }

    /** Finds the owned purchases and, when asked, the details of those and of moreSkus. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        // The response stays 6 when setup has not succeeded or when a call throws, and the
        // listener then gets a null inventory.
        int response = BILLING_RESPONSE_RESULT_ERROR;
        try {
            if (mService != null)
                response = queryInventory(querySkuDetails, moreSkus, inv);
        } catch (RemoteException | JSONException e) {
            logDebug("Querying inventory: " + e);
        }
        listener.onQueryInventoryFinished(new IabResult(response, "Querying inventory"),
                response == BILLING_RESPONSE_RESULT_OK ? inv : null);
    }

    private int queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inv)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        // The continuation token is null, so only the first page of owned purchases the store
        // returns is read.
        Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        // moreSkus must not be null. The owned skus are appended without repeats, so moreSkus [A]
        // with owned A and B gives [A, B].
        ArrayList<String> skus = new ArrayList<>(moreSkus);
        for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            Purchase purchase = new Purchase(purchaseData);
            inv.addPurchase(purchase);
            if (!skus.contains(purchase.getSku()))
                skus.add(purchase.getSku());
        }
        // Without details, the inventory holds the purchases only.
        if (!querySkuDetails)
            return response;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
        response = details.getInt(RESPONSE_CODE);
        // A non-OK details code is returned, and the caller then drops the whole inventory,
        // purchases included.
        if (response == BILLING_RESPONSE_RESULT_OK)
            for (String json : details.getStringArrayList("DETAILS_LIST"))
                inv.addSkuDetails(new SkuDetails(json));
        return response;
    }

    /**
     * Asks the store for a buy intent and starts it; its result comes back through the activity's
     * onActivityResult to handleActivityResult. A refusal (such as item already owned) is answered at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        int response = BILLING_RESPONSE_RESULT_ERROR;
        try {
            if (mService != null) {
                Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, payload);
                response = buy.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                    // These are saved before the intent starts, so the result that comes back can
                    // be matched to this flow.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // The listener is answered later, from handleActivityResult.
                    return;
                }
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        // This is reached on a store refusal (for example 7, item already owned), when setup has
        // not succeeded, or on an exception, always with a null purchase.
        listener.onIabPurchaseFinished(new IabResult(response, "Launching purchase flow for " + sku), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // The listener always hears back, with 6 when there is no service or the remote call
        // fails, and otherwise with the store's own code.
        int response = BILLING_RESPONSE_RESULT_ERROR;
        try {
            if (mService != null)
                response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
        } catch (RemoteException e) {
            logDebug("Consuming " + purchase.getSku() + ": " + e);
        }
        listener.onConsumeFinished(purchase, new IabResult(response, "Consuming " + purchase.getSku()));
    }
}
