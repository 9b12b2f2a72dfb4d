/*
 * Runs the battle screen's animation on its own thread, drawing onto a transparent SurfaceView.
 * Each pass sleeps until a frame delay has passed, steps sprites, particle emitters and four
 * groups of AttackPattern slots, then draws everything in z order. Public request methods only set
 * flags, and run() acts on them at the next stepped frame. Skill strings are parsed by
 * parseSkillEffect into shared tables (valueTexts, valueTypes, valueTriggers, targets, skillId and
 * the hit flags). addSkillLog and the following startSkillEffect read those tables, so each parse
 * must be followed by its consumers before the next parse. Turn milestones go to the Handler from
 * setHandler as bundles carrying a "trigger" string.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.melvirex.dragonoverseer.full.R;

import java.util.HashMap;
import java.util.Random;

/**
 * The lint suppression covers the direct onDraw calls in run(), which paint onto a canvas locked
 * from the surface holder instead of going through invalidate().
 */
@SuppressLint("WrongCall")
public class BattleCustomView  extends SurfaceView implements Runnable, SurfaceHolder.Callback{


    /**
     * True while the body of run() is executing; set on entry and cleared after the loop ends.
     */
    volatile Boolean threadAlive = false;                               //Check if thread is alive or not
    /**
     * Created unstarted by the constructors; only startThread starts one, and stopThread and
     * joinThread drop the reference.
     */
    Thread gameThread = null;                                           //Thread to run the code

    Context context;
    SoundPlayer soundPlayer;
    SoundPlayer beamSoundPlayer;
    SoundPlayer collisionSoundPlayer;

    /**
     * The two cast animations of a turn: index 0 plays the player's skill and index 1 the
     * opponent's (playSkillEffects), and run() sets effectsDone only once both report finished.
     */
    private AttackPattern[] playerEffects = new AttackPattern[2];
    /**
     * Slots that replay queued duration skills one at a time during turn phase 3; run() sets
     * opponentTurnEnded once they are all finished and both queues are empty.
     */
    private AttackPattern[] opponentEffects = new AttackPattern[2];
    /**
     * Lingering effects such as frozen and duration visuals, found again by their animKind; a
     * finished slot is free for reuse.
     */
    private AttackPattern[] visualEffects = new AttackPattern[20];
    /**
     * End-of-battle experience display; showBattleResult fills index 0, and run() sets
     * waitingForInput once every entry has finished.
     */
    private AttackPattern[] resultEffects = new AttackPattern[2];
    String lastLog = "";
    String opponentName = "Opponent";
    String statusText = "";
    /**
     * Turn stage used by run(): playSkillEffects sets 2, applyMovedEffects sets 3, and the turn
     * finalize in run() sets it back to 1.
     */
    int turnPhase = 1;
    /**
     * Sub-step within turn phase 2: playSkillEffects sets 2, and run() moves it to 3 when it sends
     * _DURATIONVISUALS, so that block runs once per turn.
     */
    int phaseStep = 1;
    /**
     * casterSlot of the visual effect named in the last _MOVEDEFFECTS field that parseSkillEffect
     * read; passed to every startSkillEffect call.
     */
    int movedEffectCount = 0;
    /**
     * Set by updateDurationVisuals and consumed by run(), which then calls applyMovedEffects on
     * the render thread.
     */
    boolean movedEffectsPending = false;
    SpriteAnimator2 spriteList;
    EmitterAnimator effectRenderer;
    AnimatedSprite [] sprites;
    ParticleEmitter[] effects;
    int[][] layoutGrid = new int[5][8];
    /**
     * Sprite indices of the two combatants; offset points are computed from these sprites, so both
     * must refer to added sprites before a turn plays.
     */
    int[] spriteIndices = new int[2];
    int[] lastIndices = new int[2];
    int[] indexBuffer = new int[2];
    int[] countBuffer = new int[2];
    /**
     * Shared scratch array handed to every AttackPattern built during turns, so all of those
     * patterns receive the same array object.
     */
    int[] tempCells = new int[70];
    int[] spawnOrder = new int[20];
    /**
     * Set by run() when a battle ends: index 1 when the player gained experience, index 0
     * otherwise.
     */
    boolean [] deathFlags = new boolean[2];
    PointF[] slotPoints = new PointF[8];
    boolean[] slotFlags = new boolean[8];
    int[] reserveSlots = new int[50];
    int[] reserveTimers = new int[10];
    /**
     * Loop condition of run(); volatile because pause, release and resumeDrawing2 clear it from
     * threads other than the render thread.
     */
    volatile boolean running = false;
    /**
     * Gate checked in sendTriggerMessage; resume sets it and release clears it, so triggers built
     * while it is false are dropped.
     */
    boolean sendMessages = false;
    boolean suspended = false;
    boolean ready = true;
    boolean initialized = false;
    /**
     * Until rebuild sets this, run() sleeps 50 ms per pass without stepping time or drawing.
     */
    volatile boolean rendering = false;
    /**
     * When true, run() draws one more frame, clears it, and stops the loop through resumeDrawing2.
     */
    boolean drawPaused = false;
    boolean turnOver = true;
    boolean reflectPending = false;
    boolean skillChosen = false;
    /**
     * Cleared by playTurn and playSkillEffects; run() sets it back only when both playerEffects
     * slots are finished.
     */
    boolean effectsDone = true;
    /**
     * Cleared by updateDurationVisuals and applyMovedEffects; set in run() when every
     * opponentEffects slot is finished and no queued skill was started.
     */
    boolean opponentTurnEnded = true;
    /**
     * Cleared by finishOffline; set again when the result effect finishes or when resetInputFlags
     * runs.
     */
    boolean waitingForInput = true;
    boolean endBattleRequested = false;
    /**
     * The request flags below are written by outside callers and cleared by run() at the next
     * stepped frame. chooseSkillRequested is the exception: it stays set until the phase 3
     * finalize, so updateBattleState runs on every frame until then.
     */
    boolean drawRequested = false;
    boolean playerTurnRequested = false;
    boolean effectRequested = false;
    boolean chooseSkillRequested = false;
    SurfaceHolder surfaceHolder;
    Canvas canvas;
    Bitmap backBitmap = null;
    Random random = new Random();

    int reserveCount;
    int reserveTimer;
    int reserveIndex;
    int reserveOffset;
    int reserveStep;
    int reserveLimit;

    /**
     * Z index tables handed in by the caller. run() and the effect starters read guiZpos[10] as
     * the depth of every new effect, and updateDamageText reads guiZpos[12] as the log text sprite
     * and guiZpos[13] as its frame. So guiZpos must be set before the first stepped frame.
     */
    int foodsZpos[] = new int[20];
    int effectsZpos[] = new int[10];
    int guiZpos[] = new int[20];

    /**
     * Sprites below this index are drawn before the particle emitters, and the rest up to maxIndex
     * after them.
     */
    int guiStartZ = 0;
    int backgroundZpos;
    float storedValue = 0.0f;
    float storedDelta = 0.0f;
    float storedRate = 0.0f;
    float storedScale = 0.0f;

    int baseFps;
    /**
     * Frame duration in milliseconds, derived from baseFps: 30 fps gives round(33.33) = 33.
     */
    int frameDelay;

    /**
     * Reduced by elapsed time in updateTimer and never allowed below zero.
     */
    int frameDebt = 0;
    int idleCounter = 0;
    /**
     * frameAccumulator collects milliseconds since the last stepped frame; tickFrame moves it into
     * accumulatedTime, which keeps the remainder smaller than one frame.
     */
    int frameAccumulator = 0;
    int accumulatedTime = 0;
    int totalFrameTime = 0;
    int lastFrameTime = 0;
    /**
     * currentTimeMillis is cast to int, so only the low 32 bits are kept. The difference between
     * two close reads is still the real elapsed time, because int subtraction wraps the same way.
     */
    int nowTime;
    int frameElapsed;

    int maxHandA = 10;
    int maxHandB = 30;
    int maxHandC = 50;
    int handLimit = 3;
    int handCount = 3;
    int chosenIndex = 0;
    int maxEffectCount = 10;
    int maxIndex = 0;

    /**
     * Each of these counters accumulates elapsed milliseconds in updateTimer; tickD drives
     * checkExpTick.
     */
    int tickA = 0;
    int tickB = 0;
    int timeLeftMs = 13;
    int tickC = 0;
    int tickD = 0;
    int selectedSlot = 1;
    int selectedTarget = -1;
    String pendingText = "";

    int reserveScore = 0;
    int reserveBonus = 0;
    /**
     * Log scroll positions: updateDamageText moves both up by the height of each added line once
     * the text offset passes midY.
     */
    int logTextClosedY = 0;
    int logTextOpenY = 0;
    int midY = 0;
    // y of the log panel when closed and when open
    int logClosedY, logOpenY;

    /**
     * Battle log texts keyed by the logCount value current when they were written. addSkillLog and
     * showBattleResult insert them, and updateDamageText removes each one after appending it to
     * the log sprite.
     */
    HashMap<String, String> logMessages = new HashMap<String, String>();
    /**
     * Keys waiting to be shown, filled by addLogMessage and drained by updateDamageText; an empty
     * string marks a free slot.
     */
    String[] pendingLogKeys = new String[20];

    /**
     * Log sequence number kept as a decimal string; each new log text increments it before
     * storing, so the first text is stored under "1".
     */
    String logCount = "0";
    /**
     * The level-up and experience strings are parsed with Integer.valueOf in run() and
     * showBattleResult, so each must hold a decimal integer or those calls throw.
     */
    String playerLevelUps = "0";
    String levelUpsSecond = "0";

    String skillId = "";
    String effectId = "";
    /**
     * Rows are target slots 0 to 7 (addSkillLog words row 0 as "you" and row 7 as "opponent"), and
     * columns hold successive values for that slot. parseSkillEffect replaces all three arrays on
     * each call.
     */
    String[][] valueTexts = new String[8][10];
    String[][] valueTypes = new String[8][10];
    String[][] valueTriggers = new String[8][10];
    String collision = "";
    String hitResult = "";
    String[] extraTexts = new String[5];
    /**
     * Outcome flags of the last parseSkillEffect call, passed unchanged to the next
     * startSkillEffect.
     */
    boolean critical = false, countered = false, reflected = false, frozen = false;
    int duration = 0;
    int source = 0;

    /**
     * Ten target lists of up to eight slot numbers, with -1 for an unused entry; when nothing is
     * parsed, list 0 holds only slot 7.
     */
    int[][] targets = new int[10][8];
    int [] effectFlags = {0};

    String playerSkill = "";
    String opponentSkill = "";
    String pendingOpponentSkills = "";
    String pendingPlayerSkills = "";
    String playerExpGain = "0";
    String opponentLevelUps = "0";

    /**
     * Running health and mana totals, changed only by parseSkillEffect when it is asked to apply a
     * skill whose first target is slot 0.
     */
    float opponentHealth = 100.0f;
    float playerHealth = 100.0f;
    float opponentMana = 20.0f;
    float playerMana = 20.0f;
    float opponentMaxHealth = 1000.0f;
    float playerMaxHealth = 1000.0f;
    float opponentMaxMana = 200.0f;
    float playerMaxMana = 200.0f;

    // Handler
    Handler handler;
    /**
     * Payload of the next trigger message; each trigger builds a fresh bundle just before
     * sendTriggerMessage reads it.
     */
    Bundle triggerBundle;
    Message triggerMessage;

    boolean[] spareFlags = new boolean[55];

    // Sprite ids the Battle activity hands over in initSpriteIds, and the bar scale and page
    // count its applyDamage reads (full bar at ratio == damageScale).
    int defaultState;
    int[] firstPairIds, secondPairIds, thirdPairIds, fourthPairIds;
    int[] effectSpriteIds, monsterSpriteIds, iconSpriteIds, barSpriteIds, panelSpriteIds;
    int[][] frameSpriteIds;
    int listAnchorId, monsterAnchorId, highlightSpriteId, selectionSpriteId, barAnchorId, overlaySpriteId;
    int pageCount = 0;
    float damageScale = 1.0f;

    // The player's HP and MP bars (Battle): shown values, the targets they are refreshed to,
    // and the base values the targets are reset to.
    float hp, hpTarget, maxHp, maxHpTarget, mp, mpTarget, maxMp, maxMpTarget;
    float baseHp, baseMaxHp, baseMp, baseMaxMp;

    // Turn state the Battle activity keeps on the view: the current turn, the turn and skill of
    // the last request, the mana projected for the next turn and both sides' mana regen.
    int turn, requestedTurn;
    String requestedSkillId = "";
    float playerManaNext;
    String playerManaRegen = "0", opponentManaRegen = "0";
    // The opponent's bar values as Battle shows them, and the targets they are refreshed to.
    float opponentHpShown, opponentManaShown, opponentHpTarget, opponentManaTarget;


    /**
     * Builds every sound player, sprite store and effect slot up front, so later calls only fill
     * them. handler is still unset here, so these AttackPatterns receive a null handler; slots
     * rebuilt during turns use whatever handler setHandler stored. The thread is created but left
     * unstarted for resume.
     */
    public BattleCustomView(Context context)
    {
        super(context);

        // Asks for a hardware layer for the view.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        soundPlayer = new SoundPlayer(context, 10);
        soundPlayer.start();
        soundPlayer.load();
        beamSoundPlayer = new SoundPlayer(context, 1);
        beamSoundPlayer.beamSoundId = beamSoundPlayer.pool.load(context, R.raw.beamsound, 1);
        collisionSoundPlayer = new SoundPlayer(context, 1);
        collisionSoundPlayer.collisionSoundId = collisionSoundPlayer.pool.load(context, R.raw.collision, 1);

        // StartScreen.unusedFlags is a static array shared across screens; this constructor and
        // each reset method clear it.
        for (int i = 0; i < StartScreen.unusedFlags.length; i++) {
            StartScreen.unusedFlags[i] = false;
        }

        spriteList = new SpriteAnimator2(150);
        sprites = new AnimatedSprite[150];
        effects = new ParticleEmitter[1];
        effectRenderer = new EmitterAnimator(1);

        // Unlike the other groups, the player slots are not marked finished here; effectsDone
        // starts true, so the first turn does not wait on them.
        for (int i = 0; i < playerEffects.length; i++) {
            playerEffects[i] = new AttackPattern(handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
        }

        for (int i = 0; i < opponentEffects.length; i++) {
            opponentEffects[i] = new AttackPattern(handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
            opponentEffects[i].finished = true;
        }

        for (int i = 0; i < visualEffects.length; i++) {
            visualEffects[i] = new AttackPattern(handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
            visualEffects[i].finished = true;
        }

        for (int i = 0; i < resultEffects.length; i++) {
            resultEffects[i] = new AttackPattern( handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
            resultEffects[i].finished = true;
        }

        for (int i = 0; i < valueTexts.length; i++) {
            for (int a = 0; a < valueTexts[0].length; a++) {
                valueTexts[i][a] = "";
                valueTypes[i][a] = "";
                valueTriggers[i][a] = "";
            }
        }

        for (int i = 0; i < extraTexts.length; i++) {
            extraTexts[i] = "";
        }

        // Same default as parseSkillEffect: every target entry unused except list 0, which points
        // at slot 7.
        for (int i = 0; i < targets.length; i++) {
            for (int a = 0; a < targets[0].length; a++) {
                targets[i][a] = -1;
            }
        }
        targets[0][0] = 7;

        for (int i = 0; i < pendingLogKeys.length; i++) {
            pendingLogKeys[i] = "";
        }

        deathFlags[0] = false;
        deathFlags[1] = false;

        // Placing the surface on top with a transparent pixel format lets cleared pixels show the
        // layout underneath.
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        baseFps = 30;
        frameDelay = Math.round(1000.0f / baseFps);

        // Left unstarted: resume finds it not alive, joins it (which returns at once for a thread
        // that never ran), and starts a fresh one.
        gameThread = new Thread(this);
        this.context = context;
        running = true;
    }

    /**
     * Layout inflation constructor; it repeats the same setup as the one-argument constructor.
     */
    public BattleCustomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setLayerType(LAYER_TYPE_HARDWARE, null);

        soundPlayer = new SoundPlayer(context, 10);
        soundPlayer.start();
        soundPlayer.load();
        beamSoundPlayer = new SoundPlayer(context, 1);
        beamSoundPlayer.beamSoundId = beamSoundPlayer.pool.load(context, R.raw.beamsound, 1);
        collisionSoundPlayer = new SoundPlayer(context, 1);
        collisionSoundPlayer.collisionSoundId = collisionSoundPlayer.pool.load(context, R.raw.collision, 1);

        for (int i = 0; i < StartScreen.unusedFlags.length; i++) {
            StartScreen.unusedFlags[i] = false;
        }

        spriteList = new SpriteAnimator2(150);
        sprites = new AnimatedSprite[150];
        effects = new ParticleEmitter[1];
        effectRenderer = new EmitterAnimator(1);

        for (int i = 0; i < playerEffects.length; i++) {
            playerEffects[i] = new AttackPattern(handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
        }

        for (int i = 0; i < opponentEffects.length; i++) {
            opponentEffects[i] = new AttackPattern(handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
            opponentEffects[i].finished = true;
        }

        for (int i = 0; i < visualEffects.length; i++) {
            visualEffects[i] = new AttackPattern(handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
            visualEffects[i].finished = true;
        }

        for (int i = 0; i < resultEffects.length; i++) {
            resultEffects[i] = new AttackPattern( handler, soundPlayer, beamSoundPlayer, collisionSoundPlayer);
            resultEffects[i].finished = true;
        }

        for (int i = 0; i < valueTexts.length; i++) {
            for (int a = 0; a < valueTexts[0].length; a++) {
                valueTexts[i][a] = "";
                valueTypes[i][a] = "";
                valueTriggers[i][a] = "";
            }
        }

        for (int i = 0; i < extraTexts.length; i++) {
            extraTexts[i] = "";
        }

        for (int i = 0; i < targets.length; i++) {
            for (int a = 0; a < targets[0].length; a++) {
                targets[i][a] = -1;
            }
        }
        targets[0][0] = 7;

        for (int i = 0; i < pendingLogKeys.length; i++) {
            pendingLogKeys[i] = "";
        }

        deathFlags[0] = false;
        deathFlags[1] = false;

        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        baseFps = 30;
        frameDelay = Math.round(1000.0f / baseFps);

        gameThread = new Thread(this);
        this.context = context;
        running = true;
    }



    /**
     * Accepts 1 to 120 frames per second and recomputes the frame delay. For example, 60 gives
     * round(16.67) = 17 ms. Any other value only logs, and the previous rate stays.
     */
    public void setBaseFPS(int baseFP) {
        if (baseFP > 0 && baseFP < 121) {
            this.baseFps = baseFP;
            this.frameDelay = Math.round(1000.0f / baseFps);
        } else {
            Log.v("FPS number not valid set fps between:", "1-120");
        }
    }

    /**
     * Erases the whole surface to transparent with CLEAR mode; when lockCanvas returns null
     * because the surface is not ready, nothing is drawn or posted.
     */
    public void clear () {
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * These setters index sprites directly, so the index must already hold a sprite added by one
     * of the add methods.
     */
    public void linkSprite(int columns,int index) {
        sprites[index].setColumns(columns);
    }

    public void setSpriteOffset(int index,int x,int y) {
        sprites[index].setAllSize(x,y);
    }

    /**
     * Each add method replaces the sprite at index and raises maxIndex when needed; onDraw draws
     * up to maxIndex inclusive. The index must fit the array sized by the constructor (150) or by
     * setMaxSprites.
     */
    public void addBitmapSprite(int index,Bitmap bitmap,int x,int y) {
        sprites[index] = new AnimatedSprite(bitmap,x,y);
        sprites[index].setSelectedIndex(index);
        if (index > maxIndex) {
            maxIndex = index;
            spriteList.setCount(maxIndex);
        }
    }

    public void addSprite(int index,String text,int x,int y) {
        sprites[index] = new AnimatedSprite(text,x,y);
        sprites[index].setSelectedIndex(index);
        if (index > maxIndex) {
            maxIndex = index;
            spriteList.setCount(maxIndex);
        }
    }

    public void addTextArea(int index,String text,int color,int size,Typeface font,float dropY,float shadowRadius,float shadowDX) {
        sprites[index].addTextLine(text,color,size,font,dropY,shadowRadius,shadowDX);
    }

    public void addAnimatedSprite(int index,String name,boolean animate,boolean droppable,int columns,int frames,
                                     float shadowRadius,float shadowDX, String type,boolean shrink) {
        sprites[index] = new AnimatedSprite(name,animate,droppable,columns,frames,shadowRadius,shadowDX,type,shrink);
        sprites[index].setSelectedIndex(index);
        if (index > maxIndex) {
            maxIndex = index;
            spriteList.setCount(maxIndex);
        }
    }

    // Stores the key of a log message in the first free slot; ignored if all slots are taken.
    public void addLogMessage(String message){
        for (int i = 0; i < pendingLogKeys.length; i++){
            if (pendingLogKeys[i] == ""){
                pendingLogKeys[i]=String.valueOf(message);
                break;
            }
        }
    }

    /**
     * join without a timeout blocks until run() returns, so running must already be false, as
     * release arranges. resetVariables then nulls the sprites, sprite animator and z arrays, so
     * the view needs its full setup again before it can draw.
     */
    public void stopThread() {
        // Tell thread loop to stop

        Log.v("Trying to Exit Thread!", "True");

        boolean retry = true;
        while (retry) {
            try {

                if (gameThread != null) {
                    // join waits for the thread to end before the state is reset. Only an
                    // interrupt repeats the attempt.
                    gameThread.join();
                }
                resetVariables();
                retry = false;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        gameThread = null;
    }

    /**
     * Returns the frame and hand counters to their field defaults and drops every sprite, the
     * random generator and the z arrays; only stopThread calls it, after the render thread has
     * ended.
     */
    private void resetVariables () {
        Log.v("Resetting vAriables", "true");
        running = false;
        suspended = false;
        ready = true;
        drawPaused = false;
        initialized = false;
        rendering = false;
        backBitmap = null;
        random = null;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        spriteList = null;
        idleCounter = 0;
        frameAccumulator = 0;
        accumulatedTime = 0;
        totalFrameTime = 0;
        lastFrameTime = 0;
        nowTime = 0;
        baseFps = 10;
        frameDelay = 0;
        maxHandA = 10;
        maxHandB = 30;
        maxHandC = 50;
        handLimit = 3;
        handCount = 3;
        chosenIndex = 0;
        maxEffectCount = 10;
        maxIndex = 0;
        tickA = 0;
        tickB = 0;
        timeLeftMs = 13;
        tickC = 0;
        tickD = 0;
        backgroundZpos = 0;
        guiZpos = null;
        foodsZpos = null;
        effectsZpos = null;
    }

    /**
     * Replaces the emitter array and its renderer with count new debuff emitters. run() calls
     * isActive on every entry without a null check, so every slot is filled here.
     */
    public void setGridSize(int count, int maxParticles) {
        effects = new ParticleEmitter[count];
        effectRenderer = new EmitterAnimator(count);
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new ParticleEmitter(EffectType.debuff, maxParticles);
        }
    }

    /**
     * Replaces both the sprite array and the animator, discarding sprites added earlier; call it
     * before adding sprites.
     */
    public void setMaxSprites(int count) {
        sprites = new AnimatedSprite[count];
        spriteList = new SpriteAnimator2(count);
    }
    /**
     * Sets the sprite's position and the animator's target together, so both hold the same point.
     */
    public void placeSprite(int index,int width,int height) {
        sprites[index].setPosition(width,height);
        spriteList.setTarget(index,width,height);
    }
    public void requestDraw() {
        drawRequested = true;
    }
    public void setSpriteDepth(int index,int delay) {
        sprites[index].setFrameDelay(baseFps,delay);
    }
    public void resizeSprite(int index,int aligned,int index2) {
        sprites[index].setAllSizeDp(aligned,index2);
    }
    public void requestPlayerTurn() {
        playerTurnRequested = true;
    }
    public void setSpriteAngle(int index,int alpha) {
        sprites[index].setAlpha2(alpha);
    }
    public void requestEffect() {
        effectRequested = true;
    }

    public void requestChooseSkill() {
        chooseSkillRequested = true;
    }

    /**
     * Keeps the caller's array itself, so later changes the caller makes to it are seen here.
     */
    public void setGuiElementsZpos(int[] backaudzpos) {
        guiZpos = backaudzpos;
    }

    public void setEffectsZpos(int[] zpos) {
        effectsZpos = zpos;
    }

    public void setFoodsZpos(int[] zpos) {
        foodsZpos = zpos;
    }

    public void setStartOfGuiZpos(int zpos) {
        guiStartZ = zpos;
    }

    // Advances sprite frames once enough time for at least one frame has accumulated.
    public boolean tickFrame() {
        // All accumulated time is carried into accumulatedTime, and sprites step once for each
        // whole frame delay in that carry. With frameDelay 33 and 80 ms accumulated, sprites step
        // twice and 14 remains. With 40 ms, sprites step once and 7 remains. The method returns
        // true so the rest of the frame runs.
        if (frameAccumulator > frameDelay) {
            accumulatedTime += frameAccumulator;
            frameAccumulator = 0;
            // The loop stops when the remainder is at most one delay, so an exact multiple leaves
            // one full delay pending. With a delay of 33, 66 ms steps once and keeps 33.
            while (accumulatedTime > frameDelay) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].update(false);
                    }
                }
                accumulatedTime -= frameDelay;
            }
            return true;
        }
        return false;
    }

    /**
     * The first call after lastFrameTime is reset to 0 measures an elapsed time of 0, so time
     * spent stopped is not replayed as frames. Each later call adds the gap since the previous
     * call to every tick counter and to frameAccumulator.
     */
    public void updateTimer() {
        nowTime = (int) System.currentTimeMillis();
        if (lastFrameTime == 0) {
            lastFrameTime = nowTime;
        }

        frameElapsed = 0;
        frameElapsed = nowTime - lastFrameTime;
        frameDebt -= frameElapsed;
        if (frameDebt < 0) {
            frameDebt = 0;
        }

        frameAccumulator += frameElapsed;
        totalFrameTime += frameElapsed;
        tickB += frameElapsed;
        tickA += frameElapsed;
        tickC += frameElapsed;
        tickD += frameElapsed;

        lastFrameTime = nowTime;
    }

    /**
     * Only stops the loop; run() ends after its current pass, and the thread is neither joined nor
     * reset.
     */
    public void pause () {
        running = false;
    }
    /**
     * Lets run() move past its idle wait and start stepping frames.
     */
    public void rebuild () {
        rendering = true;
    }

    /**
     * Stops messages and the loop, then blocks in stopThread until the thread ends, and resets the
     * view state.
     */
    public void release () {
        lastFrameTime = 0;
        running = false;
        sendMessages = false;
        stopThread();
    }

    /**
     * Turns message sending on and starts a new render thread unless the current one is alive. A
     * dead or never-started thread is joined for at most 50 ms and discarded first.
     */
    public void resume () {
        sendMessages = true;
        if (gameThread != null) {
            if (gameThread.isAlive()) {
                return;
            }
            else {
                boolean retry = true;
                while (retry) {
                    try {
                        gameThread.join(50);
                        gameThread = null;
                        retry = false;

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        startThread();
    }

    /**
     * Priority 5 equals Thread.NORM_PRIORITY.
     */
    private void startThread () {
        running = true;
        gameThread = new Thread(this);
        gameThread.setPriority(5);
        gameThread.start();

    }


    /**
     * Calls pause() on every existing sprite; onDraw draws a sprite only while its isPaused()
     * returns true.
     */
    public void redraw() {
        for (int i = 0; i < sprites.length; i++) {

            if (sprites[i] != null) {
                sprites[i].pause();
            }
        }
    }


    /**
     * run() sends _ANIMATION_DEATH and builds the result effect at the next stepped frame.
     */
    public void finishOffline() {
        waitingForInput = false;
        endBattleRequested = true;
    }

    /**
     * Waits at most 50 ms and then drops the reference even if the thread is still running; unlike
     * stopThread it does not reset any state. When run() itself calls it through resumeDrawing2,
     * the join waits the whole 50 ms, because a thread cannot end while joining itself.
     */
    public void joinThread () {
        Log.v("Trying to Exit Thread!", "True");

        boolean retry = true;
        while (retry) {
            try {
                if (gameThread != null) {
                    gameThread.join(50);
                }
                retry = false;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        gameThread = null;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        //Draw on screen
        if(sprites != null) {
            // Clears to transparent first because the surface keeps its previous contents. Layers
            // are then drawn in order: sprites below guiStartZ, active emitters, then sprites from
            // guiStartZ to maxIndex.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Draw sprites with zpos first
            int i = 0;

            for (i = 0; i < guiStartZ; i++) {

                if (sprites[i] != null && sprites[i].isDrawing()) {

                    Boolean spritePause = sprites[i].isPaused();
                    if (spritePause) {

                        sprites[i].draw(canvas);
                    }
                }

            }

            for (i = 0; i < effects.length; i++) {

                if (effects[i] != null && effects[i].isActive()) {

                    effects[i].draw(canvas);
                }

            }

            // *** For the GUI elements ***

            for (i = guiStartZ; i <= maxIndex; i++) {

                if (sprites[i] != null && sprites[i].isDrawing()) {

                    Boolean spritePause = sprites[i].isPaused();
                    if (spritePause){

                        sprites[i].draw(canvas);
                    }
                }

            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap content falls back to a fixed size, match parent takes the size offered by the parent.
        int width = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT ? 40
                : getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT && getLayoutParams().width != ViewGroup.LayoutParams.FILL_PARENT
                ? getLayoutParams().width : View.MeasureSpec.getSize(widthMeasureSpec);
        int height = getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT
                ? (getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT && getLayoutParams().height != ViewGroup.LayoutParams.FILL_PARENT
                ? getLayoutParams().height : View.MeasureSpec.getSize(heightMeasureSpec)) : 100;
        // getMeasuredWidth and getMeasuredHeight mask off the EXACTLY mode bits OR-ed in here. For
        // example, wrap_content reports 40 by 100, and a fixed 300 px width reports 300.
        setMeasuredDimension(width | View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY | height);
    }

    /**
     * Called from run() after the final frame while drawPaused is set: the loop ends after this
     * pass, and the clock restarts from zero on the next start.
     */
    public void resumeDrawing2() {
        running = false;
        lastFrameTime = 0;
        joinThread();
    }

    /**
     * Returns true when more than 90 ms have gathered since the last true, and resets the counter
     * to 0, dropping the excess. For example, 100 ms gives true and the extra 10 ms is lost.
     */
    public boolean checkExpTick() {
        if (tickD > 90) {
            tickD = 0;
            return true;
        }
        return false;
    }

    public void setBackgroundZpos(int backZpos) {
        backgroundZpos = backZpos;
    }


    @Override
    public void run() {

        threadAlive = true;

        while (running) {

            // No frame time passes while waiting, because updateTimer is not called.
            if (!rendering) {
                SystemClock.sleep(50);
                continue;
            }


            updateTimer();

            int timeout = 0;

            // Sleeps the rest of the frame plus 1 ms, but never less than 10 ms. With a delay of
            // 33, 5 ms gathered sleeps 29 ms, and 30 ms gathered sleeps 10. The second updateTimer
            // counts that sleep.
            if (frameAccumulator <= frameDelay) {

                timeout = Math.max(((frameDelay - frameAccumulator)) + 1, 10);
                SystemClock.sleep(timeout);
                updateTimer();

            }


            // With no valid surface nothing is stepped or drawn. frameAccumulator keeps growing,
            // so the next valid pass steps several sprite frames at once in tickFrame.
            if (!this.surfaceHolder.getSurface().isValid())
            {
                continue;
            }

            if (!drawPaused) {
                // This local shadows the field of the same name. It captures the milliseconds
                // gathered for this frame before tickFrame zeroes frameAccumulator, and it is
                // passed to the effects, emitters (in seconds) and animators (in milliseconds) as
                // the frame delta.
                int lastFrameTime = frameAccumulator;
                if (tickFrame() == true) {


                    if (checkExpTick ()) {

                        // This message goes out directly, so it is not held back by the
                        // sendMessages gate.
                        handler.sendEmptyMessage(1);
                    }


                    // *** FRAME BASED SPRITE ANIMATED MOVEMENTS HERE ***

                    for (int i = 0; i < playerEffects.length; i++) {
                        // Every slot group is stepped before the emitters and the animators, so
                        // effects started this frame are positioned before they are drawn.
                        playerEffects[i].updateEffect(effects, sprites, spriteList, effectRenderer, lastFrameTime);

                    }

                    for (int i = 0; i < opponentEffects.length; i++) {
                        opponentEffects[i].updateEffect(effects, sprites, spriteList, effectRenderer, lastFrameTime);

                    }

                    for (int i = 0; i < visualEffects.length; i++) {
                        visualEffects[i].updateEffect(effects, sprites, spriteList, effectRenderer, lastFrameTime);

                    }

                    for (int i = 0; i < resultEffects.length; i++) {
                        resultEffects[i].updateEffect(effects, sprites, spriteList, effectRenderer, lastFrameTime);

                    }
                    // Animate particle systems
                    for (int a = 0; a < effects.length; a++) {

                        if (effects[a].isActive()) {
                            effects[a].update((float) lastFrameTime / 1000.0f);
                        }
                    }
                    effectRenderer.animate(effects, (float)lastFrameTime);
                    updateDamageText();

                    spriteList.updateSprites(sprites, (float) lastFrameTime);

                    // The flags set by showFrozenState, playTurn and updateDurationVisuals are
                    // cleared before their work runs, so each request is handled once.
                    if(skillChosen) {
                        skillChosen = false;
                        applyFrozenEffect();
                    }

                    if (reflectPending) {
                        reflectPending = false;
                        playSkillEffects();
                    }

                    if (movedEffectsPending) {
                        this.movedEffectsPending = false;
                        applyMovedEffects();
                    }

                    // The death trigger's modifier is 1.0 when playerExpGain is above zero and 0.0
                    // otherwise. Either way the result effect is built straight after the trigger
                    // is sent.
                    if (endBattleRequested) {
                        endBattleRequested = false;

                        triggerBundle = new Bundle();
                        triggerBundle.putString("trigger", "_ANIMATION_DEATH");

                        if (Integer.valueOf(playerExpGain) > 0) {
                            deathFlags[1] = true;
                            triggerBundle.putFloat("modifier", 1.0f);

                        }

                        else {
                            deathFlags[0] = true;
                            triggerBundle.putFloat("modifier", 0.0f);

                        }

                        sendTriggerMessage();

                        showBattleResult();

                    }

                    if (drawRequested){
                        drawRequested = false;
                        tickPlayerEffects();
                    }

                    if (playerTurnRequested){
                        playerTurnRequested = false;
                        tickOpponentEffects();
                    }

                    if (effectRequested){
                        effectRequested = false;
                        resetInputFlags();
                    }

                    if (chooseSkillRequested){
                        updateBattleState();
                    }

                    // A blocked player slot is released as soon as the other slot finishes, or
                    // when both slots are blocked, so the two cast effects cannot wait on each
                    // other forever.
                    if (playerEffects[0].blocked && playerEffects[1].finished) {
                        playerEffects[0].blocked = false;

                    }

                    if (playerEffects[1].blocked && playerEffects[0].finished) {
                        playerEffects[1].blocked = false;
                    }

                    if (playerEffects[0].blocked && playerEffects[1].blocked) {
                        playerEffects[0].blocked = false;
                        playerEffects[1].blocked = false;
                    }


                    // The loop stops at the first unfinished slot, so effectsDone becomes true
                    // only when every slot up to the last one is finished; this loop never sets it
                    // back to false.
                    for (int i = 0; i < playerEffects.length; i++) {

                        if (playerEffects[i].finished) {


                            if (i >= playerEffects.length - 1) {
                                effectsDone = true;

                            }
                        }

                        else {
                            break;
                        }

                    }

                    // Once the opponent effects are done, the queued duration skills are played one at a time.
                    for (int i = 0; i < opponentEffects.length; i++) {

                        if (opponentEffects[i].finished) {

                            if (turnPhase == 3)
                            {


                                if(pendingPlayerSkills.contains("_SKILL:")) {

                                    pendingPlayerSkills = pendingPlayerSkills.substring(pendingPlayerSkills.indexOf("_SKILL:"));

                                    opponentEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);

                                    String currentEffect;

                                    // Skipping the first character hides the leading marker, so
                                    // only a second "_SKILL:" splits the queue.
                                    if (pendingPlayerSkills.substring(1).contains("_SKILL:")) {
                                        int splitIndex = pendingPlayerSkills.indexOf("_SKILL:", 1);

                                        currentEffect = pendingPlayerSkills.substring(0, splitIndex);

                                        pendingPlayerSkills = pendingPlayerSkills.substring(splitIndex);


                                    } else {
                                        currentEffect = pendingPlayerSkills;

                                        pendingPlayerSkills = "";

                                    }

                                    // The parse fills the shared tables and the log and the new
                                    // effect read them, so this order matters. The player queue is
                                    // parsed with isPlayer false, so its value rows and targets
                                    // are mirrored (row i goes to 7 - i).
                                    parseSkillEffect(false, currentEffect, targets, true);

                                    addSkillLog(false, false);

                                    opponentEffects[i] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

                                    boolean result6 = opponentEffects[i].startSkillEffect(effectId, guiZpos[10], false, false, effects, sprites, slotPoints,
                                            skillId, valueTexts, valueTypes,
                                            true, false, collision, hitResult, critical, source,
                                            targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);
                                    Log.v("EffectCreatedResult:", String.valueOf(result6));

                                    opponentEffects[i].activate();

                                    break;


                                }

                                else if(pendingOpponentSkills.contains("_SKILL:")) {

                                    pendingOpponentSkills = pendingOpponentSkills.substring(pendingOpponentSkills.indexOf("_SKILL:"));

                                    opponentEffects[i].resetAll();
                                    opponentEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);

                                    String currentEffect;

                                    if (pendingOpponentSkills.substring(1).contains("_SKILL:")) {
                                        int splitIndex = pendingOpponentSkills.indexOf("_SKILL:", 1);

                                        currentEffect = pendingOpponentSkills.substring(0, splitIndex);

                                        pendingOpponentSkills = pendingOpponentSkills.substring(splitIndex);


                                    } else {
                                        currentEffect = pendingOpponentSkills;

                                        pendingOpponentSkills = "";

                                    }

                                    // The opponent queue is parsed with isPlayer true, so its rows
                                    // and targets keep their parsed numbers.
                                    parseSkillEffect(true, currentEffect, targets, true);

                                    addSkillLog(false, true);

                                    opponentEffects[i] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

                                    boolean result6 = opponentEffects[i].startSkillEffect(effectId, guiZpos[10], false, false, effects, sprites, slotPoints,
                                            skillId, valueTexts, valueTypes,
                                            false, true, collision, hitResult, critical, source,
                                            targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);
                                    Log.v("EffectCreatedResult:", String.valueOf(result6));

                                    opponentEffects[i].activate();


                                    break;
                                }
                            }

                            // Reached only when the last slot is finished and no queued skill was
                            // started this frame.
                            if (i >= opponentEffects.length - 1) {
                                opponentTurnEnded = true;
                            }
                        }

                        else {
                            break;
                        }

                    }


                    for (int i = 0; i < resultEffects.length; i++) {

                        if (resultEffects[i].finished) {


                            if (i >= resultEffects.length - 1) {
                                waitingForInput = true;
                            }
                        }

                        else {
                            break;
                        }

                    }

                    // Runs once per turn, after both cast effects end in phase 2. It sends
                    // _DURATIONVISUALS, then _ANIMATION_UNFREEZE with modifier 2.0, and clears the
                    // cast slots and their spawns.
                    if (effectsDone && turnPhase == 2 && phaseStep == 2) {

                        phaseStep = 3;

                        triggerBundle = new Bundle();
                        triggerBundle.putString("trigger", "_DURATIONVISUALS");

                        sendTriggerMessage();

                        triggerBundle = new Bundle();
                        triggerBundle.putString("trigger", "_ANIMATION_UNFREEZE");
                        triggerBundle.putFloat("modifier", 2.0f);

                        sendTriggerMessage();

                        updatePlayerEffects();

                    }

                    else if (effectsDone && opponentTurnEnded && turnPhase == 3 &&!turnOver) {
                        turnPhase = 1;
                        turnOver = true;

                        triggerBundle = new Bundle();
                        String trigger;

                        if (chooseSkillRequested) {
                            trigger = "_FINALIZECHOOSESKILL";
                        }

                        else {
                            trigger = "_FINALIZETURN";
                        }

                        triggerBundle.putString("trigger", trigger);

                        sendTriggerMessage();

                        triggerBundle = new Bundle();
                        triggerBundle.putString("trigger", "_ANIMATION_UNFREEZE");
                        triggerBundle.putFloat("modifier", 2.0f);

                        sendTriggerMessage();

                        updateOpponentEffects();

                        chooseSkillRequested = false;

                    }

                    // *** DRAW GAME COMPONENTS HERE ***

                    try {
                        // Drawing happens on the render thread into a locked canvas; a null canvas
                        // (surface gone) skips the frame.
                        canvas = surfaceHolder.lockCanvas();
                        if (canvas != null) {
                            onDraw(canvas);
                        }
                    } finally {
                        if (canvas != null) {
                            surfaceHolder.unlockCanvasAndPost(canvas);

                        }
                    }
                }
            }

            else {
                //draw last frame and stop the loop

                try {
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        onDraw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);

                    }
                }

                this.drawPaused = false;
                resumeDrawing2();
            }
        }

        threadAlive = false;

    }


    /**
     * Handles requestEffect: clears the shared flags and reopens input.
     */
    private void resetInputFlags() {

        for (int i = 0; i < StartScreen.unusedFlags.length; i++) {
            StartScreen.unusedFlags[i] = false;

        }

        waitingForInput = true;

    }

    /**
     * Resets both cast slots and removes their spawned sprites and particles, then clears the
     * shared flags.
     */
    private void updatePlayerEffects() {

        for (int i = 0; i < playerEffects.length; i++) {

            playerEffects[i].resetAll();
            playerEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);


        }

        for (int i = 0; i < StartScreen.unusedFlags.length; i++) {
            StartScreen.unusedFlags[i] = false;

        }

    }

    private void updateOpponentEffects() {

        for (int i = 0; i < opponentEffects.length; i++) {

            opponentEffects[i].resetAll();
            opponentEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);

        }

        for (int i = 0; i < StartScreen.unusedFlags.length; i++) {
            StartScreen.unusedFlags[i] = false;

        }

    }

    /**
     * Resets the cast slots without removing their spawns, unlike updatePlayerEffects.
     */
    private void tickPlayerEffects() {

        for (int i = 0; i < playerEffects.length; i++) {

            playerEffects[i].resetAll();

        }


        for (int i = 0; i < StartScreen.unusedFlags.length; i++) {
            StartScreen.unusedFlags[i] = false;

        }

    }

    private void tickOpponentEffects() {

        for (int i = 0; i < opponentEffects.length; i++) {

            opponentEffects[i].resetAll();


        }

        for (int i = 0; i < StartScreen.unusedFlags.length; i++) {
            StartScreen.unusedFlags[i] = false;

        }

    }


    public void setHandler (Handler han) {
        handler = han;
    }

    /**
     * obtainMessage uses the incremented retryCount as what, but what is then overwritten with 1,
     * so every trigger arrives as what 1 with the bundle as data. handler must have been set,
     * because obtainMessage is called even when sending is off.
     */
    private void sendTriggerMessage() {

        StartScreen.retryCount++;

        triggerMessage = handler.obtainMessage(StartScreen.retryCount);
        triggerMessage.setData(triggerBundle);
        triggerMessage.what = 1;

        if (sendMessages) {
            handler.sendMessage(triggerMessage);
        }


    }

    /**
     * Schedules applyMovedEffects for the render thread and holds the turn open until the queued
     * replays finish.
     */
    public void updateDurationVisuals() {
        this.opponentTurnEnded = false;
        movedEffectsPending = true;
    }

    /**
     * Marks the cast effects as running and schedules playSkillEffects for the next stepped frame.
     */
    public void playTurn() {
        this.effectsDone = false;
        reflectPending = true;
    }

    /**
     * Runs every frame while chooseSkillRequested is set: it resets the cast slots until they
     * finish, then the opponent slots until the queue replay ends.
     */
    private void updateBattleState () {

        if (!effectsDone) {
            tickPlayerEffects();
        }

        else if (!opponentTurnEnded) {
            tickOpponentEffects();
        }

    }

    public void showFrozenState() {
        skillChosen = true;
    }

    /**
     * Each side gets one frozen visual at most: the player's is recognised by leftSlot 0 and the
     * opponent's by leftSlot 7. No skill string is parsed here, so the new effect reads whatever
     * tables the last parse left.
     */
    private void applyFrozenEffect () {

        boolean frozenActivated = false;


        if (playerSkill.contains("FROZEN")) {


            for (int i = 0; i < visualEffects.length; i++) {

                if (!visualEffects[i].finished && String.valueOf(visualEffects[i].animKind).equals("frozen")) {

                    if (visualEffects[i].leftSlot == 0) {
                        frozenActivated = true;
                        break;
                    }

                }

            }

            if (!frozenActivated) {

                // If no visual slot is finished, the default of 0 means slot 0 is overwritten.
                int frozenEffect = 0;
                String frozenId = "frozen";

                for (int i = 0; i < visualEffects.length; i++) {

                    if (visualEffects[i].finished) {
                        frozenEffect = i;
                        break;
                    }
                }



                visualEffects[frozenEffect] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

                boolean result = visualEffects[frozenEffect].startSkillEffect(frozenId, guiZpos[10], true,
                        false, effects, sprites, slotPoints,  skillId, valueTexts, valueTypes,
                        false, false, collision, hitResult, critical, source,
                        targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);

                visualEffects[frozenEffect].activate();

                Log.v("FrozenEffectCreatedResult:", String.valueOf(result));

            }

        }

        if (opponentSkill.contains("FROZEN")) {

            frozenActivated = false;

            for (int i = 0; i < visualEffects.length; i++) {

                if (!visualEffects[i].finished && String.valueOf(visualEffects[i].animKind).equals("frozen")) {

                    if (visualEffects[i].leftSlot == 7) {
                        frozenActivated = true;
                        break;
                    }

                }

            }

            if (!frozenActivated) {

                int frozenEffect = 0;
                String frozenId = "frozen";

                for (int i = 0; i < visualEffects.length; i++) {

                    if (visualEffects[i].finished) {
                        frozenEffect = i;
                        break;
                    }
                }


                visualEffects[frozenEffect] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

                boolean result = visualEffects[frozenEffect].startSkillEffect(frozenId, guiZpos[10], true,
                        false, effects, sprites, slotPoints,  skillId, valueTexts, valueTypes,
                        false, true, collision, hitResult, critical, source,
                        targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);

                visualEffects[frozenEffect].activate();

                Log.v("FrozenEffectCreatedResult:", String.valueOf(result));

            }

        }

    }

    /**
     * Runs when the duration visuals step begins. It ends effects listed in either skill's
     * _MOVEDEFFECTS, keeps frozen visuals only for sides still frozen, and renews or creates one
     * visual per queued duration segment with its duration. It then ends every visual left
     * inactive and moves the turn to phase 3.
     */
    private void applyMovedEffects() {

        opponentTurnEnded = false;

        // Reads _MOVEDEFFECTS entries at index 0, 1, 2 and so on until FieldParser returns an
        // empty string; each entry ends every visual whose animKind matches it.
        String movedEffect = String.valueOf(FieldParser.getFieldValueUnless(playerSkill, "_MOVEDEFFECTS", 0, "_"));
        int movedIndex = 0;

        while (!movedEffect.equals("") ) {

            for (int i = 0; i < visualEffects.length; i++) {

                if (String.valueOf(visualEffects[i].animKind).equals(movedEffect)) {


                    visualEffects[i].finishTexts();

                    visualEffects[i].finishAnimation();


                    visualEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);

                    Log.v("Effect removed", "removed visualeffect");


                }

            }

            movedIndex++;
            movedEffect = String.valueOf(FieldParser.getFieldValueUnless(playerSkill, "_MOVEDEFFECTS", movedIndex, "_"));

        }

        movedEffect = String.valueOf(FieldParser.getFieldValueUnless(opponentSkill, "_MOVEDEFFECTS", 0, "_"));
        movedIndex = 0;
        while (!movedEffect.equals("") ) {

            for (int i = 0; i < visualEffects.length; i++) {

                if (String.valueOf(visualEffects[i].animKind).equals(movedEffect)) {


                    visualEffects[i].finishTexts();

                    visualEffects[i].finishAnimation();


                    visualEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);

                    Log.v("Effect removed", "removed visualeffect");

                }

            }

            movedIndex++;
            movedEffect = String.valueOf(FieldParser.getFieldValueUnless(opponentSkill, "_MOVEDEFFECTS", movedIndex, "_"));

        }


        for (int i = 0; i < opponentEffects.length; i++) {
            opponentEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);

        }

        // Frozen effects stay active only while the matching side is still frozen.
        for (int i = 0; i < visualEffects.length; i++) {

            if (!visualEffects[i].finished) {
                if (visualEffects[i].leftSlot == 0 && this.playerSkill.contains("_FROZEN")) {
                    visualEffects[i].active = true;
                }


                else if (visualEffects[i].leftSlot == 7 && this.opponentSkill.contains("_FROZEN")) {

                    visualEffects[i].active = true;
                }

                else {
                    visualEffects[i].active = false;


                }

            }
        }

        PointF offset1 = new PointF((float) (sprites[spriteIndices[0]].positionX + sprites[spriteIndices[0]].getWidth2() / 2),(float) (sprites[spriteIndices[0]].positionY + sprites[spriteIndices[0]].getHeight2()/3));
        PointF offset2 = new PointF((float) (sprites[spriteIndices[1]].positionX + sprites[spriteIndices[1]].getWidth2() / 2),(float) (sprites[spriteIndices[1]].positionY + sprites[spriteIndices[1]].getHeight2()/3));

        // Works on a copy, so pendingOpponentSkills stays whole for the one-at-a-time replay that
        // run() performs in phase 3.
        String skill = String.valueOf(this.pendingOpponentSkills);

        if (skill.contains("_SKILL:")) {
            skill = skill.substring(skill.indexOf("_SKILL:"));
        }


        while (skill.contains("_SKILL:")) {

            String currentEffect;

            if (skill.substring(1).contains("_SKILL:")) {
                int splitIndex = skill.indexOf("_SKILL:", 1);

                currentEffect = skill.substring(0, splitIndex);
                skill = skill.substring(splitIndex);

            } else {
                currentEffect = skill;
                skill = "";

            }

            // Parsed without applying health or mana, because this pass only sets up lingering
            // visuals.
            parseSkillEffect(true, currentEffect, targets, false);

            boolean skillDuration = false;

            int effectSpace = 0;
            for (int i = 0; i < visualEffects.length; i++) {
                // Both queues reuse only an unfinished visual with the same effectId.
                if (!visualEffects[i].finished ) {

                    if (String.valueOf(visualEffects[i].animKind).equals(String.valueOf(effectId))) {

                        skillDuration = true;
                        effectSpace = i;
                        break;
                    }

                }

            }


            // With no matching effect still running, the first finished slot is rebuilt; if none
            // is finished, slot 0 is used.
            if (!skillDuration) {

                for (int i = 0; i < visualEffects.length; i++) {

                    if (visualEffects[i].finished) {
                        effectSpace = i;
                        break;
                    }
                }

                visualEffects[effectSpace] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

                boolean result = visualEffects[effectSpace].startSkillEffect(effectId, guiZpos[10], true,
                        false, effects, sprites, slotPoints,  skillId, valueTexts, valueTypes,
                        false, true, collision, hitResult, critical, source,
                        targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);

                visualEffects[effectSpace].activate();

                Log.v("EffectCreatedResult:", String.valueOf(result));
            }

            // The remaining turns parsed from _DUR are stored on the slot, and the slot is marked
            // active so the sweep below keeps it.
            visualEffects[effectSpace].attackIndex = Integer.valueOf(this.duration);
            visualEffects[effectSpace].active = true;
        }

        skill = String.valueOf(this.pendingPlayerSkills);

        if (skill.contains("_SKILL:")) {
            skill = skill.substring(skill.indexOf("_SKILL:"));
        }


        while (skill.contains("_SKILL:")) {

            String currentEffect;

            if (skill.substring(1).contains("_SKILL:")) {
                int splitIndex = skill.indexOf("_SKILL:", 1);

                currentEffect = skill.substring(0, splitIndex);

                skill = skill.substring(splitIndex);

            } else {
                currentEffect = skill;

                skill = "";

            }

            parseSkillEffect(false, currentEffect, targets, false);

            boolean skillDuration = false;

            int effectSpace = 0;

            for (int i = 0; i < visualEffects.length; i++) {

                if (!visualEffects[i].finished && String.valueOf(visualEffects[i].animKind).equals(String.valueOf(effectId))) {

                    skillDuration = true;
                    effectSpace = i;
                    break;
                }

            }

            if (!skillDuration) {

                for (int i = 0; i < visualEffects.length; i++) {

                    if (visualEffects[i].finished) {
                        effectSpace = i;
                        break;
                    }
                }

                visualEffects[effectSpace] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

                boolean result = visualEffects[effectSpace].startSkillEffect(effectId, guiZpos[10], true,
                        false, effects, sprites, slotPoints,  skillId, valueTexts, valueTypes,
                        true, false, collision, hitResult, critical, source,
                        targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);

                visualEffects[effectSpace].activate();

                Log.v("EffectCreatedResult:", String.valueOf(result));
            }

            visualEffects[effectSpace].attackIndex = Integer.valueOf(this.duration);
            visualEffects[effectSpace].active = true;
        }

        // Anything still inactive here was neither a frozen visual of a frozen side nor renewed by
        // a queued segment, so it is finished and its spawns are removed.
        for (int i = 0; i < visualEffects.length; i++) {

            if (!visualEffects[i].active ) {

                visualEffects[i].finishTexts();
                visualEffects[i].finishAnimation();

                visualEffects[i].clearSpawns(this.effects, this.sprites, this.spriteList, this.effectRenderer);
            }
        }

        this.turnOver = false;
        this.turnPhase = 3;

    }

    /**
     * Starts the turn's two cast effects in slots 0 and 1 from playerSkill and opponentSkill; each
     * parse fills the tables that the next startSkillEffect and addSkillLog read. When a skill
     * contains _COUNTERED, the other side's effect is started with executeLinger set.
     */
    private void playSkillEffects () {

        effectsDone = false;

        for (int i = 0; i < playerEffects.length; i++) {

            playerEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);
        }

        PointF offset1 = new PointF((float) (sprites[spriteIndices[0]].positionX + sprites[spriteIndices[0]].getWidth2() / 2),(float) (sprites[spriteIndices[0]].positionY + sprites[spriteIndices[0]].getHeight2()/3));
        PointF offset2 = new PointF((float) (sprites[spriteIndices[1]].positionX + sprites[spriteIndices[1]].getWidth2() / 2),(float) (sprites[spriteIndices[1]].positionY + sprites[spriteIndices[1]].getHeight2()/3));

        boolean result = false;


        // The player's skill was reflected: slot 1 is started from the opponent's parse first.
        // Slot 0 then starts with those same tables, changing only skillId and the reflected flag.
        // The player's skill is parsed afterwards for its log and health changes, and its log
        // number becomes slot 0's effectName.
        if (playerSkill.contains("_REFLECTED"))
        {


            parseSkillEffect(false, opponentSkill, targets, true);
            addSkillLog(true, false);
            playerEffects[1] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);


            result = playerEffects[1].startSkillEffect("1", guiZpos[10], false,
                    true, effects, sprites, slotPoints, skillId, valueTexts, valueTypes,
                    true, false, collision, hitResult, critical, source,
                    targets,logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);

            playerEffects[1].activate();

            Log.v("EffectCreatedResult:", String.valueOf(result));


            skillId = FieldParser.getFieldValue(playerSkill, "_SKILL", 0);


            if(playerSkill.contains("_REFLECTED")){
                reflected = true;
            }


            playerEffects[0] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);


            result = playerEffects[0].startSkillEffect("0", guiZpos[10], false,
                    true, effects, sprites, slotPoints, skillId, valueTexts, valueTypes,
                    true, false, collision, hitResult, critical, source,
                    targets,logCount, extraTexts, valueTriggers ,countered, frozen, reflected, 6.0f, movedEffectCount, effectFlags, false);


            parseSkillEffect(true, playerSkill, targets, true);
            addSkillLog(true, true);

            playerEffects[0].effectName = logCount;



            playerEffects[0].activate();

            Log.v("EffectCreatedResult:", String.valueOf(result));

        }
        else if (opponentSkill.contains("_REFLECTED"))
        {

            parseSkillEffect(true, playerSkill, targets, true);
            addSkillLog(true, true);
            playerEffects[0] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

            result = playerEffects[0].startSkillEffect("0", guiZpos[10], false,
                    true, effects, sprites, slotPoints, skillId, valueTexts, valueTypes,
                    false, true, collision, hitResult, critical, source,
                    targets,logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);


            playerEffects[0].activate();

            Log.v("EffectCreatedResult:", String.valueOf(result));



            skillId = FieldParser.getFieldValue(opponentSkill, "_SKILL", 0);

            if(opponentSkill.contains("_REFLECTED")){
                reflected = true;
            }

            playerEffects[1] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

            result = playerEffects[1].startSkillEffect("1", guiZpos[10], false,
                    true, effects, sprites, slotPoints, skillId, valueTexts, valueTypes,
                    false, true, collision, hitResult, critical, source,
                    targets,logCount, extraTexts, valueTriggers, countered, frozen, reflected, 6.0f, movedEffectCount, effectFlags, false);


            parseSkillEffect(false, opponentSkill, targets, true);
            addSkillLog(true, false);

            playerEffects[1].effectName = logCount;


            playerEffects[1].activate();

            Log.v("EffectCreatedResult:", String.valueOf(result));

        }

        else {



            boolean executeLinger = false;


            if (opponentSkill.contains("_COUNTERED"))
            {
                executeLinger = true;
            }



            parseSkillEffect(true, playerSkill, targets, true);
            addSkillLog(true, true);
            playerEffects[0] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

            result = playerEffects[0].startSkillEffect("0", guiZpos[10], false,
                    true, effects, sprites, slotPoints, skillId, valueTexts, valueTypes,
                    false, true, collision, hitResult, critical, source,
                    targets,logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, executeLinger);


            playerEffects[0].activate();

            Log.v("EffectCreatedResult:", String.valueOf(result));


            executeLinger = false;


            if (playerSkill.contains("_COUNTERED"))
            {
                executeLinger = true;
            }


            parseSkillEffect(false, opponentSkill, targets, true);

            addSkillLog(true, false);

            playerEffects[1] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

            result = playerEffects[1].startSkillEffect("1", guiZpos[10], false,
                    true, effects, sprites, slotPoints, skillId, valueTexts, valueTypes,
                    true, false, collision, hitResult, critical, source,
                    targets,logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, executeLinger);


            playerEffects[1].activate();

            Log.v("EffectCreatedResult:", String.valueOf(result));

        }

        // Opens phase 2 so that run() sends _DURATIONVISUALS once both cast effects finish.
        turnOver = false;


        phaseStep = 2;

        turnPhase = 2;


    }


    /**
     * Moves each queued log text onto the log text sprite, guiZpos[12], then recomputes which
     * lines fall inside the frame, guiZpos[13]. A key missing from the map yields the text "null".
     * A text shorter than four characters makes the prefix substring throw.
     */
    private void updateDamageText() {

        // currentHp holds the log sprite's text offset before a line is added, and newHp holds it
        // after, so their difference is the height the line took.
        int currentHp = sprites[guiZpos[12]].textOffsetY;

        for (int i = 0; i < pendingLogKeys.length; i++) {

            if (pendingLogKeys[i] != "") {

                String fullText = String.valueOf(logMessages.get(pendingLogKeys[i]));

                currentHp = sprites[guiZpos[12]].textOffsetY;

                String textPrefix = fullText.substring(0, 4);
                int result;

                // Turn headers are drawn larger and highlighted.
                if (textPrefix.contains("Turn")) {

                    result  = sprites[guiZpos[12]].addTextLine(fullText, -531034, 32,
                            StartScreen.fontSemibold, 1.0f, 1.4f, 0.1f);

                    sprites[guiZpos[12]].setCentered(result, true);
                }

                else {

                    sprites[guiZpos[12]].addTextLine(fullText, Color.WHITE, 26, StartScreen.fontSemibold, 1.0f, 1.3f, 0.1f);
                }

                int newHp = sprites[guiZpos[12]].textOffsetY;

                // Scroll the log up by the height the new text added.
                if (newHp > midY) {

                    if (spriteList.isMoving(guiZpos[12])){
                        spriteList.startWithPace(sprites[guiZpos[12]], (float) (sprites[guiZpos[12]].getY() - (newHp - currentHp)),30);

                    }
                    else
                    {
                        spriteList.startWithPace(sprites[guiZpos[12]], spriteList.getPositionY(guiZpos[12]) - (newHp - currentHp),30);

                    }

                    logTextClosedY = logTextClosedY - (newHp - currentHp);
                    logTextOpenY = logTextOpenY - (newHp - currentHp);

                }

                logMessages.remove(String.valueOf(pendingLogKeys[i]));
                pendingLogKeys[i] = "";


            }
        }

        // Lines are only visible while they are above the bottom of the log frame.
        for (int i = 0; i < sprites[guiZpos[12]].textLines.length; i++) {

            for (int a = 0; a < sprites[guiZpos[12]].textLines[0].length; a++) {

                // Cells holding only an em space are skipped, so their visibility is left as it
                // was.
                if (sprites[guiZpos[12]].textLines[i][a] != "\u2003") {
                    if (sprites[guiZpos[12]].textPoints[i][a].y >= 0) {


                        // The lower edge is the frame's Y plus its offsetY[2] plus half of its
                        // scaled height; a line below that, or above 0, is hidden.
                        if (sprites[guiZpos[12]].textPoints[i][a].y <= sprites[guiZpos[13]].getY()
                                + sprites[guiZpos[13]].offsetY[2] + (sprites[guiZpos[13]].getScaledHeight(2, 1) / 2)) {


                            sprites[guiZpos[12]].lineVisible[i][a] = true;
                        }

                        else {
                            sprites[guiZpos[12]].lineVisible[i][a] = false;

                        }

                    }

                    else {
                        sprites[guiZpos[12]].lineVisible[i][a] = false;

                    }
                }
            }

        }

    }

    /**
     * Maps skill id strings to display names. Any other id, including a null id (which
     * String.valueOf turns into "null"), gives "Unknown Skill".
     */
    private String getSkillName(String skillId) {
        String name = "Unknown Skill";

        if (String.valueOf(skillId).equals("1101")) {
            name = "Breath of Fire";
        } else if (String.valueOf(skillId).equals("1201")) {
            name = "Breath of Frost";
        } else if (String.valueOf(skillId).equals("1301")) {
            name = "Breath of Darkness";
        } else if (String.valueOf(skillId).equals("1401")) {
            name = "Breath of Light";
        } else if (String.valueOf(skillId).equals("1402")) {
            name = "Solar Beam";
        } else if (String.valueOf(skillId).equals("1302")) {
            name = "Armor Corrosion";
        } else if (String.valueOf(skillId).equals("1502")) {
            name = "Fusion Vortex";
        } else if (String.valueOf(skillId).equals("1202")) {
            name = "Grimfrost";
        } else if (String.valueOf(skillId).equals("1102")) {
            name = "Exhausting Flames";
        } else if (String.valueOf(skillId).equals("1303")) {
            name = "Devastation of the living";
        } else if (String.valueOf(skillId).equals("1103")) {
            name = "Prophecy of the flames";
        } else if (String.valueOf(skillId).equals("1403")) {
            name = "Cellular Regrowth";
        } else if (String.valueOf(skillId).equals("1503")) {
            name = "Absorb";
        } else if (String.valueOf(skillId).equals("1104")) {
            name = "Turn to Ash";
        } else if (String.valueOf(skillId).equals("1504")) {
            name = "Rematerializate";
        } else if (String.valueOf(skillId).equals("1203")) {
            name = "Synaptic Crystals";
        } else if (String.valueOf(skillId).equals("2202")) {
            name = "Internal Frostbite";
        } else if (String.valueOf(skillId).equals("2102")) {
            name = "Rain of Fire";
        } else if (String.valueOf(skillId).equals("2502")) {
            name = "Elemental purification";
        } else if (String.valueOf(skillId).equals("2402")) {
            name = "Kaleidoscopic nucleus";
        } else if (String.valueOf(skillId).equals("2203")) {
            name = "Frozen Orb";
        } else if (String.valueOf(skillId).equals("2302")) {
            name = "Mind Parasites";
        } else if (String.valueOf(skillId).equals("2403")) {
            name = "Rejuvenating Light";
        } else if (String.valueOf(skillId).equals("2303")) {
            name = "Tendrils of Despair";
        } else if (String.valueOf(skillId).equals("3302")) {
            name = "Wishmaster's Pact";
        } else if (String.valueOf(skillId).equals("3502")) {
            name = "Parallel Displacement";
        } else if (String.valueOf(skillId).equals("3202")) {
            name = "Reflection Crystal";
        } else if (String.valueOf(skillId).equals("3102")) {
            name = "Amaterasu";
        }

        return name;
    }

    /**
     * Builds the end-of-battle display and log line. It clears the cast slots, fills a result
     * table with the experience gained and any level-ups, and starts the experience effect from
     * the loser's slot toward the winner. Winner and loser are decided by whether playerExpGain is
     * above zero.
     */
    private void showBattleResult () {


        for (int i = 0; i < playerEffects.length; i++) {

            playerEffects[i].clearSpawns(effects, sprites, spriteList, effectRenderer);
        }


        PointF offset1 = new PointF((float) (sprites[spriteIndices[0]].positionX + sprites[spriteIndices[0]].getWidth2() / 2),(float) (sprites[spriteIndices[0]].positionY + sprites[spriteIndices[0]].getHeight2()/3));
        PointF offset2 = new PointF((float) (sprites[spriteIndices[1]].positionX + sprites[spriteIndices[1]].getWidth2() / 2),(float) (sprites[spriteIndices[1]].positionY + sprites[spriteIndices[1]].getHeight2()/3));



        resultEffects[0] = new AttackPattern (handler, tempCells, soundPlayer, beamSoundPlayer, collisionSoundPlayer);

        // Width is the larger of the two level-up counts, but at least one column. For example,
        // levelUpsSecond "2" and opponentLevelUps "0" give an 8 by 2 table.
        String[][] resultTexts = new String[8][Math.max(1, Math.max(Integer.valueOf(levelUpsSecond), Integer.valueOf(opponentLevelUps)))];

        for (int i = 0; i < resultTexts.length; i++) {

            for (int a = 0; a < resultTexts[0].length; a++) {

                resultTexts[i][a] = "";

            }
        }

        for (int i = 0; i < valueTexts.length; i++) {

            for (int a = 0; a < valueTexts[0].length; a++) {

                valueTypes[i][a] = "";

            }
        }

        // Only one side gets level-up lines: opponentLevelUps is checked first and fills row 1,
        // otherwise levelUpsSecond fills row 6.
        if (!playerSkill.contains("_REWARD_SKILL")) {

            if (Integer.valueOf(opponentLevelUps) > 0) {

                for (int i = 0; i < Integer.valueOf(opponentLevelUps); i++) {

                    resultTexts[1][i] = "Level up!";
                }

            }

            else if (Integer.valueOf(levelUpsSecond) > 0) {

                for (int i = 0; i < Integer.valueOf(levelUpsSecond); i++) {

                    resultTexts[6][i] = "Level up!";
                }
            }
        }

        if (playerSkill.contains("_REWARD_SKILL")) {
            resultTexts[0][0] = ColorTable.rewardName(String.valueOf(playerExpGain));
            valueTypes[0][0] = "skill";

            resultTexts[7][0] = "";
            valueTypes[7][0] = "";
        }

        else {
            resultTexts[0][0] = String.valueOf(playerExpGain);
            valueTypes[0][0] = "exp";

            resultTexts[7][0] = String.valueOf(playerLevelUps);
            valueTypes[7][0] = "exp";
        }

        String battleResult;

        if (playerSkill.contains("_REWARD_SKILL")) {

            battleResult = "";

            if (Integer.valueOf(playerExpGain) > 0) {
                battleResult += "You won the battle learning ";
            }
            battleResult += ColorTable.rewardName((String.valueOf(playerExpGain))) + ".";
        }

        else {
            // Example: playerExpGain "50" gives "You won the battle consuming 50 experience
            // points.", and the effect text below then becomes "+50".
            battleResult =  (Integer.valueOf(playerExpGain) > 0 ? "You won the battle consuming " : "You lost the battle losing ")
                    + resultTexts[0][0] + " experience points.";
        }

        logCount = String.valueOf(Integer.valueOf(logCount) + 1);

        // Stored under the new number only; updateDamageText shows it once that key has been
        // queued through addLogMessage.
        logMessages.put(String.valueOf(logCount), String.valueOf(battleResult));

        boolean result;

        if (Integer.valueOf(playerExpGain) > 0) {

            if (!playerSkill.contains("_REWARD_SKILL")) {
                resultTexts[0][0] = "+" +  resultTexts[0][0];

            }

            // On a win the effect targets slot 0 from source 7, and on a loss it targets slot 7
            // from source 0, overriding whatever the last parse left.
            targets[0][0] = 0;
            source = 7;

            result = resultEffects[0].startSkillEffect("0", guiZpos[10], false, false, effects, sprites, slotPoints,
                    "ExpDrain", resultTexts, valueTypes,
                    false, true, "NONE", "hit", false, source,
                    targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);
        }

        else {

            if (!opponentSkill.contains("_REWARD_SKILL")) {
                resultTexts[7][0] = "+" +  resultTexts[7][0];

            }


            targets[0][0] = 7;
            source = 0;

            result = resultEffects[0].startSkillEffect("1", guiZpos[10], false, false, effects, sprites, slotPoints,
                    "ExpDrain", resultTexts, valueTypes,
                    true, false, "NONE", "hit", false, source,
                    targets, logCount, extraTexts, valueTriggers, countered, frozen, reflected, 0.0f, movedEffectCount, effectFlags, false);
        }

        Log.v("EffectCreatedResult:", String.valueOf(result));

        resultEffects[0].activate();


    }

    // *** Methods ***

    // Reads the skill description string into the value, type, trigger and target tables.
    private void parseSkillEffect(boolean isPlayer, String effect, int[][] targetList, boolean isSkill) {

        // Fields are found by their markers (_SKILL, _ID, _VALUEn, _SOURCE, _TARGETSVALn, _HIT,
        // _DUR) through FieldParser. effectId keeps its previous value when there is no _ID, and
        // frozen is decided from the skill id, not from the whole string.
        this.skillId = FieldParser.getFieldValueUnless(effect, "_SKILL", 0, "_");


        if (effect.contains("_ID")) {
            this.effectId = FieldParser.getFieldValueUnless(effect, "_ID", 0, "_");
        }

        if (effect.contains("_CRIT")) {

            critical = true;
        }

        else {
            critical = false;
        }

        if (effect.contains("_COLLISION")) {

            this.collision = FieldParser.getFieldValueUnless(effect, "_COLLISION", 0, "_");
        }

        else {
            this.collision = "NONE";
        }

        if (effect.contains("_COUNTERED")) {

            countered = true;
        }

        else {
            countered = false;
        }

        if (this.skillId.contains("frozen")) {

            frozen = true;
        }

        else {
            frozen = false;
        }

        if (effect.contains("_REFLECTED")) {

            reflected = true;
        }

        else {
            reflected = false;
        }


        String moveId = String.valueOf(FieldParser.getFieldValueUnless(effect, "_MOVEDEFFECTS", 0, "_"));

        if (!String.valueOf(moveId).equals("") ) {

            // The loop does not stop at a match, so when several visuals share the moved id, the
            // last one's casterSlot wins.
            for (int i = 0; i < visualEffects.length; i++) {

                if (String.valueOf(visualEffects[i].animKind).equals(moveId)) {
                    movedEffectCount = visualEffects[i].casterSlot;

                    Log.v("skill_effectsMovedFromTarget: ", String.valueOf(movedEffectCount));
                }

            }


        }

        String currentEffect = String.valueOf(effect);

        // Update text fields

        valueTexts = new String[8][10];

        for (int i = 0; i < valueTexts.length; i++) {

            for (int a = 0; a < valueTexts[0].length; a++) {

                valueTexts[i][a] = "";

            }
        }

        valueTypes = new String[8][10];

        for (int i = 0; i < valueTypes.length; i++) {

            for (int a = 0; a < valueTypes[0].length; a++) {

                valueTypes[i][a] = "";

            }
        }

        valueTriggers = new String[8][10];

        for (int i = 0; i < valueTriggers.length; i++) {

            for (int a = 0; a < valueTriggers[0].length; a++) {

                // Each trigger cell defaults to this skill's id, so addSkillLog names the skill
                // itself unless a "triggeredby" value names another.
                valueTriggers[i][a] = skillId;

            }
        }


        for (int i = 0; i < targets.length; i++) {

            for (int a = 0; a < targets[0].length; a++) {

                targets[i][a] = -1;

            }
        }

        targets[0][0] = 7;

        source = 0;

        // Each occurrence of "_VALUEi" fills the next column of row i and is then renamed to
        // "_CHECKED", so the next column finds the following occurrence. For example, two
        // "_VALUE0" fields fill columns 0 and 1. The 7-character cut fits single-digit rows only,
        // which is all eight rows have.
        for (int i = 0; i < valueTexts.length; i++) {

            for (int a = 0; a < valueTexts[0].length; a++) {

                if (currentEffect.contains("_VALUE" + i)) {

                    float valueFloat = Float.valueOf(FieldParser.getFieldValue(currentEffect, "_VALUE" + i, 0));
                    String s = String.valueOf(valueFloat);

                    int f = (int) valueFloat;

                    // Whole numbers are shown without decimals.
                    if (Float.valueOf(valueFloat - f).equals(0.0f)) {
                        // For example, 12.0 becomes "12", while 12.5 stays "12.5".
                        s = String.valueOf(f);
                    }


                    if (isPlayer) {
                        valueTexts[i][a] = s;
                        valueTypes[i][a] = FieldParser.getFieldValue(currentEffect, "_VALUE" + i, 1);


                        if (valueTypes[i][a].contains("triggeredby")) {
                            valueTriggers[i][a] = FieldParser.getFieldValue(currentEffect, "_VALUE" + i, 2);

                        }
                    } else {


                        // Parses that are not the player's are mirrored, so the value for slot i
                        // lands in row 7 - i (row 0 goes to row 7).
                        valueTexts[7 - i][a] = s;
                        valueTypes[7 - i][a] =  FieldParser.getFieldValue(currentEffect, "_VALUE" + i, 1);


                        if (valueTypes[7 - i][a].contains("triggeredby")) {
                            valueTriggers[7 - i][a] = FieldParser.getFieldValue(currentEffect, "_VALUE" + i, 2);

                        }
                    }

                    // Mark this value as read so the next column picks up the following occurrence.
                    currentEffect = currentEffect.substring(0, currentEffect.indexOf("_VALUE" + i)) + "_CHECKED"
                            + currentEffect.substring(currentEffect.indexOf("_VALUE" + i) + 7);

                }
            }
        }

        if (effect.contains("_SOURCE")) {

            // The same mirror applies to source and target slots: |s - 7| maps 0 to 7 and 2 to 5.
            source = isPlayer ? Integer.valueOf(FieldParser.getFieldValueUnless(effect, "_SOURCE", 0, "_")) : Math.abs(Integer.valueOf(FieldParser.getFieldValueUnless(effect, "_SOURCE", 0, "_")) - 7);
        }

        for (int i = 0; i < targets.length; i++) {

            String currentTarget = String.valueOf(FieldParser.getFieldValueUnless(effect, "_TARGETSVAL" + i, 0, "_"));

            int targetCount = 0;

            // Target entries are read at index 0, 1, 2 and so on until FieldParser returns an
            // empty string.
            while (!String.valueOf(currentTarget).equals("")) {

                targets[i][targetCount] = isPlayer ? Integer.valueOf(currentTarget) : Math.abs(Integer.valueOf(currentTarget) - 7);
                targetCount++;
                currentTarget = String.valueOf(FieldParser.getFieldValueUnless(effect, "_TARGETSVAL" + i, targetCount, "_"));

            }
        }


        hitResult = FieldParser.getFieldValue(effect, "_HIT", 0);

        if (effect.contains("_DUR")) {

            duration = Integer.valueOf(FieldParser.getFieldValue(effect, "_DUR", 0));
        }

        else {
            duration = 0;
        }

        if (isSkill) {

            // Every caller passes the targets field itself, so this reads the first target just
            // parsed: stats change only when the effect lands on slot 0.
            if (targetList[0][0] == 0) {

                for (int a = 0; a < valueTypes[0].length; a++) {


                    // A column applies when the hit result contains "hit" or its type contains
                    // "always". Empty type columns match no branch and change nothing.
                    if (hitResult.contains("hit") || valueTypes[0][a].contains("always")) {

                        float multiplier = 1.0f;

                        // The sign only affects the plain and max health and mana branches;
                        // damage, healing and the drains always subtract or add as written.
                        if (valueTypes[0][a].contains("weaken_") ||valueTypes[0][a].contains("decrease_") ) {
                            multiplier = -1.0f;
                        }

                        if (valueTypes[0][a].contains("damage")) {
                            playerHealth = playerHealth - Float.valueOf(valueTexts[0][a]);
                        }

                        else if (valueTypes[0][a].contains("healing")) {
                            playerHealth = playerHealth + Float.valueOf(valueTexts[0][a]);
                        }

                        else if (valueTypes[0][a].contains("lifedrain")) {
                            playerHealth = playerHealth - Float.valueOf(valueTexts[0][a]);

                        }

                        else if (valueTypes[0][a].contains("manadrain")) {
                            playerMana = playerMana - Float.valueOf(valueTexts[0][a]);

                        }

                        else if (valueTypes[0][a].contains("_mana") && !valueTypes[0][a].contains("_max")) {
                            if (valueTypes[0][a].contains("_percent")) {
                                // Percent values scale the opponent's maximum: 10 percent of an
                                // opponentMaxMana of 200 adds 20, or subtracts 20 for a weaken_ or
                                // decrease_ type.
                                playerMana = playerMana + multiplier * (opponentMaxMana * (Float.valueOf(valueTexts[0][a]) / 100.0f));
                            }
                            else {
                                playerMana = playerMana + multiplier * Float.valueOf(valueTexts[0][a]);
                            }

                        }

                        else if (valueTypes[0][a].contains("_health") && !valueTypes[0][a].contains("_max")) {
                            if (valueTypes[0][a].contains("_percent")) {
                                playerHealth = playerHealth + multiplier * (opponentMaxHealth * (Float.valueOf(valueTexts[0][a]) / 100.0f));
                            }
                            else {
                                playerHealth = playerHealth + multiplier * Float.valueOf(valueTexts[0][a]);
                            }

                        }

                        else if (valueTypes[0][a].contains("_health_max")) {
                            if (valueTypes[0][a].contains("_percent")) {
                                playerMaxHealth = playerMaxHealth + multiplier * (opponentMaxHealth * (Float.valueOf(valueTexts[0][a]) / 100.0f));
                            } else {

                                playerMaxHealth = playerMaxHealth + multiplier * Float.valueOf(valueTexts[0][a]);

                            }
                        }

                        else if (valueTypes[0][a].contains("_mana_max")) {
                            if (valueTypes[0][a].contains("_percent")) {
                                playerMaxMana = playerMaxMana + multiplier * (opponentMaxMana * (Float.valueOf(valueTexts[0][a]) / 100.0f));
                            } else {

                                playerMaxMana = playerMaxMana + multiplier * Float.valueOf(valueTexts[0][a]);

                            }
                        }
                    }
                }
            }
        }
    }

    // Builds the battle log line for the last parsed skill effect.
    private void addSkillLog(boolean isPlayer, boolean isSkill) {

        String log = "";

        // With isSkill, the sentence opens with "You" or "Your"; otherwise it opens with
        // opponentName, in possessive form when isPlayer is false.
        if (isSkill) {

            log = isPlayer ? "" + "You " : "Your ";

        }

        else {

            log = isPlayer ?  "" + opponentName + " " : "" + opponentName + "'s ";
        }

        if (skillId.contains("frozen")) {
            log = log + (isSkill ? "were" : "was") + " frozen this turn. ";
        }

        else {
            log = log + (isPlayer ? "cast " : "active ") + getSkillName(skillId) + " " ;


            log = log + (countered ? "but it was countered " : (reflected ? "but it was reflected towards caster" : ""));
            log = log + (collision.contains("WON") ? "winning collision " : (collision.contains("LOST") ? "losing collision " : ""));

        }

        // Rows whose first column is empty are skipped, so only slots the skill touched are
        // described.
        for(int i = 0; i < valueTexts.length; i++) {

            if (valueTexts[i][0].equals("")) {
                continue;
            }

            if (skillId.equals("1504") && hitResult.contains("hit")) {
                log = log  + "successfully moving active effect ";
            }

            else if (skillId.equals("1504") && !hitResult.contains("hit")) {
                log = log  + "but failed to move active effect ";
            }

            else {

                if (hitResult.contains("hit")) {
                    log = log + "affecting ";
                } else if (hitResult.contains("miss")) {
                    log = log + "missed ";
                } else if (hitResult.contains("dodge") && isPlayer) {
                    log = log + "but it was dodged ";
                } else if (hitResult.contains("dodge") && !isPlayer) {
                    log = log + "was dodged ";
                }

                if (!hitResult.contains("dodge")) {

                    // Rows 0 to 7 are named in slot order from "you" to "opponent".
                    log = log + (i == 0 ? "you " : (i == 1 ? "your barrier " : (i == 2 ? "your summon " : (i == 3 ? "you summon " : (i == 4 ? "enemy summon " : (i == 5 ? "enemy summon " : (i == 6 ? "enemy barrier " : (i == 7 ? "opponent " : "")))))))) ;

                }

                log = log + ((hitResult.contains("dodge") || hitResult.contains("miss")) ? "(" : "");


                for(int skillText = 0; skillText < valueTexts[0].length; skillText++) {

                    if (valueTexts[i][skillText].equals("")) {
                        continue;
                    }

                    log = log + ((skillText > 0) ? "and " : "");


                    // A trigger is named only if the sentence does not already contain that
                    // skill's name, so repeated triggers are mentioned once.
                    log = log + ((valueTypes[i][skillText].contains("triggeredby") && !log.contains(getSkillName(valueTriggers[i][skillText])))
                            ? "triggering " + getSkillName(valueTriggers[i][skillText]) + " " : "");

                    if (valueTypes[i][skillText].contains("counter") && !valueTexts[i][skillText].equals("0")) {
                        log = log + "by countering cast skill ";
                    }

                    else if (valueTypes[i][skillText].contains("counter")) {
                        log = log + "but failed to counter ";
                    }

                    // Check if only one effect or if effects of specific type, instead of specific effect.
                    else if (valueTypes[i][skillText].contains("remove_effects") || valueTypes[i][skillText].contains("enhance_effects") || valueTypes[i][skillText].contains("weaken_effects")) {

                        Log.v("valueType:", String.valueOf(valueTypes[i][skillText]));

                        log = log  + (valueTypes[i][skillText].contains("effects_") ? ( valueTypes[i][skillText].contains("yours") ? ("your ") :
                                (valueTypes[i][skillText].contains("opponents") ? ("opponents ") : "")) : "");

                        if (valueTypes[i][skillText].contains("effects_all")) {
                            log = log + "effects ";
                        } else if (valueTypes[i][skillText].contains("effects_fire")) {
                            log = log + "fire effects ";
                        } else if (valueTypes[i][skillText].contains("effects_frost")) {
                            log = log + "frost effects ";
                        } else if (valueTypes[i][skillText].contains("effects_light")) {
                            log = log + "light effects ";
                        } else if (valueTypes[i][skillText].contains("effects_dark")) {
                            log = log + "dark effects ";
                        } else if (valueTypes[i][skillText].contains("effects_targeteffect")) {
                            log = log + "effect ";
                        }

                        if (valueTypes[i][skillText].contains("remove_effects") && valueTypes[i][skillText].contains("effects_")) {
                            log = log + "removed ";
                        } else if (valueTypes[i][skillText].contains("remove_effects")) {
                            log = log + "no effects removed ";
                        } else if (valueTypes[i][skillText].contains("move_effects")) {
                            log = log + "moved to target ";
                        } else if (valueTypes[i][skillText].contains("enhance_effects")) {
                            log = log + "enhanced by: " + valueTexts[i][skillText];
                        } else if (valueTypes[i][skillText].contains("weaken_effects")) {
                            log = log + "weakened by: " + "-" + valueTexts[i][skillText];
                        }


                        log = log + ((valueTypes[i][skillText].contains("percent")) ? ( "% ") : (""));

                    }

                    else {

                        if (valueTypes[i][skillText].contains("weaken") || valueTypes[i][skillText].contains("decrease")) {
                            log = log + ("-");
                        }

                        // Durations above 100 are written as "infinite"; duration values must
                        // parse as integers here.
                        log = log + ((valueTypes[i][skillText].contains("duration") && Integer.valueOf(valueTexts[i][skillText]) > 100) ? ("infinite") : valueTexts[i][skillText]) + (valueTypes[i][skillText].contains("percent") ? "% " : " ");


                        if (valueTypes[i][skillText].contains("damage")) {
                            log = log + "damage ";
                        } else if (valueTypes[i][skillText].contains("healing")) {
                            log = log + "healing ";
                        } else if (valueTypes[i][skillText].contains("dragonscale")) {
                            log = log + "dragonscale ";
                        } else if (valueTypes[i][skillText].contains("dodge")) {
                            log = log + "dodge ";
                        } else if (valueTypes[i][skillText].contains("dragonforce")) {
                            log = log + "dragonforce ";
                        } else if (valueTypes[i][skillText].contains("magicpersistence")) {
                            log = log + "magicpersistence ";
                        } else if (valueTypes[i][skillText].contains("mentalendurance")) {
                            log = log + "mentalendurance ";
                        } else if (valueTypes[i][skillText].contains("opportunism")) {
                            log = log + "opportunism ";
                        } else if (valueTypes[i][skillText].contains("willpower")) {
                            log = log + "willpower ";
                        } else if (valueTypes[i][skillText].contains("duration")) {
                            log = log + "turns ";
                        } else if (valueTypes[i][skillText].contains("exp")) {
                            log = log + "experience points ";
                        } else if (valueTypes[i][skillText].contains("mana_max")) {
                            log = log + "max mana ";
                        } else if (valueTypes[i][skillText].contains("mana")) {
                            log = log + "mana ";
                        } else if (valueTypes[i][skillText].contains("health_max")) {
                            log = log + "max health ";
                        } else if (valueTypes[i][skillText].contains("health")) {
                            log = log + "health ";
                        } else if (valueTypes[i][skillText].contains("duration")) {
                            log = log + "duration ";
                        } else if (valueTypes[i][skillText].contains("drawskill")) {
                            log = log + " more skills available ";
                        } else if (valueTypes[i][skillText].contains("discardskill")) {
                            log = log + " skills lost ";
                        } else if (valueTypes[i][skillText].contains("freeze")) {
                            log = log + "% increased dragonscale but Frozen for 1 turn";
                        } else if (skillId.equals("3502")) {
                            log = log + " cloned effects ";
                        }

                    }

                }

                log = log + ((hitResult.contains("dodge") || hitResult.contains("miss")) ? ") " : "");

                // Only non-player logs end with the turns left, where durations above 100 read as
                // forever.
                if (!isPlayer) {
                    log = log + (duration > 100 ? ", turns left: forever" : (", turns left: " + duration));
                }

            }

        }

        // Skill 1502 cast by the player adds the vortex sentence when row 1 also received a value.
        log = log + ((isPlayer && skillId.equals("1502") && !valueTexts[1][0].equals("")) ? ("" + ", the vortex returned for another blast.")  : "");

        logCount = String.valueOf(Integer.valueOf(logCount) + 1);

        logMessages.put(String.valueOf(logCount), String.valueOf(log));
    }

    public void setFrameBrowsingNormal(int index) {
        sprites[index].setForward();
    }

    public void setFrameBrowsingBackAndFourth(int index) {
        sprites[index].setPingPong();
    }

    /**
     * The surface callbacks do nothing; run() checks surface validity itself on every pass
     * instead.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

}
