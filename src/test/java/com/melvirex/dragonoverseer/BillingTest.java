/*
 * Tests the upgrade purchase both ways. One test drives the screens: it opens the hub, then
 * HomeDragon's storage popup, then HomePvP's limit popup, and checks that tier 1 only opens a mail
 * chooser. The other calls billingHelper.purchase directly, with IInAppBillingService.Stub.paid
 * off and then on. Each test adds the server connections it opens to HubTest.pollers, and
 * stopPollers hands them to HubTest.stopAll after every test.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.android.vending.billing.IInAppBillingService;
import com.melvirex.dragonoverseer.full.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Buying the upgrade tiers (HomeDragon's storage, HomePvP's limit) through billing. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Runs after every test, failed ones too, so connections added to HubTest.pollers are still
     * handed to HubTest.stopAll.
     */
    @After
    public void stopPollers() {
        HubTest.stopAll();
    }

    /** A tap on a tier's buy button (frame 1 to 3) of an upgrade popup. */
    static void tapTier(Activity activity, AnimatedSprite popup, int tier) {
        // Taps the centre of the tier's frame: sprite position plus that frame's offset plus half
        // its size. With getX 100, offsetX[1] 20 and widths[1] 60, x is 150.
        HubTest.tapScreen(activity, popup.getX() + popup.offsetX[tier] + popup.widths[tier] / 2f,
                popup.getY() + popup.offsetY[tier] + popup.heights[tier] / 2f);
    }

    /** The full package asks for the purchase by a mail to the maker (a chooser of mail apps). */
    static void assertAsksByMail(Activity activity) {
        // getNextStartedActivity takes the intent off the queue. If nothing was started it returns
        // null, and the next line throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject is matched as it appears in the mailto URI, with spaces encoded as %20.
        assertTrue(mail.getData().toString().contains("?subject=Unlock%20all%20premium%20content"));
    }

    /**
     * Tapping Banker (HomeDragon) and High Roller (HomePvP) asks for the purchase; nothing is
     * granted, kept as pending or sent to the server.
     */
    @Test
    public void upgradeTiersAskForThePurchaseAndGrantNothing() throws Exception {
        ActivityController<HomeDefault> home = HubTest.openHub();
        HomeDefault hub = home.get();
        assertEquals("com.melvirex.dragonoverseer.full", hub.getPackageName());

        HubTest.tapView(hub, R.id.buttondragon, 0.5f);
        // The static flag is cleared before the sheet is built, so HomeDragon does not start with
        // the value an earlier activity left.
        HomeDragon.loaded = false;
        // Built from the intent the hub actually started, so the extras the hub set reach
        // HomeDragon.
        ActivityController<HomeDragon> sheet = Robolectric.buildActivity(HomeDragon.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        sheet.windowFocusChanged(true);
        HomeDragon dragon = sheet.get();
        HubTest.pollers.add(dragon.purchaseServer);
        HubTest.pollers.add(dragon.battleServer);
        // The test proceeds only once both conditions hold within 10 s. Otherwise the assertion
        // fails instead of tapping a sheet that is not ready.
        assertTrue(TestSupport.waitFor(() -> dragon.statValues.length != 100 && !dragon.purchaseServer.pendingRequest, 10000));
        HubTest.tapView(dragon, R.id.buttonupgrade, 0.5f);
        AnimatedSprite storage = dragon.dragonView.sprites[dragon.popupIndices[0]];
        assertEquals("Banker", HubTest.text(storage, 2));
        tapTier(dragon, storage, 1);
        assertAsksByMail(dragon);
        // Gives any background write or send a second to happen, so the checks for absence below
        // do not pass just because nothing has run yet.
        TestSupport.run(1000);
        // An empty string means pendingpurchases.txt holds no entry for this product.
        assertEquals("", new FileStore().getValueFromFile(dragon, "upgraded_energy_1", "pendingpurchases.txt"));
        assertNull(dragon.purchaseServer.purchaseResults[0][0]);
        assertEquals(0, StartScreen.counterQ.getInt(1));
        sheet.pause().stop();

        // The hub is resumed and refocused as the host does on returning to it, before its next
        // button is tapped.
        home.pause().resume();
        home.windowFocusChanged(true);
        HubTest.tapView(hub, R.id.buttonpvp, 0.8f);
        ActivityController<HomePvP> arena = Robolectric.buildActivity(HomePvP.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        arena.windowFocusChanged(true);
        HomePvP pvp = arena.get();
        HubTest.pollers.add(pvp.challengeConnection);
        assertTrue(TestSupport.waitFor(() -> pvp.created, 10000));
        AnimatedSprite limit = pvp.customView.sprites[pvp.popupIndex[0]];
        // Taps add at most five times until the limit popup draws. This bounds the loop, and the
        // text assertion below fails if the popup never appears.
        for (int i = 0; i < 5 && !limit.isDrawing(); i++) {
            HubTest.tapView(pvp, R.id.button_spend_add, 0.5f);
        }
        assertEquals("High Roller", HubTest.text(limit, 2));
        tapTier(pvp, limit, 1);
        assertAsksByMail(pvp);
        TestSupport.run(1000);
        assertEquals("", new FileStore().getValueFromFile(pvp, "upgraded_spending_1", "pendingpurchases.txt"));
        assertNull(pvp.challengeConnection.purchaseResults[0][0]);
        assertEquals(0, StartScreen.counterM.getInt(1));
    }

    /**
     * The store's answer decides: unpaid, a purchase is refused and nothing is kept or sent; paid,
     * onProductPurchased keeps it in pendingpurchases.txt and sends it to the server, which adds
     * it, after which it is no longer pending.
     */
    @Test
    public void onlyAPaidPurchaseIsKeptAndSent() throws Exception {
        HomeDragon dragon = HomeDragonTest.openSheet().get();
        assertTrue(TestSupport.waitFor(() -> !dragon.purchaseServer.pendingRequest, 5000));
        FileStore files = new FileStore();

        // With Stub.paid unset, the store refuses the purchase, so purchase returns false.
        assertFalse(dragon.billingHelper.purchase(dragon, "upgraded_energy_1"));
        assertEquals("", files.getValueFromFile(dragon, "upgraded_energy_1", "pendingpurchases.txt"));
        TestSupport.run(500);
        assertNull(dragon.purchaseServer.purchaseResults[0][0]);

        // The finally block resets the static flag even if purchase throws, so later tests run
        // unpaid.
        IInAppBillingService.Stub.paid = true;
        try {
            assertTrue(dragon.billingHelper.purchase(dragon, "upgraded_energy_1"));
        } finally {
            IInAppBillingService.Stub.paid = false;
        }
        String kept = files.getValueFromFile(dragon, "upgraded_energy_1", "pendingpurchases.txt");
        // The kept record is a JSON array whose first element is the product id.
        assertTrue(kept, kept.startsWith("[\"upgraded_energy_1\",\"stand-in-token."));
        assertTrue(TestSupport.waitFor(() -> "added".equals(dragon.purchaseServer.purchaseResults[0][1]), 10000));
        assertEquals("upgraded_energy_1", dragon.purchaseServer.purchaseResults[0][0]);
        // After the server reports "added", the entry is overwritten with "0" rather than removed.
        // This keeps it distinct from "" (never kept).
        assertEquals("0", files.getValueFromFile(dragon, "upgraded_energy_1", "pendingpurchases.txt"));
    }
}
