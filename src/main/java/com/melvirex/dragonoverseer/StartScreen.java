/*
 * Launch screen that loads the shared static state (screen size, density, fonts, digest, sound
 * player), then opens a ServerConnection whose replies come back as messages to StartScreenHandler
 * on the UI thread. The first window focus after onResume sends one of two batches: a login-flag
 * request that looks up the user's dragon, or, after CreateRace returns "dragon_created", the new
 * dragon's creation data. handleMessage branches on the reply's "trigger" text. It retries with
 * delays, shows the login or create controls, or runs sync and starts HomeDefault once the data
 * download succeeds. ButtonTouchListener handles every button and ignores input until the first
 * request is out, the menu is showing and no login is waiting.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Random;

/**
 * The static fields below are assigned here and are public, so other screens can read them after
 * the first focus pass.
 */
public class StartScreen extends Activity
{
    /**
     * Null until the first onWindowFocusChanged setup pass assigns it.
     */
    public static Resources appResources;
    public static Random random;
    public static MusicPlayer soundManager;
    public static HashMap<String, String[]> stringArrayCache;
    public static StringBuilder logBuilder;
    public static int screenHeight, screenWidth;
    /**
     * Declared volatile because it is shared state that a thread other than the UI thread may
     * touch.
     */
    public static volatile int pendingTasks = 0;
    public static MessageDigest md5Digest;
    public static Bitmap cachedBitmap;
    public static int screenDensityDpi;
    public static float scaledDensity;
    public static Typeface fontBold, fontPrimitive, fontSemibold;
    static boolean isLandscape = true;
    public static String packageName;
    public static volatile boolean[] unusedFlags = new boolean[8];
    public static volatile int activeRequests = 0;
    public static boolean openingCreateScreen = false;
    public static Bitmap[] bitmaps = new Bitmap[7];
    /**
     * Both counters start at 500 and are overwritten with the real screen width and height during
     * the first focus pass.
     */
    public static SecureVariable widthCounter = new SecureVariable(500);
    public static SecureVariable heightCounter = new SecureVariable(500);
    public static SecureVariable counterM = new SecureVariable(0);
    public static SecureVariable counterN = new SecureVariable(0);
    public static SecureVariable counterO = new SecureVariable(0);
    public static SecureVariable counterP = new SecureVariable(0);
    public static SecureVariable counterQ = new SecureVariable(0);
    public static boolean addressResolved = false;
    public static InetAddress serverAddress = null;
    public static float requestDelay = 1.0f;
    /**
     * Holds the screen densityDpi after the first focus pass; it is 0 until then.
     */
    public static SecureVariable densityCounter = new SecureVariable(0);
    /**
     * Code 1 marks CreateRace and code 2 marks HomeDefault; onActivityResult compares the returned
     * code against these two.
     */
    public static int createDragonRequestCode = 1;
    public static int requestCodeHome = 2;
    public static int requestCode = 1;
    /**
     * Sent as the race by requestDragonData.
     */
    public static int dragonType = 1;
    public static boolean ready = false;
    /**
     * Twenty flags read by sync: each false entry at 0–12 and 14–16 makes sync add the matching
     * query to the batch. After a successful download the handler replaces the array with a fresh
     * all-false one.
     */
    public static volatile boolean[] requestSent = new boolean[20];
    public static volatile boolean requestBusy = false;
    /** While true, AnimatedSprite skips layer 3 of a "hex" sprite. */
    public static boolean firstLaunchPending = false;
    /** Set by AppInitializer on a first run. */
    public static boolean resumed = false;
    public static int sentinelValue = -100;
    public static int retryCount = 0;
    /**
     * Three rows of five ints, filled by loadDragonColors and sent whole through setAppearance.
     */
    public static int[][] dragonColors = new int[3][5];
    /**
     * Twenty-one floats sent as they are by requestDragonData through addStats.
     */
    public static float[] dragonStats = new float[21];
    /**
     * Made when the activity is constructed, so it is bound to the UI thread's looper, and network
     * replies are delivered there.
     */
    private final Handler mHandler = new StartScreenHandler(this);
    ServerConnection networkClient;
    RotateAnimation rotateAnimation;
    /**
     * Passed unchanged to putLoginFlag and addCreateDragon in every login, retry and creation
     * batch.
     */
    int loginFlag = 38;
    /**
     * Guards the one-time setup in onWindowFocusChanged and gates all button input.
     * onActivityResult sets it back to false so the next focus runs setup again.
     */
    Boolean hasSentInitialRequest = false;
    public boolean isFirstLogin = true;
    /**
     * showMainMenu is true only between onResume and onPause or gotoActivity. pauseHandled blocks
     * touches while a login or a screen change is in progress, and every handler message clears
     * it.
     */
    boolean showMainMenu = false, pauseHandled = false, dragonCreated = false;
    /**
     * When registered is true, the handler stores the typed email after a login succeeds. isAlpha
     * starts false, so the alpha-code controls appear only after something sets it to true.
     */
    boolean registered = false, isAlpha = false;
    /**
     * Default name sent in the creation batch.
     */
    String dragonName = "Volroth";
    /**
     * ncAlpha holds the typed alpha code that the handler checks. ncEmail is what gets saved as
     * "email" after a registered login.
     */
    String ncAlpha = "", ncEmail = "NONE";

    /**
     * Builds a "Request" batch whose command is trigger, with the data queries still outstanding
     * plus any stored pending purchases. The caller queues or delays it afterwards. The handler
     * tells the two variants apart by whether the trigger contains "_firstLogin".
     */
    private void sync(String trigger)
    {
        // Resetting first drops whatever an earlier batch put into the request, so this batch
        // holds only what is added below.
        networkClient.resetRequest("Request");
        networkClient.addCommand(trigger);

        // Each flag index maps to one query. A flag that is still false means that data has not
        // been fetched yet.
        if (!requestSent[0]) networkClient.addExpQuery();
        if (!requestSent[1]) networkClient.addInventorySlotsQuery();
        if (!requestSent[2]) networkClient.addPageNamesQuery();
        if (!requestSent[3]) networkClient.addItemNotesQuery();
        if (!requestSent[4]) networkClient.addLevelQuery();
        if (!requestSent[5]) networkClient.addMaturityQuery();
        if (!requestSent[6]) networkClient.addBattleIdQuery();
        if (!requestSent[7]) networkClient.addMoodQuery();
        if (!requestSent[8]) networkClient.addNameQuery();

        if (!requestSent[9]) networkClient.requestPoints();
        if (!requestSent[10]) networkClient.addStatsQuery();
        if (!requestSent[11]) networkClient.addScoresQuery();

        if (!requestSent[12]) networkClient.addAppearanceQuery();
        // The race query is added on every sync; flag index 13 is never checked here.
        networkClient.addRaceQuery();
        if (!requestSent[14]) networkClient.addPayablesQuery();
        if (!requestSent[15]) networkClient.addActiveEffects();

        // The stored game manual version goes with the manual query.
        FileStore prefs = new FileStore();

        if (!requestSent[16]) networkClient.addGameManual(prefs.getValue(this, "gamemanualversion"));

        // Counts the leading purchase ids up to the first empty one. For example, the ids
        // {"a","b","",…} give a count of 2.
        String[] temp_tags = ColorTable.getPurchaseIds();
        int pendingPurchasesCount = 0;
        for (int i = 0; i < temp_tags.length; ++i)
        {
            // An empty id marks the end of the list. A null id becomes "null" through
            // String.valueOf, so it still counts as an entry.
            if (String.valueOf(temp_tags[i]).equals("")) break;
            else ++pendingPurchasesCount;
        }

        // Every slot starts as "" so that unfilled positions send empty strings instead of null.
        String[] tempPurchaseStrings = new String[pendingPurchasesCount];
        for (int j = 0; j < tempPurchaseStrings.length; ++j) tempPurchaseStrings[j] = "";
        boolean purchasesWaiting = false;

        // This loop stops at the same first empty id as the counting loop, so ct always stays
        // below the array length.
        for (int ct = 0; ct < temp_tags.length; ++ct)
        {
            if (String.valueOf(temp_tags[ct]).equals("")) break;
            else
            {
                String temp = prefs.getValueFromFile(this, String.valueOf(temp_tags[ct]), "pendingpurchases.txt");
                // A stored value of "" or "0" means nothing is pending for that id. For example,
                // stored values "3" and "0" for ids a and b give the array {"3",""}.
                if (!String.valueOf(temp).equals("") && !String.valueOf(temp).equals("0"))
                {
                    tempPurchaseStrings[ct] = temp;
                    purchasesWaiting = true;
                }
            }
        }
        // The purchases are added only if at least one id had a pending value.
        if (purchasesWaiting) networkClient.addPurchase(tempPurchaseStrings);
    }

    /**
     * Builds a "Dragon" batch holding everything the server needs to create a dragon. It is called
     * on the first focus after creation and again on each retry of a generic "newdragon" failure.
     */
    private void requestDragonData(String trigger)
    {
        networkClient.resetRequest("Dragon");
        networkClient.addCommand(trigger);
        networkClient.addCreateDragon(loginFlag);
        networkClient.addUpdateName(dragonName);
        networkClient.addUpdateRace(dragonType);
        networkClient.setAppearance(dragonColors);
        networkClient.addStats(dragonStats);
    }

    // Rows 0 and 1 hold the stored pattern and skin settings, row 2 is cleared
    private void loadDragonColors()
    {
        // Mode 0 is the private mode. A missing key falls back to type 1 with zero adjustments.
        SharedPreferences sharedPreferences = getSharedPreferences("StoredInfo", 0);
        dragonColors[0][0] = sharedPreferences.getInt("patterntype", 1);
        dragonColors[0][1] = sharedPreferences.getInt("patterncolorbri", 0);
        dragonColors[0][2] = sharedPreferences.getInt("patterncolorcon", 0);
        dragonColors[0][3] = sharedPreferences.getInt("patterncolorsat", 0);
        dragonColors[0][4] = sharedPreferences.getInt("patterncolorhue", 0);
        dragonColors[1][0] = sharedPreferences.getInt("skintype", 1);
        dragonColors[1][1] = sharedPreferences.getInt("skincolorbri", 0);
        dragonColors[1][2] = sharedPreferences.getInt("skincolorcon", 0);
        dragonColors[1][3] = sharedPreferences.getInt("skincolorsat", 0);
        dragonColors[1][4] = sharedPreferences.getInt("skincolorhue", 0);
        dragonColors[2][0] = 0;
        dragonColors[2][1] = 0;
        dragonColors[2][2] = 0;
        dragonColors[2][3] = 0;
        dragonColors[2][4] = 0;
    }

    /**
     * Leaves this screen for cls. It blocks input, stops the menu and the network client, and
     * waits for traffic to settle. When the target is the home screen, it also frees this screen's
     * images before starting cls for a result.
     */
    protected void gotoActivity(Class<?> cls, int requestCode, String parent)
    {
        Log.v("startscreen", "startscreen gotoActivity");

        // Setting this blocks further button presses until a handler message or onActivityResult
        // clears it.
        pauseHandled = true;
        showMainMenu = false;
        // Drops any queued message with what == 1 so that it is not handled after the screen
        // changes.
        mHandler.removeMessages(1);

        networkClient.suspend();
        if (networkClient != null)
        {
            // Wait up to one second for pending network traffic
            int nc_wait_time = 1000;
            // Polls every 10 ms while either the client or its channel reports running. It gives
            // up after 100 polls, which is one second.
            while ((networkClient.running || networkClient.channel.running) && nc_wait_time > 0)
            {
                SystemClock.sleep(10);
                nc_wait_time -= 10;
            }
        }

        // Only the home transition frees these images. Each bitmap is recycled, then its view is
        // removed, so no view is left drawing a recycled bitmap.
        if (requestCode == requestCodeHome)
        {
            findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.GONE);
            findViewById(R.id.startscreenloadingicon).clearAnimation();

            ((BitmapDrawable) ((ImageView) findViewById(R.id.startscreen_button_betacode)).getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) ((ImageView) findViewById(R.id.startscreen_button_createdragon)).getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) ((ImageView) findViewById(R.id.startscreen_button_executelogin)).getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) ((ImageView) findViewById(R.id.startscreen_button_login)).getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) ((ImageView) findViewById(R.id.startscreenbackground)).getDrawable()).getBitmap().recycle();
            ((BitmapDrawable) ((ImageView) findViewById(R.id.startscreenloadingicon)).getDrawable()).getBitmap().recycle();

            ((ViewGroup) findViewById(R.id.startscreen_button_betacode).getParent()).removeView(findViewById(R.id.startscreen_button_betacode));
            ((ViewGroup) findViewById(R.id.startscreen_button_createdragon).getParent()).removeView(findViewById(R.id.startscreen_button_createdragon));
            ((ViewGroup) findViewById(R.id.startscreen_button_executelogin).getParent()).removeView(findViewById(R.id.startscreen_button_executelogin));
            ((ViewGroup) findViewById(R.id.startscreen_button_login).getParent()).removeView(findViewById(R.id.startscreen_button_login));
            ((ViewGroup) findViewById(R.id.startscreenbackground).getParent()).removeView(findViewById(R.id.startscreenbackground));
            ((ViewGroup) findViewById(R.id.startscreenloadingicon).getParent()).removeView(findViewById(R.id.startscreenloadingicon));
        }

        Intent intent = new Intent(this, cls);
        intent.putExtra("parent", "DragonCreation");
        // The retry count restarts at zero for the next screen's requests; the handler allows
        // retries only while it is below 5.
        if (networkClient != null) networkClient.requestRetries = 0;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only RESULT_OK results are handled. A missing "result" extra becomes "null" and counts as
     * not created. A cancelled creation leaves pauseHandled set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            // "dragon_created" marks the dragon as created and clears the initial-request guard,
            // so the next focus pass sends the creation batch instead of a login. Any other result
            // only turns button input back on.
            if (requestCode == createDragonRequestCode)
            {
                String result = String.valueOf(data.getStringExtra("result"));
                if (result.equals("dragon_created"))
                {
                    dragonCreated = true;
                    hasSentInitialRequest = false;
                    findViewById(R.id.creatingdragon).setVisibility(View.VISIBLE);
                    findViewById(R.id.startscreen_button_createdragon).setVisibility(View.INVISIBLE);
                    findViewById(R.id.startscreen_button_login).setVisibility(View.INVISIBLE);
                    findViewById(R.id.startscreen_button_betacode).setVisibility(View.INVISIBLE);
                    findViewById(R.id.insertbetacode).setVisibility(View.INVISIBLE);
                    findViewById(R.id.insertedbetacode).setVisibility(View.INVISIBLE);
                    onResume();
                }
                else pauseHandled = false;
            }

            // Returning from the home screen with OK calls onResume directly to restart the client
            // and the music.
            if (requestCode == requestCodeHome) onResume();
        }
    }

    /**
     * The body is empty and super is not called, so Back neither finishes nor leaves this screen.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape or portrait leave isLandscape unchanged.
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                isLandscape = true;
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                isLandscape = false;
                break;
        }
    }

    /**
     * Builds the layout, the spinner animation and the button listeners. The network and display
     * setup waits for the first window focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        // A repeat count of -1 is Animation.INFINITE, so one full turn per second continues until
        // clearAnimation is called.
        rotateAnimation.setRepeatCount(-1);

        // The spinner stays hidden until a request is in progress.
        findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);
        // Every button gets its own listener instance. The listener acts by the view's id, so one
        // class serves all of them.
        findViewById(R.id.startscreen_button_createdragon).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.startscreen_button_updategame).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.startscreen_button_login).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.startscreen_button_executelogin).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.startscreen_button_back).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.startscreen_button_betacode).setOnTouchListener(new ButtonTouchListener());

        // Replaces the shared log buffer with a new one on each creation.
        logBuilder = new StringBuilder();
        AppInitializer.initialize(this, false);
        StatTree.store(this);

        // After a recreation in landscape, the guard is cleared so that the focus pass runs setup
        // again.
        if (savedInstanceState != null)
            if (isLandscape) hasSentInitialRequest = false;
    }

    /**
     * Stops network traffic in two stages, waiting up to 500 ms after each one, so it can block
     * the UI thread for about one second. Then it fades the music out.
     */
    @Override
    protected void onPause()
    {
        // Hiding the menu makes the touch listener and onWindowFocusChanged ignore events while
        // paused.
        showMainMenu = false;
        // halt comes first and suspend second, and each is followed by its own wait for the
        // running flags to drop.
        if (networkClient != null) networkClient.halt();

        if (networkClient != null)
        {
            int nc_wait_time = 500;
            while ((networkClient.running || networkClient.channel.running) && nc_wait_time > 0)
            {
                SystemClock.sleep(10);
                nc_wait_time -= 10;
            }
        }

        if (networkClient != null) networkClient.suspend();

        if (networkClient != null)
        {
            int nc_wait_time = 500;
            while ((networkClient.running || networkClient.channel.running) && nc_wait_time > 0)
            {
                SystemClock.sleep(10);
                nc_wait_time -= 10;
            }
        }

        // Fades music to 0 instead of stopping it, so onResume can fade the same clip back in.
        if (soundManager != null) soundManager.fadeVolume("music", 3, 0, false);

        super.onPause();
    }

    /**
     * Restarts the network client and brings the music back before the window regains focus.
     */
    @Override
    protected void onResume()
    {
        Log.v("onResume", "Called!");
        super.onResume();

        if (networkClient != null) networkClient.resume();

        if (soundManager != null)
        {
            // If the clip is not playing it starts at volume 0.7; if it is still playing it fades
            // back up to 0.7.
            if (!soundManager.isPlayingClip("music", "battle_normal")) soundManager.play("music", "battle_normal", 3, 0.7f, false, 0);
            else soundManager.fadeVolume("music", 3, 0.7f, false);
        }

        // onResume runs before the window gains focus, so the first focus pass after launch sees
        // this as true and runs the setup.
        showMainMenu = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the full setup only when the menu is showing and the initial request has not been sent.
     * That happens on the first focus after launch and again after onActivityResult reports a
     * created dragon.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        Log.v("startscreen", "startscreen onWindowFocusChanged");
        if (showMainMenu && !hasSentInitialRequest)
        {
            Log.v("startscreen", "startscreen onWindowFocusChanged CREATION");

            try
            {
                // On failure the exception is printed and md5Digest keeps its previous value.
                md5Digest = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }

            // Creating a channel again with an existing id only updates its name and description,
            // so repeated setup passes are harmless to the channels.
            createChallengesChannel();
            createPointsChannel();

            packageName = getApplicationContext().getPackageName();

            // The width and height go both into the plain statics and into the counters.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            widthCounter.setInt(screenWidth);
            heightCounter.setInt(size.y);

            appResources = getResources();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            screenDensityDpi = metrics.densityDpi;
            densityCounter.setInt(screenDensityDpi);
            scaledDensity = metrics.scaledDensity;
            Log.v("scaledDensity:", String.valueOf(scaledDensity));

            // The sound player is built only on a pass without a created dragon. The creation pass
            // reuses the existing player so that the music continues.
            if (!dragonCreated)
            {
                soundManager = new MusicPlayer(this);
                soundManager.enable();
                soundManager.play("music", "newskill", 0.001f, 0.45f, false, 0);
            }

            // The shared random source is replaced on every setup pass.
            random = new Random();

            fontPrimitive = Typeface.createFromAsset(getAssets(), "font/primitive.ttf");
            fontSemibold = Typeface.createFromAsset(getAssets(), "font/crimson_semibold.ttf");
            fontBold = Typeface.createFromAsset(getAssets(), "font/crimson_bold.ttf");

            ((TextView) findViewById(R.id.creatingdragon)).setTypeface(fontPrimitive);
            ((TextView) findViewById(R.id.poorconnection)).setTypeface(fontSemibold);
            ((TextView) findViewById(R.id.connectionerror)).setTypeface(fontSemibold);
            ((TextView) findViewById(R.id.wrongcredentials)).setTypeface(fontSemibold);
            ((TextView) findViewById(R.id.creatingdragonfailed)).setTypeface(fontSemibold);
            ((TextView) findViewById(R.id.creatingdragonnoworlds)).setTypeface(fontSemibold);

            ((TextView) findViewById(R.id.insertusername)).setTypeface(fontSemibold);
            ((TextView) findViewById(R.id.insertpassword)).setTypeface(fontSemibold);

            ((EditText) findViewById(R.id.insertedusername)).setTypeface(fontSemibold);
            ((EditText) findViewById(R.id.insertedpassword)).setTypeface(fontSemibold);

            ((TextView) findViewById(R.id.loading)).setTypeface(fontSemibold);

            // Each setup pass makes a new connection bound to mHandler, so its replies arrive in
            // handleMessage on the UI thread.
            networkClient = new ServerConnection(this, mHandler);
            networkClient.start();
            networkClient.start();

            // A created dragon sends its stored colors and data as a "newdragon" batch and shows
            // the spinner while the server works.
            if (dragonCreated)
            {
                loadDragonColors();
                requestDragonData("newdragon");
                networkClient.queueRequest();

                findViewById(R.id.startscreenloadingicon).clearAnimation();
                findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
                findViewById(R.id.startscreenloadingicon).startAnimation(rotateAnimation);
            }
            else
            {
                // Otherwise a login-flag "Request" is sent to look up the dragon, the same batch
                // the _dragonid branch sends again on retry.
                FileStore prefs = new FileStore();
                // With no record of a successful creation, the stored user id goes back to "0".
                if (String.valueOf(prefs.getValue(this, "successfullycreated")).equals("")) prefs.setStoredValue(this, "userid", "0");
                networkClient.resetRequest("Request");
                networkClient.putLoginFlag(loginFlag);
                networkClient.queueRequest();
            }

            // Resumes the client and starts the sound player, then flags the queued request.
            if (networkClient != null) networkClient.resume();
            if (soundManager != null) soundManager.start();

            networkClient.flagRequest();
            soundManager.requestUpdate();
            // Setting the guard makes later focus changes skip this setup and turns on button
            // input.
            hasSentInitialRequest = true;
        }
    }

    /**
     * Handles every start-screen button and consumes every event it receives. It acts on release
     * inside the view, and only while the screen is ready and not already busy.
     */
    public class ButtonTouchListener implements View.OnTouchListener
    {
        /**
         * A tag of "-1" or "1" swaps the view to its pressed image on down and back on up. Any tag
         * must be a numeric string, because it is parsed with Integer.parseInt.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Before the first request is out, or while paused, every event is swallowed with no
            // effect.
            if (hasSentInitialRequest && showMainMenu)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !pauseHandled)
                {
                    if (v.getTag() != null)
                    {
                        switch (Integer.parseInt((String) v.getTag()))
                        {
                            case -1:
                                ((ImageView) v).setImageResource(R.drawable.sub_pressed);
                                break;
                            case 1:
                                ((ImageView) v).setImageResource(R.drawable.add_pressed);
                                break;
                        }
                    }
                    // Consuming the down event is needed so that this view keeps receiving the
                    // move and up events that follow.
                    return (true);
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE && !pauseHandled)
                    return (true);
                else if (event.getAction() == MotionEvent.ACTION_UP && !pauseHandled)
                {
                    // The image is restored on up, even when the release falls outside the view.
                    if (v.getTag() != null)
                    {
                        switch (Integer.parseInt((String) v.getTag()))
                        {
                            case -1:
                                ((ImageView) v).setImageResource(R.drawable.sub_default);
                                break;
                            case 1:
                                ((ImageView) v).setImageResource(R.drawable.add_default);
                                break;
                        }
                    }

                    // A release outside the view cancels the press. For example, with a view 200
                    // px wide, an up event at x = 210 returns without acting.
                    if ((event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()))
                        return (true);

                    // Cases that break fall through to queueRequest after the switch; every other
                    // case returns without sending anything.
                    switch (v.getId())
                    {
                        // Back returns from the login form to the main buttons and hides every
                        // error message.
                        case R.id.startscreen_button_back:
                            findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
                            findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);
                            findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);

                            findViewById(R.id.insertusername).setVisibility(View.INVISIBLE);
                            findViewById(R.id.insertedusername).setVisibility(View.INVISIBLE);

                            findViewById(R.id.insertpassword).setVisibility(View.INVISIBLE);
                            findViewById(R.id.insertedpassword).setVisibility(View.INVISIBLE);

                            findViewById(R.id.startscreen_button_executelogin).setVisibility(View.INVISIBLE);
                            findViewById(R.id.startscreen_button_back).setVisibility(View.INVISIBLE);

                            findViewById(R.id.creatingdragonfailed).setVisibility(View.INVISIBLE);
                            findViewById(R.id.wrongcredentials).setVisibility(View.GONE);
                            findViewById(R.id.connectionerror).setVisibility(View.GONE);
                            findViewById(R.id.poorconnection).setVisibility(View.GONE);
                            return (true);

                        // Opens CreateRace with code 1; its result comes back in onActivityResult.
                        case R.id.startscreen_button_createdragon:
                            if (!isAlpha)
                            {
                                gotoActivity(CreateRace.class, createDragonRequestCode, "create_dragon");
                                openingCreateScreen = true;
                            }
                            return (true);

                        // Swaps the main buttons for the username and password form.
                        case R.id.startscreen_button_login:
                            if (!isAlpha)
                            {
                                findViewById(R.id.startscreen_button_createdragon).setVisibility(View.INVISIBLE);
                                findViewById(R.id.startscreen_button_login).setVisibility(View.INVISIBLE);
                                findViewById(R.id.startscreenbackground).setVisibility(View.INVISIBLE);

                                findViewById(R.id.insertusername).setVisibility(View.VISIBLE);
                                findViewById(R.id.insertedusername).setVisibility(View.VISIBLE);

                                findViewById(R.id.insertpassword).setVisibility(View.VISIBLE);
                                findViewById(R.id.insertedpassword).setVisibility(View.VISIBLE);

                                findViewById(R.id.startscreen_button_executelogin).setVisibility(View.VISIBLE);
                                findViewById(R.id.startscreen_button_back).setVisibility(View.VISIBLE);
                            }
                            return (true);

                        // Opens the app's store listing and limits the intent to the store app's
                        // package.
                        case R.id.startscreen_button_updategame:
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melvirex.dragonoverseer.free"));
                            goToMarket.setPackage("com.android.vending");
                            startActivity(goToMarket);
                            return (true);

                        // Clears old error messages, checks the input, then sends a "Login" batch
                        // through the queueRequest after the switch.
                        case R.id.startscreen_button_executelogin:
                            Log.v("ExectingLogin", "ExecuteLogin??");

                            findViewById(R.id.creatingdragonfailed).setVisibility(View.INVISIBLE);
                            findViewById(R.id.wrongcredentials).setVisibility(View.GONE);
                            findViewById(R.id.connectionerror).setVisibility(View.GONE);
                            findViewById(R.id.poorconnection).setVisibility(View.GONE);

                            String tempUsername = ((TextView) findViewById(R.id.insertedusername)).getText().toString();
                            String tempPassword = ((TextView) findViewById(R.id.insertedpassword)).getText().toString();

                            // The press is ignored when the username is over 60 characters, the
                            // password is over 20, or another request is still pending.
                            if (String.valueOf(tempUsername).length() > 60 || String.valueOf(tempPassword).length() > 20 || networkClient.pendingRequest)
                                return (true);

                            if (!isAlpha)
                            {
                                // Input stays blocked until the handler receives the login reply.
                                pauseHandled = true;
                                // The typed username is used both as the connection's username and
                                // as the email saved later. The password goes into loginName.
                                networkClient.username = String.valueOf(tempUsername);
                                ncEmail = String.valueOf(tempUsername);
                                networkClient.loginName = String.valueOf(tempPassword);
                                Log.v("MailUsed:", String.valueOf(networkClient.username));

                                // Closes the soft keyboard for both fields before the request is
                                // sent.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(findViewById(R.id.insertedusername).getWindowToken(), 0);
                                imm.hideSoftInputFromWindow(findViewById(R.id.insertedpassword).getWindowToken(), 0);

                                // This makes the handler store the email after the login succeeds.
                                registered = true;
                                networkClient.resetRequest("Login");
                                networkClient.putLoginFlag(loginFlag);
                                break;
                            }
                            return (true);

                        // The code must be longer than 3 characters. The handler splits it at
                        // index 3, so a shorter code would make substring throw.
                        case R.id.startscreen_button_betacode:
                            ncAlpha = ((TextView) findViewById(R.id.insertedbetacode)).getText().toString();
                            if (String.valueOf(ncAlpha).length() > 3)
                            {
                                networkClient.resetRequest("Alpha");
                                networkClient.addCommand("_alphacode:" + ncAlpha);
                                break;
                            }
                            return (true);

                        // Any other view id does nothing.
                        default:
                            return (true);
                    }

                    // Reached only through the breaks above, that is, the login and alpha-code
                    // cases.
                    networkClient.queueRequest();
                    return (true);
                }
            }
            return (true);
        }
    }

    /**
     * Registers the high-importance "challenges" channel with lights and vibration turned on.
     * Nothing happens below API 26.
     */
    private void createChallengesChannel()
    {
        // NotificationChannel exists only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.notifcation_challenges_name);
            String description = getString(R.string.notifcation_challenges_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("challenges", name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.shouldVibrate();
            channel.shouldShowLights();

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Registers the "points" channel at default importance; lights and vibration are not changed
     * here.
     */
    private void createPointsChannel()
    {
        // NotificationChannel exists only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.notifcation_points);
            String description = getString(R.string.notifcation_points_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("points", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Static, and it holds the activity only through a WeakReference, so queued messages do not
     * keep a destroyed activity alive.
     */
    private static class StartScreenHandler extends Handler
    {
        private final WeakReference<StartScreen> mHostRef;

        public StartScreenHandler(StartScreen host)
        {
            // The no-argument Handler constructor binds to the calling thread's looper, which here
            // is the UI thread that builds the activity.
            super();
            mHostRef = new WeakReference<>(host);
        }

        /**
         * Handles one server reply, chosen by the text of its "trigger". Branches that start a
         * retry or a follow-up request return early and stay pending. Branches that reach the end
         * clear the pending state through setPending(false).
         */
        @Override
        public void handleMessage(Message msg)
        {
            StartScreen reporter = mHostRef.get();

            String temporary = msg.getData().getString("trigger");
            // Every reply, including a failure, turns button input back on.
            reporter.pauseHandled = false;

            // The branches are tested in order with contains: "_alphaaccess", then "_dragonid",
            // then "newdragon", then "sharedprefsDL". A trigger that matches none returns without
            // clearing the pending state.
            if (temporary.contains("_alphaaccess"))
            {
                String accessCode = reporter.networkClient.authResult;
                // The expected value is the hash of the typed code with a fixed marker inserted
                // after its third character. For example, "abcd12" is hashed as "abc" + marker +
                // "d12".
                String accessCodeHashed = Hasher.hash(reporter.ncAlpha.substring(0, 3) + "PRE.alpha" + reporter.ncAlpha.substring(3));
                // A match clears the alpha gate and hides its controls. A plain
                // "AUTHENTICATION_FAILED" ends the attempt. Any other reply sends the code again
                // after a 2.0 delay.
                if (String.valueOf(accessCode).equals(accessCodeHashed))
                {
                    reporter.isAlpha = false;
                    reporter.findViewById(R.id.startscreen_button_betacode).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.insertbetacode).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.insertedbetacode).setVisibility(View.INVISIBLE);
                }
                else if (!String.valueOf(accessCode).equals("AUTHENTICATION_FAILED"))
                {
                    reporter.networkClient.resetRequest("Alpha");
                    reporter.networkClient.addCommand("_alphacode:" + reporter.ncAlpha);
                    reporter.networkClient.delayRequests(2.0f, true);
                    return;
                }
            }
            else if (temporary.contains("_dragonid"))
            {
                // With no "FAIL" in the trigger, dragonIdString decides the result. "0" means no
                // dragon, "ERROR" means retry, "OLDCLIENT" means an update is needed, and any
                // other value is an existing dragon.
                if (!temporary.contains("FAIL"))
                {
                    reporter.findViewById(R.id.poorconnection).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.startscreenloadingicon).clearAnimation();
                    reporter.findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);
                    // With no dragon, the create background is shown, then the code falls through
                    // to show the create and login buttons.
                    if (String.valueOf(reporter.networkClient.dragonIdString).equals("0"))
                    {
                        reporter.soundManager.play("music", "battle_normal", 4, 0.7f, false, 0);

                        reporter.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
                        reporter.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
                        if (reporter.isAlpha)
                        {
                            reporter.findViewById(R.id.startscreen_button_betacode).setVisibility(View.VISIBLE);
                            reporter.findViewById(R.id.insertbetacode).setVisibility(View.VISIBLE);
                            reporter.findViewById(R.id.insertedbetacode).setVisibility(View.VISIBLE);
                        }
                    }
                    else if (String.valueOf(reporter.networkClient.dragonIdString).equals("ERROR"))
                    {
                        // Up to five server errors are retried after a 1.5 delay. After that the
                        // screen falls through to the create and login buttons.
                        if (reporter.networkClient.requestRetries < 5)
                        {
                            reporter.networkClient.resetRequest("Request");
                            reporter.networkClient.putLoginFlag(reporter.loginFlag);
                            reporter.networkClient.delayRequests(1.5f, true);
                            return;
                        }
                        else
                        {
                            reporter.soundManager.play("music", "battle_normal", 4, 0.7f, false, 0);

                            reporter.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
                            reporter.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
                        }
                    }
                    else if (String.valueOf(reporter.networkClient.dragonIdString).equals("OLDCLIENT"))
                    {
                        // Only the update button is offered, and the create and login buttons stay
                        // hidden.
                        reporter.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
                        reporter.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
                        reporter.findViewById(R.id.startscreen_button_updategame).setVisibility(View.VISIBLE);
                        reporter.findViewById(R.id.poorconnection).setVisibility(View.GONE);
                        reporter.networkClient.setPending(false);
                        return;
                    }
                    else
                    {
                        // An existing dragon: a login reply records a successful creation, and the
                        // email too when registered. Then the full data download starts with the
                        // spinner running.
                        if (temporary.contains("_login"))
                        {
                            FileStore prefs = new FileStore();
                            prefs.setStoredValue(reporter, "successfullycreated", "true");
                            if (reporter.registered) prefs.setStoredValue(reporter, "email", String.valueOf(reporter.ncEmail));
                        }
                        reporter.networkClient.setPending(false);
                        reporter.sync("sharedprefsDL");

                        reporter.networkClient.queueRequest();
                        reporter.findViewById(R.id.startscreenloadingicon).clearAnimation();
                        reporter.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
                        reporter.findViewById(R.id.startscreenloadingicon).startAnimation(reporter.rotateAnimation);
                        return;
                    }
                    // This shared ending serves both the "0" case and the "ERROR" case once
                    // retries are used up.
                    reporter.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);
                    reporter.networkClient.setPending(false);
                    return;
                }
                else if (String.valueOf(reporter.networkClient.dragonIdString).equals("OLDCLIENT"))
                {
                    // A failed reply that still carries "OLDCLIENT" shows the update controls,
                    // then falls through to setPending(false) at the end.
                    reporter.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreen_button_updategame).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.poorconnection).setVisibility(View.GONE);
                }
                else if (!temporary.contains("_login"))
                {
                    // A failed lookup that was not a login retries up to five times. Once retries
                    // run out, the main buttons return and the retry count goes back to 0.
                    if (reporter.networkClient.requestRetries < 5)
                    {
                        // Retry with a delay growing with the number of attempts
                        reporter.networkClient.resetRequest("Request");
                        reporter.networkClient.putLoginFlag(reporter.loginFlag);
                        // The delay is 0.2 + 0.45 × retries, so 0.2 with no retries and 2.0 at
                        // four retries.
                        reporter.networkClient.delayRequests(reporter.networkClient.requestRetries * 0.45f + 0.2f, true);

                        reporter.findViewById(R.id.poorconnection).setVisibility(View.VISIBLE);
                        if (reporter.findViewById(R.id.startscreenloadingicon).getVisibility() != View.VISIBLE)
                        {
                            reporter.findViewById(R.id.startscreenloadingicon).clearAnimation();
                            reporter.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
                            reporter.findViewById(R.id.startscreenloadingicon).startAnimation(reporter.rotateAnimation);
                        }
                        return;
                    }
                    // Retries are used up, so the spinner and warning are hidden and the create
                    // and login buttons are offered.
                    reporter.soundManager.play("music", "battle_normal", 4, 0.7f, false, 0);
                    reporter.findViewById(R.id.poorconnection).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.startscreenloadingicon).clearAnimation();
                    reporter.findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);
                    reporter.networkClient.requestRetries = 0;
                    reporter.networkClient.setPending(false);
                    return;
                }
                else if (String.valueOf(reporter.networkClient.authResult).equals("AUTHENTICATION_FAILED"))
                {
                    // A rejected login shows the wrong-credentials message and leaves the form
                    // open.
                    reporter.findViewById(R.id.wrongcredentials).setVisibility(View.VISIBLE);
                    reporter.networkClient.setPending(false);
                    return;
                }
                else if (reporter.isFirstLogin)
                {
                    // Any other login failure is retried once automatically after 0.1.
                    // isFirstLogin is never set back to true here, so later failures show the
                    // connection error.
                    reporter.isFirstLogin = false;
                    reporter.networkClient.resetRequest("Login");
                    reporter.networkClient.putLoginFlag(reporter.loginFlag);

                    reporter.networkClient.delayRequests(0.1f, true);
                    return;
                }
                else
                {
                    reporter.findViewById(R.id.connectionerror).setVisibility(View.VISIBLE);
                    reporter.networkClient.setPending(false);
                    return;
                }
            }
            else if (temporary.contains("newdragon"))
            {
                // A successful creation starts the first-login data download after a 0.5 delay.
                if (!temporary.contains("FAIL"))
                {
                    reporter.sync("sharedprefsDL_firstLogin");
                    reporter.networkClient.delayRequests(0.5f, true);
                    return;
                }

                // Too many dragons: the create controls are replaced with the login form so the
                // user can sign in to an existing account.
                if (String.valueOf(reporter.networkClient.authResult).equals("AUTHENTICATION_FAILED_TOMANYDRAGONS"))
                {
                    reporter.findViewById(R.id.creatingdragonfailed).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.wrongcredentials).setVisibility(View.GONE);
                    reporter.findViewById(R.id.connectionerror).setVisibility(View.GONE);
                    reporter.findViewById(R.id.poorconnection).setVisibility(View.GONE);
                    reporter.findViewById(R.id.creatingdragon).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.startscreen_button_login).setVisibility(View.INVISIBLE);

                    reporter.findViewById(R.id.startscreenbackground).setVisibility(View.INVISIBLE);

                    reporter.findViewById(R.id.insertusername).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.insertedusername).setVisibility(View.VISIBLE);

                    reporter.findViewById(R.id.insertpassword).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.insertedpassword).setVisibility(View.VISIBLE);

                    reporter.findViewById(R.id.startscreen_button_executelogin).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreen_button_back).setVisibility(View.VISIBLE);
                }
                else if (String.valueOf(reporter.networkClient.authResult).equals("AUTHENTICATION_FAILED_OUTOFWORLDS"))
                {
                    // With no worlds left, the message is shown and the create and login buttons
                    // come back.
                    reporter.findViewById(R.id.creatingdragonnoworlds).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.creatingdragon).setVisibility(View.INVISIBLE);
                    reporter.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);
                }
                else
                {
                    // Any other creation failure rebuilds the full creation batch and tries again
                    // with no limit. The delay is 0.5 for "FAIL_client_broken" and 2.0 for
                    // anything else.
                    reporter.requestDragonData("newdragon");
                    if (temporary.contains("FAIL_client_broken"))
                        reporter.networkClient.delayRequests(0.5f, true);
                    else reporter.networkClient.delayRequests(2.0f, true);

                    reporter.findViewById(R.id.poorconnection).setVisibility(View.VISIBLE);
                    if (reporter.findViewById(R.id.startscreenloadingicon).getVisibility() != View.VISIBLE)
                    {
                        reporter.findViewById(R.id.startscreenloadingicon).clearAnimation();
                        reporter.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
                        reporter.findViewById(R.id.startscreenloadingicon).startAnimation(reporter.rotateAnimation);
                    }
                    return;
                }
                // Only the two handled creation failures reach this point, and they stop the
                // spinner before pending is cleared.
                reporter.findViewById(R.id.startscreenloadingicon).clearAnimation();
                reporter.findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);
            }
            else if (temporary.contains("sharedprefsDL"))
            {
                // A completed download finishes the start flow. The first-login variant also
                // records that creation succeeded.
                if (!temporary.contains("FAIL"))
                {
                    if (temporary.contains("sharedprefsDL_firstLogin"))
                    {
                        FileStore prefs = new FileStore();
                        prefs.setStoredValue(reporter, "successfullycreated", "true");
                    }

                    // All flags are reset to false so the next sync asks for every query again.
                    requestSent = new boolean[20];

                    // The music fades out before the home screen is started with code 2.
                    reporter.soundManager.fadeVolume("music", 5, 0, false);

                    // openingCreateScreen is cleared only after the home screen has been started.
                    reporter.gotoActivity(HomeDefault.class, requestCodeHome, "create_dragon");
                    openingCreateScreen = false;
                }
                else
                {
                    // A failed download is sent again with the same trigger variant, so the
                    // first-login marker survives retries. The delay is 0.5 for
                    // "FAIL_client_broken" and 1.5 otherwise.
                    if (temporary.contains("_firstLogin")) reporter.sync("sharedprefsDL_firstLogin");
                    else reporter.sync("sharedprefsDL");

                    if (temporary.contains("FAIL_client_broken"))
                        reporter.networkClient.delayRequests(0.5f, true);
                    else reporter.networkClient.delayRequests(1.5f, true);

                    // Shows the connection warning and restarts the spinner while the retry is
                    // waiting.
                    reporter.findViewById(R.id.poorconnection).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreenloadingicon).clearAnimation();
                    reporter.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
                    reporter.findViewById(R.id.startscreenloadingicon).startAnimation(reporter.rotateAnimation);
                    return;
                }
            }
            else return;

            // Reached by the branches that end an exchange without starting a new request.
            reporter.networkClient.setPending(false);
        }
    }
}
