package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared helpers' rules that the screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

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
}
