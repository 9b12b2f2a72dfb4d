package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.full.R;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Training from the hub. HomeTrain (spend points, Physique), the TrainPhysique
 * mini-game and TrainScoreScreen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("StoredInfo", 0);
    }

    /**
     * A dragon created through StartScreen against the stand-in, then HomeTrain from the Intent
     * HomeDefault's Train builds (a plain Intent for the class), set up and focused.
     */
    private static ActivityController<HomeTrain> homeTrain() throws Exception {
        TestSupport.server();
        ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup();
        start.windowFocusChanged(true);
        StartScreen s = start.get();
        assertTrue("create choice shown", TestSupport.waitFor(
                () -> s.findViewById(R.id.startscreenbackgroundcreate).getVisibility() == View.VISIBLE, 15000));
        TestSupport.tap(s.findViewById(R.id.startscreen_button_createdragon));
        Intent create = shadowOf(s).getNextStartedActivity();
        shadowOf(s).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
        start.windowFocusChanged(true);
        Intent[] home = new Intent[1];
        assertTrue("HomeDefault opened", TestSupport.waitFor(
                () -> (home[0] = shadowOf(s).getNextStartedActivity()) != null, 20000));
        assertEquals(HomeDefault.class.getName(), home[0].getComponent().getClassName());

        Intent train = new Intent(RuntimeEnvironment.getApplication(), HomeTrain.class);
        ActivityController<HomeTrain> controller = Robolectric.buildActivity(HomeTrain.class, train).setup();
        controller.windowFocusChanged(true);
        HomeTrain t = controller.get();
        assertTrue("HomeTrain ready", TestSupport.waitFor(() -> t.viewsReady && t.resumed, 10000));
        return controller;
    }

    /** TrainPhysique from the Intent HomeTrain started, set up, focused and validated. */
    private static ActivityController<TrainPhysique> physique(Intent intent) throws Exception {
        ActivityController<TrainPhysique> controller = Robolectric.buildActivity(TrainPhysique.class, intent).setup();
        controller.windowFocusChanged(true);
        TrainPhysique p = controller.get();
        assertTrue("session validated", TestSupport.waitFor(() -> p.gameStarted, 10000));
        return controller;
    }

    /** Plays on until the dragon dies and the stand-in has answered the signed result. */
    private static void playToDeath(TrainPhysique p) throws Exception {
        assertTrue("dragon died and the result was sent", TestSupport.waitFor(
                () -> p.findViewById(R.id.gotoScoreScreen).getVisibility() == View.VISIBLE, 90000));
    }

    private static HashMap<String, int[]> trainResults() {
        return new Gson().fromJson(prefs().getString("trainresults", "{}"),
                new TypeToken<HashMap<String, int[]>>() { }.getType());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Job 1: + and − keep the points to spend within 0..limit; past the limit the upgrade panel opens. */
    @Test
    public void spendPointsStayInTheLimitAndPastItTheUpgradePanelOffersThePurchase() throws Exception {
        HomeTrain t = homeTrain().get();
        TextView value = t.findViewById(R.id.spendpointvalue);
        View add = t.findViewById(R.id.button_spendphysique_add);
        View dec = t.findViewById(R.id.button_spendphysique_dec);
        AnimatedSprite panel = t.gameView.sprites[t.spendPanelId[0]];

        TestSupport.tap(add);
        TestSupport.tap(add);
        assertEquals("3", value.getText().toString());
        assertFalse(panel.isDrawing());

        // The limit is 3 without an upgrade: one more opens the panel and leaves the value.
        TestSupport.tap(add);
        assertEquals("3", value.getText().toString());
        assertTrue("upgrade panel open", panel.isDrawing());
        assertTrue("High Roller on offer", panel.isActive(1));

        // A buy button of the panel: this full package asks for the order number by mail.
        TestSupport.tap(t.findViewById(R.id.dynamicbuttonframe),
                panel.getX() + panel.getWidth2() / 2f, panel.getY() + panel.getHeight2() / 2f);
        Intent chooser = shadowOf(t).getNextStartedActivity();
        assertNotNull("purchase mail", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:"));

        // A press outside the panel closes it; − stops at 0.
        TestSupport.tap(dec);
        assertFalse(panel.isDrawing());
        TestSupport.tap(dec);
        TestSupport.tap(dec);
        TestSupport.tap(dec);
        assertEquals("0", value.getText().toString());
    }

    /**
     * Job 2: Physique with fewer action points than the spend shows the error; with enough it
     * opens TrainPhysique, which spends them on a session the stand-in's md5 reply validates.
     */
    @Test
    public void physiqueNeedsTheActionPointsAndPlaysOnlyOnAValidatedSession() throws Exception {
        HomeTrain t = homeTrain().get();
        TextView error = t.findViewById(R.id.hometrain_error);
        // The points the last sync left: 2.
        prefs().edit().putInt("actionpoints", 2).commit();
        TestSupport.tap(t.findViewById(R.id.button_spendphysique_add));
        TestSupport.tap(t.findViewById(R.id.button_spendphysique_add));

        TestSupport.tap(t.findViewById(R.id.buttonphysique));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("You do not have enough Action Points"));
        assertNull(shadowOf(t).getNextStartedActivity());

        TestSupport.tap(t.findViewById(R.id.button_spendphysique_dec));
        TestSupport.tap(t.findViewById(R.id.buttonphysique));
        Intent intent = shadowOf(t).getNextStartedActivity();
        assertEquals(TrainPhysique.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("ActionPoints", 0));
        assertEquals(View.GONE, error.getVisibility());

        TrainPhysique p = physique(intent).get();
        assertEquals("VALIDSESSION", p.view.gameState.nameB.getString(1));
        assertTrue("the game runs", TestSupport.waitFor(() -> p.view.running, 2000));
        assertFalse(p.isFinishing());

        // A screen left before its window had the focus, so before the game was laid out, pauses.
        Robolectric.buildActivity(TrainPhysique.class, intent).setup().pause();
    }

    /**
     * Job 3: the pad steers, Fire shoots a fireball, Pause/Resume stop and restart the game; on
     * death the signed score reaches the stand-in (it credits only a valid signature) and the
     * screen returns Score and ActionPoints.
     */
    @Test
    public void miniGameSteersFiresPausesAndReturnsTheSignedScore() throws Exception {
        HomeTrain t = homeTrain().get();
        TestSupport.tap(t.findViewById(R.id.buttonphysique));
        TrainPhysique p = physique(shadowOf(t).getNextStartedActivity()).get();
        AnimatedSprite2 dragon = p.view.gameState.units[2];
        // Drawn whenever it is invalidated, as the window draws it, the background scrolls on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(p.background.getWidth(), p.background.getHeight(), Bitmap.Config.ARGB_8888));
        float[] scrolls = {0, 0}; // last scrollX, steps seen
        assertTrue("the background scrolls", TestSupport.waitFor(() -> {
            if (shadowOf(p.background).wasInvalidated()) {
                shadowOf(p.background).clearWasInvalidated();
                p.background.draw(canvas);
                float scrollX = ReflectionHelpers.getField(p.background, "scrollX");
                scrolls[1] += scrollX != scrolls[0] ? 1 : 0;
                scrolls[0] = scrollX;
            }
            return scrolls[1] >= 20;
        }, 5000));

        View pad = p.findViewById(R.id.controlsarrows);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 1);
        assertTrue("upper half turns up", TestSupport.waitFor(() -> dragon.rotation < 0, 2000));
        touch(pad, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, pad.getHeight() - 1);
        assertTrue("lower half turns down", TestSupport.waitFor(() -> dragon.rotation > 0, 2000));
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() - 1);
        assertTrue("release levels out", TestSupport.waitFor(() -> dragon.rotation == 0, 2000));

        int fireballs = p.view.getFireballs();
        assertTrue(fireballs > 0);
        TestSupport.tap(p.findViewById(R.id.controlsfire));
        assertTrue("a fireball is shot", TestSupport.waitFor(() -> p.view.getFireballs() == fireballs - 1, 2000));

        TestSupport.tap(p.findViewById(R.id.pause));
        assertTrue(p.paused);
        assertEquals(View.VISIBLE, p.findViewById(R.id.resume).getVisibility());
        assertTrue("the game stops", TestSupport.waitFor(() -> !p.view.running, 2000));
        TestSupport.run(300); // a player's resume comes later than the paused frame's thread ends
        TestSupport.tap(p.findViewById(R.id.resume));
        assertFalse(p.paused);
        assertEquals(View.VISIBLE, p.findViewById(R.id.pause).getVisibility());
        assertTrue(TestSupport.waitFor(() -> p.view.running, 2000));

        playToDeath(p);
        int score = p.view.gameState.bonus.getInt(1);
        assertTrue(score > 0);
        assertEquals("the stand-in took the signature", score, trainResults().get("gained")[0]);

        TestSupport.tap(p.findViewById(R.id.gotoScoreScreen));
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(score, result.getIntExtra("Score", -1));
        assertEquals(1, result.getIntExtra("ActionPoints", -1));
    }

    /**
     * Job 4: HomeTrain passes the game's result to TrainScoreScreen, which counts up the score
     * and exp through the level-ups, deducts the spent points and raises the bests; Choose
     * training returns choice 2 and HomeTrain stays.
     */
    @Test
    public void scoreScreenCountsUpThroughLevelUpsAndChooseTrainingReturnsToHomeTrain() throws Exception {
        ActivityController<HomeTrain> home = homeTrain();
        HomeTrain t = home.get();
        TestSupport.tap(t.findViewById(R.id.button_spendphysique_add));
        TestSupport.tap(t.findViewById(R.id.buttonphysique));
        Intent physiqueIntent = shadowOf(t).getNextStartedActivity();
        home.pause().stop();
        TrainPhysique p = physique(physiqueIntent).get();
        playToDeath(p);
        TestSupport.tap(p.findViewById(R.id.gotoScoreScreen));
        int score = shadowOf(p).getResultIntent().getIntExtra("Score", -1);

        home.restart();
        shadowOf(t).receiveResult(physiqueIntent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        home.resume();
        Intent scoreIntent = shadowOf(t).getNextStartedActivity();
        assertEquals(TrainScoreScreen.class.getName(), scoreIntent.getComponent().getClassName());
        assertEquals(score, scoreIntent.getIntExtra("Score", -1));
        assertEquals(2, scoreIntent.getIntExtra("ActionPoints", -1));
        home.pause().stop();

        HashMap<String, int[]> results = trainResults();
        int levels = results.get("level")[1] - results.get("level")[0];
        assertTrue("the score is worth level-ups", levels > 1);
        int pointsBefore = prefs().getInt("actionpoints", 0);

        ActivityController<TrainScoreScreen> screen = Robolectric.buildActivity(TrainScoreScreen.class, scoreIntent).setup();
        screen.windowFocusChanged(true);
        // A turn of the screen builds it again from its saved state; the points are spent once.
        screen.recreate();
        screen.windowFocusChanged(true);
        TrainScoreScreen s = screen.get();
        View choose = s.findViewById(R.id.buttonchoosetraining);
        TextView shown = s.findViewById(R.id.score);
        int[] last = {0};
        // One bar run per level gained; a slow machine plays longer, scores more and gains more levels.
        assertTrue("count-up ends with the buttons", TestSupport.waitFor(() -> {
            int now = Integer.parseInt(shown.getText().toString());
            assertTrue("the score counts up to itself", now >= last[0] && now <= score);
            last[0] = now;
            return choose.isEnabled() && choose.getVisibility() == View.VISIBLE;
        }, 120000));
        assertEquals(String.valueOf(score), ((TextView) s.findViewById(R.id.score)).getText().toString());
        assertEquals(String.valueOf(results.get("gained")[0]), ((TextView) s.findViewById(R.id.gainedexp)).getText().toString());
        assertEquals(levels + " X", ((TextView) s.findViewById(R.id.levelsgained)).getText().toString());
        assertEquals(results.get("level")[1], prefs().getInt("level", 0));
        assertEquals(pointsBefore - 2, prefs().getInt("actionpoints", 0));
        assertEquals(score, prefs().getInt("personalscore1", 0));
        assertTrue("world best at least this score", prefs().getInt("worldscore1", 0) >= score);
        assertEquals(String.valueOf(score), ((TextView) s.findViewById(R.id.personalbestscore)).getText().toString());

        TestSupport.tap(choose);
        assertTrue(s.isFinishing());
        assertEquals(2, shadowOf(s).getResultIntent().getIntExtra("choice", 0));
        home.restart();
        shadowOf(t).receiveResult(scoreIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        home.resume();
        assertFalse(t.isFinishing());
        assertNull(shadowOf(t).getNextStartedActivity());
        assertTrue("HomeTrain runs again", t.resumed);
    }

    /**
     * HomeTrain's results: Play again (1) opens TrainPhysique again, Done (3) leaves; a score
     * screen closed without a result and a challenge battle's result leave HomeTrain as it is.
     */
    /** The host brings HomeTrain back with the result of the screen it started. */
    private static void returnTo(ActivityController<HomeTrain> home, Intent started, int code, Intent result) {
        home.restart();
        shadowOf(home.get()).receiveResult(started, code, result);
        home.resume();
    }

    /**
     * HomeTrain's results: Play again (1) opens TrainPhysique again, Done (3) leaves; a score
     * screen closed without a result and a challenge battle's result leave HomeTrain on screen.
     */
    @Test
    public void homeTrainActsOnEachResult() throws Exception {
        ActivityController<HomeTrain> home = homeTrain();
        HomeTrain t = home.get();

        // An accepted challenge: the stand-in's "created" answer reaches the challenge handler.
        t.battleClient.pvpResponse = "created";
        Message created = t.battleClient.handler.obtainMessage(1);
        Bundle trigger = new Bundle();
        trigger.putString("trigger", "_pvpresponse:accept:1:");
        created.setData(trigger);
        created.sendToTarget();
        Intent[] battle = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (battle[0] = shadowOf(t).getNextStartedActivity()) != null, 3000));
        assertEquals(Battle.class.getName(), battle[0].getComponent().getClassName());
        assertEquals("LOADBATTLE", battle[0].getStringExtra("mode"));
        home.pause().stop();
        returnTo(home, battle[0], Activity.RESULT_OK, new Intent());
        assertNull("no score screen after a battle", shadowOf(t).getNextStartedActivity());
        assertTrue(t.resumed);

        TestSupport.tap(t.findViewById(R.id.buttonphysique));
        Intent physiqueIntent = shadowOf(t).getNextStartedActivity();
        home.pause().stop();
        Intent gameResult = new Intent().putExtra("Game", 1).putExtra("Score", 120).putExtra("ActionPoints", 1);
        returnTo(home, physiqueIntent, Activity.RESULT_OK, gameResult);
        Intent scoreIntent = shadowOf(t).getNextStartedActivity();
        assertEquals(TrainScoreScreen.class.getName(), scoreIntent.getComponent().getClassName());
        home.pause().stop();

        returnTo(home, scoreIntent, Activity.RESULT_CANCELED, null);
        assertFalse(t.isFinishing());
        assertTrue(t.resumed);

        TestSupport.tap(t.findViewById(R.id.buttonphysique));
        physiqueIntent = shadowOf(t).getNextStartedActivity();
        home.pause().stop();
        returnTo(home, physiqueIntent, Activity.RESULT_OK, gameResult);
        scoreIntent = shadowOf(t).getNextStartedActivity();
        home.pause().stop();
        returnTo(home, scoreIntent, Activity.RESULT_OK, new Intent().putExtra("choice", 1));
        Intent again = shadowOf(t).getNextStartedActivity();
        assertEquals("Play again", TrainPhysique.class.getName(), again.getComponent().getClassName());
        assertEquals(1, again.getIntExtra("ActionPoints", 0));
        home.pause().stop();

        returnTo(home, again, Activity.RESULT_OK, gameResult);
        scoreIntent = shadowOf(t).getNextStartedActivity();
        home.pause().stop();
        returnTo(home, scoreIntent, Activity.RESULT_OK, new Intent().putExtra("choice", 3));
        assertTrue("Done leaves training", t.isFinishing());
    }
}
