package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.melvirex.dragonoverseer.full.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The feed screen, from the hub's Feed button. The stand-in gives a new dragon hunger 50
 * and eight foods on page 1 (codes 100001-100006, then 100001 and 100002 again) in a 24-slot bag.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /** The hub of the dragon the last feed() created. */
    static ActivityController<HomeDefault> hub;

    /** The hub of a dragon just created through StartScreen against the stand-in. */
    static ActivityController<HomeDefault> home() throws Exception {
        return HubTest.openHub();
    }

    /** The feed screen from the Intent the hub's Feed button starts, once FEEDDATA has filled it. */
    static ActivityController<HomeFeed> feed() throws Exception {
        hub = home();
        HomeFeed.debugMode = false;
        return feedFrom(hub);
    }

    static ActivityController<HomeFeed> feedFrom(ActivityController<HomeDefault> home) throws Exception {
        HubTest.tapView(home.get(), R.id.buttonfeed, 0.8f);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(HomeFeed.class.getName(), intent.getComponent().getClassName());
        home.pause().stop();
        ActivityController<HomeFeed> feed = Robolectric.buildActivity(HomeFeed.class, intent).setup();
        feed.windowFocusChanged(true);
        HomeFeed f = feed.get();
        assertTrue(TestSupport.waitFor(() -> HomeFeed.debugMode && f.customView.getVisibility() == View.VISIBLE, 15000));
        return feed;
    }

    /** One touch event at (x, y) on the screen, as the window hands it to the views under it. */
    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        event.recycle();
    }

    static int centreX(AnimatedSprite s) {
        return s.getX() + s.getWidth2() / 2;
    }

    static int centreY(AnimatedSprite s) {
        return s.getY() + s.getHeight2() / 2;
    }

    static void tap(HomeFeed f, AnimatedSprite sprite) {
        HubTest.tapScreen(f, centreX(sprite), centreY(sprite));
    }

    /** A tap on row j of a sprite's text, where getTextIndexAt reads that row. */
    static void tapLine(HomeFeed f, AnimatedSprite sprite, int j) {
        float top = sprite.lineOffsets[j];
        float bottom = j + 1 < sprite.textCount ? sprite.lineOffsets[j + 1] : top + 10;
        HubTest.tapScreen(f, centreX(sprite), sprite.getY() + (top + bottom) / 2f);
    }

    /** Drags the food of a slot sprite and lifts the finger so the drop point lands on (x, y). */
    static void drag(HomeFeed f, int slotId, int x, int y) {
        AnimatedSprite from = f.customView.sprites[slotId];
        AnimatedSprite dragged = f.customView.sprites[f.dragSpriteId];
        touch(f, MotionEvent.ACTION_DOWN, centreX(from), centreY(from));
        touch(f, MotionEvent.ACTION_MOVE, centreX(from) + 20, centreY(from) + 20);
        // The drop is tested a quarter of the dragged sprite's size right of and above the finger.
        float upX = x - dragged.getWidth2() / 4f, upY = y + dragged.getHeight2() / 4f;
        touch(f, MotionEvent.ACTION_MOVE, upX, upY);
        touch(f, MotionEvent.ACTION_UP, upX, upY);
    }

    /** Drags inventory slot i (row-major, 3 a row) into feed box slot j (2 a row). */
    static void toFeedBox(HomeFeed f, int i, int j) {
        AnimatedSprite target = f.customView.sprites[f.feedGrid.items[j / 2][j % 2].getSlotId()];
        drag(f, f.inventoryGrid.items[i / 3][i % 3].getSlotId(), centreX(target), centreY(target));
    }

    static String request(HomeFeed f) {
        return String.valueOf(f.serverRequest.requestBody);
    }

    /** Job 1: FEEDDATA fills the inventory grid with the dragon's food and the hunger bar. */
    @Test
    public void feedScreenShowsFoodAndHunger() throws Exception {
        HomeFeed f = feed().get();
        String[] codes = {"100001", "100002", "100003", "100004", "100005", "100006", "100001", "100002"};
        for (int i = 0; i < 12; i++) {
            InventoryItem item = f.inventoryGrid.items[i / 3][i % 3];
            AnimatedSprite slot = f.customView.sprites[item.getSlotId()];
            if (i < codes.length) {
                assertEquals(codes[i], item.getCode());
                assertEquals(1, item.getQuality());
                assertTrue(slot.isDrawing());
                assertNotNull(slot.frames[0]);
            } else {
                assertEquals(0, item.getQuality());
                assertFalse(slot.isDrawing());
            }
        }
        // Each food by its own name and image, from the game data.
        assertEquals("Cloudberries", f.inventoryGrid.items[0][0].getName());
        assertFalse(f.customView.sprites[f.inventoryGrid.items[0][0].getSlotId()].frames[0]
                .sameAs(f.customView.sprites[f.inventoryGrid.items[0][1].getSlotId()].frames[0]));
        AnimatedSprite hunger = f.customView.sprites[f.buttonSlots[8]];
        assertTrue(hunger.isDrawing());
        assertEquals("50.0%", HubTest.text(hunger, 0));
        assertEquals("Page 1", HubTest.text(f.customView.sprites[f.buttonSlots[4]], 0));
    }

    /**
     * Job 2: a food dropped where no slot is goes back to its slot; four foods dragged into the
     * feed box and Feed send FEEDDRAGON; hunger and the effects come back and the combo chart
     * shows; Feed again, once the effects are laid out, sends UPDATEEFFECTS and empties the box.
     */
    @Test
    public void feedingSendsFeedDragonAndUpdateEffects() throws Exception {
        HomeFeed f = feed().get();
        int firstSlot = f.inventoryGrid.items[0][0].getSlotId();
        drag(f, firstSlot, 480, 330);
        assertEquals("100001", f.inventoryGrid.items[0][0].getCode());
        assertTrue(f.customView.sprites[firstSlot].isDrawing());
        assertFalse(f.customView.sprites[f.dragSpriteId].isDrawing());

        feedAndOpenEffects(f, 0, 1, 2, 3);
        assertEquals("Feed", f.mode);
        assertTrue(request(f).contains("_FEEDDRAGON:_feed:0:"));
        for (int i = 0; i < 4; i++) {
            assertEquals(0, f.inventoryGrid.items[i / 3][i % 3].getQuality());
        }
        AnimatedSprite hunger = f.customView.sprites[f.buttonSlots[8]];
        assertEquals("30.0%", HubTest.text(hunger, 0));
        assertEquals("-20.0", HubTest.text(hunger, 1));
        String held = f.getSharedPreferences("StoredInfo", 0).getString("activeeffects", "");
        for (int i = 0; i < 4; i++) {
            assertEquals("e10" + (i + 1), f.effects[i].getKey());
            assertTrue(f.customView.sprites[f.choiceSlots[i]].isDrawing());
            assertTrue(held.contains("\"10" + (i + 1) + "\":[10.0,10.0,1.0,0.0]"));
        }
        AnimatedSprite card = f.customView.sprites[f.choiceSlots[0]];
        assertEquals("Swiftness", HubTest.text(card, 0));
        assertEquals("Speed: +1% Duration: 10 feedings", HubTest.text(card, 1));
        assertTrue(f.customView.sprites[f.buttonSlots[10]].isDrawing());

        AnimatedSprite feedButton = f.customView.sprites[f.buttonSlots[3]];
        tap(f, feedButton);
        assertEquals("Choose", f.mode);
        assertTrue(request(f).contains("_UPDATEEFFECTS:"));
        for (int j = 0; j < 4; j++) {
            assertEquals(0, f.feedGrid.items[j / 2][j % 2].getQuality());
        }
        assertTrue(TestSupport.waitFor(() -> !f.busy2, 10000));
    }

    /** Feeds inventory slots i0.. into the feed box and waits until the offered effects are laid out. */
    static void feedAndOpenEffects(HomeFeed f, int... slots) throws Exception {
        assertTrue(TestSupport.waitFor(() -> f.customView.sprites[f.buttonSlots[1]].getX() == f.panelX, 5000));
        for (int j = 0; j < slots.length; j++) {
            toFeedBox(f, slots[j], j);
        }
        tap(f, f.customView.sprites[f.buttonSlots[3]]);
        assertTrue(TestSupport.waitFor(() -> f.effectCount == slots.length && !f.busy2, 10000));
        for (int i = 0; i < 8 && !f.effectsOpen; i++) {
            HubTest.tapScreen(f, 320, 350);
            TestSupport.run(300);
        }
        assertTrue(f.effectsOpen);
        assertTrue(TestSupport.waitFor(() -> f.customView.spriteSorter.getPositionX(f.buttonSlots[1])
                == f.customView.spriteSorter.target[f.buttonSlots[1]].x, 5000));
        TestSupport.run(1000);
    }

    /** A short tap low on an offered effect's card, on its left (accept) or right (deny) half. */
    static void decide(HomeFeed f, int effect, boolean accept) {
        AnimatedSprite card = f.customView.sprites[f.effects[effect].getRank()];
        HubTest.tapScreen(f, card.getX() + card.getWidth2() * (accept ? 0.25f : 0.75f), card.getY() + card.getHeight2() * 0.85f);
    }

    /**
     * Feeding a food whose effect the dragon holds offers that effect as a replacement; an accepted
     * one goes with UPDATEEFFECTS, a denied one is taken off the list.
     */
    @Test
    public void heldEffectIsOfferedAsReplacement() throws Exception {
        HomeFeed f = feed().get();
        feedAndOpenEffects(f, 0, 1, 2, 3);
        tap(f, f.customView.sprites[f.buttonSlots[3]]);
        assertTrue(TestSupport.waitFor(() -> !f.busy2, 10000));

        // 100005, 100006, then 100001 and 100002 again.
        feedAndOpenEffects(f, 4, 5, 6, 7);
        String[] keys = {"e105", "e106", "e101", "e102"};
        for (int i = 0; i < 4; i++) {
            assertEquals(keys[i], f.effects[i].getKey());
            assertEquals(i >= 2, f.effects[i].isFlagged());
        }
        decide(f, 2, true);
        assertFalse(f.effects[2].isFlagged());
        assertEquals("#101", f.feedText);
        decide(f, 3, false);
        assertFalse(f.effects[3].isVisible());
        assertFalse(f.customView.sprites[f.effects[3].getRank()].isDrawing());

        tap(f, f.customView.sprites[f.buttonSlots[3]]);
        assertTrue(request(f).contains("_UPDATEEFFECTS:_updatereplaceeffects:#101:"));
        assertEquals("", f.feedText);
        assertTrue(TestSupport.waitFor(() -> !f.busy2, 10000));
    }

    /** The feed box rules: all four basic slots, and no food twice; otherwise nothing is sent. */
    @Test
    public void feedingNeedsFourDifferentFoods() throws Exception {
        HomeFeed f = feed().get();
        AnimatedSprite feedButton = f.customView.sprites[f.buttonSlots[3]];
        AnimatedSprite message = f.customView.sprites[f.popupIds[8]];
        toFeedBox(f, 0, 0);
        tap(f, feedButton);
        assertEquals("Choose", f.mode);
        assertTrue(message.isDrawing());
        assertEquals("The four basic foodslots must be used", HubTest.text(message, 0));

        // 100001 again (inventory slot 6) with 100002 and 100003.
        toFeedBox(f, 6, 1);
        toFeedBox(f, 1, 2);
        toFeedBox(f, 2, 3);
        tap(f, feedButton);
        assertEquals("Choose", f.mode);
        assertEquals("Only one of the same food type allowed per feeding", HubTest.text(message, 0));
        assertFalse(request(f).contains("FEEDDRAGON"));
        assertFalse(f.busy2);
    }

    /** The digit bitmap showNumber puts up for a one-digit page. */
    static Bitmap digit(HomeFeed f, int n) {
        int id = f.getResources().getIdentifier("text_numbers_" + n, "drawable", StartScreen.packageName);
        return f.bitmapScaler.scale(BitmapFactory.decodeResource(f.getResources(), id, f.decodeOptions),
                1.08f * f.scale, 1.08f * f.scale, true);
    }

    /**
     * Job 3: the arrows turn the page, its title and its number; the bag's 24 slots fill pages 1
     * and 2, page 3 shows locked slots and is the last.
     */
    @Test
    public void pageArrowsTurnPages() throws Exception {
        HomeFeed f = feed().get();
        AnimatedSprite title = f.customView.sprites[f.buttonSlots[4]];
        AnimatedSprite number = f.customView.sprites[f.buttonSlots[7]];
        assertEquals(3, f.inventoryGrid.getPageCount());

        HubTest.tapView(f, R.id.buttonnextinventorypage, 0.5f);
        assertEquals(2, f.inventoryGrid.getCurrentPage());
        assertEquals("Page 2", HubTest.text(title, 0));
        assertTrue(number.frames[0].sameAs(digit(f, 2)));
        assertEquals(0, f.inventoryGrid.items[0][0].getQuality());
        assertFalse(f.inventoryGrid.items[3][2].isFlagged());

        HubTest.tapView(f, R.id.buttonnextinventorypage, 0.5f);
        HubTest.tapView(f, R.id.buttonnextinventorypage, 0.5f);
        assertEquals(3, f.inventoryGrid.getCurrentPage());
        assertTrue(number.frames[0].sameAs(digit(f, 3)));
        for (int i = 0; i < 12; i++) {
            assertTrue(f.inventoryGrid.items[i / 3][i % 3].isFlagged());
            assertTrue(f.customView.sprites[f.inventoryGrid.slotIds[i / 3][i % 3]].isDrawing());
        }

        HubTest.tapView(f, R.id.buttonpreviousinventorypage, 0.5f);
        HubTest.tapView(f, R.id.buttonpreviousinventorypage, 0.5f);
        HubTest.tapView(f, R.id.buttonpreviousinventorypage, 0.5f);
        assertEquals(1, f.inventoryGrid.getCurrentPage());
        assertEquals("Page 1", HubTest.text(title, 0));
        assertTrue(number.frames[0].sameAs(digit(f, 1)));
        assertEquals("100001", f.inventoryGrid.items[0][0].getCode());

        // A sort keeps the foods on page 1, the only page they fill.
        assertTrue(f.inventoryGrid.sortItems(false, false));
        assertEquals(100001, f.inventoryGrid.itemCodes[1][0] % 1000000);
        assertEquals(0, f.inventoryGrid.itemCodes[2][0]);
    }

    /**
     * Job 4: unpaid, page names, notes and sorting show their unlock offer, whose Unlock opens
     * this build's unlock mail (the full package asks no billing), and they stay locked; Drop,
     * which needs no purchase, removes the food.
     */
    @Test
    public void premiumStaysLockedDropWorks() throws Exception {
        HomeFeed f = feed().get();
        AnimatedSprite panel = f.customView.sprites[f.buttonSlots[0]];
        AnimatedSprite menu = f.customView.sprites[f.popupIds[1]];
        AnimatedSprite offer = f.customView.sprites[f.popupIds[2]];
        String[][] gated = {{"CustomNotesPagenames", "Custom Item Notes & Pagenames"}, {"Sorting Style", "Automatic Item Sorting"}};
        for (int row = 0; row < 2; row++) {
            // The page title opens the page menu: Change Title, Sort Items.
            HubTest.tapScreen(f, centreX(panel), panel.getY() + 3);
            assertEquals("pagemenu", menu.getLabel());
            tapLine(f, menu, row);
            assertEquals(gated[row][0], offer.getLabel());
            assertEquals(gated[row][1], HubTest.text(offer, 0));
            tapLine(f, offer, 3);
            Intent chooser = shadowOf(f).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertTrue(mail.getData().toString().startsWith("mailto:"));
            HubTest.tapScreen(f, 320, 350);
            assertFalse(offer.isDrawing());
        }
        assertEquals(View.INVISIBLE, f.findViewById(R.id.pagename).getVisibility());

        // A short tap on a food opens its menu: Move to, Drop, Add note, Upgrade.
        tap(f, f.customView.sprites[f.inventoryGrid.items[0][0].getSlotId()]);
        assertEquals("itemmenu", menu.getLabel());
        tapLine(f, menu, 2);
        assertEquals("CustomNotesPagenames", offer.getLabel());
        assertEquals(View.INVISIBLE, f.findViewById(R.id.addnote1).getVisibility());
        HubTest.tapScreen(f, 320, 350);

        tap(f, f.customView.sprites[f.inventoryGrid.items[0][0].getSlotId()]);
        tapLine(f, menu, 1);
        assertEquals("Confirm Drop", offer.getLabel());
        tapLine(f, offer, 1);
        assertEquals(0, f.inventoryGrid.items[0][0].getQuality());
        assertFalse(f.customView.sprites[f.inventoryGrid.items[0][0].getSlotId()].isDrawing());
        assertEquals(1, f.droppedCount);
    }

    /**
     * Job 5: the effects button opens HomeEffects and the feed screen is whole again on return;
     * close sends the inventory (UPDATEANDCLOSE) and leaves for the hub, whose Feed button then
     * builds the screen afresh.
     */
    @Test
    public void effectsOpenAndCloseReturnsToHub() throws Exception {
        ActivityController<HomeFeed> c = feed();
        HomeFeed f = c.get();
        HubTest.tapView(f, R.id.buttoneffects, 0.5f);
        ShadowActivity.IntentForResult effects = shadowOf(f).getNextStartedActivityForResult();
        assertEquals(HomeEffects.class.getName(), effects.intent.getComponent().getClassName());
        c.pause().stop();
        shadowOf(f).receiveResult(effects.intent, Activity.RESULT_OK, new Intent());
        c.restart().start().resume();
        c.windowFocusChanged(true);
        assertTrue(TestSupport.waitFor(() -> f.customView.sprites[f.inventoryGrid.items[0][0].getSlotId()].isDrawing(), 5000));

        HubTest.tapView(f, R.id.buttonclose, 0.5f);
        assertTrue(request(f).contains("_UPDATEANDCLOSE:_updateitems:0:"));
        assertTrue(TestSupport.waitFor(f::isFinishing, 10000));
        assertFalse(HomeFeed.debugMode);
        c.pause().stop().destroy();

        hub.restart().start().resume();
        hub.windowFocusChanged(true);
        TestSupport.run(500);
        HomeFeed again = feedFrom(hub).get();
        assertEquals("100001", again.inventoryGrid.items[0][0].getCode());
    }

    /** Job 5: a rival's challenge slides the popup in here too; Decline answers and hides it. */
    @Test
    public void challengePopupWorksHere() throws Exception {
        HomeFeed f = feed().get();
        AnimatedSprite popup = f.customView.sprites[f.slotIndices[0]];
        Rival rival = new Rival("Feeder" + System.nanoTime() % 1000000);
        String name = f.getSharedPreferences("StoredInfo", 0).getString("name", "");
        assertEquals("opponentchallenged", rival.request("_arena_pvpchallenge:0:0:1:" + name + ":").get(0));
        assertTrue(TestSupport.waitFor(() -> popup.getY() == 0, 10000));
        assertEquals(rival.name + " challenges you to a duel!", HubTest.text(popup, 0));

        // Accept of a 0 wager without fighting spirit is refused.
        HubTest.tapScreen(f, popup.getX() + popup.getScaledWidth(1, 1) * 0.03f, popup.getY() + popup.getScaledHeight(1, 1) * 0.1f);
        assertEquals("0", HubTest.text(f.customView.sprites[f.slotIndices[1]], 0));
        HubTest.tapScreen(f, popup.getX() + popup.getScaledWidth(1, 1) * 0.2f, popup.getY() + popup.getScaledHeight(1, 1) * 0.85f);
        assertEquals("0 BP requires fighting spirit.", HubTest.text(popup, 2));

        HubTest.tapScreen(f, popup.getX() + popup.getScaledWidth(1, 1) * 0.8f, popup.getY() + popup.getScaledHeight(1, 1) * 0.85f);
        assertTrue(TestSupport.waitFor(() -> popup.getY() < 0, 10000));
        assertEquals("decline", rival.request("_arena:0:0:2::").get(0));
    }
}
