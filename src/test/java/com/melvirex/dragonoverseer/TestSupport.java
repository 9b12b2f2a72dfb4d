package com.melvirex.dragonoverseer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.melvirex.dragonoverseer.stub.GameServerStub;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the stand-in server on loopback, waiting on the app's threads, taps. */
final class TestSupport {

    static final int PORT = 60172;
    private static GameServerStub server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in server once per test JVM and points the client at it: on this machine's
     * loopback address, or on the one the "stub.host" property names (runs side by side).
     */
    static synchronized GameServerStub server() throws Exception {
        String host = System.getProperty("stub.host", "127.0.0.1");
        if (server == null) {
            server = GameServerStub.start(InetAddress.getByName(host), PORT);
        }
        host(host);
        return server;
    }

    /**
     * What the host gives the app: every sound it loads plays as a one-second clip (Robolectric
     * has no media decoder), and the "serverhost" setting points the client at the given host.
     */
    static void host(String serverHost) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RuntimeEnvironment.getApplication().getSharedPreferences("StoredInfo", 0).edit()
                .putString("serverhost", serverHost).commit();
    }

    /**
     * Lets the app's threads run and the main looper handle what they posted, until done; the
     * fake clock moves on with real time, 50 ms a step.
     */
    static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Runs the app's threads and the main looper for a while. */
    static void run(long millis) throws InterruptedException {
        waitFor(() -> false, millis);
    }

    /** A finger down and up at (x, y) in the view's own coordinates. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
        down.recycle();
        up.recycle();
    }

    /** A tap at the view's centre. */
    static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }
}
