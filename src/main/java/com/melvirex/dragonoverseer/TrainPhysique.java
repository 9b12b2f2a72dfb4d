/*
 * Runs a timed training mini-game and reports its score to a server. The custom view draws and
 * animates every sprite, touch listeners turn swipes and taps into dragon moves, fireballs, pause
 * and resume, and a server connection first spends action points and later submits the result. The
 * scene is built in onWindowFocusChanged, not onCreate, because GUI sprites copy the size and
 * position of laid-out placeholder views. loaded and flagLoaded choose between a full build and
 * reuse of state restored from the saved bundle, and input only acts while loaded and resumed are
 * true and waitingForServer is false. A death message from the view goes to DeathHandler, which
 * queues a signed result request; ServerResponseHandler handles every reply by retrying after a
 * delay, unlocking play, or ending the activity through endGame.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;

public class TrainPhysique extends Activity {
    /**
     * When false, onCreate ignores any saved bundle: it skips AppInitializer and always takes the
     * fresh-layout branch.
     */
    static boolean savedStateEnabled = true;
    SoundPlayer sounds;
    ColorMatrixColorFilter colorFilter;
    /**
     * Created in onWindowFocusChanged, so it is null until the first focused resume; lifecycle
     * methods check it for null before use.
     */
    ServerConnection game;
    ScrollingImageViewDO background;
    /**
     * Comes from the launching Intent extra "ActionPoints" (default 1) or from the saved bundle.
     * It is sent in the spend request and the result payload, and returned to the caller in
     * endGame.
     */
    int actionPoints;
    volatile boolean running = false;
    /**
     * Set once the scene is built or restored. It gates all touch input and keeps the full build
     * in onWindowFocusChanged from running twice.
     */
    SecureVariable loaded = new SecureVariable(false);
    /**
     * True only just after a started game has been restored from the bundle; onWindowFocusChanged
     * uses it once and then clears it.
     */
    SecureVariable flagLoaded = new SecureVariable(false);
    /**
     * Set in onResume and cleared in onPause and endGame; scene setup and input handling only run
     * while it is true.
     */
    boolean resumed = false;
    /**
     * Set by pauseGame and cleared by resumeGame, so onPause does not run pauseGame a second time.
     */
    boolean paused = false;
    /**
     * Set when the server validates the session. While it is true, onSaveInstanceState stores the
     * game state, and onCreate restores it.
     */
    boolean gameStarted = false;
    /**
     * Sprite slot indices for the overlay sprites, 93 to 98 on a fresh build: 0 arrows, 1 fire
     * button, 2 health bar, 3 score-screen sprite, 4 status panel, 5 pause/resume. They are saved
     * and restored as a plain int array.
     */
    SecureVariable[] guiElements = new SecureVariable[6];
    /**
     * True while a server request is queued or being retried, and after a death message; any true
     * value blocks all touch input.
     */
    boolean waitingForServer = false;
    TrainPhysiqueCustomView view = null;
    boolean[] enemyAlive = new boolean[20];
    boolean[] enemyActive = new boolean[20];
    int[] enemyXs = new int[20];
    int[] enemyYs = new int[20];
    int[] enemyWidths = new int[20];
    int[] enemyHeights = new int[20];
    int[] enemyScores = new int[20];
    int spriteCount = 0;
    int[] screenOffset = new int[2];
    /**
     * Only slots 3, 4 and 5 are filled: the score-screen, pause and resume views, which the two
     * handlers show or hide.
     */
    View[] buttons = new View[10];
    /**
     * Both handlers are created with the activity, so they deliver on the thread that constructs
     * it. The weak reference lets a finished activity be collected while messages are still
     * pending.
     */
    private final ServerResponseHandler uiHandler = new ServerResponseHandler(this);
    private final DeathHandler deathHandler = new DeathHandler(this);

    /**
     * Must run after layout, or the width and height read here are zero. setAllSprites gets the
     * view's screen origin and size, so it should follow the addSprite calls.
     */
    private void logViewBounds(TrainPhysiqueCustomView v) {
        v.getId();
        int[] screenLoc = new int[2];
        v.getLocationOnScreen(screenLoc);
        int screenX = screenLoc[0];
        int screenY = screenLoc[1];
        int maxWidth = v.getWidth();
        int maxHeight = v.getHeight();
        Log.v("View X", Integer.toString(screenX));
        Log.v("View Y", Integer.toString(screenY));
        Log.v("View Width", Integer.toString(maxWidth));
        Log.v("View Height", Integer.toString(maxHeight));
        v.setAllSprites(screenX, screenY, maxWidth, maxHeight);
    }

    /**
     * Runs after finish(). It drops the view, filter and button references and clears loaded,
     * resumed and paused.
     */
    private void resetState() {
        loaded.setBoolean(false);
        resumed = false;
        paused = false;
        colorFilter = null;
        view = null;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = null;
        }
        spriteCount = 0;
    }

    /**
     * The order is: ask the view to reset its input, pause it, then poll every 10 ms for up to 300
     * ms until its running flag drops before calling stopGame. This blocks the calling thread for
     * up to that long. Afterwards the pause sprite is switched to its second image, the view is
     * resumed, and the pause control is swapped for the resume control.
     */
    public void pauseGame() {
        paused = true;
        if (view != null) view.requestReset();
        if (view != null) view.pause();
        int timeout = 300;
        if (view != null) {
            while (view.running && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }
        if (view != null) view.stopGame();
        // guiElements[5] stays null until the scene is built or restored, so the sprite swap is
        // skipped before then.
        if (view != null && guiElements[5] != null) view.gameState.units[guiElements[5].getInt(1)].setStartFrame(1);
        if (view != null) view.resume();
        if (background != null) background.stop();
        findViewById(R.id.pause).setEnabled(false);
        findViewById(R.id.pause).setFocusable(false);
        findViewById(R.id.resume).setEnabled(true);
        findViewById(R.id.resume).setFocusable(true);
        findViewById(R.id.resume).setVisibility(View.VISIBLE);
        findViewById(R.id.pause).setVisibility(View.INVISIBLE);
    }

    /**
     * unlocked chooses RESULT_OK or RESULT_CANCELED. Either way the Intent carries Game=1, the
     * score read from the view's bonus counter, the action points and the status text, such as
     * "notenoughap". The score is read without a null check, so view must still be set.
     */
    protected void endGame(boolean unlocked, String status) {
        resumed = false;
        Intent gameResult = new Intent();
        gameResult.putExtra("Game", 1);
        gameResult.putExtra("Score", view.gameState.bonus.getInt(1));
        gameResult.putExtra("ActionPoints", actionPoints);
        gameResult.putExtra("Details", status);
        if (unlocked) {
            setResult(RESULT_OK, gameResult);
        } else {
            setResult(RESULT_CANCELED, gameResult);
        }
        // The connection is halted before the waits below, so its running flags can drop while
        // this method polls.
        if (game != null) {
            game.halt();
        }
        if (view != null) {
            view.start();
            view.pause();
        }
        // A single 1000 ms budget is shared by both waits. For example, if the connection takes
        // 700 ms to stop, the view wait gets at most 300 ms.
        int timeout = 1000;
        if (game != null) {
            while ((game.running || game.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }
        if (view != null) {
            while (view.running && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }
        // Drops queued what=1 messages so a late death or server reply does not act on an activity
        // that is finishing.
        deathHandler.removeMessages(1);
        uiHandler.removeMessages(1);
        if (game != null) game.stopAndPause();
        if (view != null) view.endGame();
        finish();
        // finish() only schedules the activity's destruction, so the fields can still be cleared
        // here afterwards.
        resetState();
    }

    /**
     * Reverses pauseGame: it restarts the view and background and shows the pause sprite's first
     * image. It relies on view, guiElements[5] and background being set, which holds once loaded
     * is true, and that is required before the resume touch is handled.
     */
    public void resumeGame() {
        view.start();
        view.gameState.units[guiElements[5].getInt(1)].setStartFrame(0);
        background.start();
        findViewById(R.id.pause).setEnabled(true);
        findViewById(R.id.pause).setFocusable(true);
        findViewById(R.id.resume).setEnabled(false);
        findViewById(R.id.resume).setFocusable(false);
        findViewById(R.id.resume).setVisibility(View.INVISIBLE);
        findViewById(R.id.pause).setVisibility(View.VISIBLE);
        paused = false;
    }

    /**
     * The back key does nothing, so the game can only be left through endGame, a restart, or the
     * system.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a bundle is restored, shared app state is set up again before the StartScreen
        // statics below are written.
        if (savedInstanceState != null && savedStateEnabled) {
            AppInitializer.initialize(this, true);
        }

        if (savedInstanceState == null || !savedStateEnabled) {
            setContentView(R.layout.activity_train_physique);
            view = findViewById(R.id.CustomView);
            view.setHandler(deathHandler);

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // getExtras() is used without a null check, so the launching Intent must carry extras.
            actionPoints = extras.getInt("ActionPoints", 1);

            findViewById(R.id.controlsarrows).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.controlsfire).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.pause).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.resume).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.resume).setVisibility(View.INVISIBLE);
            findViewById(R.id.pause).setVisibility(View.VISIBLE);

            findViewById(R.id.gotoScoreScreen).setVisibility(View.INVISIBLE);
            findViewById(R.id.gotoScoreScreen).setOnTouchListener(new ButtonTouchListener());
        } else {
            Log.v("createdFromSavedSTate", "creatingFromSavedSTate");
            setContentView(R.layout.activity_train_physique);
            view = findViewById(R.id.CustomView);
            view.setHandler(deathHandler);
            flagLoaded.setBoolean(false);
            gameStarted = savedInstanceState.getBoolean("gameStarted");

            actionPoints = savedInstanceState.getInt("actionpoints");
            // Screen size and density are copied back into the StartScreen counters, because scene
            // building and input scaling read them there.
            StartScreen.widthCounter.setInt(savedInstanceState.getInt("screenwidth"));
            StartScreen.heightCounter.setInt(savedInstanceState.getInt("screenheight"));
            StartScreen.screenDensityDpi = savedInstanceState.getInt("screendpi");
            StartScreen.densityCounter.setInt(StartScreen.screenDensityDpi);

            // A started game brings back its state object and slot indices. Both loaded and
            // flagLoaded end up true, so focus setup takes the short restore branch.
            if (gameStarted) {
                view.gameState = savedInstanceState.getParcelable("data");
                int[] restoredGuiZPos = savedInstanceState.getIntArray("guiElementsZpos");
                for (int i = 0; i < restoredGuiZPos.length; i++) {
                    guiElements[i] = new SecureVariable(restoredGuiZPos[i]);
                }
                // The collision checker is rebuilt over the restored units because it is not part
                // of the bundle.
                view.hitTester = new CollisionChecker(view.gameState.units);
                loaded.setBoolean(true);
                flagLoaded.setBoolean(true);
            } else {
                loaded.setBoolean(false);
                view.gameState = new PlayerConfig(100);
                view.hitTester = new CollisionChecker(view.gameState.units);
            }

            findViewById(R.id.controlsarrows).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.controlsfire).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.pause).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.resume).setOnTouchListener(new ButtonTouchListener());
            findViewById(R.id.resume).setVisibility(View.INVISIBLE);
            findViewById(R.id.pause).setVisibility(View.VISIBLE);

            findViewById(R.id.gotoScoreScreen).setVisibility(View.INVISIBLE);
            findViewById(R.id.gotoScoreScreen).setOnTouchListener(new ButtonTouchListener());
        }
        Log.v("ONCREATE CALLED", "TRUE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Teardown order: halt the connection, wait up to 200 ms for it and its channel to stop, then
     * suspend it. Next pause the game if it is not already paused, stop the view and draw one last
     * frame. A second wait of up to 500 ms follows, and pending death messages are dropped. With
     * pauseGame's 300 ms, this can block for about a second.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (game != null) {
            game.halt();
        }
        int timeout = 200;
        if (game != null) {
            while ((game.running || game.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }
        if (game != null) game.suspend();

        if (view != null && !paused) {
            pauseGame();
        }
        if (view != null) {
            view.stopGame();
        }
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.drawFrame();
        }

        timeout = 500;
        if (game != null) {
            while ((game.running || game.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }
        if (deathHandler != null) {
            deathHandler.removeMessages(1);
        }

        super.onPause();
    }

    /**
     * Resets waitingForServer and sets resumed, which lets the next onWindowFocusChanged build or
     * restore the scene.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v("onResume", "Called!");
        if (game != null) game.resume();
        if (view != null) view.resume();
        waitingForServer = false;
        resumed = true;
    }

    /**
     * The keys written here must match the ones onCreate reads. Screen metrics are always stored;
     * the state object and the six slot indices are stored only after the game has started, and
     * then every guiElements entry must be set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v("onSaveInstanceStaTe", "onSaveInstCalled");
        outState.putBoolean("gameStarted", gameStarted);
        outState.putInt("actionpoints", actionPoints);
        outState.putInt("screenwidth", StartScreen.widthCounter.getInt(1));
        outState.putInt("screenheight", StartScreen.heightCounter.getInt(1));
        outState.putInt("screendpi", StartScreen.densityCounter.getInt(1));

        Boolean savedToB = gameStarted;
        if (savedToB) {
            outState.putParcelable("data", view.gameState);
            int[] saveGuiZPos = new int[6];
            for (int i = 0; i < saveGuiZPos.length; i++) {
                saveGuiZPos[i] = guiElements[i].getInt(1);
            }
            outState.putIntArray("guiElementsZpos", saveGuiZPos);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing until resumed is true. After a restore it runs the short branch once. Otherwise
     * it runs the full build only while loaded is false, so later focus changes leave the scene
     * alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (resumed) {
            // Restore branch: it makes a new sound player and connection, because neither is
            // saved, takes the views again and sets the sprite bounds. It then starts the view and
            // pauses it at once, so the player must press resume.
            if (flagLoaded.boolValue) {
                flagLoaded.checkType("boolean");
                view.setBaseFPS(60);
                sounds = new SoundPlayer(this, 10);
                sounds.start();
                sounds.load();
                game = new ServerConnection(this, uiHandler);
                game.start();
                background = (ScrollingImageViewDO) findViewById(R.id.scrolling_background);
                buttons[3] = findViewById(R.id.gotoScoreScreen);
                buttons[4] = findViewById(R.id.pause);
                buttons[5] = findViewById(R.id.resume);

                game.flagRequest();
                game.resume();

                logViewBounds(view);

                view.start();
                waitingForServer = false;
                pauseGame();
                // Clearing the flag keeps this branch from running again. loaded stays true from
                // onCreate, so the full build is skipped as well.
                flagLoaded.setBoolean(false);
            } else if (!loaded.boolValue) {
                loaded.checkType("boolean");
                sounds = new SoundPlayer(this, 10);
                sounds.start();
                sounds.load();
                game = new ServerConnection(this, uiHandler);
                game.start();

                // Slot layout: 2 is the dragon, 3 to 12 hold the ten fireballs, 13 to 92 the
                // eighty enemies, and 93 to 98 the six overlay sprites.
                int[] GUIElements = new int[10];
                int[] dragonElements = new int[80];
                int[] dragonHealth = {0, 1};

                for (int i = 13; i < 93; i++) {
                    dragonElements[i - 13] = i;
                }
                for (int i = 3; i < 13; i++) {
                    GUIElements[i - 3] = i;
                }
                // gameState.lives is set to 3, the value of the first fireball slot.
                view.gameState.lives = GUIElements[0];

                for (int i = 93; i < 99; i++) {
                    guiElements[i - 93] = new SecureVariable(i);
                }

                view.setDragonZpos(2);
                view.setFireballsZposStart(GUIElements[0]);
                view.setFireballsZposEnd(GUIElements[GUIElements.length - 1]);
                view.setEnemiesZposStart(dragonElements[0]);
                view.setEnemiesZposEnd(dragonElements[dragonElements.length - 1]);
                // counts receives the overlay slot numbers 93 to 98, one per entry.
                for (int i = 0; i < guiElements.length; i++) {
                    view.gameState.counts[i] = guiElements[i].intValue;
                }

                view.setBaseFPS(60);
                // Sizes are scaled from a 768-pixel-high layout. For example, a 1080-pixel-high
                // screen gives 1080 / 768 = 1.40625.
                int finalDisplayHeight = StartScreen.heightCounter.getInt(1);
                float runningY = finalDisplayHeight;
                float devScale = 768.0f;
                float scaleForDev = (runningY / devScale);
                Log.v("ScaleForDev: ", String.valueOf(scaleForDev));

                SharedPreferences storedInfo = getSharedPreferences("StoredInfo", 0);

                background = findViewById(R.id.scrolling_background);
                buttons[3] = findViewById(R.id.gotoScoreScreen);
                buttons[4] = findViewById(R.id.pause);
                buttons[5] = findViewById(R.id.resume);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                options.inMutable = false;

                new BitmapScaler();
                ImageLoader loader = new ImageLoader();

                // At scale 1.40625 a dragon frame is round(202.5) = 203 pixels wide, so the
                // 22-frame sheet is 4466 wide and round(126.56) = 127 high.
                view.addSprite(2, "dragonrace1_train", false, false, 3, 0, Math.round(144 * scaleForDev) * 22, Math.round(90 * scaleForDev), "PX", true);
                view.setSpriteAnimation(22, 2);
                view.setSpriteFrame(2, 30);
                // The dragon sits at the screen width minus 965 scaled pixels, centred vertically.
                // On 1920x1080 that is x = round(1920 - 1357.03) = 563 and y = 540 - 126 / 2 =
                // 477.
                view.setSpriteOffset(2, Math.round(StartScreen.widthCounter.getInt(1) - 965 * scaleForDev), finalDisplayHeight / 2 - (int) (90 * scaleForDev) / 2);
                view.gameState.units[2].updateFrame(0);
                view.gameState.units[2].setDirection(0, true);
                view.gameState.units[2].setAnimating(true);
                // Ground level is the screen height minus the dragon's tracked height.
                view.gameState.theme.groundLevel.setFloatValue((float) StartScreen.heightCounter.getInt(1) - view.gameState.units[2].heightTracker.getInt(1));

                // Sheets are cached in StartScreen static fields, so each is decoded once per
                // process and shared by every slot and by later sessions.
                if (StartScreen.cachedBitmap == null) {
                    StartScreen.cachedBitmap = loader.loadBitmapByName("fireball", false, false, (int) (864 * scaleForDev), (int) (56 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                for (int i = 0; i < GUIElements.length; i++) {
                    view.addSprite(GUIElements[i], "fireball", false, false, 1, 0, (int) (864 * scaleForDev), (int) (56 * scaleForDev), "PX", true, StartScreen.cachedBitmap);
                    view.setSpriteAnimation(6, GUIElements[i]);
                    view.setSpriteFrame(GUIElements[i], 30);
                    view.gameState.units[GUIElements[i]].updateFrame(0);
                    // Each fireball starts at x equal to the screen width, just past the right
                    // edge, until it is fired.
                    view.setSpriteOffset(GUIElements[i], StartScreen.widthCounter.getInt(1), 0);
                    view.gameState.units[GUIElements[i]].setDirection(1, true);
                    view.gameState.units[GUIElements[i]].markDirty(10, 11, 11, 11);
                    view.gameState.units[GUIElements[i]].setAnimating(true);
                    view.gameState.units[GUIElements[i]].scaleTracker.setInt(10);
                }

                view.gameState.theme.setThemeLayer(1, 1, 3, Math.round(220 * scaleForDev), 0);

                // Seven shared sheets are used: three enemies and two power-ups with 13 frames
                // each, then an explosion and a collision with 8 frames each.
                if (StartScreen.bitmaps[0] == null) {
                    StartScreen.bitmaps[0] = loader.loadBitmapByName("training_physique_enemy1", false, false, Math.round(152 * scaleForDev) * 13, (int) (76 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }
                if (StartScreen.bitmaps[1] == null) {
                    StartScreen.bitmaps[1] = loader.loadBitmapByName("training_physique_enemy2", false, false, Math.round(144 * scaleForDev) * 13, (int) (72 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }
                if (StartScreen.bitmaps[2] == null) {
                    StartScreen.bitmaps[2] = loader.loadBitmapByName("training_physique_enemy3", false, false, Math.round(126 * scaleForDev) * 13, (int) (63 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }
                if (StartScreen.bitmaps[3] == null) {
                    StartScreen.bitmaps[3] = loader.loadBitmapByName("training_physique_powerup1", false, false, Math.round(144 * scaleForDev) * 13, (int) (72 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }
                if (StartScreen.bitmaps[4] == null) {
                    StartScreen.bitmaps[4] = loader.loadBitmapByName("training_physique_powerup2", false, false, Math.round(144 * scaleForDev) * 13, (int) (72 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }
                if (StartScreen.bitmaps[5] == null) {
                    StartScreen.bitmaps[5] = loader.loadBitmapByName("training_physique_explosion", false, false, Math.round(261 * scaleForDev) * 8, (int) (144 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }
                if (StartScreen.bitmaps[6] == null) {
                    StartScreen.bitmaps[6] = loader.loadBitmapByName("training_physique_collision", false, false, Math.round(261 * scaleForDev) * 8, (int) (144 * scaleForDev), "PX", true);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                // Each of the 80 enemy slots gets all seven sheets: the first enemy as its main
                // image and the other six as alternates 1 to 6, so one slot can switch look
                // without reloading. The slots start at x = -200 and do not animate until the game
                // activates them.
                for (int i = 0; i < dragonElements.length; i++) {
                    view.addSprite(dragonElements[i], "training_physique_enemy1", false, false, 7, 0, Math.round(152 * scaleForDev) * 13, (int) (76 * scaleForDev), "PX", true, StartScreen.bitmaps[0]);
                    view.gameState.units[dragonElements[i]].setSpriteText(1, "training_physique_enemy2", false, false, Math.round(144 * scaleForDev) * 13, (int) (72 * scaleForDev), "PX", true, StartScreen.bitmaps[1]);
                    view.gameState.units[dragonElements[i]].setSpriteText(2, "training_physique_enemy3", false, false, Math.round(126 * scaleForDev) * 13, (int) (63 * scaleForDev), "PX", true, StartScreen.bitmaps[2]);
                    view.gameState.units[dragonElements[i]].setSpriteText(3, "training_physique_powerup1", false, false, Math.round(144 * scaleForDev) * 13, (int) (72 * scaleForDev), "PX", true, StartScreen.bitmaps[3]);
                    view.gameState.units[dragonElements[i]].setSpriteText(4, "training_physique_powerup2", false, false, Math.round(144 * scaleForDev) * 13, (int) (72 * scaleForDev), "PX", true, StartScreen.bitmaps[4]);
                    view.gameState.units[dragonElements[i]].setSpriteText(5, "training_physique_explosion", false, false, Math.round(261 * scaleForDev) * 8, (int) (144 * scaleForDev), "PX", true, StartScreen.bitmaps[5]);
                    view.gameState.units[dragonElements[i]].setSpriteText(6, "training_physique_collision", false, false, Math.round(261 * scaleForDev) * 8, (int) (144 * scaleForDev), "PX", true, StartScreen.bitmaps[6]);
                    view.setSpriteAnimation(13, dragonElements[i]);
                    view.gameState.units[dragonElements[i]].setFrameCount(5, 8);
                    view.gameState.units[dragonElements[i]].setFrameCount(6, 8);
                    // The explosion and collision images are shifted up and left by a quarter of
                    // their frame size. For a 367-pixel-wide frame that is -round(91.75) = -92.
                    view.gameState.units[dragonElements[i]].setOffset(5, -Math.round(view.gameState.units[dragonElements[i]].frameWidths[5] * 0.25f), -Math.round(view.gameState.units[dragonElements[i]].frameHeights[5] * 0.25f));
                    view.gameState.units[dragonElements[i]].setOffset(6, -Math.round(view.gameState.units[dragonElements[i]].frameWidths[6] * 0.25f), -Math.round(view.gameState.units[dragonElements[i]].frameHeights[6] * 0.25f));
                    view.setSpriteFrame(dragonElements[i], 30);
                    view.setFrameBrowsingBackAndFourth(dragonElements[i]);
                    view.gameState.units[dragonElements[i]].updateFrame(0);
                    view.setSpriteOffset(dragonElements[i], -200, 0);
                    view.gameState.units[dragonElements[i]].setDirection(2, true);
                    view.gameState.units[dragonElements[i]].markDirty(10, 11, 11, 11);
                    view.gameState.units[dragonElements[i]].setAnimating(false);
                }
                view.gameState.theme.setThemeLayer(2, 2, 3, Math.round(120 * scaleForDev), 0);
                view.gameState.theme.setThemeLayer(3, 2, 3, Math.round(148 * scaleForDev), 0);
                view.gameState.theme.setThemeLayer(4, 2, 3, Math.round(180 * scaleForDev), 0);

                final View arrowsGraphics = findViewById(R.id.controlsarrowsgraphics);
                // Overlay sprites copy the size and position of their laid-out placeholder views,
                // which are only known once the window has focus.
                view.addSprite(guiElements[0].getInt(1), "gui_train_physique_arrows", false, false, 1, 0, arrowsGraphics.getWidth(), arrowsGraphics.getHeight(), "PX", true);
                view.setSpriteAnimation(1, guiElements[0].intValue);
                view.setSpritePosition(guiElements[0].intValue, (int) arrowsGraphics.getX(), (int) arrowsGraphics.getY());
                view.gameState.units[guiElements[0].intValue].updateFrame(0);
                view.gameState.units[guiElements[0].intValue].setAnimating(true);

                final View fireGraphics = findViewById(R.id.controlsfiregraphics);
                view.addSprite(guiElements[1].getInt(1), "button_fire_default", false, false, 2, 0, fireGraphics.getWidth(), fireGraphics.getHeight(), "PX", true);
                view.gameState.units[guiElements[1].intValue].setSpriteText(1, "button_fire_pressed", false, false, fireGraphics.getWidth(), fireGraphics.getHeight(), "PX", true);
                view.setSpriteAnimation(1, guiElements[1].intValue);
                view.setSpritePosition(guiElements[1].intValue, (int) fireGraphics.getX(), (int) fireGraphics.getY());
                view.gameState.units[guiElements[1].intValue].updateFrame(0);
                view.gameState.units[guiElements[1].intValue].setAnimating(true);

                // The pause sprite holds two images, pause at frame 0 and resume at frame 1, which
                // pauseGame and resumeGame switch between.
                view.addSprite(guiElements[5].getInt(1), "button_pause", false, false, 2, 0, DensityUtil.toPx(35), DensityUtil.toPx(35), "PX", true);
                view.gameState.units[guiElements[5].intValue].setSpriteText(1, "button_resume", false, false, DensityUtil.toPx(35), DensityUtil.toPx(35), "PX", true);
                view.setSpriteAnimation(1, guiElements[5].intValue);
                view.setSpritePosition(guiElements[5].intValue, DensityUtil.toPx(8), DensityUtil.toPx(6));
                view.gameState.units[guiElements[5].intValue].updateFrame(0);
                view.gameState.units[guiElements[5].intValue].setAnimating(true);

                final View scoreButton = findViewById(R.id.gotoScoreScreen);
                view.addSprite(guiElements[3].getInt(1), "overrun", false, false, 1, 0, scoreButton.getWidth(), scoreButton.getHeight(), "PX", true);
                view.setSpriteAnimation(1, guiElements[3].intValue);
                view.setSpritePosition(guiElements[3].intValue, (int) scoreButton.getX(), (int) scoreButton.getY());
                view.gameState.units[guiElements[3].intValue].updateFrame(0);

                view.addSprite(guiElements[4].getInt(1), "train_gui", false, false, 4, 4, DensityUtil.toPx(184), DensityUtil.toPx(51), "PX", true);
                view.setSpriteAnimation(1, guiElements[4].intValue);
                view.gameState.units[guiElements[4].intValue].setScale(1.0f);
                // The status panel gets three text labels; the third shows scoreB.
                view.setSpriteLabel(guiElements[4].intValue, "14653", -1, 32, StartScreen.fontBold, 3f, 0.00f, 0.40f);
                view.setSpriteLabel(guiElements[4].intValue, "+3.5%", -1, 32, StartScreen.fontBold, 0.00f, 0.00f, 0.74f);
                view.setSpriteLabel(guiElements[4].intValue, String.valueOf(view.gameState.scoreB.intValue), -1, 32, StartScreen.fontBold, 2.20f, 1.0f, 0.39f);
                view.setSpritePosition(guiElements[4].intValue, 0, 0);
                view.gameState.units[guiElements[4].intValue].updateFrame(0);
                view.gameState.units[guiElements[4].intValue].setAnimating(true);

                // The health bar holds four images, 0 to 3, and starts on 3. It is placed below
                // the status panel, at 87% of the panel's frame height.
                view.addSprite(guiElements[2].getInt(1), "train_healthbar_0", false, false, 4, 0, DensityUtil.toPx(90), DensityUtil.toPx(17), "PX", true);
                view.gameState.units[guiElements[2].intValue].setSpriteText(1, "train_healthbar_1", false, false, DensityUtil.toPx(90), DensityUtil.toPx(17), "PX", true);
                view.gameState.units[guiElements[2].intValue].setSpriteText(2, "train_healthbar_2", false, false, DensityUtil.toPx(90), DensityUtil.toPx(17), "PX", true);
                view.gameState.units[guiElements[2].intValue].setSpriteText(3, "train_healthbar_3", false, false, DensityUtil.toPx(90), DensityUtil.toPx(17), "PX", true);
                view.setSpriteAnimation(1, guiElements[2].intValue);
                view.gameState.units[guiElements[2].intValue].setStartFrame(3);
                view.gameState.units[guiElements[2].intValue].updateFrame(0);
                view.setSpritePosition(guiElements[2].intValue, 0, Math.round(view.gameState.units[guiElements[4].intValue].getFrameHeight() * 0.87f));
                view.gameState.units[guiElements[2].intValue].setAnimating(true);

                // Colour settings default to 1 when not stored, and the combined filter is applied
                // to the dragon only, slot 2.
                int brightness = storedInfo.getInt("skincolorbri", 1);
                int contrast = storedInfo.getInt("skincolorcon", 1);
                int saturation = storedInfo.getInt("skincolorsat", 1);
                int hue = storedInfo.getInt("skincolorhue", 1);
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(brightness, contrast, saturation, hue);
                view.setSpriteFilter(colorFilter, 2);
                // Called after every addSprite, so setAllSprites covers the full scene.
                logViewBounds(view);
                Log.v("Checking validation", "validationString");

                // A random ten-digit value is kept in nameA. It goes to the server in the spend
                // request, and the reply is checked against a hash of it.
                view.gameState.nameA.setString(String.valueOf(RandomUtil.randomDigits(10)));
                game.resetRequest("Request");
                game.addCommand("_SPENDAP");
                game.addServerValidation(view.gameState.nameA.getString(1));
                game.addSpendAp(actionPoints);
                // The spend request is sent after a 0.2 s delay. Its reply reaches
                // ServerResponseHandler under the _SPENDAP trigger.
                game.delayRequests(0.2f, true);

                if (game != null) game.resume();

                game.flagRequest();
                // loaded is set only after all setup and the request are in place, so input stays
                // blocked until now.
                loaded.setBoolean(true);
            }
        }
        Log.v("On window Focus", "true");
    }

    /**
     * Every touch is consumed, because each path returns true. Nothing acts unless the scene is
     * loaded, the activity is resumed and no request is pending.
     */
    public class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (loaded.boolValue && resumed && !waitingForServer) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float maxThrust = 110;
                    float thrustFraction = 2;
                    float relativeSwipeLocation = 0;
                    float relativeSwipeClamped = 0;
                    float thrustInvert = 0;
                    float thrustAdjusted = 0;
                    int ccw = 0;
                    v.getTag();
                    switch (v.getId()) {
                        case R.id.buttonclose:
                            break;
                        case R.id.controlsarrows:
                            // Thrust grows with distance from the control's vertical centre and is
                            // capped at 110, then scaled by screen height over 768 and multiplied
                            // by 4. Example: height 300, y 60 gives |60 - 150| / 150 * 110 = 66,
                            // then 66 * 1.40625 = 92.81, times 4 = 371.25, sent as 371.
                            thrustFraction = v.getHeight() / 2f;
                            relativeSwipeLocation = Math.abs(event.getY() - thrustFraction);
                            relativeSwipeClamped = Math.min(Math.max(relativeSwipeLocation / thrustFraction * maxThrust, 0), maxThrust);
                            thrustFraction = StartScreen.heightCounter.getInt(128) / 768f;
                            thrustInvert = relativeSwipeClamped * thrustFraction;
                            // 1 only for a touch in the lower half that is not also in the upper half
                            ccw = !(event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight() / 2)
                                    && event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= v.getHeight() / 2 && event.getY() <= v.getHeight() ? 1 : 0;
                            thrustAdjusted = thrustInvert * 4;
                            view.queueSwipe(ccw, Math.round(thrustAdjusted));
                            break;
                        case R.id.pause:
                            sounds.play(sounds.pauseSound, 0.7f);
                            pauseGame();
                            break;
                        case R.id.resume:
                            // Resume proceeds only once the server reply has marked the session
                            // VALIDSESSION and soundOn reads false.
                            if (!String.valueOf(view.gameState.nameB.getString(1)).equals("VALIDSESSION")) {
                                break;
                            }
                            if (view.gameState.soundOn.getBoolean(1) == false) {
                                sounds.play(sounds.resumeSound, 0.7f);
                                resumeGame();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float maxThrust = 110;
                    float thrustFraction = 2;
                    float relativeSwipeLocation = 0;
                    float relativeSwipeClamped = 0;
                    float thrustInvert = 0;
                    float thrustAdjusted = 0;
                    int ccw = 0;
                    switch (v.getId()) {
                        case R.id.buttonclose:
                            break;
                        case R.id.controlsarrows:
                            thrustFraction = v.getHeight() / 2f;
                            relativeSwipeLocation = Math.abs(event.getY() - thrustFraction);
                            relativeSwipeClamped = Math.min(Math.max(relativeSwipeLocation / thrustFraction * maxThrust, 0), maxThrust);
                            thrustFraction = StartScreen.heightCounter.getInt(128) / 768f;
                            thrustInvert = relativeSwipeClamped * thrustFraction;
                            ccw = !(event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight() / 2)
                                    && event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= v.getHeight() / 2 && event.getY() <= v.getHeight() ? 1 : 0;
                            thrustAdjusted = thrustInvert * 4;
                            view.queueSwipe(ccw, Math.round(thrustAdjusted));
                            break;
                        case R.id.pause:
                            break;
                        default:
                            break;
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getTag();
                    if (v.getId() == R.id.controlsarrows) {
                        view.requestReset();
                    }
                    if (event.getX() >= 0 && event.getX() <= v.getWidth()
                            && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                        switch (v.getId()) {
                            case R.id.buttonclose:
                                endGame(false, "");
                                break;
                            case R.id.controlsfire:
                                // A fireball is spent only while the view reports some left.
                                if (view.getFireballs() > 0) {
                                    sounds.play(sounds.fireSound, 0.90f);
                                    view.showBonus();
                                }
                                break;
                            case R.id.gotoScoreScreen:
                                sounds.play(sounds.confirmSound, 0.70f);
                                // Leaving through the score screen is the path that returns
                                // RESULT_OK.
                                endGame(true, "");
                                break;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Gets messages from the custom view through setHandler. On "dead" it blocks input, hides both
     * pause controls, stops the background and queues the training result.
     */
    private static class DeathHandler extends Handler {
        private final WeakReference<TrainPhysique> activityRef;

        public DeathHandler(TrainPhysique activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainPhysique activity = activityRef.get();
            if (activity == null) return;
            Bundle msgBundle = msg.getData();
            if (msgBundle.getBoolean("dead")) {
                activity.waitingForServer = true;
                // buttons 4 and 5 are set in onWindowFocusChanged, so a death message before then
                // would find them null.
                activity.buttons[4].setEnabled(false);
                activity.buttons[4].setFocusable(false);
                activity.buttons[4].setVisibility(View.INVISIBLE);
                activity.buttons[5].setEnabled(false);
                activity.buttons[5].setFocusable(false);
                activity.buttons[5].setVisibility(View.INVISIBLE);
                activity.background.stop();

                activity.game.resetRequest("Request");
                activity.game.buildRequest();
                // The signature hashes requestNumber, as it stands after buildRequest, together
                // with the fixed string, nameA and the score. The retries in ServerResponseHandler
                // rebuild it the same way.
                String signature = Hasher.hash(activity.game.requestNumber + "SERVER_SALT_PLACEHOLDER" + activity.view.gameState.nameA.getString(1) + String.valueOf(activity.view.gameState.bonus.getInt(1)));
                activity.game.addCommand("_TRAINRESULT");
                activity.game.addScoresQuery();
                // Payload format is actionPoints:score:signature, for example "3:250:" followed by
                // the hash.
                activity.game.addTrain("physique", String.valueOf(activity.actionPoints) + ":" + String.valueOf(activity.view.gameState.bonus.getInt(1)) + ":" + signature);
                activity.game.queueRequest();
            }
        }
    }

    /**
     * Dispatches on substrings of the reply trigger. _SPENDAP replies unlock or end the session;
     * _TRAINRESULT replies show the score-screen control or retry. Any other trigger just clears
     * waitingForServer.
     */
    private static class ServerResponseHandler extends Handler {
        private final WeakReference<TrainPhysique> activityRef;

        public ServerResponseHandler(TrainPhysique activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainPhysique activity = activityRef.get();
            if (activity == null) return;
            Bundle msgBundle = msg.getData();
            String trigger = msgBundle.getString("trigger");
            if (trigger.contains("_SPENDAP")) {
                if (!trigger.contains("FAIL")) {
                    if (!trigger.contains("NOTALLOWED")) {
                        // Expects the reply to equal a hash of nameA's first three characters, the
                        // fixed string and the rest of nameA, so nameA needs at least three
                        // characters. A match unlocks play; any other value ends the game
                        // unlocked=false.
                        String localValidation = Hasher.hash(activity.view.gameState.nameA.getString(1).substring(0, 3) + "SERVER_SALT_PLACEHOLDER" + activity.view.gameState.nameA.getString(1).substring(3));
                        if (String.valueOf(activity.game.validationResult).equals(localValidation)) {
                            activity.view.gameState.nameB.setString("VALIDSESSION");
                            Log.v("ServerLEGIT", "session validated");
                            activity.view.start();

                            if (activity.background != null) {
                                activity.background.stop();
                                activity.background.start();
                            }
                            // gameStarted becomes true only here, which is what lets
                            // onSaveInstanceState store the game state from now on.
                            activity.gameStarted = true;
                            activity.waitingForServer = false;
                        } else {
                            activity.endGame(false, "");
                        }
                    } else {
                        Log.v("Server says NOT ALLOWED ", trigger);
                        activity.game.setPending(false);
                        // Ends with status "notenoughap" so the caller can tell this outcome apart
                        // from other cancels.
                        activity.endGame(false, "notenoughap");
                    }
                    activity.game.setPending(false);
                } else {
                    // Authentication failures are checked before the FAIL_client and FAIL_server
                    // substrings. Retries wait 0.2 s plus 0.45 s per earlier retry, for example
                    // 0.2 + 4 * 0.45 = 2.0 s at the fifth attempt.
                    if (String.valueOf(activity.game.authResult).equals("AUTHENTICATION_FAILED") && activity.game.requestRetries < 5) {
                        activity.game.resetRequest("Request");
                        activity.game.addCommand("_SPENDAP");
                        activity.game.addServerValidation(activity.view.gameState.nameA.getString(1));
                        activity.game.addSpendAp(activity.actionPoints);
                        activity.game.delayRequests(0.20f + activity.game.requestRetries * 0.45f, true);
                        activity.waitingForServer = true;
                    } else if (String.valueOf(activity.game.authResult).equals("AUTHENTICATION_FAILED") && activity.game.requestRetries >= 5) {
                        // Out of retries: give up and restart the app
                        activity.game.setPending(false);
                        activity.waitingForServer = false;
                        // onPause is called directly to tear down the connection and view before
                        // the app restarts.
                        activity.onPause();
                        AppRestarter.restartApp(activity);
                    } else if (trigger.contains("FAIL_client")) {
                        activity.game.resetRequest("Request");
                        activity.game.addCommand("_SPENDAP");
                        activity.game.addServerValidation(activity.view.gameState.nameA.getString(1));
                        activity.game.addSpendAp(activity.actionPoints);
                        // FAIL_client_broken also contains FAIL_client, so it is told apart here
                        // and retried sooner, after 0.5 s instead of 1.5 s.
                        if (trigger.contains("FAIL_client_broken")) {
                            activity.game.delayRequests(0.5f, true);
                        } else activity.game.delayRequests(1.5f, true);
                        activity.waitingForServer = true;
                    } else if (trigger.contains("FAIL_server")) {
                        if (trigger.contains("NOTALLOWED")) {
                            Log.v("Server says NOT ALLOWED ", trigger);
                            activity.game.setPending(false);
                            activity.endGame(false, "notenoughap");
                        } else {
                            activity.game.resetRequest("Request");
                            activity.game.addCommand("_SPENDAP");
                            activity.game.addServerValidation(activity.view.gameState.nameA.getString(1));
                            activity.game.addSpendAp(activity.actionPoints);
                            // Other server-side failures are retried after 5 s.
                            activity.game.delayRequests(5f, true);
                            activity.waitingForServer = true;
                        }
                    } else {
                        activity.waitingForServer = false;
                    }
                }
            } else if (trigger.contains("_TRAINRESULT")) {
                if (!trigger.contains("FAIL")) {
                    // On success the score-screen control and its sprite appear and the view
                    // resumes, so the player can leave with RESULT_OK.
                    activity.buttons[3].setVisibility(View.VISIBLE);
                    activity.view.gameState.units[activity.guiElements[3].getInt(1)].setAnimating(true);
                    activity.view.resume();
                    activity.waitingForServer = false;
                } else {
                    if (String.valueOf(activity.game.authResult).equals("AUTHENTICATION_FAILED") && activity.game.requestRetries < 5) {
                        activity.game.resetRequest("Request");
                        activity.game.buildRequest();
                        activity.game.addCommand("_TRAINRESULT");
                        // The "_retry" marker is carried into the next request when the failed one
                        // was a retry or the client link was broken.
                        if (trigger.contains("_retry") || trigger.contains("FAIL_client_broken")) {
                            activity.game.requestBody += "_retry";
                        }
                        activity.game.addScoresQuery();
                        String signature = Hasher.hash(activity.game.requestNumber + "SERVER_SALT_PLACEHOLDER" + activity.view.gameState.nameA.getString(1) + String.valueOf(activity.view.gameState.bonus.getInt(1)));
                        activity.game.addTrain("physique", String.valueOf(activity.actionPoints) + ":" + String.valueOf(activity.view.gameState.bonus.getInt(1)) + ":" + signature);
                        activity.game.delayRequests(0.20f + activity.game.requestRetries * 0.45f, true);
                        activity.waitingForServer = true;
                    } else if (String.valueOf(activity.game.authResult).equals("AUTHENTICATION_FAILED") && activity.game.requestRetries >= 5) {
                        // Out of retries: give up and restart the app
                        activity.game.setPending(false);
                        activity.waitingForServer = false;
                        activity.onPause();
                        AppRestarter.restartApp(activity);
                    } else if (trigger.contains("FAIL_client")) {
                        activity.game.resetRequest("Request");
                        activity.game.buildRequest();
                        activity.game.addCommand("_TRAINRESULT");
                        if (trigger.contains("_retry") || trigger.contains("FAIL_client_broken")) {
                            activity.game.requestBody += "_retry";
                        }
                        activity.game.addScoresQuery();
                        String signature = Hasher.hash(activity.game.requestNumber + "SERVER_SALT_PLACEHOLDER" + activity.view.gameState.nameA.getString(1) + String.valueOf(activity.view.gameState.bonus.getInt(1)));
                        activity.game.addTrain("physique", String.valueOf(activity.actionPoints) + ":" + String.valueOf(activity.view.gameState.bonus.getInt(1)) + ":" + signature);
                        if (trigger.contains("FAIL_client_broken")) {
                            activity.game.delayRequests(0.5f, true);
                        } else activity.game.delayRequests(1.5f, true);
                        activity.waitingForServer = true;
                    } else if (trigger.contains("FAIL_server")) {
                        if (trigger.contains("NOTALLOWED")) {
                            // A NOTALLOWED result gets one more attempt marked "_retry"; if that
                            // attempt is refused too, the game ends unlocked=false with an empty
                            // status.
                            if (trigger.contains("_retry")) {
                                Log.v("Server says NOT ALLOWED ", trigger);
                                activity.game.setPending(false);
                                activity.endGame(false, "");
                            } else {
                                activity.game.resetRequest("Request");
                                activity.game.buildRequest();
                                activity.game.addCommand("_TRAINRESULT");
                                activity.game.requestBody += "_retry";
                                activity.game.addScoresQuery();
                                String signature = Hasher.hash(activity.game.requestNumber + "SERVER_SALT_PLACEHOLDER" + activity.view.gameState.nameA.getString(1) + String.valueOf(activity.view.gameState.bonus.getInt(1)));
                                activity.game.addTrain("physique", String.valueOf(activity.actionPoints) + ":" + String.valueOf(activity.view.gameState.bonus.getInt(1)) + ":" + signature);
                                activity.game.delayRequests(0.5f, true);
                                activity.waitingForServer = true;
                            }
                        } else {
                            activity.game.resetRequest("Request");
                            activity.game.buildRequest();
                            activity.game.addCommand("_TRAINRESULT");
                            activity.game.addScoresQuery();
                            String signature = Hasher.hash(activity.game.requestNumber + "SERVER_SALT_PLACEHOLDER" + activity.view.gameState.nameA.getString(1) + String.valueOf(activity.view.gameState.bonus.getInt(1)));
                            activity.game.addTrain("physique", String.valueOf(activity.actionPoints) + ":" + String.valueOf(activity.view.gameState.bonus.getInt(1)) + ":" + signature);
                            activity.game.delayRequests(5f, true);
                            activity.waitingForServer = true;
                        }
                    } else {
                        // A failure that matches none of the branches above is not retried, so
                        // only the input block is lifted.
                        activity.waitingForServer = false;
                    }
                }
            } else {
                // Triggers of any other kind only clear waitingForServer.
                activity.waitingForServer = false;
            }
        }
    }
}
