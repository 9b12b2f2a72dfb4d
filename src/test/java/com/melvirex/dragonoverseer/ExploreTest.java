package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.melvirex.dragonoverseer.full.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The Explore screen HomeDefault opens, against the stand-in server. The stand-in lays
 * food on the even map columns (a creature on odd rows, a plant on even ones); a new dragon
 * stands on 0:0, so a step right finds nothing and a step down finds a creature.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private final List<ActivityController<Explore>> opened = new ArrayList<>();

    /**
     * The start as the host runs it: StartScreen finds no dragon, the creation screens report
     * "dragon_created", StartScreen sends the new dragon and its first sync and opens HomeDefault.
     * Returns the Intent HomeDefault's Explore button builds (switchActivity).
     */
    static Intent exploreFromHub() throws Exception {
        Intent hub = HubTest.createDragon();
        assertEquals(HomeDefault.class.getName(), hub.getComponent().getClassName());
        return new Intent(RuntimeEnvironment.getApplication(), Explore.class);
    }

    /** Opens Explore and waits for the map, the engine and the food map its first pass asks for. */
    ActivityController<Explore> open(Intent intent) throws Exception {
        ActivityController<Explore> controller = Robolectric.buildActivity(Explore.class, intent).setup();
        opened.add(controller);
        Explore explore = controller.get();
        assertTrue(TestSupport.waitFor(() -> explore.exploreView.engine != null
                && !explore.exploreView.engine.gridManager.autoRedraw && !explore.connection.pendingRequest
                && frame(explore) != null, 30000));
        TestSupport.run(300);
        return controller;
    }

    /** Leaves each screen as the host would, so its threads don't run on into the next test. */
    @After
    public void leave() {
        for (ActivityController<Explore> controller : opened) {
            if (!controller.get().isFinishing()) {
                controller.pause();
            }
        }
    }

    static Bitmap frame(Explore explore) {
        return ((SurfaceShadow) Shadow.extract(explore.exploreView)).frame();
    }

    static String points(Explore explore) {
        return explore.movementText.getText().toString();
    }

    static void touch(View view, int action, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Job 1: the map downloads (and is saved) and the grid around the dragon's cell is drawn. */
    @Test
    public void opensFromTheHubAndShowsTheGridAroundTheDragon() throws Exception {
        Explore explore = open(exploreFromHub()).get();
        assertEquals(new Point(0, 0), explore.exploreView.engine.player.target);
        assertEquals("true", new FileStore().getValue(explore, "mapdownloaded"));
        assertEquals("10", points(explore));
        assertEquals("navigation", explore.exploreView.requestedMode);

        Bitmap frame = frame(explore);
        int samples = 0, drawn = 0;
        for (int x = 0; x < frame.getWidth(); x += 4) {
            for (int y = 0; y < frame.getHeight(); y += 4) {
                samples++;
                if ((frame.getPixel(x, y) >>> 24) != 0) {
                    drawn++;
                }
            }
        }
        assertTrue("drawn " + drawn + " of " + samples, drawn > samples * 3 / 4);
        assertTrue((frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) >>> 24) != 0);
    }

    /**
     * Job 2: a tap walks one cell, spends a point and sends the step; a held finger walks on
     * until the points run out, and then the map only looks around, on the next visit too.
     */
    @Test
    public void aTapWalksOneCellAndNoPointsLeftTurnsToLookAround() throws Exception {
        Intent intent = exploreFromHub();
        ActivityController<Explore> controller = open(intent);
        Explore explore = controller.get();
        MapNavigator engine = explore.exploreView.engine;
        View view = explore.exploreView;

        TestSupport.tap(view, view.getWidth() / 2f + 150, view.getHeight() / 2f);
        assertTrue(TestSupport.waitFor(() -> points(explore).equals("9") && !explore.connection.pendingRequest
                && explore.connection.requestBody.endsWith("_UPDATEMOVEMENT:_movement:4:"), 5000));
        TestSupport.run(500);
        assertEquals("9", points(explore));
        Point cell = new Point(engine.player.target);
        assertEquals(1, cell.x);
        assertEquals(cell.x, explore.connection.movementRequest[0][0]);
        assertEquals(cell.y, explore.connection.movementRequest[0][1]);
        assertEquals(-1, explore.connection.movementRequest[1][0]);

        touch(view, MotionEvent.ACTION_DOWN, 150, 0);
        assertTrue(TestSupport.waitFor(() -> points(explore).equals("0"), 15000));
        assertTrue(TestSupport.waitFor(() -> "lookaround".equals(explore.exploreView.requestedMode), 2000));
        TestSupport.run(1000);
        touch(view, MotionEvent.ACTION_UP, 150, 0);
        Point stopped = new Point(engine.player.target);
        assertEquals(cell.x + 9, stopped.x);

        touch(view, MotionEvent.ACTION_DOWN, -150, 0);
        TestSupport.run(1000);
        touch(view, MotionEvent.ACTION_UP, -150, 0);
        TestSupport.run(300);
        assertEquals(stopped, engine.player.target);
        assertEquals("0", points(explore));

        assertTrue(TestSupport.waitFor(() -> !explore.connection.pendingRequest, 5000));
        explore.findViewById(R.id.buttonclose).performClick();
        controller.pause().stop().destroy();
        Explore again = open(intent).get();
        assertEquals("0", points(again));
        assertEquals("lookaround", again.exploreView.requestedMode);
    }

    /**
     * Job 3: stepping onto a creature, then onto a plant, takes each off the map and posts "HUNT"
     * with its catch; the screen sends the path with a request for the food around the dragon,
     * and the server's new food map lacks what was taken.
     */
    @Test
    public void steppingOntoFoodHuntsItAndFetchesTheFoodAround() throws Exception {
        Explore explore = open(exploreFromHub()).get();
        MapNavigator engine = explore.exploreView.engine;
        View view = explore.exploreView;
        List<Bundle> posted = new ArrayList<>();
        Handler screen = engine.handler;
        synchronized (engine) {
            engine.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    posted.add(new Bundle(message.getData()));
                    screen.handleMessage(message);
                }
            };
        }
        assertTrue(engine.gridManager.worldImages.containsKey("0:1"));

        TestSupport.tap(view, view.getWidth() / 2f, view.getHeight() / 2f + 100);
        assertTrue(TestSupport.waitFor(() -> explore.connection.requestBody.endsWith("_movement:4:_foodmap:1:0:1:")
                && !explore.connection.pendingRequest, 5000));
        TestSupport.run(300);
        assertEquals(new Point(0, 1), engine.player.target);
        assertEquals("HUNT", posted.get(1).getString("trigger"));
        assertEquals(-1, posted.get(1).getInt("catch"));
        assertFalse(engine.gridManager.worldImages.containsKey("0:1"));
        assertTrue(engine.gridManager.worldImages.containsKey("0:2"));

        TestSupport.tap(view, view.getWidth() / 2f, view.getHeight() / 2f + 100);
        assertTrue(TestSupport.waitFor(() -> explore.connection.requestBody.endsWith("_movement:4:_foodmap:1:0:2:")
                && !explore.connection.pendingRequest, 5000));
        assertEquals(1000001, posted.get(3).getInt("catch"));
        assertFalse(engine.gridManager.worldImages.containsKey("0:2"));
        assertEquals("8", points(explore));
    }

    /**
     * Job 4: close stops the map and returns to HomeDefault; the next visit reads the saved map,
     * downloads only the visited cells and starts where the dragon stopped.
     */
    @Test
    public void closeReturnsToTheHubAndTheNextVisitUsesTheSavedMap() throws Exception {
        Intent intent = exploreFromHub();
        ActivityController<Explore> controller = open(intent);
        Explore explore = controller.get();
        View view = explore.exploreView;
        TestSupport.tap(view, view.getWidth() / 2f + 150, view.getHeight() / 2f);
        assertTrue(TestSupport.waitFor(() -> explore.connection.requestBody.endsWith("_UPDATEMOVEMENT:_movement:4:")
                && !explore.connection.pendingRequest, 5000));
        Point cell = new Point(explore.exploreView.engine.player.target);

        explore.findViewById(R.id.buttonclose).performClick();
        assertTrue(explore.isFinishing());
        assertTrue(TestSupport.waitFor(() -> !explore.exploreView.thread.isAlive(), 2000));
        controller.pause().stop().destroy();

        // The server took the step's point off; the map request brings what it holds.
        Explore again = open(intent).get();
        assertEquals(0, again.mapMode);
        assertEquals(cell, again.exploreView.engine.player.target);
        assertEquals("9", points(again));
    }

    /**
     * A map request that fails on the client's side (here: the server address not yet resolved,
     * as after a restart) is built again from its trigger and sent after the retry delay.
     */
    @Test
    public void aFailedMapRequestIsSentAgain() throws Exception {
        Intent intent = exploreFromHub();
        StartScreen.serverAddress = null;
        Explore explore = open(intent).get();
        assertEquals(new Point(0, 0), explore.exploreView.engine.player.target);
        assertEquals("true", new FileStore().getValue(explore, "mapdownloaded"));
    }
}
