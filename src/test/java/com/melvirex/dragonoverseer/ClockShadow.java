package com.melvirex.dragonoverseer;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock: under Robolectric SystemClock.sleep only moves the fake clock, so the game's
 * render loops, timers and network thread would spin and race the clock ahead. Named in
 * robolectric.properties, this makes their sleeps real; the tests move the fake clock in step
 * with real time (TestSupport.waitFor).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ClockShadow extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
