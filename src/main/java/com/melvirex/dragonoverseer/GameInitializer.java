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

/**
 * Sets the shared StartScreen state from the activity. Defaults, sound and MD5 are set up only for
 * a new game, while display size, resources, fonts and the random source are refreshed on every
 * call.
 */
public class GameInitializer {

    public static boolean init(Activity activity, boolean newGame) {

        if (newGame) {

            StartScreen.landscape = true;
            StartScreen.pendingCount = 0;
            StartScreen.bitmaps = new Bitmap[10];
            StartScreen.widthTracker = new SecureVariable(500);
            StartScreen.heightTracker = new SecureVariable(500);
            StartScreen.scale = 1.0f;
            StartScreen.requestCreateDragon = 1;
            StartScreen.requestHome = 2;
            StartScreen.defaultSetting = 1;
            StartScreen.serverMode = 1;
            StartScreen.ready = false;
            StartScreen.frameCount = 0;
            StartScreen.patternSkinValues = new int[3][5];
            StartScreen.colorValues = new float[21];

            StartScreen.stringArrayMap = new InfoTexts().texts;

            // If MD5 is unavailable, md5Digest keeps its previous value and only a stack trace is
            // printed.
            try { StartScreen.md5Digest = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) { e.printStackTrace();  }

            StartScreen.soundPlayer = new SoundPlayer2(activity);
            StartScreen.soundPlayer.initialize();
            StartScreen.soundPlayer.play("music", "newskill", 0.001f, 0.9f, true, 0);
            StartScreen.soundPlayer.start();

        }

        // The log buffer is replaced on every call, so earlier content is lost.
        StartScreen.logBuilder = new StringBuilder();

        StartScreen.packageName = activity.getApplicationContext().getPackageName();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        StartScreen.screenWidth = size.x;
        StartScreen.screenHeight = size.y;
        // widthTracker and heightTracker are created only in the newGame branch, so this relies on
        // an earlier call with newGame true.
        StartScreen.widthTracker.setIntValue(size.x);
        StartScreen.heightTracker.setIntValue(size.y);

        StartScreen.appResources = activity.getResources();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        StartScreen.densityDpi = metrics.densityDpi;
        StartScreen.scaledDensity = metrics.scaledDensity;
        StartScreen.random = new Random();
        StartScreen.primitiveFont = Typeface.createFromAsset(activity.getAssets(), "font/primitive.ttf");
        StartScreen.semiboldFont = Typeface.createFromAsset(activity.getAssets(), "font/crimson_semibold.ttf");
        StartScreen.boldFont = Typeface.createFromAsset(activity.getAssets(), "font/crimson_bold.ttf");

        // Always returns true.
        return true;

    }
}
