package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** The shared helpers' rules that the screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The server compares its own MD5 with the client's: 32 lowercase hex characters. */
    @Test
    public void hasherGivesTheMd5InLowercaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hasher.hash("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Hasher.hash(""));
    }

    /** A guarded value passes its own check and reads back; a String value verifies too. */
    @Test
    public void secureVariableVerifiesWhatItsSettersWrote() {
        SecureVariable points = new SecureVariable(7);
        points.setInt(12);
        assertEquals(12, points.getInt(1));
        assertTrue(new SecureVariable("INVALID").checkType("String"));
        assertTrue(new SecureVariable(true).checkType("boolean"));
    }

    /** userData.txt and the other record files keep one value per label, replaced on save. */
    @Test
    public void fileStoreReadsBackTheRecordsItWrote() {
        FileStore store = new FileStore();
        store.setStoredValue(context, "email", "a@b.c");
        store.setStoredValue(context, "gamelogviewed", "4");
        store.setStoredValue(context, "email", "x@y.z");
        assertEquals("x@y.z", store.getValue(context, "email"));
        assertEquals("4", store.getValue(context, "gamelogviewed"));

        store.saveFile(context, "upgraded_energy_1", "[\"token\"]", "pendingpurchases.txt");
        assertEquals("[\"token\"]", store.getValueFromFile(context, "upgraded_energy_1", "pendingpurchases.txt"));
    }

    /** Effects play at the stored volume, and not at all while the "effects" setting is off. */
    @Test
    public void soundPlayerHonoursTheEffectsSetting() {
        SoundPlayer player = new SoundPlayer(context, 10);
        player.load();
        ShadowSoundPool pool = shadowOf(player.pool);

        context.getSharedPreferences("StoredInfo", 0).edit().putBoolean("effects", false).commit();
        player.play(player.clickSound, 0.8f);
        assertFalse(pool.wasResourcePlayed(com.melvirex.dragonoverseer.full.R.raw.click));

        context.getSharedPreferences("StoredInfo", 0).edit().putBoolean("effects", true).commit();
        player.play(player.clickSound, 0.8f);
        assertTrue(pool.wasResourcePlayed(com.melvirex.dragonoverseer.full.R.raw.click));
    }
}
