package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

/** HomeEffects, HomeHallofFame and ParticleEffectDemo. */
@RunWith(RobolectricTestRunner.class)
public class EffectsHallOfFameTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The start as the host runs it; leaves StartScreen's statics set and the guest menu up. */
    static ActivityController<StartScreen> start() throws Exception {
        TestSupport.server();
        ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup();
        start.windowFocusChanged(true);
        View menu = start.get().findViewById(R.id.startscreenbackgroundcreate);
        assertTrue("start menu", TestSupport.waitFor(() -> menu.getVisibility() == View.VISIBLE, 15000));
        return start;
    }

    /** A new dragon through StartScreen against the stand-in (the Create screens answer "dragon_created"). */
    static void createDragon() throws Exception {
        ActivityController<StartScreen> start = start();
        TestSupport.tap(start.get().findViewById(R.id.startscreen_button_createdragon));
        ShadowActivity shadow = shadowOf(start.get());
        Intent race = shadow.getNextStartedActivity();
        shadow.receiveResult(race, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
        start.windowFocusChanged(true);
        Intent[] home = new Intent[1];
        assertTrue("HomeDefault", TestSupport.waitFor(() -> (home[0] = shadow.getNextStartedActivity()) != null, 20000));
        assertEquals(HomeDefault.class.getName(), home[0].getComponent().getClassName());
        start.pause().stop();
    }

    /** Two held effects, a common level-20 one (texts from the game data) and a rare level-90 one (no data). */
    private void storeTwoEffects() {
        context.getSharedPreferences("StoredInfo", 0).edit()
                .putString("activeeffects", "{\"101\":[20,12.7,5,0],\"305\":[90,3,2.5,0]}")
                .commit();
    }

    static String text(AnimatedSprite sprite, int row) {
        StringBuilder b = new StringBuilder();
        for (String line : sprite.textLines[row]) {
            if (line != null && !line.equals("\u2003")) {
                b.append(line);
            }
        }
        return b.toString().trim();
    }

    /** The colour in the middle of the left edge band of a card's background. */
    static int edge(Bitmap card) {
        return card.getPixel(card.getWidth() / 10, card.getHeight() / 2);
    }

    /** Whether a pixel in the size x size top left corner is lit. */
    static boolean lit(Bitmap frame, int size) {
        if (frame == null) {
            return false;
        }
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int c = frame.getPixel(x, y);
                if (Color.red(c) + Color.green(c) + Color.blue(c) > 300) {
                    return true;
                }
            }
        }
        return false;
    }

    static void tapSprite(View frame, AnimatedSprite sprite) {
        TestSupport.tap(frame, sprite.getX() + sprite.getWidth2() / 2f, sprite.getY() + sprite.getHeight2() / 2f);
    }

    /**
     * Job 1: HomeDragon's Effects lists the stored effects as cards; a tap shows the details popup,
     * which the scheduler hides after 10 s; close finishes the screen.
     */
    @Test
    public void homeEffectsListsTheStoredEffects() throws Exception {
        HomeEffects.loaded = false; // static: as in a fresh process
        start();
        storeTwoEffects();
        Intent intent = new Intent(context, HomeEffects.class).putExtra("parent", "HomeDragon").putExtra("mode", "");
        ActivityController<HomeEffects> ctl = Robolectric.buildActivity(HomeEffects.class, intent).setup();
        ctl.windowFocusChanged(true);
        HomeEffects e = ctl.get();
        FullCustomView v = e.gameView;
        assertEquals(2, e.activeEffectCount);

        AnimatedSprite common = v.sprites[e.effectZ[0]], rare = v.sprites[e.effectZ[1]];
        assertTrue(common.isDrawing() && rare.isDrawing() && v.sprites[e.effectIconZ[0]].isDrawing());
        assertEquals("Swiftness", text(common, 0));
        assertEquals("Speed: +5% Duration: 12 feedings", text(common, 1));
        assertTrue(text(rare, 1).endsWith(": +2.5"));
        // Rarity from the key's first digit: grey common card, blue rare card; the icon is the stored image.
        int grey = edge(common.frames[0]), blue = edge(rare.frames[0]);
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 16);
        assertTrue(Color.blue(blue) > Color.red(blue) + 80);
        Bitmap icon = v.sprites[e.effectIconZ[0]].frames[0];
        int yellow = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        assertTrue(Color.red(yellow) > 180 && Color.blue(yellow) < 140);
        assertFalse(v.sprites[e.popupIds[8]].isDrawing());

        View frame = e.findViewById(R.id.headframe);
        tapSprite(frame, rare);
        AnimatedSprite popup = v.sprites[e.popupIds[0]];
        assertTrue(popup.isDrawing());
        assertEquals(text(rare, 0), text(popup, 0));
        long shown = System.nanoTime();
        assertTrue(TestSupport.waitFor(() -> !popup.isDrawing(), 13000));
        assertTrue((System.nanoTime() - shown) / 1000000 >= 9000);

        TestSupport.tap(e.findViewById(R.id.buttonclose));
        assertTrue(e.isFinishing());
    }

    /** With no stored effects the list is empty and the hint about combining food shows. */
    @Test
    public void homeEffectsWithoutEffectsShowsTheHint() throws Exception {
        HomeEffects.loaded = false;
        start();
        Intent intent = new Intent(context, HomeEffects.class).putExtra("parent", "HomeDragon").putExtra("mode", "");
        ActivityController<HomeEffects> ctl = Robolectric.buildActivity(HomeEffects.class, intent).setup();
        ctl.windowFocusChanged(true);
        HomeEffects e = ctl.get();
        assertEquals(0, e.activeEffectCount);
        assertFalse(e.gameView.sprites[e.effectZ[0]].isDrawing());
        AnimatedSprite hint = e.gameView.sprites[e.popupIds[8]];
        assertTrue(hint.isDrawing());
        assertTrue(text(hint, 0).startsWith("By combining food in different ways"));
    }

    /**
     * Job 2: HomeDefault's Hall of Fame loads the ranked rows from the stand-in; the category and
     * scope tabs refill them.
     */
    @Test
    public void hallOfFameShowsTheRankedRows() throws Exception {
        createDragon();
        ActivityController<HomeHallofFame> ctl =
                Robolectric.buildActivity(HomeHallofFame.class, new Intent(context, HomeHallofFame.class)).setup();
        ctl.windowFocusChanged(true);
        HomeHallofFame h = ctl.get();
        assertTrue("list loaded", TestSupport.waitFor(() -> h.initialized, 15000));
        FullCustomView v = h.customView;
        assertTrue(h.dragonCount >= 1);
        AnimatedSprite header = v.sprites[h.effectIds[0]], first = v.sprites[h.effectIds[1]];
        assertEquals("Power:", text(header, 2));
        assertTrue(first.isDrawing());
        String[] row = h.rankData[4][0].split(":");
        assertEquals(row[2], text(first, 1));
        assertEquals(row[3], text(first, 2));
        assertEquals(row[4], text(first, 0));
        assertEquals("1", row[4]);
        // The race and skin strips, each with the row's colour filter.
        assertSame(h.raceBitmaps[Integer.parseInt(row[1]) - 1], first.frames[1]);
        assertNotNull(first.frames[2]);
        assertNotNull(first.filters[1]);
        assertNotNull(first.filters[2]);

        View frame = h.findViewById(R.id.headframe);
        tapSprite(frame, v.sprites[h.guiIds[0]]);
        assertEquals("Wins:", text(header, 2));
        assertTrue(text(first, 2).endsWith("%"));
        assertTrue(v.sprites[h.guiIds[0]].isActive(0) && v.sprites[h.guiIds[4]].isActive(0));
        tapSprite(frame, v.sprites[h.guiIds[5]]);
        assertTrue(v.sprites[h.guiIds[5]].isActive(0) && !v.sprites[h.guiIds[4]].isActive(0));
        assertEquals(h.rankData[2][0].split(":")[2], text(first, 1));
        tapSprite(frame, v.sprites[h.guiIds[2]]);
        assertEquals("Score:", text(header, 2));
        assertEquals(h.rankData[7][0].split(":")[3], text(first, 2));
    }

    /** A server failure (the stand-in has no dragon to rank a guest around) shows the error text. */
    @Test
    public void hallOfFameShowsAServerFailure() throws Exception {
        start();
        ActivityController<HomeHallofFame> ctl =
                Robolectric.buildActivity(HomeHallofFame.class, new Intent(context, HomeHallofFame.class)).setup();
        ctl.windowFocusChanged(true);
        HomeHallofFame h = ctl.get();
        TextView error = h.findViewById(R.id.halloffame_error);
        assertTrue(TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE, 15000));
        assertTrue(error.getText().toString().startsWith("Server failed to load data"));
        assertFalse(h.initialized);
    }

    /**
     * Job 3: the demo shows the stored effects as cards, runs its particle emitter and shows the
     * details; its close button leaves.
     */
    @Test
    public void particleDemoShowsTheEffectCards() throws Exception {
        ParticleEffectDemo.loaded = false; // static: as in a fresh process
        start();
        storeTwoEffects();
        Intent intent = new Intent(context, ParticleEffectDemo.class);
        ActivityController<ParticleEffectDemo> ctl = Robolectric.buildActivity(ParticleEffectDemo.class, intent).setup();
        ctl.windowFocusChanged(true);
        ParticleEffectDemo d = ctl.get();
        FullCustomView v = d.view;
        assertEquals(2, d.activeCount);
        assertEquals("Swiftness", text(v.sprites[d.effectZIndices[0]], 0));
        assertEquals("Speed: +5% Duration: 12 feedings", text(v.sprites[d.effectZIndices[0]], 1));
        assertTrue(v.sprites[d.effectImageIndices[1]].isDrawing());
        // The emitter burns at its origin, the top left corner, where no sprite lies.
        SurfaceShadow surface = Shadow.extract(v);
        assertTrue(TestSupport.waitFor(() -> lit(surface.frame(), 30), 4000));
        assertTrue(v.animations[0].isActive());

        tapSprite(d.findViewById(R.id.headframe), v.sprites[d.effectZIndices[1]]);
        assertTrue(v.sprites[d.popupIndices[0]].isDrawing());
        assertEquals(text(v.sprites[d.effectZIndices[1]], 0), text(v.sprites[d.popupIndices[0]], 0));

        // The drawn close button leaves the demo.
        tapSprite(d.findViewById(R.id.headframe), v.sprites[d.closeButtonIndex]);
        assertTrue(d.isFinishing());
    }

    /** Past ten effects each card still has its own sprite: the eleventh shows its own value. */
    @Test
    public void particleDemoGivesTwelveEffectsTwelveCards() throws Exception {
        ParticleEffectDemo.loaded = false;
        start();
        StringBuilder effects = new StringBuilder("{\"101\":[1,0,1,0]");
        for (int key = 102; key <= 112; key++) {
            effects.append(",\"").append(key).append("\":[1,0,").append(key - 100).append(",0]");
        }
        context.getSharedPreferences("StoredInfo", 0).edit().putString("activeeffects", effects + "}").commit();
        Intent intent = new Intent(context, ParticleEffectDemo.class);
        ActivityController<ParticleEffectDemo> ctl = Robolectric.buildActivity(ParticleEffectDemo.class, intent).setup();
        ctl.windowFocusChanged(true);
        ParticleEffectDemo d = ctl.get();
        assertEquals(12, d.activeCount);
        assertTrue(text(d.view.sprites[d.effectZIndices[10]], 1).contains("+11"));
    }
}
