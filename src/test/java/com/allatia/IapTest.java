/*
 * Exercises GoogleIAPManager through CallExtension against a BillingStandIn that
 * Start.installStore binds as the store's billing service. Each test picks through store(paid)
 * whether the buy screen reports a payment, plays that screen with answerBuyScreen, and checks the
 * YES or NO replies and the iap_ engine lines in the captured output.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** In-app purchases: GoogleIAPManager through CallExtension, over the store's billing stand-in. */
public class IapTest extends GameTestBase {
    /**
     * Overrides pays so every purchase in a test is either paid or not, whatever the item.
     */
    private static BillingStandIn store(final boolean paid) {
        return new BillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override protected boolean pays(String sku) { return paid; }
        };
    }

    private String iap(String event, String args) {
        return game.CallExtension(null, event, args);
    }

    /** Plays the store's buy screen: it gives back the answer its intent carries. */
    private void answerBuyScreen(int resultCode) {
        // The store's screen is started on the application, and its intent is handed back as the
        // result data under the request code of the game's last startIntentSenderForResult call.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(game).callOnActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, resultCode, screen);
    }

    @Test
    public void setupWithTheStoreInitializesBilling() {
        Start.installStore(store(false));
        startGame();
        assertEngine("iap_setinitialized()");
        assertEquals("YES", iap("IAP_IsAvailable", ""));
        assertEquals("NO", iap("IAP_IsOffersSupported", ""));
    }

    @Test
    public void withoutTheStoreBillingIsUnavailable() {
        startGame();
        // With no store bound, billing never reports itself initialized and every call answers NO.
        assertNoEngine("iap_setinitialized()");
        assertEquals("NO", iap("IAP_IsAvailable", ""));
        assertEquals("NO", iap("IAP_PurchaseItem", "COINS_100"));
    }

    @Test
    public void aCommandAskedBeforeSetupRunsAfterIt() {
        Start.installStore(store(false));
        Start.install();
        // Only create runs here, so the activity exists but its store connection has not completed
        // when the command comes in.
        controller = Robolectric.buildActivity(JNexusInterface.class).create();
        game = controller.get();
        // The request is refused for now but kept, and runs once setup finishes.
        assertEquals("NO", iap("IAP_RequestItemData", "FULL_GAME"));
        assertNoEngine("iap_updateitemstatus");
        controller.start().postCreate(null).resume().visible(); // the store connects once the main thread idles
        assertEngine("iap_updateitemstatus(FULL_GAME, false, 4,99 EUR)");
    }

    @Test
    public void itemDataReachesTheEngineWithPrices() {
        Start.installStore(store(false));
        startGame();
        assertEquals("YES", iap("IAP_RequestItemData", "COINS_100,FULL_GAME"));
        assertEngine("iap_updateitemstatus(COINS_100, false, 0.99 USD)");
        assertEngine("iap_updateitemstatus(FULL_GAME, false, 4,99 EUR)");
    }

    @Test
    public void aCancelledPurchaseFreesTheNext() {
        Start.installStore(store(false));
        startGame();
        assertEquals("YES", iap("IAP_PurchaseItem", "COINS_100"));
        answerBuyScreen(Activity.RESULT_CANCELED);
        // After a cancel the engine hears iap_usercancel and a new purchase of the same item is
        // accepted, so the pending one was cleared.
        assertEngine("iap_usercancel(COINS_100)");
        assertEquals("YES", iap("IAP_PurchaseItem", "COINS_100"));
    }

    @Test
    public void aPaidConsumableIsConsumedAndReported() {
        Start.installStore(store(true));
        startGame();
        iap("IAP_PurchaseItem", "COINS_100");
        answerBuyScreen(Activity.RESULT_OK);
        // A paid consumable is reported as purchased and then consumed, so asking for its data
        // afterwards shows it not owned and reports no purchase.
        assertEngine("iap_purchaseitem(COINS_100, true)");
        clearOutput();
        iap("IAP_RequestItemData", "COINS_100"); // consumed: nothing left to consume
        assertEngine("iap_updateitemstatus(COINS_100, false, 0.99 USD)");
        assertNoEngine("iap_purchaseitem");
    }

    @Test
    public void anOwnedItemIsRestored() {
        Start.installStore(store(true));
        startGame();
        iap("IAP_RequestItemData", "FULL_GAME");
        iap("IAP_PurchaseItem", "FULL_GAME");
        answerBuyScreen(Activity.RESULT_OK);
        clearOutput();
        // Buying an owned item again still answers YES and reports it purchased, and a restore
        // then lists it as owned.
        assertEquals("YES", iap("IAP_PurchaseItem", "FULL_GAME")); // the store answers "already owned"
        assertEngine("iap_purchaseitem(FULL_GAME, true)");
        iap("IAP_RestorePurchases", "");
        assertEngine("iap_updateitemstatus(FULL_GAME, true, 4,99 EUR)");
    }
}
