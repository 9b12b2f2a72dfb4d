package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.melvirex.dragonoverseer.full.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** Dragon creation (CreateRace, CreateSkin, CreateStats) from StartScreen, and CreateHead. */
@RunWith(RobolectricTestRunner.class)
public class CreateDragonTest {

    /** StartScreen as the host starts it, once the stand-in has shown it the Create/Login menu. */
    static ActivityController<StartScreen> startMenu() throws Exception {
        TestSupport.server();
        ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup();
        start.windowFocusChanged(true);
        StartScreen screen = start.get();
        assertTrue(TestSupport.waitFor(() -> screen.findViewById(R.id.startscreen_button_createdragon).isShown(),
                10000));
        return start;
    }

    /** Taps the caller's button and returns the request it starts for the given screen. */
    static ShadowActivity.IntentForResult tapAndTakeRequest(Activity caller, View button, Class<?> expected)
            throws Exception {
        TestSupport.tap(button);
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(caller).getNextStartedActivityForResult()) != null,
                5000));
        assertEquals(expected.getName(), next[0].intent.getComponent().getClassName());
        return next[0];
    }

    /** Whether the screen has started cls (the screens started before it are passed over). */
    static boolean started(Activity caller, Class<?> cls) {
        for (Intent next; (next = shadowOf(caller).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A dragon made through StartScreen against the stand-in (the creation screens' result given
     * straight to it), up to the HomeDefault it opens.
     */
    static StartScreen createdDragon() throws Exception {
        ActivityController<StartScreen> start = startMenu();
        StartScreen screen = start.get();
        screen.onActivityResult(StartScreen.createDragonRequestCode, Activity.RESULT_OK,
                new Intent().putExtra("result", "dragon_created"));
        start.windowFocusChanged(true);
        assertTrue(TestSupport.waitFor(() -> started(screen, HomeDefault.class), 15000));
        return screen;
    }

    /** The Intent HomeDragon's Customize and Stats buttons build (HomeDragon.openActivity). */
    static Intent fromHomeDragon(Activity from, Class<?> cls) {
        return new Intent(from, cls).putExtra("parent", "HomeDragon").putExtra("mode", "");
    }

    /** A screen started from its caller's Intent, resumed and given window focus as the host would. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The last frame a custom view (a SurfaceView) posted. */
    static Bitmap frame(View customView) {
        return ((SurfaceShadow) Shadow.extract(customView)).frame();
    }

    /** The mean colour of the frame's opaque pixels (the dragon preview). */
    static int tint(Bitmap frame) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < frame.getWidth(); x += 2) {
            for (int y = 0; y < frame.getHeight(); y += 2) {
                int p = frame.getPixel(x, y);
                if ((p >>> 24) > 200) {
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
            }
        }
        assertTrue(n > 0);
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    static int distance(int c1, int c2) {
        return Math.abs(Color.red(c1) - Color.red(c2))
                + Math.abs(Color.green(c1) - Color.green(c2))
                + Math.abs(Color.blue(c1) - Color.blue(c2));
    }

    /** A finger put down at the view's centre, dragged by dx and lifted. */
    static void swipe(View view, float dx) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent[] events = {
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0),
            MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0),
            MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0),
            MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x + dx, y, 0)};
        for (MotionEvent event : events) {
            view.dispatchTouchEvent(event);
            shadowOf(Looper.getMainLooper()).idle();
            event.recycle();
        }
    }

    /** A tap at (x, y) in the view's own coordinates, with the raw (screen) position the host gives. */
    static void tapAt(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now + (action == MotionEvent.ACTION_UP ? 50 : 0), action,
                    at[0] + x, at[1] + y, 0);
            event.offsetLocation(-at[0], -at[1]);
            view.dispatchTouchEvent(event);
            shadowOf(Looper.getMainLooper()).idle();
            event.recycle();
        }
    }

    static void tapAt(View view) {
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The Intent CreateRace's Confirm builds (CreateRace.openSkinScreen). */
    static Intent skinIntent(Activity from) {
        return new Intent(from, CreateSkin.class).putExtra("parent", "CreateRace").putExtra("result", "create_dragon");
    }

    /**
     * Job 1 (and RaceEngine through a screen): swiping the carousel left brings the next
     * race to the centre, the engine's thread slides every image to its new slot, Confirm carries
     * the race to StartScreen and opens CreateSkin; Back returns to StartScreen, whose Create button
     * works again.
     */
    @Test
    public void chooseRaceConfirmAndBack() throws Exception {
        ActivityController<StartScreen> start = startMenu();
        StartScreen screen = start.get();
        View create = screen.findViewById(R.id.startscreen_button_createdragon);
        ShadowActivity.IntentForResult request = tapAndTakeRequest(screen, create, CreateRace.class);
        assertEquals(StartScreen.createDragonRequestCode, request.requestCode);
        start.pause();

        ActivityController<CreateRace> controller = open(CreateRace.class, request.intent);
        CreateRace race = controller.get();
        assertTrue(CreateRace.initialized);
        TextView name = race.findViewById(R.id.racename);
        assertEquals("Shadow", name.getText().toString());
        float width = race.typeViews[3].getWidth();
        float centre = race.typeViews[2].getX();

        swipe(race.typeViews[2], -0.75f * width);
        assertEquals("Light", name.getText().toString());
        assertTrue(TestSupport.waitFor(() -> Math.abs(race.typeViews[3].getX() - centre) < 0.5f, 5000));
        for (int i = 0; i < 5; i++) {
            assertEquals(race.slotPositions[i].x, race.typeViews[i].getX(), 0.5f);
        }
        assertEquals(centre - width, race.typeViews[2].getX(), 0.5f);

        View confirm = race.findViewById(R.id.button_confirm);
        tapAndTakeRequest(race, confirm, CreateSkin.class);
        assertEquals(4, StartScreen.dragonType);

        // Back from CreateSkin: the race screen resumes, and its own Back closes it.
        controller.pause().resume();
        TestSupport.tap(race.findViewById(R.id.button_back));
        assertTrue(race.isFinishing());
        ShadowActivity shadowRace = shadowOf(race);
        assertEquals(Activity.RESULT_OK, shadowRace.getResultCode());
        shadowOf(screen).receiveResult(request.intent, shadowRace.getResultCode(), shadowRace.getResultIntent());
        start.resume();
        tapAndTakeRequest(screen, create, CreateRace.class);
    }

    /**
     * Job 2: a skin preset and the custom pattern palette re-tint the dragon's layers, a pattern
     * type is picked; Done saves the colours to the preferences StartScreen sends and opens
     * CreateStats.
     */
    @Test
    public void chooseColoursAndSave() throws Exception {
        StartScreen screen = startMenu().get();
        ActivityController<CreateSkin> controller = open(CreateSkin.class, skinIntent(screen));
        CreateSkin skin = controller.get();
        assertTrue(TestSupport.waitFor(() -> skin.initialized && frame(skin.customView) != null, 10000));
        AnimatedSprite dragon = skin.customView.sprites[skin.dragonIndex];

        int before = tint(frame(skin.customView));
        tapAt(skin.findViewById(R.id.skin3));
        TestSupport.run(300);
        assertTrue(distance(before, tint(frame(skin.customView))) > 60);
        int[] preset = skin.skinColorValues[2];
        assertNotNull(dragon.filters[0]);
        assertEquals(preset[3], skin.skinHue);
        assertEquals(preset[2], skin.skinSaturation);

        View picker = skin.findViewById(R.id.patterncustomcolor);
        tapAt(skin.findViewById(R.id.patterncolor7));
        float open = StartScreen.screenWidth - picker.getWidth();
        assertTrue(TestSupport.waitFor(() -> !skin.animator.isFrameOpen("patterncustomcolor")
                && Math.abs(picker.getX() - open) < 0.5f, 5000));
        View palette = skin.findViewById(R.id.custompatterncolorpallete);
        tapAt(palette, palette.getWidth() * 0.75f, palette.getHeight() * 0.5f);
        assertNotNull(dragon.filters[1]);
        assertEquals((int) (palette.getWidth() * 0.75f * (370f / palette.getWidth())) - 185, skin.patternHue);
        assertEquals((int) (palette.getHeight() * 0.5f * (-90f / palette.getHeight())), skin.patternSaturation);
        tapAt(skin.findViewById(R.id.patterntype3));
        assertEquals(2, skin.patternType);

        ShadowActivity.IntentForResult next = tapAndTakeRequest(skin, skin.findViewById(R.id.button_confirm),
                CreateStats.class);
        assertEquals("CreateSkin", next.intent.getStringExtra("parent"));
        SharedPreferences prefs = skin.getSharedPreferences("StoredInfo", 0);
        assertEquals(2, prefs.getInt("patterntype", -1));
        assertEquals(skin.patternHue, prefs.getInt("patterncolorhue", -1));
        assertEquals(preset[3], prefs.getInt("skincolorhue", -1));
        assertEquals(preset[2], prefs.getInt("skincolorsat", -1));
    }

    /**
     * Job 3: + and - move points between the pool (statpoints) and a stat, a quarter to the pool
     * per point; + stops at an empty pool and - at zero; Confirm returns "dragon_created".
     */
    @Test
    public void spendStatPoints() throws Exception {
        StartScreen screen = startMenu().get();
        Intent intent = new Intent(screen, CreateStats.class).putExtra("parent", "CreateSkin")
                .putExtra("result", "create_dragon");
        ActivityController<CreateStats> controller = open(CreateStats.class, intent);
        CreateStats stats = controller.get();
        assertTrue(TestSupport.waitFor(() -> stats.viewsReady, 10000));
        TextView pool = stats.findViewById(R.id.poolvalue);
        TextView agility = stats.findViewById(R.id.agilityvalue);
        assertEquals("3.0", pool.getText().toString());
        View add = stats.findViewById(R.id.button_agility_add);
        View sub = stats.findViewById(R.id.button_agility_dec);
        tapAt(sub);
        assertEquals("3.0", pool.getText().toString());
        for (int i = 0; i < 12; i++) {
            tapAt(add);
        }
        assertEquals("0.0", pool.getText().toString());
        assertEquals("12.0", agility.getText().toString());
        tapAt(add);
        assertEquals("0.0", pool.getText().toString());
        tapAt(sub);
        assertEquals("0.25", pool.getText().toString());
        assertEquals("11.0", agility.getText().toString());

        // A main stat folds the other branches' rows and opens its own, each as tall as before.
        View wisdom = stats.findViewById(R.id.wisdomframe);
        int row = wisdom.getLayoutParams().height;
        tapAt(stats.findViewById(R.id.physiqueframe));
        assertTrue(TestSupport.waitFor(() -> !stats.frameAnimator.isFrameOpen("wisdomframe"), 5000));
        assertEquals(0, wisdom.getLayoutParams().height);
        tapAt(stats.findViewById(R.id.mindframe));
        assertTrue(TestSupport.waitFor(() -> !stats.frameAnimator.isFrameOpen("wisdomframe"), 5000));
        assertEquals(row, wisdom.getLayoutParams().height);

        TestSupport.tap(stats.findViewById(R.id.button_confirm));
        assertTrue(stats.isFinishing());
        assertEquals("dragon_created", shadowOf(stats).getResultIntent().getStringExtra("result"));
    }

    /**
     * Job 4: the whole chain from StartScreen. CreateStats' "dragon_created" comes back through
     * CreateSkin and CreateRace; StartScreen then sends the new dragon and its first sync, and opens
     * HomeDefault. The race, colours and stats the sync reads back are the stand-in's: it kept what
     * was chosen.
     */
    @Test
    public void createDragonFromStart() throws Exception {
        ActivityController<StartScreen> start = startMenu();
        StartScreen screen = start.get();
        ShadowActivity.IntentForResult toRace = tapAndTakeRequest(screen,
                screen.findViewById(R.id.startscreen_button_createdragon), CreateRace.class);
        start.pause();
        ActivityController<CreateRace> raceController = open(CreateRace.class, toRace.intent);
        CreateRace race = raceController.get();
        ShadowActivity.IntentForResult toSkin = tapAndTakeRequest(race, race.findViewById(R.id.button_confirm),
                CreateSkin.class);
        raceController.pause();

        ActivityController<CreateSkin> skinController = open(CreateSkin.class, toSkin.intent);
        CreateSkin skin = skinController.get();
        assertTrue(TestSupport.waitFor(() -> skin.initialized, 10000));
        tapAt(skin.findViewById(R.id.skin3));
        int hue = skin.skinHue;
        tapAt(skin.findViewById(R.id.patterntype3));
        ShadowActivity.IntentForResult toStats = tapAndTakeRequest(skin, skin.findViewById(R.id.button_confirm),
                CreateStats.class);
        skinController.pause();

        ActivityController<CreateStats> statsController = open(CreateStats.class, toStats.intent);
        CreateStats stats = statsController.get();
        assertTrue(TestSupport.waitFor(() -> stats.viewsReady, 10000));
        tapAt(stats.findViewById(R.id.button_agility_add));
        TestSupport.tap(stats.findViewById(R.id.button_confirm));
        assertTrue(stats.isFinishing());

        // Each result goes down to the screen that asked for it.
        shadowOf(skin).receiveResult(toStats.intent, shadowOf(stats).getResultCode(), shadowOf(stats).getResultIntent());
        assertTrue(skin.isFinishing());
        shadowOf(race).receiveResult(toSkin.intent, shadowOf(skin).getResultCode(), shadowOf(skin).getResultIntent());
        assertTrue(race.isFinishing());
        shadowOf(screen).receiveResult(toRace.intent, shadowOf(race).getResultCode(), shadowOf(race).getResultIntent());
        start.resume();
        start.windowFocusChanged(true);
        assertTrue(TestSupport.waitFor(() -> started(screen, HomeDefault.class), 15000));
        SharedPreferences prefs = screen.getSharedPreferences("StoredInfo", 0);
        assertEquals(3, prefs.getInt("race", 0));
        assertEquals(2, prefs.getInt("patterntype", 0));
        assertEquals(hue, prefs.getInt("skincolorhue", 0));
        assertTrue(hue != 0);
        assertEquals(0.5f, prefs.getFloat("vitality", 0), 0.001f);
    }

    /**
     * Job 5: opened from HomeDragon, CreateSkin's Done sends the appearance (_updateappearance) and
     * closes with "dragon_updated"; CreateStats' Done sends the stats (_updatestats) and closes. The
     * stand-in's "OK"s show it took both.
     */
    @Test
    public void customizeAndStatsFromHomeDragon() throws Exception {
        StartScreen screen = createdDragon();
        ActivityController<CreateSkin> skinController = open(CreateSkin.class, fromHomeDragon(screen, CreateSkin.class));
        CreateSkin skin = skinController.get();
        assertTrue(TestSupport.waitFor(() -> skin.initialized, 10000));
        tapAt(skin.findViewById(R.id.skin5));
        int hue = skin.skinHue;
        TestSupport.tap(skin.findViewById(R.id.button_confirm));
        assertTrue(TestSupport.waitFor(skin::isFinishing, 10000));
        assertEquals("dragon_updated", shadowOf(skin).getResultIntent().getStringExtra("result"));
        assertEquals("OK", skin.serverLink.updateResults[4]);
        assertEquals(hue, screen.getSharedPreferences("StoredInfo", 0).getInt("skincolorhue", 0));

        ActivityController<CreateStats> statsController = open(CreateStats.class,
                fromHomeDragon(screen, CreateStats.class));
        CreateStats stats = statsController.get();
        assertTrue(TestSupport.waitFor(() -> stats.viewsReady, 10000));
        TestSupport.tap(stats.findViewById(R.id.button_confirm));
        assertTrue(TestSupport.waitFor(stats::isFinishing, 10000));
        assertEquals("OK", stats.statsConnection.updateResults[3]);
        assertEquals("dragon_created", shadowOf(stats).getResultIntent().getStringExtra("result"));
    }

    /**
     * CreateHead, which no screen opens, started by its own Intent in a fresh process (no StartScreen
     * statics): it draws the dragon on activity_create_skin's CustomView, and a skin preset re-tints
     * it; the seventh swatch slides the custom palette in.
     */
    @Test
    public void createHeadStartsAndRetints() throws Exception {
        StartScreen.packageName = null;
        StartScreen.screenWidth = 0;
        ActivityController<CreateHead> controller = open(CreateHead.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateHead.class));
        CreateHead head = controller.get();
        assertTrue(CreateHead.setupDone);
        assertTrue(TestSupport.waitFor(() -> frame(head.dragonView) != null, 5000));
        int before = tint(frame(head.dragonView));
        tapAt(head.findViewById(R.id.skin3));
        TestSupport.run(300);
        assertTrue(distance(before, tint(frame(head.dragonView))) > 60);

        View custom = head.findViewById(R.id.skincustomcolor);
        tapAt(head.findViewById(R.id.skin7));
        assertTrue("the custom palette slides in", TestSupport.waitFor(() -> custom.getX() == 0, 5000));
    }
}
