/*
 * Sets up the app's shared static state on StartScreen and copies the bundled game data into the
 * "StoredInfo" preferences. Counters, buffers, request codes, the MD5 digest and the music player
 * are created only when firstRun is true, so later calls keep their values. Every call re-reads
 * the display size and density, replaces the log builder, Random and the three fonts, and rewrites
 * the preferences from assets/gamedata.properties. Each call writes into the width and height
 * SecureVariable objects made in the first-run block.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Random;

/**
 * Fills StartScreen's static fields from the given activity, and the game data into StoredInfo.
 */
public class AppInitializer{
	// One-time state is set only when firstRun is true; screen metrics and fonts are refreshed on every call
	public static boolean initialize(Activity activity, boolean firstRun){  
		if(firstRun){
			StartScreen.isLandscape = true;
			StartScreen.pendingTasks = 0;
			StartScreen.activeRequests = 0;
			StartScreen.bitmaps = new Bitmap[10];
			// The width and height counters start at 500, but the same call overwrites them
			// further down with the real screen size.
			StartScreen.widthCounter = new SecureVariable(500);
			StartScreen.heightCounter = new SecureVariable(500);
			StartScreen.resumed = true;
			StartScreen.counterM = new SecureVariable(0);
			StartScreen.counterN = new SecureVariable(0);
			StartScreen.counterO = new SecureVariable(0);
			StartScreen.counterP = new SecureVariable(0);
			StartScreen.requestSent = new boolean[20];
			StartScreen.requestDelay = 1.0f;
			StartScreen.createDragonRequestCode = 1;
			StartScreen.requestCodeHome = 2;
			StartScreen.requestCode = 1;
			StartScreen.dragonType = 1;
			StartScreen.sentinelValue = -100;
			StartScreen.ready = false;
			StartScreen.retryCount = 0;
			StartScreen.dragonColors = new int[3][5];
			StartScreen.dragonStats = new float[21];
			StartScreen.unusedFlags = new boolean[8];
			StartScreen.stringArrayCache = new DragonTexts().texts;

		try {
			// If MD5 is unavailable, the stack trace is printed, md5Digest keeps its previous
			// value and setup carries on.
			StartScreen.md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}

			// The player is built from the activity and started, and only then asked to play and
			// update, in that order.
			StartScreen.soundManager = new MusicPlayer(activity);
			StartScreen.soundManager.start();
			StartScreen.soundManager.play("music", "newskill", 0.001f, 0.9f, true, 0);
			StartScreen.soundManager.requestUpdate();

		}
		// A fresh builder on each call throws away any text logged before.
		StartScreen.logBuilder = new StringBuilder();
        StartScreen.packageName = activity.getApplicationContext().getPackageName();
		Display screenDisplay = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize fills the Point with the display width and height in pixels, which go both to
		// StartScreen and into the counters.
		screenDisplay.getSize(size);
		StartScreen.screenWidth = size.x;
		StartScreen.screenHeight = size.y;
		StartScreen.widthCounter.setInt(StartScreen.screenWidth);
		StartScreen.heightCounter.setInt(StartScreen.screenHeight);
		StartScreen.appResources = activity.getResources();

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		StartScreen.screenDensityDpi = metrics.densityDpi;
		StartScreen.densityCounter.setInt(StartScreen.screenDensityDpi);
		StartScreen.scaledDensity = metrics.scaledDensity;
		StartScreen.random = new Random();
		StartScreen.fontPrimitive = Typeface.createFromAsset(activity.getAssets(), "font/primitive.ttf");
		StartScreen.fontSemibold = Typeface.createFromAsset(activity.getAssets(), "font/crimson_semibold.ttf");
		StartScreen.fontBold = Typeface.createFromAsset(activity.getAssets(), "font/crimson_bold.ttf");

		// The foods' and effects' names, stats and images (assets/gamedata.properties) go into StoredInfo,
		// where the screens read them; "dur" entries are read as floats.
		Properties gameData = new Properties();
		// try-with-resources closes the stream; if reading fails, gameData holds only what was
		// loaded, and the loop below stores just those keys.
		try (InputStream gameDataStream = activity.getAssets().open("gamedata.properties")) {
			gameData.load(gameDataStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences.Editor editor = activity.getSharedPreferences("StoredInfo", 0).edit();
		for (String key : gameData.stringPropertyNames()) {
			// For example, effect3dur=2.5 is stored as the float 2.5, while every other key keeps
			// its text; a "dur" value that is not a number throws NumberFormatException out of
			// this method.
			if (key.endsWith("dur")) editor.putFloat(key, Float.parseFloat(gameData.getProperty(key)));
			else editor.putString(key, gameData.getProperty(key));
		}
		// commit writes synchronously, so every entry is saved before the method returns true.
		editor.commit();

		 return true;
	}

}
