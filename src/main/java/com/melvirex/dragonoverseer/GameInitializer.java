/*
 * Fills the static fields of StartScreen from an Activity so the game has shared settings, media
 * and screen data. When newGame is true it first resets game defaults, creates empty storage
 * arrays, loads texts, obtains an MD5 digest and starts background music. Every call then rebuilds
 * the log buffer and refreshes the package name, screen size, density, resources, random source
 * and fonts, then returns true.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class GameInitializer {

    public static boolean init(Activity activity, boolean newGame) {

        if (newGame) {

            StartScreen.isLandscape = true;
            StartScreen.pendingTasks = 0;
            StartScreen.bitmaps = new Bitmap[10];
            // Both counters start at 500 but are overwritten by the real display size further down
            // in this same call.
            StartScreen.widthCounter = new SecureVariable(500);
            StartScreen.heightCounter = new SecureVariable(500);
            StartScreen.requestDelay = 1.0f;
            StartScreen.createDragonRequestCode = 1;
            StartScreen.requestCodeHome = 2;
            StartScreen.requestCode = 1;
            StartScreen.dragonType = 1;
            StartScreen.ready = false;
            StartScreen.retryCount = 0;
            StartScreen.dragonColors = new int[3][5];
            StartScreen.dragonStats = new float[21];

            StartScreen.stringArrayCache = new DragonTexts().texts;

            // If MD5 is unavailable the trace is printed and md5Digest keeps whatever value it had
            // before.
            try { StartScreen.md5Digest = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) { e.printStackTrace();  }

            StartScreen.soundManager = new MusicPlayer(activity);
            StartScreen.soundManager.enable();
            StartScreen.soundManager.play("music", "newskill", 0.001f, 0.9f, true, 0);
            StartScreen.soundManager.start();

        }

        // Replaced on every call, so any earlier log text is discarded.
        StartScreen.logBuilder = new StringBuilder();

        StartScreen.packageName = activity.getApplicationContext().getPackageName();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        StartScreen.screenWidth = size.x;
        StartScreen.screenHeight = size.y;
        // A call with newGame false relies on an earlier newGame call having created these
        // counters.
        StartScreen.widthCounter.setInt(size.x);
        StartScreen.heightCounter.setInt(size.y);

        StartScreen.appResources = activity.getResources();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        StartScreen.screenDensityDpi = metrics.densityDpi;
        StartScreen.scaledDensity = metrics.scaledDensity;
        StartScreen.random = new Random();
        // Font files are read from the app's assets folder on every call.
        StartScreen.fontPrimitive = Typeface.createFromAsset(activity.getAssets(), "font/primitive.ttf");
        StartScreen.fontSemibold = Typeface.createFromAsset(activity.getAssets(), "font/crimson_semibold.ttf");
        StartScreen.fontBold = Typeface.createFromAsset(activity.getAssets(), "font/crimson_bold.ttf");

        return true;

    }
}
