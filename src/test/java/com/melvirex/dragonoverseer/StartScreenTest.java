package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import com.melvirex.dragonoverseer.full.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start screen against the stand-in server: launch, log in, challenge notices. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /** Launches StartScreen as the host does and waits until it offers Create dragon and Login. */
    static ActivityController<StartScreen> launch() throws Exception {
        TestSupport.server();
        ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup();
        start.windowFocusChanged(true);
        StartScreen s = start.get();
        assertTrue(TestSupport.waitFor(() -> s.findViewById(R.id.startscreen_button_login).isShown(), 10000));
        return start;
    }

    /**
     * Launches, taps Create dragon and answers it as the creation screens do; returns the start
     * Intent it starts HomeDefault with (the new account's credentials are stored).
     */
    static Intent createDragon() throws Exception {
        ActivityController<StartScreen> start = launch();
        StartScreen s = start.get();
        TestSupport.tap(s.findViewById(R.id.startscreen_button_createdragon));
        Intent create = shadowOf(s).getNextStartedActivity();
        assertEquals(CreateRace.class.getName(), create.getComponent().getClassName());
        shadowOf(s).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
        start.windowFocusChanged(true);
        assertTrue(TestSupport.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null, 15000));
        Intent home = shadowOf(s).getNextStartedActivity();
        assertEquals(HomeDefault.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /** A new install: the stored account is gone. */
    static void forgetAccount() {
        RuntimeEnvironment.getApplication().deleteFile("userData.txt");
    }

    /** Job 1: the start screen connects and, on status 0, offers Create dragon and Login. */
    @Test
    public void launchOffersCreateAndLogin() throws Exception {
        StartScreen s = launch().get();
        assertEquals("0", s.networkClient.dragonIdString);
        assertTrue(s.findViewById(R.id.startscreen_button_createdragon).isShown());
        assertFalse(s.findViewById(R.id.poorconnection).isShown());
    }

    /** Job 3: a wrong password shows the wrong-credentials text; the right one syncs and opens HomeDefault. */
    @Test
    public void loginWithRegisteredAccount() throws Exception {
        String user = "log" + System.nanoTime() % 100000000L;
        createDragon();
        RequestFormTest.register(user, "secret99", user + "@mail.test");
        String userId = new FileStore().getValue(RuntimeEnvironment.getApplication(), "userid");
        forgetAccount();

        StartScreen s = launch().get();
        TestSupport.tap(s.findViewById(R.id.startscreen_button_login));
        assertTrue(s.findViewById(R.id.startscreen_button_executelogin).isShown());
        ((TextView) s.findViewById(R.id.insertedusername)).setText(user);
        ((TextView) s.findViewById(R.id.insertedpassword)).setText("wrong99");
        TestSupport.tap(s.findViewById(R.id.startscreen_button_executelogin));
        assertTrue(TestSupport.waitFor(() -> s.findViewById(R.id.wrongcredentials).isShown(), 10000));
        assertEquals(null, shadowOf(s).peekNextStartedActivity());

        ((TextView) s.findViewById(R.id.insertedpassword)).setText("secret99");
        TestSupport.tap(s.findViewById(R.id.startscreen_button_executelogin));
        assertTrue(TestSupport.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null, 15000));
        assertEquals(HomeDefault.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals(userId, new FileStore().getValue(s, "userid"));
        assertEquals("true", new FileStore().getValue(s, "successfullycreated"));
    }

    /**
     * Job 5: another account's arena search challenges this one; this account's _pvpmonitor poll
     * then posts "You are Challenged!", and posts nothing once "notificationchallenges" is off.
     */
    @Test
    public void challengeNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FileStore store = new FileStore();
        String[] keys = {"userid", "userkey", "requestnumber"};
        // Both dragons get stats no other test's dragon has, so the arena search finds this one.
        float[] before = StartScreen.dragonStats;
        StartScreen.dragonStats = new float[21];
        java.util.Arrays.fill(StartScreen.dragonStats, 1234.5f);
        try {
            createDragon();
            String[] challenger = new String[3];
            for (int i = 0; i < 3; i++) challenger[i] = store.getValue(app, keys[i]);
            forgetAccount();
            createDragon();
            String[] challenged = new String[3];
            for (int i = 0; i < 3; i++) challenged[i] = store.getValue(app, keys[i]);

            for (int i = 0; i < 3; i++) store.setStoredValue(app, keys[i], challenger[i]);
            ServerConnection other = connection(app);
            other.addArena(0, 0, 1, "");
            send(other);
            assertEquals("opponentchallenged", other.arenaResult);

            for (int i = 0; i < 3; i++) store.setStoredValue(app, keys[i], challenged[i]);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            ServerConnection own = connection(app);
            own.addGameLog();
            send(own);
            assertTrue(own.pvpMonitorResult.contains("_CHALLENGED"));
            List<Notification> posted = shadowOf(nm).getAllNotifications();
            assertEquals(1, posted.size());
            assertEquals("You are Challenged!", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("challenges", posted.get(0).getChannelId());

            nm.cancelAll();
            app.getSharedPreferences("StoredInfo", 0).edit().putBoolean("notificationchallenges", false).commit();
            own.resetRequest("Request");
            own.addGameLog();
            send(own);
            assertTrue(own.pvpMonitorResult.contains("_CHALLENGED"));
            assertEquals(0, shadowOf(nm).getAllNotifications().size());
        } finally {
            StartScreen.dragonStats = before;
        }
    }

    private static final List<String> replies = new ArrayList<>();

    /** A running connection whose replies the test collects, with a fresh "Request". */
    private static ServerConnection connection(Context context) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.getData().getString("trigger"));
            }
        };
        ServerConnection c = new ServerConnection(context, handler);
        c.start();
        c.resume();
        c.flagRequest();
        c.resetRequest("Request");
        return c;
    }

    /** Sends the request and waits for its final reply. */
    private static void send(ServerConnection c) throws InterruptedException {
        replies.clear();
        c.queueRequest();
        assertTrue(TestSupport.waitFor(() -> replies.stream().anyMatch(r -> !r.startsWith("_ONGOING")), 15000));
        assertFalse(String.valueOf(replies), replies.stream().anyMatch(r -> r.startsWith("FAIL")));
        c.setPending(false);
    }
}
