/*
 * Runs a game on a transparent SurfaceView: a background thread advances the state held in a
 * PlayerConfig and redraws the sprites each tick. UI-thread callers register sprites and unit
 * index ranges through the setters, and queue swipes, resets and bonus uses through volatile flags
 * that run() consumes at most once per tick. A tick runs when the time accumulated by
 * computeElapsed exceeds frameDelayMs. It then handles pending input, score and fireball awards,
 * two CollisionChecker passes, the theme update and spawning, and draws the frame. A loss sends a
 * message with what = 1 and "dead" set to the Handler given to setHandler, and start, pause,
 * stopGame and endGame control the thread.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.Random;

/**
 * Implements Runnable so the loop in run() executes on the thread made by startThread; it
 * registers itself as the holder's callback, but the three surface callbacks do nothing.
 */
@SuppressLint("WrongCall")
public class TrainPhysiqueCustomView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    //declare instances
    private volatile boolean looping = false;
    /**
     * Gates the "dead" Handler message: start sets it, and endGame clears it so that ending a game
     * does not also report a death.
     */
    private volatile boolean notifyDeath = false;
    /**
     * Set by resume; the loop then draws a single frame and calls pause instead of advancing the
     * game.
     */
    private boolean pendingRedraw = false;
    SurfaceHolder surfaceHolder;//SurfaceHolder is a class that we use to give access to the drawing surface
    Thread thread = null;// renders game while looping = true
    Canvas canvas;
    Handler handler; // passes game data through threads
    /**
     * True from startThread until keepLooping sees looping false; start uses it with isAlive to
     * tell a thread still in its loop from one that is leaving.
     */
    volatile Boolean running = false;
    Bitmap bitmap = null;
    Random random = new Random();
    PlayerConfig gameState = new PlayerConfig(100);//wrapper for all game variables
    /**
     * Indexed like gameState.units and rewritten by each findCollisions call in a tick.
     */
    boolean[] hitFlags;
    /**
     * Built from the units array of gameState, so it has to be rebuilt whenever gameState is
     * replaced, as resetState does.
     */
    CollisionChecker hitTester = new CollisionChecker(gameState.units);
    /**
     * The pending flags and swipe values are written by UI-thread callers and read by run, which
     * clears each flag after acting on it.
     */
    volatile boolean pendingSwipe = false;
    volatile boolean pendingReset = false;
    volatile boolean pendingPopup = false;
    volatile float swipeStrength = 0;
    volatile int swipeDistance = 0;
    SoundPlayer soundPlayer;

    public TrainPhysiqueCustomView(Context context) {
        super(context);
        // The sound player is loaded and started before any sprite exists; setZOrderOnTop with a
        // TRANSPARENT format lets whatever lies beneath show through wherever a frame is cleared.
        soundPlayer = new SoundPlayer(context, 10);
        soundPlayer.load();
        soundPlayer.start();
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // No thread exists yet; one is created only when start or resume is called.
        looping = true;
    }

    /**
     * Same setup as the single-argument constructor, used when the view is inflated from a layout.
     */
    public TrainPhysiqueCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        soundPlayer = new SoundPlayer(context, 10);
        soundPlayer.load();
        soundPlayer.start();
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        looping = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis is decided from the layout params alone: WRAP_CONTENT uses the fixed 40 by 100
        // size, MATCH_PARENT takes the parent's spec size whatever its mode, and any other value
        // is used as a fixed pixel size.
        int width = 0;
        int height = 0;

        // Our ideal width for the view if its width is <code>WRAP_CONTENT</code>
        int desiredWidth = 40;
        // Our ideal height for the view if its height is <code>WRAP_CONTENT</code>
        int desiredHeight = 100;

        //Get the width according the measure specs returned by the parent
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = desiredWidth;
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT || getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else { //Fixed
            width = getLayoutParams().width;
        }

        //Get the height according to the measure specs returned by the parent
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = desiredHeight;
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT || getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = getLayoutParams().height;
        }

        setMeasuredDimension(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clearing with PorterDuff CLEAR wipes the previous frame to full transparency before
        // anything is redrawn.
        if (gameState.units != null)
        {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // gems holds the highest index passed to addSprite, so the bound is inclusive and
            // units above it are never drawn. Only sprites that are non-null, animating and report
            // isTextDirty are drawn, in index order, so higher indices land on top.
            for (int i = 0; i < (gameState.gems.intValue)+1; i++)
            {
                if (gameState.units[i] != null && gameState.units[i].isAnimating() && gameState.units[i].isTextDirty())
                {
                    // Sprites with followingPath draw through drawAt with the shared sliderFloats
                    // and sliderSpeeds; the others use their plain draw.
                    if (gameState.units[i].followingPath) gameState.units[i].drawAt(canvas,gameState.sliderFloats,gameState.sliderSpeeds);
                    else gameState.units[i].draw(canvas);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void run() {
        // A zero timestamp makes computeElapsed treat the first pass as zero elapsed time, so time
        // spent stopped is not counted as one huge frame.
        gameState.effectsVolume.setInt(0);

        running = true;

        // The loop never sleeps. It polls until tryFireballBurst reports that the accumulated time
        // exceeds frameDelayMs, and only then does a game tick run.
        while (keepLooping()) {
            int delta = computeElapsed();
            // While the surface is invalid nothing is drawn, but computeElapsed keeps
            // accumulating, so the first tick after the surface returns carries the whole wait.
            if (!surfaceHolder.getSurface().isValid()) continue;
            // A redraw request from resume draws one frame and then pauses, so the thread leaves
            // the loop without advancing the game.
            if (pendingRedraw) {
                try {
                    canvas = surfaceHolder.lockCanvas();
                    onDraw(canvas);
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                pendingRedraw = false;
                pause();
            } else if (tryFireballBurst(delta)) {

                // calcLag is the power of two by which the tick's time must be halved to reach 66
                // ms or less: 200 ms halves to 100 and then 50, giving 4, while 60 ms gives 1.
                // Many check intervals below are divided by it.
                int remainder = delta;
                int calcLag = 1;
                while (remainder > 66) {
                    remainder /= 2;
                    calcLag *= 2;
                }
                // scoreA is the life count that enemy contact decrements. pause only clears
                // looping, so the rest of this tick, drawing included, still runs before the loop
                // exits; the message goes out only while notifyDeath is set.
                if (gameState.scoreA.getIntChecked(256 / calcLag) < 1) {
                    soundPlayer.play(soundPlayer.deathSound, 0.6f);
                    gameState.soundOn.setBoolean(true);
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("dead", true);
                    msg.setData(bundle);
                    msg.what = 1;
                    if (notifyDeath) handler.sendMessage(msg);
                    pause();
                }

                // A reset takes priority over a swipe in the same tick, and requestReset also
                // clears pendingSwipe.
                if (pendingReset)
                {
                    gameState.units[2].setRotation(0);
                    gameState.theme.setMode(0);
                    gameState.units[2].setFrameRate(30);
                    pendingReset = false;
                }
                else
                if (pendingSwipe) {
                    // Rotation is the distance divided by 18 and signed by the strength: 360 gives
                    // 20, or -20 for a non-positive strength. With a positive strength while
                    // frameIndex[0] is below 3 or at least 19, a longer swipe lowers the frame
                    // rate (360 gives 30 - 14 = 16, floored at 1); otherwise it raises it (360
                    // gives min(390, 240) = 240).
                    if (swipeDistance > 0) {
                        if (swipeStrength > 0) gameState.units[2].setRotation(Math.round(swipeDistance / 18.0f));
                        else gameState.units[2].setRotation(-Math.round(swipeDistance / 18.0f));
                        if (swipeStrength > 0 && (gameState.units[2].frameIndex[0] < 3 || gameState.units[2].frameIndex[0] >= 19))
                            gameState.units[2].setFrameRate(Math.max(30 - swipeDistance / 25, 1));
                        else gameState.units[2].setFrameRate(Math.min(swipeDistance + 30, 240));
                    }
                    else {
                        gameState.units[2].setRotation(0);
                        gameState.units[2].setFrameRate(30);
                    }

                    // In the modes this test admits, the swipe only updates the target speed in
                    // endSpeeds[0] and marks moving[0]; in the others it launches the theme with a
                    // strength rebuilt from heightCounter.
                    if (
                            gameState.theme.frameEnds[0].intValue != 0 && //if mode isnt land or
                                    !(gameState.theme.frameEnds[0].intValue == 2 && swipeStrength > 0) && //is not glide up
                            !(gameState.theme.frameEnds[0].intValue == 1 && swipeStrength < 1) //is not glide down
                    )
                    {
                        // The comparison uses the unclamped distance; the cap to 700 is applied
                        // only afterwards.
                        if (gameState.theme.endSpeeds[1].intValue != swipeDistance) {
                            if (swipeDistance > 700) swipeDistance = 700;
                            if (swipeDistance > 0) {
                                gameState.theme.endSpeeds[0].setInt(swipeDistance);
                                SecureVariable flag = gameState.theme.moving[0];
                                if (!flag.boolValue) flag.setBoolean(true);
                            } else gameState.theme.setMode(0);

                        }
                    } else {
                        // Only the sign of the queued strength survives: a positive one keeps a
                        // positive magnitude from heightCounter, while zero or negative gives the
                        // negative one.
                        swipeStrength = (swipeStrength > 0) ? (StartScreen.heightCounter.getIntChecked(1) * 0.8828125f / 2.0f) : (0 - StartScreen.heightCounter.getIntChecked(1) * 0.8828125f / 2.0f);
                        if (swipeDistance > 700) swipeDistance = 700;
                        // A zero distance sets theme mode 0 instead of launching.
                        if (swipeDistance > 0) gameState.theme.launch(0, gameState.sliderTargets[0].floatValue, swipeStrength, swipeDistance);
                        else gameState.theme.setMode(0);
                    }
                    pendingSwipe = false;
                }
                // Decrements scoreB, the count that getFireballs reports, and places the sprite at
                // index lives beside the sprite at index xp. It sits 60 px right of it less the
                // absolute sliderValues[1] offset, vertically centred on it and shifted by
                // sliderTargets[0].
                if (pendingPopup) {
                    int cap = gameState.xp.getIntChecked(1);
                    gameState.scoreB.addInt(-1);
                    setSpriteText(gameState.counts[4], 2, String.valueOf(gameState.scoreB.intValue), Color.WHITE, 32, StartScreen.fontBold, 2.2f, 1f, 0.39f);
                    int start = gameState.kills.getIntChecked(1);
                    int range = gameState.deaths.getIntChecked(1) - start;
                    setSpriteOffset(gameState.lives, getSprite(cap).getX() + 60 - Math.abs((int) gameState.sliderValues[1].getFloatChecked(1)), getSprite(cap).getY() + (getSprite(cap).getFrameHeight()/2 - getSprite(gameState.lives).getFrameHeight()/2) + (int) gameState.sliderTargets[0].getFloatChecked(1));
                    // lives then cycles through kills to deaths - 1. With kills 20 and deaths 25
                    // the range is 5, so 24 wraps to ((24 - 20 + 1) % 5) + 20 = 20. deaths must
                    // exceed kills, because a zero range would divide by zero.
                    gameState.lives = ((gameState.lives - start + 1) % range) + start;
                    pendingPopup = false;
                }
                // awardScore succeeds only once rated, fed by tick time, has passed 250. mode
                // becomes the displayed score, vibrate / 2.5 rounded (1000 gives 400), and speed
                // becomes the multiplier, so a scale of 1.035 is shown as +3.5%.
                if (awardScore()) {
                    gameState.mode = Math.round(gameState.vibrate.intValue / 2.5f);
                    gameState.speed = gameState.scale.floatValue;
                    setSpriteText(gameState.counts[4], 0, String.valueOf(gameState.mode), Color.WHITE, 32, StartScreen.fontBold, 3.0f, 0.0f, 0.38f);
                    setSpriteText(gameState.counts[4], 1, "+" + String.valueOf(Math.round((gameState.speed - 1.0f) * 1000.0f) / 10.0f) + "%",
                            Color.WHITE, 32, StartScreen.fontBold, 0.0f, 0.0f, 0.74f);
                    // upgradeLevel and awardFireball read hints and tutorialDone, which awardScore
                    // has just increased.
                    upgradeLevel(calcLag);
                    awardFireball();
                }

                // A unit whose flagTracker was set by a hit and whose animation has wrapped is
                // parked at y -500, switched to ping-pong mode 3 and has its flags cleared.
                for (int u = 0; u< gameState.units.length; u++) {
                    if (gameState.units[u] != null) {
                        if (gameState.units[u].flagTracker.boolValue && gameState.units[u].frameWrapped) {
                            int rate = Math.max(1, 64 / calcLag);
                            if (gameState.units[u].flagTracker.getBoolean(rate)) {
                                gameState.units[u].setY(-500);
                                gameState.units[u].frameWrapped = false;
                                gameState.units[u].wrapped = false;
                                gameState.units[u].setPingPong(3);
                                gameState.units[u].flagTracker.setBoolean(false);
                            }
                        }
                    }
                }

                // Collisions, theme movement and spawning wait until vibrate passes 1000. Until
                // then musicVolume keeps collecting tick time, so the first qualifying tick can
                // spend many spawn attempts at once.
                if (gameState.vibrate.intValue > 1000) {
                    int depth = Math.max(1, 512 / calcLag);
                    int playerIndex = gameState.xp.getIntChecked(depth);
                    int charonAreaStart = gameState.wins.getIntChecked(depth);
                    int charonAreaEnd = gameState.losses.getIntChecked(depth);
                    // The first pass tests the kills-to-deaths range, set through the fireball
                    // setters, against the wins-to-losses range set through the enemy setters.
                    hitFlags = hitTester.findCollisions(gameState.sliderFloats, gameState.sliderSpeeds, 1,
                            gameState.kills.getIntChecked(depth), gameState.deaths.getIntChecked(depth), -1,
                            charonAreaStart, charonAreaEnd, 15, 4, calcLag);
                    boolean charonHit = false;
                    int firstHitIdx = 0;
                    for (int d = 0; d < hitFlags.length; d++) {
                        if (hitFlags[d]) {
                            // An untagged hit unit (scaleTracker 0) gets the struck animation on
                            // frame set 5 and is tagged 3, so later passes skip it, and its
                            // flagTracker lets the wrap check above park it. Other hit units below
                            // charonAreaStart are recorded in firstHitIdx, which ends holding the
                            // highest such index, or 0 if there is none.
                            if (gameState.units[d].scaleTracker.getIntChecked(depth)==0) {
                                gameState.units[d].yTracker.checkType("int");
                                gameState.units[d].setFrameRate(40);
                                gameState.units[d].setStartFrame(5);
                                gameState.units[d].setLoop(5);
                                gameState.units[d].scaleTracker.setInt(3);
                                gameState.units[d].frameIndex[5] = 0;
                                gameState.units[d].frameTimers[5] = 2;
                                gameState.units[d].wrapped = true;
                                gameState.units[d].flagTracker.setBoolean(true);

                                soundPlayer.play(soundPlayer.hitSound, 0.25f);
                                charonHit = true;
                            }
                            else if (d < charonAreaStart) {
                                firstHitIdx = d;
                            }
                        }
                    }
                    // When an untagged unit was struck in this pass, the unit at firstHitIdx is
                    // parked at y -500 and the hit sound plays a second time.
                    if (charonHit) {
                        int speed = Math.max(1, 8 / calcLag);
                        gameState.units[firstHitIdx].widthTracker.getIntChecked(speed);
                        gameState.units[firstHitIdx].heightTracker.getIntChecked(speed);
                        gameState.units[firstHitIdx].xTracker.getIntChecked(speed);
                        gameState.units[firstHitIdx].yTracker.checkType("int");
                        gameState.units[firstHitIdx].setY(-500);
                        soundPlayer.play(soundPlayer.hitSound, 0.25f);
                    }

                    // The second pass tests the player index alone against the same enemy range,
                    // and only indices from charonAreaStart on are examined. Tags come from
                    // spawnWave (0 enemy, 1 small fire, 2 big fire), and 3 is also given to struck
                    // enemies, so an already struck enemy is neither struck again nor removed.
                    hitFlags = hitTester.findCollisions(gameState.sliderFloats, gameState.sliderSpeeds, 0, playerIndex, playerIndex, -1, charonAreaStart, charonAreaEnd, 25, 26, calcLag);
                    for (int i = charonAreaStart; i < hitFlags.length; i++) {
                        if (hitFlags[i]) {
                            int tag = gameState.units[i].scaleTracker.getIntChecked(1);
                            boolean fireSmall = tag == 1;
                            boolean fireBig = tag == 2;
                            boolean heart = tag == 3;
                            boolean enemy = tag == 0;
                            if (enemy) {
                                gameState.units[i].setFrameRate(30);
                                gameState.units[i].setStartFrame(6);
                                gameState.units[i].setLoop(6);
                                gameState.units[i].scaleTracker.setInt(3);
                                gameState.units[i].frameIndex[6] = 0;
                                gameState.units[i].frameTimers[6] = 2;
                                gameState.units[i].wrapped = true;
                                gameState.units[i].flagTracker.setBoolean(true);
                            }
                            else {
                                if (!heart) {
                                    gameState.units[i].setY(-500);
                                }
                            }
                            // These effects apply for each flagged unit whenever the player index
                            // is flagged. Small fire adds 0.005 to scale and big fire adds 0.03,
                            // raising the multiplier that awardScore and the +% label use.
                            if (hitFlags[playerIndex]) {
                                //do player collision stuff
                                if (fireSmall) {
                                    soundPlayer.play(soundPlayer.fireSound, 0.6f);
                                    gameState.scale.addFloat(0.005f);
                                }
                                if (fireBig) {
                                    soundPlayer.play(soundPlayer.fireSound, 0.6f);
                                    gameState.scale.addFloat(0.03f);
                                }
                                // The sprite at counts[2] shows the remaining lives as its start
                                // frame, clamped to 0 through 3. On reaching zero the death path
                                // matches the earlier one, and break skips the remaining hits of
                                // this tick.
                                if (enemy) {
                                    Log.v("Life lost", "-1");
                                    gameState.scoreA.addInt(-1);
                                    gameState.units[gameState.counts[2]].setStartFrame(Math.max(Math.min(gameState.scoreA.intValue, 3), 0));
                                    if (gameState.scoreA.getIntChecked(1) < 1) {
                                        soundPlayer.play(soundPlayer.deathSound, 0.6f);
                                        gameState.soundOn.setBoolean(true);
                                        Message msg = handler.obtainMessage();
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("dead", true);
                                        msg.setData(bundle);
                                        msg.what = 1;
                                        if (notifyDeath) handler.sendMessage(msg);
                                        pause();
                                        break;
                                    }
                                    soundPlayer.play(soundPlayer.lifeLostSound, 0.5f);
                                }
                            }
                        }
                    }
                    // theme.update runs after all collisions and receives the raw delta and
                    // calcLag. Each spawn attempt that follows costs 20 of musicVolume: with 50
                    // stored, two attempts run and 10 carries to the next tick.
                    gameState.theme.update(gameState.sliderValues, gameState.sliderTargets, gameState.sliderFloats, gameState.sliderSpeeds, delta, calcLag);

                    while (trySpendEnergy(calcLag)) spawnWave(calcLag);
                }
                // Drawn every tick, including the tick in which pause was called.
                try {
                    canvas = surfaceHolder.lockCanvas();
                    onDraw(canvas);
                } finally {
                    if (canvas != null)
                        surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
        running = false;
    }
    /**
     * Stores the caller's array reference in gameState.sizes.
     */
    public void setBackgroundsZpos(int[] ZsGround) {
        gameState.sizes = ZsGround;
    }
    /**
     * These setters store the unit index boundaries the loop reads: xp is the player, kills to
     * deaths is the range cycled by the bonus and tested in the first collision pass, and wins to
     * losses is the enemy range.
     */
    public void setDragonZpos(int zPosition) {
        gameState.xp.setInt(zPosition);
    }
    public void setFireballsZposStart(int zPosition) {
        gameState.kills.setInt(zPosition);
    }
    public void setFireballsZposEnd(int zPosition) {
        gameState.deaths.setInt(zPosition);
    }
    public void setEnemiesZposStart(int zPosition) {
        gameState.wins.setInt(zPosition);
    }
    public void setEnemiesZposEnd(int zPosition) {
        gameState.losses.setInt(zPosition);
    }
    /**
     * Only 11 to 120 fps is accepted because both bounds are exclusive. The delay is rounded, so
     * 60 gives 17 ms and 30 gives 33 ms, always within the 5 to 100 ms window that
     * tryFireballBurst requires.
     */
    public void setBaseFPS(int framesPerSecond) {
        if (framesPerSecond > 10 && framesPerSecond < 121) {
            gameState.frameRate = framesPerSecond;
            gameState.frameDelayMs = Math.round(1000f/gameState.frameRate);
        }
        else Log.v("FPS number not valid set fps between:","10-120");
    }
    public void setFrameBrowsingNormal(int spriteSetIndex) {
        gameState.units[spriteSetIndex].setLoopAll();
    }
    public void setFrameBrowsingBackAndFourth(int spriteSetIndex) {
        gameState.units[spriteSetIndex].setPingPongAll();
    }
    /**
     * Applies markDirty to every non-null unit in the array and logs each empty index.
     */
    public void setAllSprites(int startFrame, int endFrame, int minX, int minY) {
        for (int i = 0; i< gameState.units.length;i++) if (gameState.units[i] != null) gameState.units[i].markDirty(startFrame, endFrame, minX, minY);
        else Log.v("cant set Parameters because sprite is null on position:",String.valueOf(i));
    }
    public void setSpriteText(int spriteIndex, int slot, String text, int color, int fontSize, Typeface typeface, float x, float y, float width) {
        gameState.units[spriteIndex].setText(slot, text, color, fontSize, typeface, x, y, width);
    }
    public void setSpriteLabel(int spriteIndex, String text, int color, int fontSize, Typeface typeface, float x, float y, float width) {
        gameState.units[spriteIndex].addText(text, color, fontSize, typeface, x, y, width);
    }
    public void setSpriteAnimation(int frameCount, int spriteSetIndex) {
        gameState.units[spriteSetIndex].setFrameCount(frameCount);
    }
    /**
     * These wrappers forward exactly as written: setSpriteFrame sets the frame rate, and
     * setSpriteSpeed sets the start frame.
     */
    public void setSpriteFrame(int spriteSetIndex, int frameSetIndex) {
        gameState.units[spriteSetIndex].setFrameRate(frameSetIndex);
    }
    public void setSpriteSpeed(int spriteSetIndex, int startFrame) {
        gameState.units[spriteSetIndex].setStartFrame(startFrame);
    }
    public void setSpriteOffset(int spriteSetIndex, int x, int y) {
        gameState.units[spriteSetIndex].moveTo(x, y);
    }
    /**
     * Sets the position on both the sprite and the theme for the same index.
     */
    public void setSpritePosition(int spriteSetIndex, int x, int y) {
        gameState.units[spriteSetIndex].setPosition(x, y);
        gameState.theme.setPosition(spriteSetIndex,x,y);
    }
    /**
     * Replaces any sprite already at spriteIndex. gems only grows, so onDraw's upper bound is the
     * highest index ever added, and the theme is told the new count each time it grows.
     */
    public void addSprite(int spriteIndex, String input, boolean canRepeatFrames, boolean canRotate, int bounciness, int speeds, float widthScale, float heightScale, String desiredPalette, boolean repeatMode) {
        gameState.units[spriteIndex] = new AnimatedSprite2(input, canRepeatFrames, canRotate, bounciness, speeds, widthScale, heightScale, desiredPalette, repeatMode);
        gameState.units[spriteIndex].setEndFrame(spriteIndex);
        if (spriteIndex > gameState.gems.getInt(1)) {
            gameState.gems.setInt(spriteIndex);
            gameState.theme.updateCount(gameState.gems.intValue);
        }
    }
    /**
     * Same as the other addSprite, but the sprite is built from the given bitmap.
     */
    public void addSprite(int spriteIndex, String input, boolean canRepeatFrames, boolean canRotate, int bounciness, int speeds, float widthScale, float heightScale, String desiredPalette, boolean repeatMode, Bitmap newSprite) {
        gameState.units[spriteIndex] = new AnimatedSprite2(input, canRepeatFrames, canRotate, bounciness, speeds, widthScale, heightScale, desiredPalette, repeatMode, newSprite);
        gameState.units[spriteIndex].setEndFrame(spriteIndex);
        if (spriteIndex > gameState.gems.getInt(1)) {
            gameState.gems.setInt(spriteIndex);
            gameState.theme.updateCount(gameState.gems.intValue);
        }
    }
    public void setSpriteFilter(ColorMatrixColorFilter sprite_color_filter, int spriteSetIndex) {
        gameState.units[spriteSetIndex].setColorFilter2(sprite_color_filter);
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    public AnimatedSprite2 getSprite(int index) {
        return gameState.units[index];
    }
    /**
     * Sets up a single redraw: the thread draws one frame and then pauses itself.
     */
    public void resume() {
        pendingRedraw = true;
        start();
    }
    /**
     * A swipe that arrives while another is still pending is dropped, not merged.
     */
    public void queueSwipe(float newSwipeStrength, int newSwipeDistance) {
        if (!pendingSwipe) {
            swipeStrength = newSwipeStrength;
            swipeDistance = newSwipeDistance;
            pendingSwipe = true;
        }
    }
    /**
     * Clearing pendingSwipe drops any swipe queued before the reset.
     */
    public void requestReset() {
        if (!pendingReset) {
            pendingReset = true;
            pendingSwipe = false;
        }
    }
    /**
     * Repeated calls before the next tick count as a single bonus use.
     */
    public void showBonus() {
        if (!pendingPopup) {
            pendingPopup = true;
        }
    }
    /**
     * Does nothing until some earlier lock has left canvas non-null; after that it posts one fully
     * transparent frame.
     */
    public void drawFrame() {
        if (canvas != null) {
            try {
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null)
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } finally {
                if (canvas != null) {
                    // Don't leave canvas unposted ever
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
    /**
     * Called from start; priority 8 is above Thread.NORM_PRIORITY, which is 5.
     */
    private void startThread() {
        looping = true;
        running = true;
        thread = new Thread(this);
        thread.setPriority(8);
        thread.start();
    }
    public void start() {
        // Setting looping under the lock before the check keeps a thread that has not yet left
        // its loop running, instead of starting a second one.
        synchronized (this) {
            looping = true;
            notifyDeath = true;
            if (thread != null && thread.isAlive() && running)
                return;
        }
        // Reaching here means any old thread is leaving or has left its loop. Joining it before
        // startThread keeps only one loop running, and an interrupt retries the join.
        if (thread != null) {
            boolean alive = true;
            while (alive) {
                try {
                    // The thread has already left its loop, so join waits for it to end.
                    thread.join();
                    thread = null;
                    alive = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        startThread();
    }
    /**
     * Only clears the flag: the thread finishes its current pass, draws, and exits at the next
     * keepLooping check.
     */
    public void pause() {
        looping = false;
    }
    /**
     * Blocks until the thread ends, so looping must already be false, as endGame ensures; all game
     * state is then replaced.
     */
    public void stopAndReset() {
        Log.v("Trying to Exit Thread!", "True");
        boolean alive = true;
        while (alive) {
            try {
                if (thread != null) {
                    thread.join();
                    thread = null;
                }
                resetState();
                alive = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Waits at most 50 ms, once. If the thread is still alive the reference is kept, and a later
     * start joins it.
     */
    public void stopThread() {
        Log.v("Trying to Exit Thread!", "True");
        boolean retry = true;
        while (retry) {
            try {
                if (thread != null) {
                    thread.join(50);
                    if (!thread.isAlive()) thread = null;
                }
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Clearing notifyDeath first means a loop that exits now sends no "dead" message; the game
     * state is discarded after the thread ends.
     */
    public void endGame() {
        gameState.effectsVolume.setInt(0);
        looping = false;
        notifyDeath = false;
        stopAndReset();
    }
    /**
     * Unlike endGame, this keeps the game state, so a later start continues the same game.
     */
    public void stopGame() {
        looping = false;
        gameState.effectsVolume.setInt(0);
        stopThread();
    }
    /**
     * The score as displayed, vibrate / 2.5 rounded, as set when awardScore last succeeded.
     */
    public int getScoreHolder() {
        return gameState.mode;
    }
    public float getScoreMultiplierHolder() {
        return gameState.speed;
    }
    public int getFireballs() {
        return gameState.scoreB.intValue;
    }

    /**
     * Tries to reuse the unit at the index held in level as a new enemy or fire pickup. The chance
     * per call is one in gold (gold 5 gives 1 in 5), so each upgradeLevel step raises it, and a
     * gold of 1 can never spawn.
     */
    private void spawnWave(int lag) {
        if (gameState.vibrate.intValue >= 1000) {
            if (random.nextInt(gameState.gold.intValue) == 1) {
                if (gameState.level.intValue < 13 || gameState.level.intValue > 92) gameState.level.checkType("int");
                int index = gameState.level.getIntChecked(Math.max(1, 8 / lag));
                // The unit is reused only once its x plus its layer offset lies at least 500 px
                // left of the player unit's x.
                if (gameState.units[index].xTracker.getIntChecked(Math.max(1, 64 / lag)) + gameState.sliderValues[gameState.units[index].alphaTracker.getIntChecked(Math.max(1, 64 / lag))].floatValue <= gameState.units[gameState.xp.intValue].xTracker.intValue - 500) {
                    int height = gameState.units[index].heightTracker.getIntChecked(Math.max(1, 64 / lag));
                    float plus = StartScreen.heightCounter.getIntChecked(Math.max(1, 32 / lag));
                    // Enemies get y in [-min, max - min): height 100 and heightCounter 800 give
                    // max 900 and min 50, so -50 to 849. Fire pickups use [0, max - 2 * height),
                    // which needs heightCounter above height.
                    int max = Math.round(plus + (height * 1));
                    int min = Math.round(height * 0.5f);
                    gameState.units[index].frameWrapped = false;
                    gameState.units[index].wrapped = false;
                    if (gameState.units[index].flagTracker.boolValue) gameState.units[index].flagTracker.setBoolean(false);

                    int state = 0;
                    // One spawn in 35 is fire, and one fire in 20 of those is big; state becomes
                    // the tag that the collision pass reads.
                    if (random.nextInt(35) == 2) {
                        setSpriteFrame(index, 20);
                        if (random.nextInt(20) == 2) {
                            gameState.units[index].setDirection(2, true);
                            setSpriteSpeed(index, 4);
                            setSpriteOffset(index, Math.abs((int) gameState.sliderValues[2].floatValue) + StartScreen.screenWidth, random.nextInt(max - (height * 2)));
                            state = 2;
                        } else {
                            gameState.units[index].setDirection(2, true);
                            setSpriteSpeed(index, 3);
                            setSpriteOffset(index, Math.abs((int) gameState.sliderValues[2].floatValue) + StartScreen.screenWidth, random.nextInt(max - (height * 2)));
                            state = 1;
                        }
                    } else {
                        // Enemy variety grows with vibrate: below 10000 only the first kind
                        // appears, up to 30000 there is a one-in-three chance of the second, and
                        // from 30000 a one-in-three chance of the third, else the second. Each
                        // kind pairs a frame rate, direction, start frame and layer offset index
                        // of 2, 3 or 4.
                        if (gameState.vibrate.intValue < 10000) {
                            setSpriteFrame(index, 20);
                            gameState.units[index].setDirection(2, true);
                            setSpriteSpeed(index, 0);
                            gameState.units[index].updateFrame(0);
                            setSpriteOffset(index, Math.abs((int) gameState.sliderValues[2].floatValue) + StartScreen.screenWidth, random.nextInt(max) - min);
                        } else if (gameState.vibrate.intValue >= 10000 && gameState.vibrate.intValue < 30000) {
                            if (random.nextInt(3) == 2) {
                                setSpriteFrame(index, 30);
                                gameState.units[index].setDirection(3, true);
                                setSpriteSpeed(index, 1);
                                gameState.units[index].updateFrame(1);
                                setSpriteOffset(index, Math.abs((int) gameState.sliderValues[3].floatValue) + StartScreen.screenWidth, random.nextInt(max) - min);
                            } else {
                                setSpriteFrame(index, 20);
                                gameState.units[index].setDirection(2, true);
                                setSpriteSpeed(index, 0);
                                gameState.units[index].updateFrame(0);
                                setSpriteOffset(index, Math.abs((int) gameState.sliderValues[2].floatValue) + StartScreen.screenWidth, random.nextInt(max) - min);
                            }
                        } else if (gameState.vibrate.intValue >= 30000) {
                            if (random.nextInt(3) == 2) {
                                setSpriteFrame(index, 60);
                                gameState.units[index].setDirection(4, true);
                                setSpriteSpeed(index, 2);
                                gameState.units[index].updateFrame(2);
                                setSpriteOffset(index, Math.abs((int) gameState.sliderValues[4].floatValue) + StartScreen.screenWidth, random.nextInt(max) - min);
                            } else {
                                setSpriteFrame(index, 30);
                                gameState.units[index].setDirection(3, true);
                                setSpriteSpeed(index, 1);
                                gameState.units[index].updateFrame(1);
                                setSpriteOffset(index, Math.abs((int) gameState.sliderValues[3].floatValue) + StartScreen.screenWidth, random.nextInt(max) - min);
                            }
                        }
                    }
                    gameState.units[index].scaleTracker.setInt(state);
                    // A fire spawn refunds its 20 energy, so the spend loop in run gets another
                    // attempt.
                    if (state > 0) gameState.musicVolume.addInt(20);
                    gameState.units[index].setAnimating(true);
                    // Advances level through 13 to 92: index 50 becomes 51, and 92 wraps to 13.
                    gameState.level.setInt((index - 12) % 80 + 13);
                }
            }
        }
    }
    /**
     * Energy accrues from tick time in tryFireballBurst. More than 20 must be stored to spend 20,
     * so exactly 20 waits for the next tick.
     */
    private boolean trySpendEnergy(int lag) {
        if (gameState.musicVolume.getIntChecked(Math.max(1, 64 / lag)) > 20) {
            gameState.musicVolume.addInt(-20);
            return true;
        }
        return false;
    }
    /**
     * Fires when the time accumulated by computeElapsed exceeds frameDelayMs and that delay lies
     * between 5 and 100 ms. The tick's time is credited to spawn energy and score progress, and
     * the accumulator restarts from zero.
     */
    private boolean tryFireballBurst(int delta) {
        if (gameState.frameDelayMs < delta && gameState.frameDelayMs < 101 && gameState.frameDelayMs > 4) {
            gameState.musicVolume.addInt(delta);
            gameState.rated.addInt(delta);
            gameState.volume.setInt(0);
            return true;
        }
        return false;
    }
    /**
     * gold drops by one when hints passes a threshold that grows as gold falls: gold 9 needs 5400
     * and gold 3 needs 24600. The threshold is subtracted so any excess carries over, and gold
     * stops at 2 because only gold 3 and above is checked.
     */
    private void upgradeLevel(int lag) {
        int index = gameState.gold.getIntChecked(Math.max(1, 64 / lag));
        if (index >= 3) {
            int hints = gameState.hints.getIntChecked(Math.max(1, 32 / lag));
            int threshold = (10 - index) * (10 - index) * 400 + 5000;
            if (hints > threshold) {
                gameState.hints.addInt(-threshold);
                gameState.gold.addInt(-1);
            }
        }
    }
    /**
     * Returns the milliseconds accumulated since tryFireballBurst last reset volume, adding the
     * gap since the previous call as stored in effectsVolume. The int cast keeps only the low 32
     * bits, but now - last stays right for short gaps because int subtraction wraps the same way.
     */
    private int computeElapsed() {
        int now = (int) (System.nanoTime() / 1000000);
        int last = gameState.effectsVolume.getIntChecked(256);
        if (now - last > 200) gameState.effectsVolume.checkType("int");
        int frameTime = (last == 0) ? now : last;
        int accumulated = gameState.volume.getIntChecked(256);
        if (accumulated > 400) gameState.volume.checkType("int");
        int deltaThisFrame = now - frameTime;
        accumulated += deltaThisFrame;
        gameState.volume.setInt(accumulated);
        gameState.effectsVolume.setInt(now);
        return accumulated;
    }
    /**
     * Awards progress once more than 250 ms of tick time has collected in rated. The whole amount
     * goes to vibrate, hints and tutorialDone, and bonus becomes the new vibrate / 2.5 times
     * scale, rounded.
     */
    private boolean awardScore() {
        if (gameState.rated.intValue > 250) {
            int step = gameState.rated.getIntChecked(1);
            int updated = gameState.vibrate.getIntChecked(1) + step;
            gameState.vibrate.setInt(updated);
            gameState.hints.addInt(step);
            gameState.tutorialDone.addInt(step);
            gameState.bonus.setInt(Math.round((updated / 2.5f) * gameState.scale.getFloatChecked(1)));
            gameState.rated.setInt(0);
            return true;
        }
        return false;
    }
    /**
     * Awards one fireball per 4000 accumulated, and only one per call; the rest carries over to
     * later awards.
     */
    private void awardFireball() {
        if (gameState.tutorialDone.intValue > 4000) {
            gameState.tutorialDone.addInt(-4000);
            gameState.scoreB.addInt(1);
            setSpriteText(gameState.counts[4], 2, String.valueOf(gameState.scoreB.intValue), Color.WHITE, 32, StartScreen.fontBold, 2.2f, 1f, 0.39f);
        }
    }
    /**
     * The collision checker is rebuilt because it was built from the previous units array.
     */
    private void resetState() {
        gameState = new PlayerConfig(100);
        hitTester = new CollisionChecker(gameState.units);
    }
    /**
     * Synchronized with start's check, so running is cleared under the same lock that reads
     * looping. start then either sees running still true and leaves this thread to continue, or
     * sees it false and joins it.
     */
    private synchronized boolean keepLooping() {
        boolean keep = looping;
        if (!keep) running = false;
        return keep;
    }
}
