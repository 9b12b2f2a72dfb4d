/*
 * Drives the drawing engine directly under Robolectric. It covers FullCustomView's sprite frame
 * stepping and hit boxes, its sprite animator's slide tween, a one-shot ParticleEmitter burst, a
 * TrainPhysiqueCustomView PlayerConfig round trip through a Parcel, and the pixels the render loop
 * produces. Every test calls start() first, because the engine reads values that StartScreen sets
 * up. The strip() and lit() helpers build bitmaps with known colours and count drawn pixels, so
 * the checks can name exact colours and pixel boxes.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcel;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The drawing engine's rules, through its classes as the screens set them up. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The start as the host runs it: StartScreen measures the screen and loads the fonts the engine reads. */
    static void start() throws Exception {
        TestSupport.server();
        ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup();
        // Robolectric's setup() sends no window focus change, so focus is delivered by hand, as a
        // real window would deliver it.
        start.windowFocusChanged(true);
    }

    /** A strip of equal columns, each filled with its own colour. */
    static Bitmap strip(int frameWidth, int height, int... colours) {
        // The width is frameWidth times the number of colours. For example, strip(20, 10, RED,
        // GREEN, BLUE, WHITE) is 80 x 10, and column i spans x from 20i up to 20i + 20, with the
        // right end excluded.
        Bitmap b = Bitmap.createBitmap(frameWidth * colours.length, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        for (int i = 0; i < colours.length; i++) {
            p.setColor(colours[i]);
            c.drawRect(i * frameWidth, 0, (i + 1) * frameWidth, height, p);
        }
        return b;
    }

    /** Pixels with any alpha inside the box (x0, y0)-(x1, y1). */
    static int lit(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        // The box is clamped to the bitmap and excludes x1 and y1, so a box that runs past an edge
        // counts only real pixels. Alpha is tested instead of colour, so a drawn pixel counts
        // whatever its tint.
        for (int y = Math.max(0, y0); y < Math.min(b.getHeight(), y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(b.getWidth(), x1); x++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * HomeDefault's dragon: a two-layer strip sprite stepped one column every frameDelay + 1 updates,
     * all layers in step; it wraps at the strip's end, ping-pongs back from the last column and holds
     * on the frame setAnimation names. Its hit box is one frame, edges included, and a layer's box
     * moves with the layer's offset.
     */
    @Test
    public void spriteStepsItsFramesAndHitsOnlyItsFrame() throws Exception {
        start();
        FullCustomView view = new FullCustomView(context);
        view.setBaseFPS(25);
        int dragon = 3;
        view.setSpriteBitmap(dragon, strip(20, 10, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE), 2, 0);
        AnimatedSprite s = view.sprites[dragon];
        s.setActive(0, true);
        s.setFrameRange(0, 4);
        s.resetFrameSize(0);
        // Layer 1 gets its own strip of four 20 px columns, so both layers have the same frame
        // count and can be compared index for index.
        s.replaceFrame(1, strip(20, 10, Color.CYAN, Color.CYAN, Color.CYAN, Color.CYAN));
        s.setActive(1, true);
        s.setFrameRange(1, 4);
        s.resetFrameSize(1);
        view.setSpriteFrame(dragon, 25); // 25 fps / 25: a delay of 1, a step every second update
        // Despite its name, this call places the sprite: the hit checks below treat (100, 50) as
        // its top left corner.
        view.setSpriteSize(dragon, 100, 50);
        s.setDrawEnabled(true);
        s.setDrawAll(true);
        s.resetFrames(0, 1);

        List<Integer> frames = new ArrayList<>();
        // With a delay of 1, each column shows for two updates: updates 1 and 2 show column 1,
        // updates 3 and 4 show column 2, updates 5 and 6 show column 3, and update 7 wraps past
        // the last column to 0.
        for (int i = 0; i < 8; i++) {
            s.update(false);
            assertEquals(s.frameIndex[0], s.frameIndex[1]);
            frames.add(s.frameIndex[0]);
        }
        assertEquals(List.of(1, 1, 2, 2, 3, 3, 0, 0), frames);

        view.setFrameBrowsingBackAndFourth(dragon);
        frames.clear();
        // Sampling after every second update gives one column per sample. From 0 the index climbs
        // to 3, turns down to 0 and climbs again, so both ends reverse the direction.
        for (int i = 0; i < 14; i += 2) {
            s.update(false);
            s.update(false);
            frames.add(s.frameIndex[0]);
        }
        assertEquals(List.of(1, 2, 3, 2, 1, 0, 1), frames);

        view.setFrameBrowsingNormal(dragon);
        s.setAnimation(3);
        // Twenty updates are ten steps' worth, yet both layers stay on column 3 afterwards.
        for (int i = 0; i < 20; i++) {
            s.update(false);
        }
        assertEquals(3, s.frameIndex[0]);
        assertEquals(3, s.frameIndex[1]);

        // The width is one 20 px column, not the 80 px strip, so the box covers x 100 to 120 and y
        // 50 to 60 with both edges inside. That is why 120 hits while 121, 99 and y 61 miss.
        assertEquals(20, s.getWidth2());
        assertTrue(s.containsPoint(100, 50));
        assertTrue(s.containsPoint(120, 60));
        assertFalse("past the first frame, inside the strip", s.containsPoint(121, 55));
        assertFalse(s.containsPoint(99, 55));
        assertFalse(s.containsPoint(110, 61));
        // Shifting layer 1 by 30 moves its box to x 130 to 150. With the last argument true, 135
        // hits and 105 misses; with false, 105 still hits, as it would in the unshifted box.
        s.setOffset(1, 30, 0);
        assertTrue(s.hitsFrame(1, 135, 55, true));
        assertFalse(s.hitsFrame(1, 105, 55, true));
        assertTrue(s.hitsFrame(1, 105, 55, false));
    }

    /**
     * The popup idiom of the Home screens: startFollow then startWithPace slides the sprite down from
     * above the screen in steps to exactly its target, where the slot finishes; sliding it back above
     * the screen leaves it hidden.
     */
    @Test
    public void spriteAnimatorSlidesASpriteToItsTarget() throws Exception {
        start();
        FullCustomView view = new FullCustomView(context);
        view.setBaseFPS(25);
        int popup = 0;
        view.createTextSprite(popup, "popup_background_black", 1, 1);
        view.setSpriteOffset(popup, 120, 80);
        view.createTextSprite(1, "popup_background_black", 1, 1);
        AnimatedSprite s = view.sprites[popup];
        // The hidden value puts the popup's bottom edge 10 dp above the top of the screen, and the
        // shown value puts its top edge 10 dp below it.
        int hidden = -DensityUtil.toPx(10) - s.getHeight2();
        int shown = DensityUtil.toPx(10);
        // As in the test above, this sets the position, here x 40 and y hidden.
        view.setSpriteSize(popup, 40, hidden);
        // After resetAll no slot is moving, so the popup's slot reports done before anything
        // starts.
        view.spriteSorter.resetAll();
        assertTrue(view.spriteSorter.isDone(popup));

        view.spriteSorter.startFollow(s, 0, 1, 40);
        view.spriteSorter.startWithPace(s, shown, 40);
        assertFalse(view.spriteSorter.isDone(popup));
        int last = hidden;
        int steps = 0;
        // Each update advances 33 ms. The 500-step cap only stops a tween that never finishes from
        // hanging the test.
        while (!view.spriteSorter.isDone(popup) && steps < 500) {
            view.spriteSorter.updateSprites(view.sprites, 33);
            assertTrue("moves down, never past the target", s.getY() >= last && s.getY() <= shown);
            last = s.getY();
            steps++;
        }
        // More than three steps shows that y moved in increments instead of being set in one call.
        assertTrue("a tween, not a jump", steps > 3);
        assertEquals(shown, s.getY());
        assertEquals(40, s.getX());
        assertTrue(s.isDrawing());

        // The same pair of calls with the hidden target slides the popup back up, and once it ends
        // wholly above the screen it is no longer drawn.
        view.spriteSorter.startFollow(s, 0, 2, 40);
        view.spriteSorter.startWithPace(s, hidden, 40);
        for (steps = 0; !view.spriteSorter.isDone(popup) && steps < 500; steps++) {
            view.spriteSorter.updateSprites(view.sprites, 33);
        }
        assertEquals(hidden, s.getY());
        assertFalse("off the screen, not drawn", s.isDrawing());
    }

    /**
     * A battle impact: a one-shot burst spawns its particles where the emitter stands on the first
     * update, spawns no more, and once every particle has outlived its life the finished emitter
     * goes inactive and draws nothing.
     */
    @Test
    public void particleBurstSpawnsAtTheEmitterAndExpires() throws Exception {
        start();
        ParticleEmitter e = new ParticleEmitter(EffectType.darkCollisionLarge, 15);
        e.setActive(false);
        e.startBurst(1, true);
        e.moveTo(200, 150, true, false);
        e.setActive(true);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

        // One 0.2 s update spawns the burst. The 60 px box centred on (200, 150), which is x 170
        // to 230 and y 120 to 180, must hold every lit pixel of the 400 x 300 canvas.
        e.update(0.2f);
        e.draw(new Canvas(b));
        assertTrue("spawned at the emitter", lit(b, 170, 120, 230, 180) > 0);
        assertEquals("nowhere else", lit(b, 0, 0, 400, 300), lit(b, 170, 120, 230, 180));
        assertTrue(e.isActive());

        // Thirty more updates of 0.05 s add 1.5 s, for 1.7 s in all, by which point the emitter
        // reports inactive.
        for (int i = 0; i < 30; i++) {
            e.update(0.05f);
        }
        assertFalse("expired", e.isActive());
        // The bitmap is cleared first, so a count of zero proves the inactive emitter drew nothing
        // at all.
        b.eraseColor(Color.TRANSPARENT);
        e.draw(new Canvas(b));
        assertEquals(0, lit(b, 0, 0, 400, 300));
    }

    /**
     * TrainPhysique keeps its game in the saved-state Bundle: the PlayerConfig with its
     * AnimatedSprite2 units and SpriteAnimator3 theme comes back from a Parcel as it went in, the
     * units' bitmaps decoded again by name, the GUI's position kept.
     */
    @Test
    public void trainingStateSurvivesTheSavedStateBundle() throws Exception {
        start();
        TrainPhysiqueCustomView view = new TrainPhysiqueCustomView(context);
        // Sizes scale by StartScreen.heightCounter's value over 768. For example, a value of 768
        // gives a scale of 1, which makes the sprite width 144 x 22 = 3,168 px.
        float scaleForDev = StartScreen.heightCounter.getInt(1) / 768.0f;
        view.setBaseFPS(60);
        view.addSprite(2, "dragonrace1_train", false, false, 3, 0, Math.round(144 * scaleForDev) * 22, Math.round(90 * scaleForDev), "PX", true);
        view.setSpriteAnimation(22, 2);
        view.setSpriteFrame(2, 30);
        view.setSpriteOffset(2, 300, 120);
        view.gameState.units[2].updateFrame(0);
        view.gameState.units[2].setDirection(0, true);
        view.gameState.units[2].setAnimating(true);
        // The ground level is the height value minus the unit's height, and the round trip must
        // keep it exactly, with a delta of 0.
        view.gameState.theme.groundLevel.setFloatValue(StartScreen.heightCounter.getInt(1) - view.gameState.units[2].heightTracker.getInt(1));
        view.addSprite(97, "train_gui", false, false, 4, 4, DensityUtil.toPx(184), DensityUtil.toPx(51), "PX", true);
        view.setSpriteAnimation(1, 97);
        view.setSpriteLabel(97, "14653", -1, 32, StartScreen.fontBold, 3f, 0.00f, 0.40f);
        view.setSpriteLabel(97, "+3.5%", -1, 32, StartScreen.fontBold, 0.00f, 0.00f, 0.74f);
        view.gameState.units[97].updateFrame(0);
        view.setSpritePosition(97, 40, 20);
        view.gameState.theme.setThemeLayer(1, 1, 3, Math.round(220 * scaleForDev), 0);
        view.gameState.theme.launch(0, 200f, 100f, 40);
        view.gameState.scoreB.setInt(1234);
        view.gameState.nameA.setString("8812345678");

        Bundle outState = new Bundle();
        outState.putParcelable("data", view.gameState);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back as a new Bundle sends PlayerConfig
        // through its Parcelable write and read path, the same path a saved-state restore takes.
        outState.writeToParcel(parcel, 0);
        // Reading must start at position 0, because after the write the position sits at the end
        // of the data.
        parcel.setDataPosition(0);
        Bundle savedInstanceState = Bundle.CREATOR.createFromParcel(parcel);
        // Without this class loader, the Bundle could not resolve PlayerConfig and the classes
        // nested in it when getParcelable unparcels them.
        savedInstanceState.setClassLoader(PlayerConfig.class.getClassLoader());
        PlayerConfig back = savedInstanceState.getParcelable("data");
        // The value back is already fully read, so the Parcel can be returned to its pool.
        parcel.recycle();

        assertNotNull(back);
        // All 100 unit slots come back, and slot 3, which was never filled, comes back null.
        assertEquals(100, back.units.length);
        assertNull(back.units[3]);
        AnimatedSprite2 was = view.gameState.units[2];
        AnimatedSprite2 dragon = back.units[2];
        assertEquals(300, dragon.xTracker.getInt(1));
        assertEquals(120, dragon.y);
        assertArrayEquals(was.frameCounts, dragon.frameCounts);
        assertArrayEquals(was.frameIndex, dragon.frameIndex);
        assertArrayEquals(was.frameDelays, dragon.frameDelays);
        assertArrayEquals(was.spriteWidths, dragon.spriteWidths);
        assertEquals(was.heightTracker.getInt(1), dragon.heightTracker.getInt(1));
        assertTrue(dragon.isAnimating());
        // Only the frame's width and height are compared, because the bitmap is built again
        // instead of being carried through the Parcel.
        assertEquals(was.frames[0].getWidth(), dragon.frames[0].getWidth());
        assertEquals(was.frames[0].getHeight(), dragon.frames[0].getHeight());
        AnimatedSprite2 gui = back.units[97];
        assertEquals("14653", gui.textLines[0][0]);
        assertEquals("+3.5%", gui.textLines[1][0]);
        assertArrayEquals(view.gameState.units[97].lineOffsets, gui.lineOffsets);
        assertEquals(40, gui.x);
        assertEquals(20, gui.y);

        SpriteAnimator3 theme = back.theme;
        assertEquals(view.gameState.theme.groundLevel.getFloat(1), theme.groundLevel.getFloat(1), 0f);
        // Layer 1 keeps the 1 and the scaled 220 passed to setThemeLayer, and slot 0 keeps
        // launch's 100f end value and its moving flag.
        assertEquals(1, theme.frameStarts[1].getInt(1));
        assertEquals(Math.round(220 * scaleForDev), theme.startSpeeds[1].getInt(1));
        assertEquals(2, theme.frameEnds[0].getInt(1)); // launched downwards
        assertEquals(100f, theme.endValues[0].getFloat(1), 0f);
        assertTrue(theme.moving[0].getBoolean(1));
        assertEquals(97, theme.activeCount);
        assertEquals(1234, back.scoreB.getInt(1));
        assertEquals("8812345678", back.nameA.getString(1));
    }

    /**
     * FullCustomView's render loop under native graphics: the sprites land at their positions, at
     * the size set in dp, later slots over earlier ones, a hidden sprite nowhere, the rest black.
     */
    @Test
    public void customViewDrawsItsSpritesIntoTheFrame() throws Exception {
        start();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FullCustomView view = new FullCustomView(screen);
        screen.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TestSupport.run(100);
        // Sprite 0 sits at (50, 40) with a size of 60 x 30 dp, so right and bottom are its far
        // edges in pixels. Sprite 1 starts 10 px up and to the left of that corner.
        int right = 50 + DensityUtil.toPx(60);
        int bottom = 40 + DensityUtil.toPx(30);
        view.setBaseFPS(25);
        view.setSpriteBitmap(0, strip(20, 10, Color.RED), 1, 0);
        // setSpriteOffset sets the drawn size in dp and setSpriteSize sets the position, as the
        // right and bottom sums show.
        view.setSpriteOffset(0, 60, 30);
        view.setSpriteSize(0, 50, 40);
        view.setSpriteBitmap(1, strip(20, 10, Color.BLUE), 1, 0);
        view.setSpriteSize(1, right - 10, bottom - 10);
        view.setSpriteBitmap(2, strip(20, 10, Color.GREEN), 1, 0);
        // Slot 2 never gets setDrawEnabled, so its green sprite at (300, 200) must not appear in
        // the frame.
        view.setSpriteSize(2, 300, 200);
        view.sprites[0].setDrawEnabled(true);
        view.sprites[1].setDrawEnabled(true);
        view.resetAllSprites();
        view.resume();
        view.enableDrawing();

        SurfaceShadow surface = Shadow.extract(view);
        // The render loop stops in finally, so its thread cannot keep drawing after a failed wait,
        // and the last frame can still be read afterwards.
        try {
            assertTrue("a frame with the sprites", TestSupport.waitFor(
                    () -> surface.frame() != null && surface.frame().getPixel(55, 45) == Color.RED, 4000));
        } finally {
            view.stopRenderLoop();
        }
        Bitmap f = surface.frame();
        // The point (right - 2, 42) lies only in sprite 0, (right - 2, bottom - 2) lies in both
        // sprites, (right + 5, bottom - 2) lies only in sprite 1, and (right + 5, 42) lies in
        // neither, leaving the black background.
        assertEquals("stretched to its dp size", Color.RED, f.getPixel(right - 2, 42));
        assertEquals("slot 1 over slot 0", Color.BLUE, f.getPixel(right - 2, bottom - 2));
        assertEquals(Color.BLUE, f.getPixel(right + 5, bottom - 2));
        assertEquals(Color.BLACK, f.getPixel(right + 5, 42));
        assertEquals("hidden", Color.BLACK, f.getPixel(305, 205));
    }
}
