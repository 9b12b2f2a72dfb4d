package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.melvirex.dragonoverseer.full.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/** The hub (HomeDefault): its buttons, help, game log and challenge popup, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    /** The screens' polling clients a test started; stopped after it, so none polls on into the next. */
    static final java.util.List<ServerConnection> pollers = new java.util.ArrayList<>();

    @After
    public void stopPollers() {
        stopAll();
    }

    static void stopAll() {
        for (ServerConnection client : pollers) {
            client.stopAndPause();
        }
        pollers.clear();
    }

    /**
     * A new dragon through StartScreen against the stand-in (CreateRace answers "dragon_created");
     * returns the Intent StartScreen opens the hub with.
     */
    static Intent createDragon() throws Exception {
        TestSupport.server();
        // A new start: the app's process begins with no sync item marked as received.
        StartScreen.requestSent = new boolean[20];
        ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup();
        start.windowFocusChanged(true);
        View create = start.get().findViewById(R.id.startscreen_button_createdragon);
        assertTrue(TestSupport.waitFor(() -> create.isShown(), 15000));
        TestSupport.tap(create);
        ShadowActivity shadow = shadowOf(start.get());
        Intent race = shadow.getNextStartedActivity();
        assertEquals(CreateRace.class.getName(), race.getComponent().getClassName());
        shadow.receiveResult(race, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
        start.windowFocusChanged(true);
        Intent[] hub = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (hub[0] = shadow.getNextStartedActivity()) != null, 20000));
        start.pause().stop();
        return hub[0];
    }

    /** The hub as StartScreen opens it for a new dragon, set up once its window has focus. */
    static ActivityController<HomeDefault> openHub() throws Exception {
        Intent intent = createDragon();
        assertEquals(HomeDefault.class.getName(), intent.getComponent().getClassName());
        HomeDefault.sActivityActive = false;
        ActivityController<HomeDefault> home = Robolectric.buildActivity(HomeDefault.class, intent).setup();
        home.windowFocusChanged(true);
        pollers.add(home.get().gameClient);
        TestSupport.run(500);
        return home;
    }

    /** A tap at (x, y) on the screen, as the window hands it to the views under it. */
    static void tapScreen(Activity activity, float x, float y) {
        TestSupport.tap(activity.getWindow().getDecorView(), x, y);
    }

    /** A tap on the view at the given fraction of its height. */
    static void tapView(Activity activity, int id, float heightFraction) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tapScreen(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() * heightFraction);
    }

    /** A tap at the centre of a sprite of a custom view. */
    static void tapSprite(Activity activity, AnimatedSprite sprite) {
        tapScreen(activity, sprite.getX() + sprite.getWidth2() / 2f, sprite.getY() + sprite.getHeight2() / 2f);
    }

    /** The text a sprite shows in one of its rows (the row's wrapped pieces joined). */
    static String text(AnimatedSprite sprite, int row) {
        StringBuilder text = new StringBuilder();
        for (String piece : sprite.textLines[row]) {
            if (piece != "\u2003") {
                text.append(piece);
            }
        }
        return text.toString();
    }

    /** Job 1: each hub button opens its screen; coming back, the hub takes taps again. */
    @Test
    public void hubButtonsOpenTheirScreens() throws Exception {
        ActivityController<HomeDefault> home = openHub();
        HomeDefault hub = home.get();
        int[] buttons = {R.id.buttonhalloffame, R.id.buttondragon, R.id.buttonpvp, R.id.buttonsettings,
                R.id.buttontrain, R.id.buttonexplore, R.id.buttonfeed};
        Class<?>[] screens = {HomeHallofFame.class, HomeDragon.class, HomePvP.class, RequestForm.class,
                HomeTrain.class, Explore.class, HomeFeed.class};
        for (int i = 0; i < buttons.length; i++) {
            // Below the game log's pull tab, which hangs over the top centre.
            tapView(hub, buttons[i], 0.8f);
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (screens[i] == RequestForm.class) {
                assertEquals("MENU", next.getStringExtra("mode"));
            }
            home.pause().resume();
            home.windowFocusChanged(true);
        }
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    /** Job 2: (i) shows the help scroll, a mode button then shows that mode's help, close hides it. */
    @Test
    public void infoModeShowsHelpPages() throws Exception {
        HomeDefault hub = openHub().get();
        AnimatedSprite scroll = hub.gameView.sprites[hub.guiIds[18]];
        AnimatedSprite page = hub.gameView.sprites[hub.guiIds[19]];

        tapView(hub, R.id.buttoninfo, 0.5f);
        assertTrue(hub.infoOpen);
        assertTrue(scroll.isDrawing());
        assertTrue(page.isDrawing());
        String[] help = StartScreen.stringArrayCache.get("homedefault_help");
        assertEquals(help[0], text(page, 0));

        tapView(hub, R.id.buttonpvp, 0.5f);
        assertEquals("PvP", text(page, 0));
        // The server's manual: the texts the app carries.
        String[] pvp = new DragonTexts().texts.get("pvp_info");
        assertFalse(pvp[0].isEmpty());
        for (int i = 0; i < pvp.length && !pvp[i].equals(""); i++) {
            assertEquals(pvp[i], text(page, i + 1));
        }
        assertNull("help pages open no screen", shadowOf(hub).getNextStartedActivity());

        tapSprite(hub, hub.gameView.sprites[hub.guiIds[23]]);
        assertFalse(hub.infoOpen);
        assertFalse(scroll.isDrawing());
        assertFalse(page.isDrawing());
    }

    /** The rows the game log shows. */
    static java.util.List<String> logRows(HomeDefault hub) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        AnimatedSprite log = hub.gameView.sprites[hub.guiIds[26]];
        for (int row = 0; row < log.textLines.length; row++) {
            rows.add(text(log, row));
        }
        return rows;
    }

    /** Types a message into the open game log and taps its Send button. */
    static void send(HomeDefault hub, String message) {
        hub.chatInput.setText(message);
        AnimatedSprite input = hub.gameView.sprites[hub.guiIds[24]];
        tapScreen(hub, input.getX() + input.offsetX[2] + input.widths[2] / 2f,
                input.getY() + input.offsetY[2] + input.heights[2] / 2f);
    }

    /**
     * Job 3: the log shows the server's rows as "(date) author: text"; Send sends the typed text
     * with the next poll; after four own rows in a row a send is refused.
     */
    @Test
    public void gameLogShowsRowsAndSendsMessages() throws Exception {
        HomeDefault hub = openHub().get();
        String tag = String.valueOf(System.nanoTime() % 1000000);
        Rival rival = new Rival("Scribe" + tag);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("MM/dd");
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String own = "(" + day.format(new java.util.Date()) + ") "
                + hub.getSharedPreferences("StoredInfo", 0).getString("name", "") + ": note ";

        // Open the log by its pull tab.
        AnimatedSprite tab = hub.gameView.sprites[hub.guiIds[25]];
        tapScreen(hub, tab.getX() + tab.getWidth2() / 2f, (tab.getY() + tab.getHeight2()) / 2f);
        assertTrue(hub.chatOpen);
        assertTrue(TestSupport.waitFor(() -> hub.gameView.spriteSorter.isDone(hub.guiIds[24]), 5000));

        // Someone else writes, then four own messages: each comes back as a row of the log.
        rival.request("_pvpmonitor:_gamelog:999999:_newchatmessage:greetings " + tag + ":");
        for (int i = 1; i <= 4; i++) {
            String row = own + i + " " + tag;
            send(hub, "note " + i + " " + tag);
            assertEquals("", hub.chatInput.getText().toString());
            assertTrue(row, TestSupport.waitFor(() -> logRows(hub).contains(row), 10000));
        }
        assertTrue(logRows(hub).contains(own.substring(0, 8) + rival.name + ": greetings " + tag));
        assertEquals(4, hub.consecutiveMessages);

        send(hub, "note 5 " + tag);
        String refused = "You have sent to many consecutive messages, unlocked again when someone else responds.";
        assertTrue(TestSupport.waitFor(() -> logRows(hub).contains(refused), 5000));
        assertEquals("", hub.gameClient.gameLogMessage);
        TestSupport.run(2500);
        assertFalse(logRows(hub).contains(own + "5 " + tag));
    }

    /** A tap on the challenge popup at the given fractions of its width and height. */
    static void tapPopup(HomeDefault hub, float x, float y) {
        AnimatedSprite popup = hub.gameView.sprites[hub.popupIds[0]];
        tapScreen(hub, popup.getX() + popup.getScaledWidth(1, 1) * x, popup.getY() + popup.getScaledHeight(1, 1) * y);
    }

    /** Waits until a rival's challenge has slid the popup in. */
    static void challenged(HomeDefault hub, Rival rival) throws Exception {
        String name = hub.getSharedPreferences("StoredInfo", 0).getString("name", "");
        assertEquals("opponentchallenged", rival.request("_arena_pvpchallenge:0:0:1:" + name + ":").get(0));
        AnimatedSprite popup = hub.gameView.sprites[hub.popupIds[0]];
        assertTrue(TestSupport.waitFor(() -> popup.getY() == 0, 10000));
        assertEquals(rival.name + " challenges you to a duel!", text(popup, 0));
    }

    /**
     * Job 4: a challenge slides the popup in; the arrows keep the wager within 0..limit+3; Accept
     * of a 0 wager without fighting spirit is refused; Decline answers and hides it; Accept with
     * the new dragon's battle points answers and, the battle created, opens Battle to load it.
     */
    @Test
    public void challengePopupAnswersTheChallenger() throws Exception {
        ActivityController<HomeDefault> home = openHub();
        HomeDefault hub = home.get();
        AnimatedSprite popup = hub.gameView.sprites[hub.popupIds[0]];
        AnimatedSprite wager = hub.gameView.sprites[hub.popupIds[1]];
        Rival rival = new Rival("Duelist" + System.nanoTime() % 1000000);
        challenged(hub, rival);
        assertTrue("the popup's frame is drawn", popup.isActive(1));

        int limit = StartScreen.counterM.getInt(1) + 3;
        for (int i = 0; i < limit + 2; i++) {
            tapPopup(hub, 0.3f, 0.1f);
        }
        assertEquals(String.valueOf(limit), text(wager, 0));
        assertEquals("This is your dragons current limit.", text(popup, 2));
        for (int i = 0; i < limit + 2; i++) {
            tapPopup(hub, 0.03f, 0.1f);
        }
        assertEquals("0", text(wager, 0));
        tapPopup(hub, 0.2f, 0.85f);
        assertEquals("0 BP requires fighting spirit.", text(popup, 2));

        tapPopup(hub, 0.8f, 0.85f);
        assertTrue(TestSupport.waitFor(() -> popup.getY() < 0, 10000));
        assertEquals("decline", rival.request("_arena:0:0:2::").get(0));

        challenged(hub, rival);
        tapPopup(hub, 0.3f, 0.1f);
        assertEquals("1", text(wager, 0));
        tapPopup(hub, 0.2f, 0.85f);
        Intent[] battle = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (battle[0] = shadowOf(hub).getNextStartedActivity()) != null, 10000));
        assertEquals(Battle.class.getName(), battle[0].getComponent().getClassName());
        assertEquals("LOADBATTLE", battle[0].getStringExtra("mode"));
        assertEquals("accept", rival.request("_arena:0:0:2::").get(0));
    }

    /** Job 4: a challenge nobody answers slides the popup away when its countdown runs out. */
    @Test
    public void unansweredChallengeLeavesWhenItsCountdownRunsOut() throws Exception {
        HomeDefault hub = openHub().get();
        AnimatedSprite popup = hub.gameView.sprites[hub.popupIds[0]];
        challenged(hub, new Rival("Waiting" + System.nanoTime() % 1000000));
        assertTrue(TestSupport.waitFor(() -> popup.getY() < 0, 45000));
    }

    /** Job 6: the options menu inflates its one item, which is consumed and opens nothing. */
    @Test
    public void optionsMenuItemIsConsumed() throws Exception {
        HomeDefault hub = openHub().get();
        RoboMenu menu = new RoboMenu(hub);
        assertTrue(hub.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals(hub.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(shadowOf(hub).clickMenuItem(R.id.action_settings));
        assertNull(shadowOf(hub).getNextStartedActivity());
    }
}
