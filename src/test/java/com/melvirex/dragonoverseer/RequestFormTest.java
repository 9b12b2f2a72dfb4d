/*
 * Drives RequestForm through Robolectric by building it from an Intent with a "mode" extra, then
 * reads the results from its views, the "StoredInfo" preferences, FileStore and the shared
 * MusicPlayer. Each test first brings the app up through StartScreenTest before opening the form.
 * Registration taps Next, waits for the passcode field, takes the passcode from TestSupport's
 * server, taps Confirm and waits for the form to finish. The restart test plants an account the
 * server rejects, refuses System.exit through a SecurityManager, and then checks the retry count
 * and the alarm that relaunches StartScreen.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import com.melvirex.dragonoverseer.full.R;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** RequestForm's registration and settings, and the restart after failed authentications. */
@RunWith(RobolectricTestRunner.class)
public class RequestFormTest {

    /** RequestForm in the given mode, from the Intent HomeDefault builds for it. */
    static RequestForm open(String mode) {
        // The "mode" extra picks what the form does: "REGISTER" for sign-up, or "MENU" as the
        // hub's settings button sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestForm.class).putExtra("mode", mode);
        ActivityController<RequestForm> form = Robolectric.buildActivity(RequestForm.class, intent).setup();
        form.windowFocusChanged(true);
        return form.get();
    }

    static String text(RequestForm f, int id) {
        return ((TextView) f.findViewById(id)).getText().toString();
    }

    static void fill(RequestForm f, String user, String password, String mail) {
        ((TextView) f.findViewById(R.id.requestform_insertedusername)).setText(user);
        ((TextView) f.findViewById(R.id.requestform_insertedpassword)).setText(password);
        ((TextView) f.findViewById(R.id.requestform_insertedmail)).setText(mail);
    }

    /** Registers the stored account: Next asks for the passcode the server mails, Confirm completes. */
    static RequestForm register(String user, String password, String mail) throws Exception {
        RequestForm f = open("REGISTER");
        fill(f, user, password, mail);
        TestSupport.tap(f.findViewById(R.id.requestform_button_next));
        // The passcode field appears only once the server has answered the first step, so the wait
        // covers that round trip.
        assertTrue(TestSupport.waitFor(() -> f.findViewById(R.id.requestform_insertedpasscode).isShown(), 10000));
        // The passcode is read from the server for this user rather than from a mail, and
        // assertNotNull fails the test if none was issued.
        String passcode = TestSupport.server().passcode(user);
        assertNotNull(passcode);
        ((TextView) f.findViewById(R.id.requestform_insertedpasscode)).setText(passcode);
        TestSupport.tap(f.findViewById(R.id.requestform_button_confirm));
        // The message stays up a while before the form closes.
        assertTrue(TestSupport.waitFor(() -> text(f, R.id.requestform_error).equals("Registration Complete!"), 15000));
        // Checking that the form is still open while the message shows proves it closes only after
        // a delay, within the next 5 seconds.
        assertFalse(f.isFinishing());
        assertTrue(TestSupport.waitFor(() -> f.isFinishing(), 5000));
        return f;
    }

    /** Job 2: bad usernames are refused with the code's messages; a valid one registers. */
    @Test
    public void registerAccount() throws Exception {
        StartScreenTest.createDragon();
        RequestForm f = open("REGISTER");
        fill(f, "bad_name1", "secret99", "bad@mail.test");
        TestSupport.tap(f.findViewById(R.id.requestform_button_next));
        // "bad_name1" has 9 characters and so passes the length rule; only the underscore can get
        // it refused.
        assertEquals("Username must consist of only a-z and 0-9 characters", text(f, R.id.requestform_error));
        fill(f, "abc12", "secret99", "bad@mail.test");
        TestSupport.tap(f.findViewById(R.id.requestform_button_next));
        // "abc12" uses only allowed characters but has 5, one below the minimum of 6.
        assertEquals("Username must be between 6-14 characters", text(f, R.id.requestform_error));
        // A refused name keeps the form at its first step.
        assertFalse(f.findViewById(R.id.requestform_insertedpasscode).isShown());

        // A fresh name on each run keeps the server from seeing a repeat; for example 12345678
        // gives "reg12345678", 11 characters of a-z and 0-9.
        String user = "reg" + System.nanoTime() % 100000000L;
        RequestForm done = register(user, "secret99", user + "@mail.test");
        SharedPreferences prefs = done.getSharedPreferences("StoredInfo", 0);
        assertEquals(user, prefs.getString("name", ""));
        // The email is checked in FileStore, not in the preferences.
        assertEquals(user + "@mail.test", new FileStore().getValue(done, "email"));
    }

    /** Job 4: the volume steps and the four switches are saved and applied to the MusicPlayer. */
    @Test
    public void settingsSavedAndApplied() throws Exception {
        // StartScreen runs first, because the settings are checked below on its static
        // soundManager.
        StartScreenTest.launch();
        RequestForm f = open("MENU");
        TestSupport.tap(f.findViewById(R.id.requestform_button_settings));
        assertTrue(f.findViewById(R.id.requestform_settings).isShown());
        // The asserts below pin each step at 10 from a start of 100: music goes 100, 90, 80, and
        // effects go 100, 90, 80, then back up to 90.
        TestSupport.tap(f.findViewById(R.id.button_musicvolume_dec));
        TestSupport.tap(f.findViewById(R.id.button_musicvolume_dec));
        TestSupport.tap(f.findViewById(R.id.button_effectsvolume_dec));
        TestSupport.tap(f.findViewById(R.id.button_effectsvolume_dec));
        TestSupport.tap(f.findViewById(R.id.button_effectsvolume_add));
        // Each tap flips one switch from its default: music, effects and challenge notices end
        // off, and point notices end on.
        TestSupport.tap(f.findViewById(R.id.requestform_settings_button_music));
        TestSupport.tap(f.findViewById(R.id.requestform_settings_button_effects));
        TestSupport.tap(f.findViewById(R.id.requestform_settings_button_whenchallenged));
        TestSupport.tap(f.findViewById(R.id.requestform_settings_button_notifypoints));
        assertEquals("80%", text(f, R.id.musicvolumevalue));
        assertEquals("90%", text(f, R.id.effectsvolumevalue));

        SharedPreferences prefs = f.getSharedPreferences("StoredInfo", 0);
        assertEquals(80, prefs.getInt("musicvolume", -1));
        assertEquals(90, prefs.getInt("effectsvolume", -1));
        assertFalse(prefs.getBoolean("music", true));
        assertFalse(prefs.getBoolean("effects", true));
        assertFalse(prefs.getBoolean("notificationchallenges", true));
        assertTrue(prefs.getBoolean("notificationpoints", false));
        assertEquals("false", new FileStore().getValue(f, "music"));

        MusicPlayer player = StartScreen.soundManager;
        assertEquals(80, player.musicVolume);
        assertEquals(90, player.soundVolume);
        assertFalse(player.musicEnabled);
        assertFalse(player.soundEnabled);
    }

    /**
     * Job 6: an account the server no longer knows fails authentication five times; the form then
     * calls AppRestarter, which schedules StartScreen's relaunch and ends the process (the exit is
     * refused here so the test JVM lives on).
     */
    @Test
    public void restartAfterFailedAuthentications() throws Exception {
        StartScreenTest.launch();
        Context app = RuntimeEnvironment.getApplication();
        // An id and key the server doesn't know, so every authentication with them fails.
        new FileStore().setStoredValue(app, "userid", "987654321");
        new FileStore().setStoredValue(app, "userkey", Hasher.hash("gone"));
        RequestForm f = open("REGISTER");
        fill(f, "gone12345", "secret99", "gone@mail.test");

        ExitRefused exits = new ExitRefused();
        System.setSecurityManager(exits);
        try {
            TestSupport.tap(f.findViewById(R.id.requestform_button_next));
            // The form retries the failing authentication until it gives up; the exit AppRestarter
            // then calls is recorded by checkExit.
            assertTrue(TestSupport.waitFor(() -> exits.status != null, 20000));
        } finally {
            // This restores normal exits and clears the static flag whatever the outcome, so
            // neither carries into the next test.
            System.setSecurityManager(null);
            StartScreen.ready = false;
        }
        assertEquals(Integer.valueOf(0), exits.status);
        assertEquals(5, f.connection.requestRetries);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // RTC schedules by wall-clock time and doesn't wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StartScreen.class.getName(), relaunch.getComponent().getClassName());
    }

    /** Refuses System.exit (recording its status) and allows everything else. */
    static final class ExitRefused extends SecurityManager {
        /**
         * This is volatile because the exit may be attempted on a thread other than the test
         * thread that polls this field.
         */
        volatile Integer status;

        @Override
        public void checkExit(int code) {
            status = code;
            // Throwing is what stops the exit; the caller of System.exit gets the
            // SecurityException instead.
            throw new SecurityException("exit(" + code + ") refused under test");
        }

        /**
         * These empty overrides allow every other permission; otherwise the installed manager
         * would check them against the security policy.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
