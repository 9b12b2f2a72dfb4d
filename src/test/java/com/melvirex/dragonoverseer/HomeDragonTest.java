/*
 * Robolectric tests for the dragon sheet. openSheet seeds StartScreen.dragonStats, opens the hub
 * and taps its Dragon button, then builds HomeDragon from the Intent that tap started. It
 * registers the sheet's purchase and battle servers in HubTest.pollers for the @After hook, and
 * waits until statValues has been refilled. The test then checks the shown values, the sliding
 * details panel, the three screens the buttons open, and the upgrade popup.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import com.melvirex.dragonoverseer.full.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dragon sheet (HomeDragon), opened from the hub's Dragon button. */
@RunWith(RobolectricTestRunner.class)
public class HomeDragonTest {

    @After
    public void stopPollers() {
        // Runs after every test, so the servers that openSheet added to HubTest.pollers are handed
        // to stopAll before the next test begins.
        HubTest.stopAll();
    }

    /** The sheet as the hub's Dragon button opens it for a new dragon, once it holds DRAGONDATA. */
    static ActivityController<HomeDragon> openSheet() throws Exception {
        // The stats the creation screens leave: 1, 2, 3 ...
        for (int i = 0; i < 21; i++) {
            // Slots 0 to 20 get 1 to 21; for example, slot 3 holds 4.
            StartScreen.dragonStats[i] = i + 1;
        }
        HomeDefault hub = HubTest.openHub().get();
        HubTest.tapView(hub, R.id.buttondragon, 0.5f);
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(HomeDragon.class.getName(), intent.getComponent().getClassName());
        // loaded is static, so it is cleared here to keep a sheet built by an earlier test from
        // leaving it set for this build.
        HomeDragon.loaded = false;
        ActivityController<HomeDragon> sheet = Robolectric.buildActivity(HomeDragon.class, intent).setup();
        // setup() does not report window focus, so focus is sent by hand.
        sheet.windowFocusChanged(true);
        HomeDragon dragon = sheet.get();
        HubTest.pollers.add(dragon.purchaseServer);
        HubTest.pollers.add(dragon.battleServer);
        // statValues starts 100 long, so a change in its length shows that the data has arrived;
        // the test below expects 87 entries. The wait gives up after 10000 ms.
        assertTrue(TestSupport.waitFor(() -> dragon.statValues.length != 100, 10000));
        return sheet;
    }

    static String shown(HomeDragon dragon, int id) {
        return ((TextView) dragon.findViewById(id)).getText().toString();
    }

    /**
     * Job 5: DRAGONDATA fills the sheet; Details slides the panel in and out; Customize, Stats
     * and Effects open their screens; Upgrade shows the storage upgrade tiers.
     */
    @Test
    public void sheetShowsTheDragonAndOpensItsScreens() throws Exception {
        ActivityController<HomeDragon> sheet = openSheet();
        HomeDragon dragon = sheet.get();
        SharedPreferences prefs = dragon.getSharedPreferences("StoredInfo", 0);
        assertEquals(87, dragon.statValues.length);
        assertEquals(prefs.getString("name", "?"), shown(dragon, R.id.dragonname));
        assertEquals("1", shown(dragon, R.id.level));
        assertEquals("50", shown(dragon, R.id.actionpoints));
        assertEquals("10", shown(dragon, R.id.movementpoints));
        assertEquals("10", shown(dragon, R.id.battlepoints));
        assertEquals("0", shown(dragon, R.id.exp));
        assertEquals("100", shown(dragon, R.id.levelexp));
        assertEquals("50.0%", shown(dragon, R.id.hunger));
        int frame = dragon.findViewById(R.id.progressbarexpframe).getWidth();
        // The meter width is the frame width times the 50% hunger; for example, a 300-pixel frame
        // gives 150.
        assertEquals(Math.round(frame * 0.5f), dragon.findViewById(R.id.hungermeter).getLayoutParams().width);
        assertEquals("1", shown(dragon, R.id.detail4_value));
        assertEquals("9", shown(dragon, R.id.detail25_value));
        assertEquals("0/0 (0.0%)", shown(dragon, R.id.winrate_value));
        assertEquals("+-100.0%", shown(dragon, R.id.detail14_value));

        android.view.View details = dragon.findViewById(R.id.detailsframe);
        HubTest.tapView(dragon, R.id.buttondetails, 0.5f);
        // The slide is over once the panel sits at y 0 and the animator no longer reports the
        // frame as open.
        assertTrue(TestSupport.waitFor(() -> details.getY() == 0 && !dragon.detailsAnimator.isFrameOpen("detailsframe"), 5000));
        HubTest.tapView(dragon, R.id.detailsexit, 0.5f);
        // Closing moves the panel a full screen height above the top.
        assertTrue(TestSupport.waitFor(() -> details.getY() == -StartScreen.screenHeight, 5000));

        int[] buttons = {R.id.buttoncustomize, R.id.buttonstats, R.id.buttoneffects};
        Class<?>[] screens = {CreateSkin.class, CreateStats.class, HomeEffects.class};
        for (int i = 0; i < buttons.length; i++) {
            HubTest.tapView(dragon, buttons[i], 0.5f);
            Intent next = shadowOf(dragon).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("HomeDragon", next.getStringExtra("parent"));
            // Pausing, resuming and refocusing returns the sheet to the foreground as if coming
            // back from the opened screen, ready for the next button.
            sheet.pause().resume();
            sheet.windowFocusChanged(true);
        }

        // The popup sprite at popupIndices[0] holds the tiers. It must not be drawing before
        // Upgrade is tapped, so the tap is what shows it.
        AnimatedSprite tiers = dragon.dragonView.sprites[dragon.popupIndices[0]];
        assertFalse(tiers.isDrawing());
        HubTest.tapView(dragon, R.id.buttonupgrade, 0.5f);
        assertTrue(tiers.isDrawing());
        assertEquals("Upgrading Max Storage", HubTest.text(tiers, 0));
        assertEquals("Banker", HubTest.text(tiers, 2));
        assertEquals("Capitalist", HubTest.text(tiers, 5));
        assertEquals("Magnate", HubTest.text(tiers, 8));
        assertTrue(tiers.isActive(1) && tiers.isActive(2) && tiers.isActive(3));
        // Upgrade only shows the popup and starts no activity.
        assertNull(shadowOf(dragon).getNextStartedActivity());
    }
}
