/*
 * Connects Google Play in-app billing, through IabHelper, to the host engine, which sends string
 * commands to CallExtension and receives results through NativeFunctions callbacks. onCreate
 * starts an asynchronous billing setup, and an item data request that arrives before setup
 * succeeds is stored as the pending command and replayed from onIabSetupFinished. Item IDs are
 * translated both ways between engine IDs and store SKUs through in-app-purchases.xml, and the
 * latest inventory query supplies prices and owned purchases. A purchase is launched from
 * CallExtension and ends in onIabPurchaseFinished, which consumes consumable items, reports the
 * result and starts VerifyAndLog on a background thread. purchase_pending allows only one purchase
 * flow at a time.
 */
package com.allatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.allatia.googleiapv3.IabHelper;
import com.allatia.googleiapv3.IabResult;
import com.allatia.googleiapv3.Inventory;
import com.allatia.googleiapv3.Purchase;
import com.allatia.googleiapv3.SkuDetails;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class GoogleIAPManager
        implements SimpleComponent, IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.QueryInventoryFinishedListener
{
    /**
     * Records whether the caller's most recent ID began with an uppercase letter; GetGoogleID sets
     * it and GetNexusID uses it to hand IDs back in the same case.
     */
    boolean incoming_ids_are_uppercase;
    /**
     * Becomes true once google_iap_xml has opened the item file; ReadIAPXMLValue opens it on first
     * use and tries again on the next lookup if opening failed.
     */
    boolean is_google_iap_xml_open;
    /**
     * Set only by a successful onIabSetupFinished; the native "initialized" notice is sent only on
     * the first success.
     */
    boolean iap_initialized;
    XmlReader google_iap_xml;
    /**
     * Set when a purchase flow is launched and cleared once its outcome is known; for a newly
     * bought consumable it stays set until consumeAsync reports back.
     */
    boolean purchase_pending = false;
    /**
     * Arguments belonging to PendingCommand, replayed and cleared together with it.
     */
    String PendingArgs;
    /**
     * Price text returned by GetPrice when there is no SKU or no store details for it, so the
     * engine still receives a displayable string.
     */
    private final String EMPTY_PRICE_TAG = "Check price";
    /**
     * Event name under which the purchase notification sends SKU, title, type, currency, quantity
     * and prices to the host.
     */
    private final String EVENT_IAP_PURCHASED = "INTERNAL_IAP_PURCHASED";
    /**
     * Lowercase store SKUs from the last IAP_RequestItemData; restore requests and the requery
     * after a failed purchase ask for exactly this list again.
     */
    private final ArrayList<String> full_item_list = new ArrayList<>();
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    /**
     * Engine ID passed to the last IAP_PurchaseItem, used for reports when the store result
     * carries no purchase.
     */
    String last_purchase;
    /**
     * Name of a command deferred because billing was not yet set up; onIabSetupFinished replays it
     * once and clears it.
     */
    String PendingCommand;
    /**
     * Second reader on the item file, opened lazily by IsConsumable to read each item's type
     * attribute.
     */
    XmlReader iap_details_xml;
    private IabHelper iap_helper;
    private String TAG = "IAP3";
    private JNexusInterface mparent;
    /**
     * Latest successful inventory; non-consumable purchases are added to it and consumed ones
     * erased, so ownership stays current between queries.
     */
    private Inventory mOwnedItems;
    /**
     * SKU details from the latest successful inventory query, searched by GetSkuDetails; it is
     * null until the first such query.
     */
    private List<SkuDetails> skuDetailsList;

    /**
     * Starts uninitialised with no pending command; uppercase IDs are assumed until the first ID
     * passes through GetGoogleID.
     */
    public GoogleIAPManager() {
        iap_initialized = false;
        incoming_ids_are_uppercase = true;
        PendingCommand = "";
        PendingArgs = "";
        last_purchase = "";
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    /**
     * Routes messages to the engine's debug printer with an "IAP3: " prefix; qualified calls such
     * as Log.d still resolve to android.util.Log.
     */
    private void Log(String msg) {
        JNexusInterface.PrintDebug("IAP3: " + msg);
    }

    void complain(String message) {
        Log.e(this.TAG, "**** Error: " + message);
    }

    /**
     * Dialogs must be created on the UI thread, so the builder runs inside a Runnable posted to
     * the activity; the message is copied to a final local so the anonymous class can capture it.
     */
    void alert(String message) {
        final String final_message = message;
        Runnable dialogTask = new Runnable () {
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(mparent);
                bld.setMessage(final_message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + final_message);
                bld.create().show();
            }
        };
        mparent.runOnUiThread(dialogTask);
    }

    /**
     * Callback from startSetup. After a failure iap_initialized stays false, so PerformSanityCheck
     * refuses later requests. After success the pending command is copied and the fields are
     * cleared before the replay, so it runs exactly once.
     */
    public void onIabSetupFinished(IabResult result) {
        Log("Setup finished.");
        if(!result.isSuccess()) {
            complain("Problem setting up in-app billing: " + result);
        } else {
            if(!iap_initialized)
                NativeFunctions.iap_setinitialized();
            iap_initialized = true;
            if(PendingCommand != null && PendingCommand.length() > 0) {
                Log("Proceeding with pending command.");
                String pcommand = PendingCommand;
                String pargs = PendingArgs;
                PendingCommand = "";
                PendingArgs = "";
                CallExtension(mparent, pcommand, pargs);
            }
        }
    }

    /**
     * Handles the store's answer to launchPurchaseFlow. Response 7 is treated as a successful
     * restore of last_purchase. A null purchase is reported as a cancel, response 1 as a user
     * cancel, and other failures as a failed purchase followed by an inventory requery. Successful
     * purchases are consumed when consumable and verified on a new thread, because VerifyAndLog
     * blocks on network I/O.
     */
    public void onIabPurchaseFinished(IabResult result, Purchase fPurchase) {
        Log.d(this.TAG, "Purchase finished: " + result + ", purchase: " + fPurchase);
        // Response 7 means the item is already owned, so the engine is told last_purchase
        // succeeded and a consumable copy is consumed so it can be bought again.
        if(result.getResponse() == 7) {
            complain("Item already owned: " + result);
            alert("Item already owned, attempting to restore purchase.");
            this.mparent.CallExtension(null, "LogEvent", "IAP," + this.last_purchase + ",ItemAlreadyOwned");
            String price = "";
            if(fPurchase != null) {
                price = this.GetPrice(fPurchase.getSku());
            }

            try {
                price.getBytes("ISO-8859-15");
            } catch(Exception e) {
                this.Log("Error in Price: " + this.last_purchase + " " + price);
            }

            // Uses the engine ID remembered at launch rather than the result's SKU, since
            // fPurchase may be null on this path.
            NativeFunctions.iap_purchaseitem(this.last_purchase, true);
            if(fPurchase != null) {
                String nexus_id = this.GetNexusID(fPurchase.getSku());
                if(this.IsConsumable(nexus_id)) {
                    this.Log(nexus_id + " is consumable, consuming...");
                    // When consumption ends, the listener reports the purchase again under the ID
                    // mapped back from the consumed SKU and starts verification.
                    this.iap_helper.consumeAsync(fPurchase, new IabHelper.OnConsumeFinishedListener () {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            Log.d(GoogleIAPManager.this.TAG, "Purchase successful, item consumed.");
                            Runnable verifyTask = new Runnable () {
                                public void run() {
                                    GoogleIAPManager.this.VerifyAndLog(fPurchase);
                                }
                            };
                            (new Thread(verifyTask)).start();
                            GoogleIAPManager.this.mparent.CallExtension(null, "LogEvent", "IAP," + GoogleIAPManager.this.GetNexusID(purchase.getSku()) + ",Purchased");
                            NativeFunctions.iap_purchaseitem(GoogleIAPManager.this.GetNexusID(purchase.getSku()), true);
                            GoogleIAPManager.this.purchase_pending = false;
                        }
                    }
                    );
                }
            }

            // Cleared at once on this path without waiting for the consume callback.
            this.purchase_pending = false;
            return;
        }
        // Any failure that carries no purchase object is reported to the engine as a cancel of
        // last_purchase, whatever the response code.
        if(fPurchase == null) {
            complain("Error purchasing: " + result);
            this.purchase_pending = false;
            NativeFunctions.iap_usercancel(this.last_purchase);
            return;
        }
        // Maps the SKU back to an engine ID; GetNexusID falls back to the SKU itself, so
        // last_purchase is used only when that result is empty.
        String nexus_id = this.GetNexusID(fPurchase.getSku());
        if(nexus_id == null || nexus_id.isEmpty())
            nexus_id = this.last_purchase;
        // Response 1 is the user backing out of the purchase dialog.
        if(result.getResponse() == 1) {
            complain("User cancelled: " + result);
            this.purchase_pending = false;
            this.mparent.CallExtension(null, "LogEvent", "IAP," + nexus_id + ",UserAbortedPurchase");
            NativeFunctions.iap_usercancel(nexus_id);
        } else {
            // Any other failure tells the engine the purchase failed, then re-queries the
            // inventory so prices and ownership match the store again.
            if(result.isFailure()) {
                complain("Error purchasing: " + result);
                this.purchase_pending = false;
                NativeFunctions.iap_purchaseitem(nexus_id, false);

                try {
                    // Queries the last requested SKU list; an exception is only logged, and the
                    // purchase stays reported as failed.
                    this.iap_helper.queryInventoryAsync(true, this.full_item_list, this);
                } catch(Exception e) {
                    this.Log(e.getMessage());
                }

                return;
            }
            if(!this.verifyDeveloperPayload(fPurchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                this.purchase_pending = false;
                NativeFunctions.iap_purchaseitem(nexus_id, false);
                return;
            }
            // Consumables are consumed at once so they can be bought again; the engine hears of
            // the success only when consumption finishes, and purchase_pending stays true until
            // then.
            if(this.IsConsumable(nexus_id)) {
                this.Log(nexus_id + " is consumable, consuming...");
                this.iap_helper.consumeAsync(fPurchase, new IabHelper.OnConsumeFinishedListener () {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        Log.d(GoogleIAPManager.this.TAG, "Purchase successful, item consumed.");
                        Runnable verifyTask = new Runnable () {
                            public void run() {
                                GoogleIAPManager.this.VerifyAndLog(fPurchase);
                            }
                        };
                        (new Thread(verifyTask)).start();
                        GoogleIAPManager.this.mparent.CallExtension(null, "LogEvent", "IAP," + GoogleIAPManager.this.GetNexusID(purchase.getSku()) + ",Purchased");
                        NativeFunctions.iap_purchaseitem(GoogleIAPManager.this.GetNexusID(purchase.getSku()), true);
                        GoogleIAPManager.this.purchase_pending = false;
                    }
                }
                );
            } else {
                // Non-consumables are reported at once and added to mOwnedItems, so later
                // ownership lookups see them without a new query.
                this.Log(nexus_id + " is not consumable");
                Log.d(this.TAG, "Purchase successful.");
                Runnable verifyTask = new Runnable () {
                    public void run() {
                        GoogleIAPManager.this.VerifyAndLog(fPurchase);
                    }
                };
                (new Thread(verifyTask)).start();
                this.mparent.CallExtension(null, "LogEvent", "IAP," + nexus_id + ",Purchased");
                NativeFunctions.iap_purchaseitem(nexus_id, true);
                this.mOwnedItems.addPurchase(fPurchase);
                this.purchase_pending = false;
            }

        }
    }

    /**
     * Stores the inventory as the source of prices and ownership, then sends each queried SKU's
     * owned state and price to the engine. An owned consumable is one not yet consumed: it is
     * reported as not owned, consumed, and then reported as purchased once consumption finishes.
     * Failed or null results leave the previous inventory and details in place.
     */
    public void onQueryInventoryFinished(IabResult result, Inventory mOwnedItems) {
        Log.d(this.TAG, "Query inventory finished.");
        if(result.isFailure()) {
            this.complain("Failed to query inventory: " + result);
        } else if(mOwnedItems == null) {
            this.complain("Failed to query inventory, inventory is null.");
        } else {
            this.mOwnedItems = mOwnedItems;
            // Details of every queried SKU, read by GetPrice and GetSkuDetails from here on,
            // including during the loop below.
            this.skuDetailsList = mOwnedItems.getAllSku();
            this.Log("Query inventory was successful.");

            for(SkuDetails it : this.skuDetailsList) {
                this.Log(it.getSku());
            }

            for(SkuDetails it : mOwnedItems.getAllSku()) {
                final String google_id = it.getSku();
                final String nexus_id = this.GetNexusID(google_id);
                Purchase owned = mOwnedItems.getPurchase(google_id);
                String price = this.GetPrice(google_id);
                boolean is_purchased = false;
                // The price goes to the engine as ISO-8859-15 bytes; if encoding fails the empty
                // array remains, so the status is still sent without price text.
                byte[] bytes = new byte[0];

                try {
                    bytes = price.getBytes("ISO-8859-15");
                } catch(Exception e) {
                    this.Log("Error in Price: " + nexus_id + " " + price);
                }

                // Owned consumable: reported as unowned first, then erased from mOwnedItems after
                // consumption so later lookups do not count it as owned.
                if(this.IsConsumable(nexus_id) && owned != null) {
                    NativeFunctions.iap_updateitemstatus(nexus_id, false, bytes);
                    this.Log("found consumable, consuming it..");
                    this.iap_helper.consumeAsync(owned, new IabHelper.OnConsumeFinishedListener () {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            // nexus_id and google_id are final locals, so each listener keeps the
                            // values from its own loop iteration.
                            GoogleIAPManager.this.Log(String.format("iap_purchaseitem(%s, true)", nexus_id));

                            NativeFunctions.iap_purchaseitem(nexus_id, true);
                            if(GoogleIAPManager.this.mOwnedItems.hasPurchase(google_id)) {
                                GoogleIAPManager.this.mOwnedItems.erasePurchase(google_id);
                            }

                        }
                    }
                    );
                } else {
                    if(owned != null) {
                        is_purchased = true;
                    }

                    NativeFunctions.iap_updateitemstatus(nexus_id, is_purchased, bytes);
                }
            }

        }
    }

    /**
     * Reads the license key from the game config and passes it to IabHelper; setup is asynchronous
     * and ends in onIabSetupFinished. The XML reader is created here, but the file opens only on
     * the first lookup. An exception from startSetup is only logged, leaving IAP uninitialised.
     */
    public void onCreate(JNexusInterface parent) {
        mparent = parent;
        String base64 = parent.ReadConfig("game.licensekey");
        google_iap_xml = new XmlReader(parent);
        is_google_iap_xml_open = false;
        this.iap_helper = new IabHelper(parent, base64);
        this.iap_helper.enableDebugLogging(JNexusInterface.DebugMode);
        try {
            this.iap_helper.startSetup(this);
        } catch(Exception e) {
            this.Log(e.getMessage());
        }
    }

    public void onStart(JNexusInterface jnexus) {}

    public void onStop(JNexusInterface jnexus) {}

    public void onPause(JNexusInterface jnexus) {}

    /**
     * Each resume re-runs the restore command, so purchases made or consumed while the app was
     * away reach the engine through onQueryInventoryFinished.
     */
    public void onResume(JNexusInterface jnexus) {
        CallExtension(mparent, "IAP_RestorePurchases", "");
    }

    /**
     * The helper is set to null after dispose so the disposed instance is not reused.
     */
    public void onDestroy(JNexusInterface jnexus) {
        Log.d(this.TAG, "Destroying helper.");
        if(this.iap_helper != null) {
            this.iap_helper.dispose();
        }

        this.iap_helper = null;
    }

    /**
     * Returns false, with a log line, until billing setup has succeeded.
     */
    boolean PerformSanityCheck() {
        if(!iap_initialized) {
            Log("IAP not yet initialized. Cancelling request");
            return false;
        }
        return true;
    }


    /**
     * Dispatches engine commands by name and returns a string reply, "YES" or "NO" for most
     * handled commands and "NOTPROCESSED" for names not handled here. Work that touches IabHelper
     * is posted to the UI thread, and its results come back through the listener callbacks rather
     * than through the return value.
     */
    public String CallExtension(Object ptr, String event, String parms) {
        String result = "NOTPROCESSED";
        // Forwards the purchase flow's activity result to the helper; parms holds
        // "requestCode,resultCode", for example "5,-1" gives 5 and -1, and ptr is the result
        // Intent. Parse errors are swallowed, and this branch returns "NOTPROCESSED" in every
        // case.
        if(event.compareTo("onActivityResult") == 0) {
            try {
                String[] args = parms.split(",");
                int requestCode = Integer.parseInt(args[0]);
                int resultCode = Integer.parseInt(args[1]);
                if(!iap_helper.handleActivityResult(requestCode, resultCode, (Intent)ptr))
                    return result;
            } catch (Exception e) {
            }
        }
        else if(event.compareTo("IAP_RequestItemData") == 0) {
            JNexusInterface.PrintDebug("GoogleIAP Manager: " + event + "(" + parms + ")");
            int i;

            // parms is a comma-separated list of engine IDs; for example "GEMS_10,NO_ADS" becomes
            // two SKUs through GetGoogleID below.
            String[] requested_skus_nexus = parms.split(",");
            // Before setup the request is saved and answered "NO"; onIabSetupFinished replays it.
            // Only one request is kept, so a later one replaces an earlier one.
            if(!PerformSanityCheck())
            {
                PendingCommand = event;
                PendingArgs = parms;
                return "NO";
            }
            // Each lookup also resets incoming_ids_are_uppercase, so the case of the last ID in
            // the list decides the case of IDs sent back.
            for(i=0; i<requested_skus_nexus.length; i++)
                requested_skus_nexus[i] = GetGoogleID(requested_skus_nexus[i]);


            // The shared list is replaced, not merged, and is reused later by restore requests and
            // the requery after a failure.
            full_item_list.clear();
            full_item_list.addAll(Arrays.asList(requested_skus_nexus));
            final GoogleIAPManager me = this;
            // The query is posted to the UI thread and its results arrive in
            // onQueryInventoryFinished, so "YES" only means the query was queued.
            Runnable sDetailsTask = new Runnable() {
                @Override
                public void run() {
                    iap_helper.queryInventoryAsync(true, full_item_list, me);
                }
            };
            mparent.runOnUiThread(sDetailsTask);
            return "YES";
        }
        else if(event.compareTo("IAP_IsAvailable") == 0) {
            JNexusInterface.PrintDebug("GoogleIAP Manager: " + event + "(" + parms + ")");
            // Reports only whether billing setup has succeeded.
            if(iap_initialized)
                return "YES";
            else
                return "NO";
        }
        else if(event.compareTo("IAP_IsOffersSupported") == 0) {
            JNexusInterface.PrintDebug("GoogleIAP Manager: " + event + "(" + parms + ")");
            // Both offer commands are answered "NO".
            result = "NO";
        }
        else if(event.compareTo("IAP_OpenOffers") == 0) {
            JNexusInterface.PrintDebug("GoogleIAP Manager: " + event + "(" + parms + ")");
            result = "NO";
        }
        else if(event.compareTo("IAP_RestorePurchases") == 0) {
            JNexusInterface.PrintDebug("GoogleIAP Manager: " + event + "(" + parms + ")");
            // Re-runs the inventory query with the last requested SKU list; owned items are then
            // reported from onQueryInventoryFinished. The answer is "YES" even before setup and
            // even when posting fails.
            try {
                final GoogleIAPManager me = this;
                Runnable rPurchasesTask = new Runnable() {
                    @Override
                    public void run() {
                        iap_helper.queryInventoryAsync(true, full_item_list, me);
                    }
                };
                mparent.runOnUiThread(rPurchasesTask);
            } catch (Exception e) {

                Log("IAP_RestorePurchases at error " + e.getMessage());
            }
            return "YES";
        }
        else if(event.compareTo("IAP_PurchaseItem") == 0) {
            JNexusInterface.PrintDebug("GoogleIAP Manager: " + event + "(" + parms + ")");
            // Refused with "NO" before setup and while another purchase is pending.
            if(!PerformSanityCheck())
                return "NO";
            if(purchase_pending) {
                Log("Purchase still pending");
                return "NO";
            }

            mparent.CallExtension(null, "LogEvent", "IAP," + parms + ",Initiated");
            purchase_pending = true;
            // Remembered so that cancel and already-owned reports can name the item when the store
            // result carries no purchase.
            last_purchase = parms;
            Log(iap_helper + ".launchPurchaseFlow(" + mparent + ", " + parms + ", inapp, 101010, " + this + ", )");
            try {
                final String google_id = GetGoogleID(parms);
                final GoogleIAPManager me = this;
                Runnable pTask = new Runnable() {
                    @Override
                    public void run() {
                        // Item type "inapp" with an empty developer payload; the request code must
                        // match what the activity passes back through onActivityResult.
                        iap_helper.launchPurchaseFlow(mparent, google_id, "inapp", JNexusInterface.ACTIVITY_RESULT_IAP_PURCHASE_FLOW, me, "");
                    }
                };
                mparent.runOnUiThread(pTask);
            } catch(Exception e) {
                // A failure while mapping the ID or posting the task releases the pending flag and
                // reports a cancel, but the command still answers "YES".
                purchase_pending = false;
                NativeFunctions.iap_usercancel(last_purchase);
                Log("IAP_PurchaseItem at error " + e.getMessage());
            }
            return "YES";
        }
        return result;
    }
    /**
     * Builds a titled dialog for one of the three DIALOG_* ids; any other id shows an empty title
     * and message. It creates the dialog directly, so callers must already be on the UI thread.
     */
    protected void ShowDialog(int id) {
        String title = "";
        String message = "";
        switch(id) {
            case DIALOG_CANNOT_CONNECT_ID:
                title = "Can\'t connect to Play Store";
                message = "This app cannot connect to Play Store.\nYour version of Play Store may be out of date.\nYou can continue to use this app but you\nwon\'t be able to make purchases.";
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                title = "Can\'t make purchases";
                message = "The Play Store billing\nservice is not available at this time.  You can continue to use this app but you\nwon\'t be able to make purchases.";
                break;
            case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
                title = "Can\'t purchase subscriptions";
                message = "The Play Store billing\nservice on this device does not support subscriptions at this time.";
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mparent);
        // The OK handler does nothing; pressing the button dismisses the dialog.
        dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener () {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
        );
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.create().show();
    }


    /**
     * Maps an engine ID to a store SKU through the ITEMS node whose id matches, using its
     * google_iap attribute and falling back to the argument itself. The result is always
     * lowercased, so "NO_ADS" with no entry becomes "no_ads". An empty argument makes
     * codePointAt(0) throw. As a side effect it records the case of the first character.
     */
    String GetGoogleID(String google_id)
    {
        Log("GetGoogleID(" + google_id + ")");
        String result = google_id;

        if(Character.isUpperCase(google_id.codePointAt(0)))
        {
            incoming_ids_are_uppercase = true;
        }
        else
        {
            incoming_ids_are_uppercase = false;
        }
        Log("Character.isUpperCase(" + google_id.codePointAt(0) + ") = " + Character.isUpperCase(google_id.codePointAt(0)));

        // The id attribute is matched exactly, including case, so the XML ids must be written as
        // the engine sends them.
        String found_id = ReadIAPXMLValue("/root/array[@id='ITEMS']/node[@id='"+google_id+"']/@google_iap");
        if(found_id != null && !found_id.isEmpty())
            result = found_id;


        Log("returning " + result.toLowerCase());

        return result.toLowerCase();
    }
    /**
     * Reverse of GetGoogleID: finds the node whose google_iap equals the SKU, takes its id and
     * falls back to the SKU. The case then follows incoming_ids_are_uppercase, so SKU "no_ads"
     * with no entry and the flag set gives "NO_ADS".
     */
    String GetNexusID(String google_id)
    {
        Log("GetNexusID(" + google_id + ")");

        String result = google_id;

        String found_id = ReadIAPXMLValue("/root/array[@id='ITEMS']/node[@google_iap='"+google_id+"']/@id");
        if(found_id != null && !found_id.isEmpty())
            result = found_id;


        Log("returning " + result);


        if(incoming_ids_are_uppercase)
            result = result.toUpperCase();
        else
            result = result.toLowerCase();
        Log("returning " + result);

        return result;
    }
    /**
     * Builds display text from the store price by keeping only digits, commas and dots and then
     * appending the currency code; "€1,99" with code EUR gives "1,99 EUR". Details come from the
     * last inventory query.
     */
    String GetPrice(String google_id)
    {
        if(google_id == null)
        {
            Log("GetPrice returns null, no google_id");
            return EMPTY_PRICE_TAG;
        }
        SkuDetails it = this.GetSkuDetails(google_id);
        if(it == null) {
            return EMPTY_PRICE_TAG;
        } else {
            String iStr = it.getPrice();
            Log("Starting price is " + iStr);
            int count = 0;
            Log("Starting index " + count);
            StringBuilder price = new StringBuilder();
            char c = 0;

            // keep only digits and separators, dropping currency symbols
            for(int i = 0; i < iStr.length(); ++i) {
                c = iStr.charAt(i);
                Log("Current char is " + c);
                boolean contains = "0123456789,.".indexOf(c) >= 0;
                if(contains) {
                   price.append(c);
                }
            }

            String fPrice = price.toString() + " " + it.getCurrencyCode();
            Log("Returning price " + fPrice);
            return fPrice;
        }

    }

    /**
     * Only an exact "CONSUMABLE" in the item's type attribute counts; the reader is opened once,
     * on the first call.
     */
    boolean IsConsumable(String nexus_id) {
        if(this.iap_details_xml == null) {
            this.iap_details_xml = new XmlReader(this.mparent);
            this.iap_details_xml.OpenFilePak("in-app-purchases/in-app-purchases.xml");
        }

        return "CONSUMABLE".compareTo(this.iap_details_xml.ReadNodeValue("/root/array[@id=\'ITEMS\']/node[@id=\'" + nexus_id + "\']/@type")) == 0;
    }

    /**
     * Linear search by exact, case-sensitive SKU match; returns null when the SKU was not part of
     * the last query.
     */
    SkuDetails GetSkuDetails(String google_id) {
        for(SkuDetails it : this.skuDetailsList) {
            if(it.getSku().compareTo(google_id) == 0) {
                return it;
            }
        }

        return null;
    }
    /**
     * Runs on a background thread because it makes a blocking HTTP request with the package name,
     * SKU and purchase token. It parses a flat brace-delimited reply and logs an IAP_VERIFY event
     * of SUCCESS, FAILED or EXCEPTION. It returns true only after a successful verification, which
     * also triggers the purchase notification.
     */
    boolean VerifyAndLog(Purchase fPurchase) {
        if(fPurchase == null)
            return false;
        boolean did_exception = false;
        String exception_message = "";

        Log("VerifyAndLog(" + fPurchase + ")");
        String packageName = mparent.getPackageName();
        String productId = fPurchase.getSku();
        String purchaseToken = fPurchase.getToken();
        String url_string = String.format("http://iap-verify.example/?packageName=%s&productId=%s&purchaseToken=%s", packageName, productId, purchaseToken);
        Log(" url_string = " + url_string);

        String result = null;
        try{

            URL url = new URL(url_string);
            HttpURLConnection urlConnection = null;
            try{
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // The "\\A" delimiter makes the Scanner return the whole body as one token; an
                // empty body gives "".
                Scanner s = new Scanner(in).useDelimiter("\\A");
                result = s.hasNext() ? s.next() : "";
            } finally {
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
        } catch(Exception e1) {
            // A network or read failure leaves result null, and the flag makes the EXCEPTION event
            // below carry the message.
            did_exception = true;
            try{
                e1.printStackTrace();
                exception_message = e1.getMessage();
            } catch (Exception e) {
                Log("Exception1 " + e.getMessage());
                exception_message = e.getMessage();
            }
        }
        boolean consumption = false;
        boolean purchase_state = false;
        String kind = "";
        long pur_time = 0;

        if(result != null ) {
            try{

                Log("VerifyAndLog " + result);



                // The reply is parsed by hand: braces are stripped, then it is split on commas
                // into pairs and on colons into keys and values. For example "{error_status: 400}"
                // maps error_status to "400". A pair without a colon makes entry[1] throw, which
                // ends in the EXCEPTION event.
                if(result.startsWith("{") && result.endsWith("}")){
                    result = result.substring(1);
                    result = result.substring(0,result.length()-1);
                    String[] keyValuePairs = result.split(",");              //split the string to creat key-value pairs
                    HashMap<String,String> map = new HashMap<String,String> ();

                    for(String pair : keyValuePairs)                        //iterate over the pairs
                    {
                        String[] entry = pair.split(":");                   //split the pairs to get key and value
                        map.put(entry[0].trim(), entry[1].trim());          //add them to the hashmap and trim whitespaces
                    }

                    // The presence of error_status means the service rejected the purchase; its
                    // three fields are logged as FAILED and false is returned.
                    if(map.containsKey("error_status")) {
                        // verifying failed
                        try {
                            Log("verifying failed, not logging");
                            String error_status = "";
                            String error_type = "";
                            String error_reason = "";
                            error_status = map.get("error_status");
                            Log("  error_status " + error_status);
                            error_type = map.get("error_type");
                            Log("  error_type " + error_type);
                            error_reason = map.get("error_reason");
                            Log("  error_reason " + error_reason);


                            mparent.CallExtension(null,"LogEvent","IAP_VERIFY," + productId + ",FAILED" + ",error_status," + error_status + ",error_type," + error_type + ",error_reason," + error_reason);
                            return false;
                        } catch(Exception e) {
                            did_exception = true;
                            exception_message = e.getMessage();
                        }
                    }
                    else {
                        // verifying succeeded
                        if(map.containsKey("u'consumptionState'")) {
                            // Keys keep their quote markers, so lookups use names such as
                            // "u'consumptionState'"; "1" sets consumption.
                            String temp_state = map.get("u'consumptionState'");
                            if(temp_state.compareTo("1") == 0) {
                                consumption = true;
                            }
                        }
                        // purchase_state defaults to true when the key is absent; these values are
                        // only logged.
                        purchase_state = true;
                        if(map.containsKey("u'purchaseState'")) {
                            String temp_state = map.get("u'purchaseState'");
                            purchase_state = temp_state.compareTo("1") == 0;
                        }
                        if(map.containsKey("u'kind'")) {
                            kind = map.get("u'kind'");
                        }
                        String temp_pur_time = "";
                        if(map.containsKey("u'purchaseTime'")) {
                            temp_pur_time = map.get("u'purchaseTime'");
                        }
                        // purchaseTime arrives wrapped, for example "u'1500'", so the markers are
                        // removed before parsing to 1500. A missing key leaves "" and parseLong
                        // throws, so neither SUCCESS nor the notification happens.
                        temp_pur_time = temp_pur_time.replace("u'", "");
                        temp_pur_time = temp_pur_time.replace("'", "");
                        pur_time = Long.parseLong(temp_pur_time);
                        Log("Verification successful");
                        Log("  consumption " + ((consumption)?"true":"false"));
                        Log("  purchaseState " + ((purchase_state)?"true":"false"));
                        Log("  kind " + kind);
                        Log("  pur_time " + pur_time);
                        // SUCCESS is logged before the notification runs.
                        mparent.CallExtension(null,"LogEvent","IAP_VERIFY," + productId + ",SUCCESS");
                        try {
                            NotifyApsalar(fPurchase);
                            return true;
                        } catch(Exception e) {
                            // a notification failure is not reported as a verification exception
                            Log(e.getMessage());
                            return false;
                        }
                    }

                } //JSON Object
                else {
                    // an unexpected response is reported the same way as an exception
                    did_exception = true;
                }
            } catch(Exception e) {
                Log(e.getMessage());
                did_exception = true;
                exception_message = e.getMessage();
            }
        } // result != null

        // Every path that reaches this point returns false; only those that recorded an exception
        // also log it with its message.
        if(!did_exception)
        {
            return false;
        }
        else
        {
            mparent.CallExtension(null,"LogEvent","IAP_VERIFY," + productId + ",EXCEPTION" + ",error_message," + exception_message);
        }
        return false;
    }


    /**
     * Converts the store micro-price to units, so "1990000" becomes 1.99, and derives a second
     * value at 0.7 of it. It sends SKU, title, type, currency, quantity 1 and both prices to the
     * host under INTERNAL_IAP_PURCHASED. A micro-price above Integer.MAX_VALUE fails to parse and
     * is reported, like any other error, as a LogEvent exception.
     */
    void NotifyApsalar(Purchase fPurchase)
    {
        if(fPurchase != null)
        {
            try {
                SkuDetails details = this.GetSkuDetails(fPurchase.getSku());
                // A missing entry is only logged here; the next line then throws, and the catch
                // reports it as an exception event.
                if (details == null)
                    Log("error: no SkuDetails found");
                int price_int = Integer.parseInt(details.getMicroPrice());
                String sk = details.getSku();
                String na = details.getTitle();
                String ty = details.getType();
                String cc = details.getCurrencyCode();

                float price_to_notify_apsalar_fl = price_int / 1000000.0f;
                float price_at_default = price_to_notify_apsalar_fl * 0.7f;

                String parms = sk + "," + na + "," + ty + "," + cc + "," + "1" + "," + price_to_notify_apsalar_fl + "," + price_at_default;

                mparent.CallExtension(this, EVENT_IAP_PURCHASED, parms);
            } catch (Exception e) {
                Log("Error:" + e.getMessage());
                mparent.CallExtension(null, "LogEvent", "NotifyApsalar,EXCEPTION," + e.getMessage());
            }
        }
        else
        {
            Log("NotifyApsalar: no purchase found");
            mparent.CallExtension(null, "LogEvent", "NotifyApsalar,EXCEPTION,no purchase found");
        }
    }

    /**
     * Opens the item file once on demand; if it is missing, it returns "" and leaves the flag
     * false so the next call tries again. Callers treat "" as not found and keep their input ID.
     */
    String ReadIAPXMLValue(String argument)
    {
        if(!is_google_iap_xml_open)
        {
            if(!google_iap_xml.OpenFilePak("in-app-purchases/in-app-purchases.xml"))
            {
                Log("IAP Setup error: in-app-purchases/in-app-purchases.xml not found");
                return "";
            }
            is_google_iap_xml_open = true;
        }
        return google_iap_xml.ReadNodeAttribute(argument);

    }
    private enum Managed {
        MANAGED,
        UNMANAGED,
        SUBSCRIPTION
    }
}
