package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import com.melvirex.dragonoverseer.full.R;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PvP from the hub (HomePvP) and the battle (Battle, AttackPattern). */
@RunWith(RobolectricTestRunner.class)
public class PvPTest {

    static Thread rivalPlays;

    @After
    public void stopPollers() {
        HubTest.stopAll();
        if (rivalPlays != null) {
            rivalPlays.interrupt();
        }
    }

    /** HomePvP as the hub's PvP button opens it. */
    static ActivityController<HomePvP> pvp() throws Exception {
        ActivityController<HomeDefault> home = HomeFeedTest.home();
        HubTest.tapView(home.get(), R.id.buttonpvp, 0.8f);
        home.pause().stop();
        return pvp(shadowOf(home.get()).getNextStartedActivity());
    }

    /** HomePvP from the given Intent, once the server's challengeable flags have come. */
    static ActivityController<HomePvP> pvp(Intent intent) throws Exception {
        ActivityController<HomePvP> c = Robolectric.buildActivity(HomePvP.class, intent).setup();
        c.windowFocusChanged(true);
        HomePvP p = c.get();
        HubTest.pollers.add(p.challengeConnection);
        HubTest.pollers.add(p.pvpConnection);
        assertTrue(TestSupport.waitFor(() -> p.findViewById(R.id.buttonchallengeable_public).isShown(), 10000));
        return c;
    }

    /** Battle from the Intent a screen started, once it has loaded the battle from the server. */
    static Battle battle(Intent intent) throws Exception {
        ActivityController<Battle> c = Robolectric.buildActivity(Battle.class, intent).setup();
        c.windowFocusChanged(true);
        Battle b = c.get();
        HubTest.pollers.add(b.connection);
        assertTrue(TestSupport.waitFor(() -> b.attacking, 20000));
        return b;
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Job 1: + and − set the points to spend within the limit, past it the upgrade popup opens;
     * Arena spending none needs fighting spirit, which a new dragon lacks; with the battle points
     * a new dragon gets it opens Battle in ARENA mode.
     */
    @Test
    public void spendPointsAndArena() throws Exception {
        HomePvP p = pvp().get();
        AnimatedSprite popup = p.customView.sprites[p.popupIndex[0]];
        int limit = StartScreen.counterM.getInt(1) + 3;
        for (int i = 1; i < limit; i++) {
            HubTest.tapView(p, R.id.button_spend_add, 0.5f);
        }
        assertEquals(String.valueOf(limit), shown(p, R.id.spendpointvalue));
        assertFalse(popup.isDrawing());
        HubTest.tapView(p, R.id.button_spend_add, 0.5f);
        assertEquals(String.valueOf(limit), shown(p, R.id.spendpointvalue));
        assertTrue(popup.isDrawing());
        assertEquals("Upgrading Limit", HubTest.text(popup, 0));
        HubTest.tapView(p, R.id.button_spend_dec, 0.5f);
        assertEquals(String.valueOf(limit - 1), shown(p, R.id.spendpointvalue));

        assertEquals(10, p.getSharedPreferences("StoredInfo", 0).getInt("battlepoints", 0));
        for (int i = 1; i < limit; i++) {
            HubTest.tapView(p, R.id.button_spend_dec, 0.5f);
        }
        HubTest.tapView(p, R.id.buttonarena, 0.5f);
        assertEquals("You need fighting spirit to fight without spending Battlepoints", shown(p, R.id.homepvp_error));
        assertNull(shadowOf(p).getNextStartedActivity());

        for (int i = 1; i < limit; i++) {
            HubTest.tapView(p, R.id.button_spend_add, 0.5f);
        }
        HubTest.tapView(p, R.id.buttonarena, 0.5f);
        Intent battle = shadowOf(p).getNextStartedActivity();
        assertEquals(Battle.class.getName(), battle.getComponent().getClassName());
        assertEquals("ARENA", battle.getStringExtra("mode"));
        assertEquals(limit - 1, battle.getIntExtra("BattlePoints", 0));
    }

    /**
     * Job 2: a tap on a challengeable box sends both flags; the server keeps them, and a changed
     * public flag starts a cooldown, which the screen shows when it next opens, with the public
     * box locked and the clan box free.
     */
    @Test
    public void challengeableBoxesSendFlagsAndShowCooldown() throws Exception {
        ActivityController<HomePvP> first = pvp();
        HomePvP p = first.get();
        assertTrue(p.publicChecked);
        assertFalse(p.clanChecked);
        HubTest.tapView(p, R.id.buttonchallengeable_public, 0.5f);
        assertTrue(p.challengeConnection.pendingRequest);
        assertTrue(TestSupport.waitFor(() -> !p.challengeConnection.pendingRequest, 10000));
        first.pause().stop();

        HomePvP again = pvp(p.getIntent()).get();
        assertFalse(again.publicChecked);
        assertEquals("6m", shown(again, R.id.buttonchallengeable_public_cooldown));
        HubTest.tapView(again, R.id.buttonchallengeable_public, 0.5f);
        assertFalse(again.challengeConnection.pendingRequest);
        HubTest.tapView(again, R.id.buttonchallengeable_clan, 0.5f);
        assertTrue(again.challengeConnection.pendingRequest);
        assertTrue(TestSupport.waitFor(() -> !again.challengeConnection.pendingRequest, 10000));
        assertTrue(again.clanChecked);
    }

    /** The player's stats as the hub's sync stored them, for a rival of the same power. */
    static float[] stats(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("StoredInfo", 0);
        float[] stats = new float[21];
        for (int i = 0; i < 21; i++) {
            stats[i] = prefs.getFloat(prefs.getString("statlist" + (i + 1), ""), 0);
        }
        return stats;
    }

    /**
     * The rival, on its own device: takes the next challenge, then passes its first turn (no
     * skill) and plays its starter skill on each turn after it.
     */
    static void fights(Rival rival) {
        Thread t = new Thread(() -> {
            try {
                while (!String.valueOf(rival.request("_pvpmonitor:_gamelog:999999:").get(0)).contains("_CHALLENGED")) {
                    Thread.sleep(500);
                }
                rival.request("_pvpresponse:accept:1:");
                for (int turn = 1; ; Thread.sleep(300)) {
                    String r = String.valueOf(rival.request("_battleturn:_TURN:" + turn + ":_SKILL:" + (turn == 1 ? "" : "1101") + ":_TARGETS:dragon_enemy:_EFFECTS:").get(0));
                    if (r.contains("_END")) break;
                    if (!r.contains("requestlater")) turn++;
                }
            } catch (Exception e) {
                // The test ended.
            }
        });
        t.setDaemon(true);
        t.start();
        rivalPlays = t;
    }

    /** Whether a damage text sprite (the attack patterns' scrolls and popups) shows a text ending so. */
    static boolean drawn(Battle b, String text) {
        for (int id : b.damageTextIds) {
            if (b.view.sprites[id].isDrawing() && HubTest.text(b.view.sprites[id], 0).endsWith(text)) return true;
        }
        return false;
    }

    static void tapSprite(Battle b, AnimatedSprite s, float fx) {
        TestSupport.tap(b.findViewById(R.id.battle_layout), s.getX() + s.getWidth2() * fx, s.getY() + s.getHeight2() / 2f);
    }

    /** Arena from HomePvP against a rival of the same power (handed back in rival[0]) that fights. */
    static Battle arena(Rival[] rival) throws Exception {
        ActivityController<HomePvP> c = pvp();
        HomePvP p = c.get();
        rival[0] = new Rival("Rival" + System.nanoTime() % 100000, stats(p));
        fights(rival[0]);
        HubTest.tapView(p, R.id.buttonarena, 0.5f);
        c.pause().stop();
        return battle(shadowOf(p).getNextStartedActivity());
    }

    /**
     * Job 3: Arena finds the rival; the battle shows both dragons and the bars; each turn the
     * player picks the skill and the enemy, the skill's attack pattern plays and the turn goes to
     * the server; the answer is applied, and a turn the rival passes closes too; the rival falls
     * in the second turn, and the victory shows its result and EXP GAINED; Done returns it.
     */
    @Test
    public void battleRunsToItsEnd() throws Exception {
        Rival[] rival = new Rival[1];
        Battle b = arena(rival);
        assertEquals(rival[0].name, b.opponentInfo);
        for (int id : new int[]{b.dragonIds[0], b.dragonIds[1], b.barIndexes2[4], b.barIndexes2[10]}) {
            assertTrue(b.view.sprites[id].isDrawing());
        }
        assertEquals("100", HubTest.text(b.view.sprites[b.barIndexes2[16]], 0));
        for (int turn = 1; turn <= 2; turn++) {
            assertTrue(TestSupport.waitFor(() -> !b.awaitingResponse, 20000));
            tapSprite(b, b.view.sprites[b.colorIndexes[0]], 0.5f);
            tapSprite(b, b.view.sprites[b.uiElementIds[3]], 0.9f);
            TestSupport.tap(b.findViewById(R.id.battle_layout), b.view.slotPoints[7].x, b.view.slotPoints[7].y);
            assertEquals("_TARGETS:dragon_enemy:_EFFECTS:", b.buildTargetsString());
            tapSprite(b, b.view.sprites[b.uiElementIds[3]], 0.9f);
            assertTrue(b.requestSent);
            // Both turns back, the skill's attack pattern shows its scroll and its hit.
            assertTrue(TestSupport.waitFor(() -> drawn(b, "1101"), 20000));
            assertTrue(TestSupport.waitFor(() -> drawn(b, "50"), 10000));
            assertTrue(TestSupport.waitFor(() -> b.view.turnOver, 20000));
            assertEquals(turn == 1 ? 100 : 50, b.view.hp, 0);
        }
        assertTrue(b.battleOver);
        assertEquals("player", b.battleResult);
        assertTrue(TestSupport.waitFor(() -> b.view.sprites[b.uiElementIds[6]].isDrawing(), 20000));
        assertTrue(b.view.sprites[b.uiElementIds[5]].isDrawing());
        assertTrue(TestSupport.waitFor(() -> b.view.sprites[b.uiElementIds[7]].isDrawing(), 5000));
        assertEquals("expgained", b.resultType);
        assertEquals(0, b.view.sprites[b.uiElementIds[7]].startIndex);
        // The battle cost the point wagered.
        assertEquals(9, b.getSharedPreferences("StoredInfo", 0).getInt("battlepoints", 0));
        tapSprite(b, b.view.sprites[b.uiElementIds[6]], 0.5f);
        assertTrue(TestSupport.waitFor(b::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(4, shadowOf(b).getResultIntent().getIntExtra("result", 0));
    }

    /** The rival gives up once the battle has loaded: the status monitor tells it, and the player wins. */
    @Test
    public void aRivalThatConcedesLosesTheBattle() throws Exception {
        Rival[] rival = new Rival[1];
        Battle b = arena(rival);
        rival[0].request("_updateconcede:");
        assertTrue(TestSupport.waitFor(() -> b.battleOver, 20000));
        assertEquals("player", b.battleResult);
        assertTrue(TestSupport.waitFor(() -> b.view.sprites[b.uiElementIds[6]].isDrawing(), 20000));
    }

    /** Job 4: a challenge accepted on the hub opens Battle in LOADBATTLE mode on the challenger's battle. */
    @Test
    public void acceptedChallengeLoadsTheBattle() throws Exception {
        ActivityController<HomeDefault> home = HomeFeedTest.home();
        HomeDefault hub = home.get();
        Rival rival = new Rival("Duelist" + System.nanoTime() % 100000);
        HubTest.challenged(hub, rival);
        HubTest.tapPopup(hub, 0.2f, 0.85f);
        Intent[] intent = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (intent[0] = shadowOf(hub).getNextStartedActivity()) != null, 10000));
        assertEquals("LOADBATTLE", intent[0].getStringExtra("mode"));
        List<Object> fight = rival.request("_arena:0:0:2::");
        assertEquals("accept", fight.get(0));
        home.pause().stop();
        Battle b = battle(intent[0]);
        assertEquals(rival.name, b.opponentInfo);
        assertEquals(fight.get(5), b.connection.resourceAmount);
        assertTrue(b.view.sprites[b.dragonIds[1]].isDrawing());
    }
}
