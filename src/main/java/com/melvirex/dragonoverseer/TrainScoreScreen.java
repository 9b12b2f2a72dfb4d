/*
 * Shows the result of a training run: the score counts up, the experience bar fills through each
 * level gained, the stored records in the "StoredInfo" preferences are raised, and a popup lets
 * the player answer incoming PvP challenges. Setup runs once in onWindowFocusChanged after
 * onResume. It reads the stored training results, schedules view animations on hudAnimator and
 * timed steps on effectsManager, and starts two server connections. Each worker reports through
 * its own Handler: view frames, timed steps, training results, PvP traffic and the challenge
 * countdown. Touches go through ButtonTouchListener, and leaving the screen goes through
 * exitScreen or launchNextScreen, which stop the workers first.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class TrainScoreScreen extends Activity {
    /**
     * Sizes layerZ and frame. This class reads frame slots 0 to 5 and layerZ slots 0 to 2.
     */
    int GUI_ELEMENTS = 10;

    FullCustomView customView;
    /**
     * Z positions for the popup sprites. setupLayers fills slot i with 3 + i. Slot values also
     * serve as indexes into customView.sprites, so layerZ[0] names both a layer and a sprite.
     */
    int layerZ[] = new int[GUI_ELEMENTS];

    /**
     * Z position of the dragon layer, set to 2 so it draws below every GUI element layer.
     */
    int dragonZ;
    /**
     * True from onResume until a pause or exit. It gates the one-time setup and touch handling,
     * and it picks the shorter PvP retry delays in TriggerHandler.
     */
    boolean resumed;
    /**
     * Set once the results are loaded and the animations are scheduled; touches are ignored until
     * then.
     */
    boolean dataReady;

    /**
     * Static, so it outlives this instance; resetState clears it before the screen finishes.
     */
    public static Intent pendingIntent;

    /**
     * Static orientation flag kept by onConfigurationChanged. onCreate reads it together with
     * savedInstanceState to decide whether to re-run app initialisation.
     */
    static boolean isLandscape = true;
    /**
     * Static guard for the one-time setup in onWindowFocusChanged. Because it is static it must be
     * cleared by resetState, otherwise the next instance would skip its setup.
     */
    public static boolean dataLoaded;
    /**
     * Saved in the instance state bundle so a recreated screen does not deduct the spent action
     * points a second time.
     */
    boolean pointsDeducted;

    /**
     * Millisecond timestamps cast to int, which keeps the low 32 bits. The tap test only uses
     * their difference, and int subtraction wraps, so short intervals still come out right.
     */
    int touchDownTime, touchUpTime;
    float touchDownX = 0, touchDownY = 0;

    float lastTouchX = 0, lastTouchY = 0;

    /**
     * Step counter for AnimationHandler. It starts at 1 and grows by one with every message that
     * handler receives.
     */
    int animStep = 1;

    /**
     * Animates the HUD views and posts their frame states to viewHandler.
     */
    RaceEngine hudAnimator;
    /**
     * Armed while the progress bar animation is still running. ViewUpdateHandler uses it up once
     * when that animation stops, so each stop triggers at most one level-up.
     */
    boolean pendingLevelUp = true;
    /**
     * Set once the bar shows the final level. After that, the next stop of the bar animation saves
     * the results and reveals the records and buttons instead of levelling up.
     */
    boolean maxLevelReached = false;
    /**
     * Sends timed triggers to animationHandler, which advances the animation steps.
     */
    ActivityScheduler effectsManager;
    ServerConnection trainClient;//server connection for training results
    int level;
    int progressBarWidth;
    int score;
    int actionPoints;
    /**
     * Levels gained in this run, taken from the result map before levelsRemaining is counted down.
     */
    int levelsGainedTotal = 0;

    float gainedExp;
    float currentExp;
    float expNeeded;
    float progressRatio;
    float expBarWidth;

    /**
     * Scales the pace of the gained-exp count and the extra value passed to animateBar. It starts
     * at 3000 here, and resetState sets it to 8000.
     */
    float expBase = 3000;

    /**
     * progressContainerWidth is the measured bar container in pixels. progressFillWidth is the
     * bar's next target width. levelsRemaining counts the level-ups still to animate. levelUpCount
     * counts the level-ups already shown.
     */
    int progressContainerWidth, progressFillWidth, levelsRemaining, levelUpCount = 0, bonusCount = 0;

    SoundPlayer soundPlayer;
    boolean recordShown = false;
    /**
     * Stored records read before this score is written. They are used only to pick which record
     * sound plays, so they must be read before the stored values are raised.
     */
    int personalBest, nationalBest, worldBest;

    ServerConnection battleClient;//server connection for PvP interaction
    /**
     * Training results keyed "level", "gained", "current" and "needed". Index 0 holds the values
     * before training. "level"[1] is the final level and "current"[1] the final exp. "needed"[k]
     * is the exp needed at the start level plus k.
     */
    HashMap<String, int[]> resultMap = new HashMap<String, int[]>();
    /**
     * The "StoredInfo" preferences, assigned during setup; everything persisted here goes through
     * it.
     */
    SharedPreferences prefs;

    /**
     * Each lock makes the touch listener ignore one action type. setInputLocked sets all three at
     * once.
     */
    boolean touchDownLocked;
    boolean touchUpLocked;
    boolean touchMoveLocked;

    /**
     * Left true unless a quick tap lands on the challenge popup. In that case the button handling
     * below the popup is skipped for that lift.
     */
    boolean tapHandled;

    /**
     * Every handler holds the screen only through a WeakReference and returns early once it has
     * been collected.
     */
    private final ResultHandler trainResultHandler = new ResultHandler(this);
    private final ViewUpdateHandler viewHandler = new ViewUpdateHandler(this);
    private final AnimationHandler animationHandler = new AnimationHandler(this);
    private final TriggerHandler pvpTriggerHandler = new TriggerHandler(this);
    private final CountdownHandler countdownHandler = new CountdownHandler(this);

    View focusView;
    /**
     * Slots 0 to 3 hold the four layout groups that are hidden at start and revealed later. Slot 4
     * holds the levels-gained text and slot 5 the level-up text.
     */
    View frame[] = new View[GUI_ELEMENTS];
    /**
     * Kind code per animated view, read from hudAnimator: 1 translation, 2 image resize, 3 layout
     * move and resize, 5 counting text, 6 font size.
     */
    int[] viewKinds = new int[20];
    int viewCount = 0;
    /**
     * Filled right after each view is scheduled on hudAnimator: 0 score, 1 score frame, 2 gained
     * exp, 3 progress bar filler. ViewUpdateHandler reads the animator's arrays by the same index,
     * so the scheduling order and these slots must match.
     */
    View[] views = new View[5];

    /**
     * Jumps straight to the end state when the player taps the screen. It halts the animation
     * workers, drops their queued frames, and then sets the final score, layout, level-up labels
     * and bar fill directly before saving the level, exp and records.
     */
    private void showFinalScore() {
        hudAnimator.pause();
        hudAnimator.stopAnimations();
        effectsManager.pause();

        int timeout = 500;

        // The 500 ms budget is shared by both waits. If the animator needs 300 ms, the scheduler
        // gets at most 200 ms.
        while (hudAnimator.busy && timeout > 0) {
            SystemClock.sleep(10);
            timeout -= 10;
        }

        while (effectsManager.running && timeout > 0) {
            SystemClock.sleep(10);
            timeout -= 10;
        }

        // Removes queued messages with what code 1 from both animation handlers, so a late frame
        // cannot overwrite the final layout set below.
        viewHandler.removeMessages(1);

        animationHandler.removeMessages(1);


        SystemClock.sleep(20);

        ((TextView) views[0]).setText(String.valueOf(score));//setting the final score

        ((RelativeLayout) views[1]).setGravity(Gravity.LEFT);
        // Shifts the frame so its old centre lines up with the left edge of the score text.
        // Example: x 100, frame width 200, text width 80 gives 100 + 100 - 40 = 160.
        views[1].setX(views[1].getX() + views[1].getMeasuredWidth() / 2 - views[0].getMeasuredWidth() / 2);

        ((TextView) views[0]).setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.toPx(22));

        // Puts the frame's left edge where a box as wide as frame[1] would start if centred.
        // Example: screen width 1080 and frame[1] width 600 give x = 240.
        views[1].setX(StartScreen.screenWidth / 2 - frame[1].getMeasuredWidth() / 2);
        // Uses the same target position as step 2 of AnimationHandler, so skipping ahead lands on
        // the layout the animation would reach.
        views[1].setY(DensityUtil.toPx(104));

        // Places the score math group after the score: the same left edge, plus toPx(11) for each
        // character of the score text, plus toPx(5). Example: left 240, four characters, toPx(11)
        // = 33 and toPx(5) = 15 give 387.
        frame[0].setX(StartScreen.screenWidth/2 - frame[1].getMeasuredWidth()/2 + DensityUtil.toPx(11)*((TextView) views[0]).length() + DensityUtil.toPx(5));

        // The final level comes from index 1 of "level". The number of levels gained picks the exp
        // needed at that level from "needed".
        level = resultMap.get("level")[1];
        levelsRemaining = resultMap.get("level")[1] - resultMap.get("level")[0];
        expNeeded = resultMap.get("needed")[levelsRemaining];

        // A single level-up sets only the headline. More than one also writes the count into
        // frame[4], e.g. "3 X".
        if (levelsRemaining == 1) {
            ((TextView) frame[5]).setText("Level up!");//level up!
        } else if (levelsRemaining > 1) {
            ((TextView) frame[5]).setText("Level up!");//level up!
            ((TextView) frame[4]).setText(String.valueOf(levelsRemaining + " X"));//2X levels!
        }

        ((TextView) views[2]).setText(String.valueOf(Math.round(gainedExp)));

        // The final fill is the measured container width times the final ratio, in pixels.
        // Example: 600 × 0.25 = 150.
        progressFillWidth = Math.round((float)progressContainerWidth * progressRatio);

        ImageView progressFiller = (ImageView) views[3];
        ViewGroup.LayoutParams progressParams = progressFiller.getLayoutParams();
        progressParams.width = (int) progressFillWidth;
        progressFiller.setLayoutParams(progressParams);

        // Reveals the four groups. frame[2] is handled deep, so its nested children become visible
        // too.
        setGroupState(frame[0], "Linear",    false, true, true, true, false);
        setGroupState(frame[1], "Relative",  false, true, true, true, false);
        setGroupState(frame[2], "Linear",    true,  true, true, true, false);
        setGroupState(frame[3], "Relative",  false, true, true, true, false);

        // Level, exp and any raised records are written by one editor and stored by the single
        // commit at the end.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("level", level);
        editor.putFloat("currentexp", currentExp);
        editor.putFloat("expneeded", expNeeded);

        // Only the highest record beaten gets a sound. The comparison uses the snapshot taken
        // before the stored values were raised.
        if (worldBest < score) {
            soundPlayer.play(soundPlayer.soundWorldRecord, 0.7f);
        } else if (nationalBest < score) {
            soundPlayer.play(soundPlayer.soundNationalRecord, 0.7f);
        } else if (personalBest < score) {
            soundPlayer.play(soundPlayer.soundPersonalRecord, 0.7f);
        }

        // Each stored best is replaced only when this score is strictly higher; an equal score
        // leaves it unchanged.
        if (prefs.getInt("personalscore1", 0) < score) {
            editor.putInt("personalscore1", score);
        }

        if (prefs.getInt("nationalscore1", 0) < score) {
            editor.putInt("nationalscore1", score);
        }

        if (prefs.getInt("worldscore1", 0) < score) {
            editor.putInt("worldscore1", score);
        }

        editor.commit();
    }

    /**
     * Returns the fields to their start values before the screen finishes. This clears the static
     * dataLoaded and pendingIntent so a later instance runs its own setup, and it replaces the
     * view arrays with fresh empty ones.
     */
    private void resetState() {
        dataLoaded = false;
        resumed = false;
        dataReady = false;

        animStep = 1;
        maxLevelReached = false;
        pendingLevelUp = true;

        focusView = null;

        level = 0;
        progressBarWidth = 0;
        score = 0;
        actionPoints = 0;
        bonusCount = 0;
        levelUpCount = 0;
        levelsGainedTotal = 0;

        progressFillWidth = 0;
        progressContainerWidth = 0;
        levelsRemaining = 0;

        expBarWidth = 0;

        currentExp = 0;
        gainedExp = 0;

        expNeeded = 0;
        progressRatio = 0;

        // Set to 8000 here, while a new instance starts with the field initialiser value of 3000.
        expBase = 8000;

        recordShown = false;

        pendingIntent = null;

        for (int i = 0; i < 20; i++) {
            viewKinds = new int[20];
        }

        for (int i = 0; i < GUI_ELEMENTS; i++) {
            frame = new View[GUI_ELEMENTS];
        }

        for (int i = 0; i < 5; i++) {
            views = new View[5];
        }

        viewCount = 0;
    }

    /**
     * The dragon layer gets z 2 and GUI layers get 3 and up. Both are handed to customView, which
     * needs them before any popup sprite is created in those slots.
     */
    private void setupLayers() {
        dragonZ = 2;

        for(int i = 0; i < GUI_ELEMENTS; i++) {
            layerZ[i] = 3 + i;
        }

        customView.setDragonZpos(dragonZ);
        customView.setGuiElementsZpos(layerZ);
    }

    /**
     * Runs the timed steps of the score sequence, one per trigger from effectsManager. Step 1
     * starts the score count, step 2 shrinks and moves the score into its final place, step 3
     * reveals the score math and bar groups and finishes the bar and exp entries.
     */
    private static class AnimationHandler extends Handler {
        private final WeakReference<TrainScoreScreen> screenRef;

        public AnimationHandler(TrainScoreScreen screen) {
            screenRef = new WeakReference<TrainScoreScreen>(screen);
        }

        /**
         * Runs the next step of the score screen animation sequence.
         *
         * @param msg A {@link Message} object
         */
        @Override
        public void handleMessage(Message msg) {
            TrainScoreScreen screen = screenRef.get();
            if (screen == null) return;
            Bundle bundle = msg.getData();
            bundle.getLong("time");

            // Any message after step 3 matches no case and only increments the counter.
            switch (Integer.valueOf(screen.animStep)) {
                case 1:
                    // Calls hudAnimator.finish for the "score" entry while the counting sound
                    // plays.
                    screen.soundPlayer.play(screen.soundPlayer.soundScoreCount, 0.3f);
                    screen.hudAnimator.finish("score");

                    break;

                case 2:
                    ((RelativeLayout) screen.views[1]).setGravity(Gravity.LEFT);
                    // Same centring as in showFinalScore, applied before the move so the slide
                    // starts from the text-aligned position.
                    screen.views[1].setX(screen.views[1].getX() + screen.views[1].getMeasuredWidth() / 2 - screen.views[0].getMeasuredWidth() / 2);

                    // Animates the score font to toPx(22) and slides the frame to the same target
                    // that showFinalScore sets directly.
                    screen.hudAnimator.scheduleFloat("score", (float) DensityUtil.toPx(22), 800);
                    screen.hudAnimator.scheduleFloatPair("scoreframe", (float) (StartScreen.screenWidth / 2 - screen.frame[1].getMeasuredWidth() / 2), (float) DensityUtil.toPx(104), 13);

                    // New entries were just scheduled, so the kind table is fetched again;
                    // otherwise ViewUpdateHandler would treat the new entries with stale kinds.
                    screen.viewKinds= screen.hudAnimator.getViewTypes();

                    break;

                case 3:
                    // Places the score math group right after the score text, using the same
                    // formula as showFinalScore.
                    screen.frame[0].setX(StartScreen.screenWidth / 2 - screen.frame[1].getMeasuredWidth() / 2 + DensityUtil.toPx(11) * ((TextView) screen.views[0]).length() + DensityUtil.toPx(5));

                    screen.setGroupState(screen.frame[0], "Linear", false, true, true, true, false);
                    screen.setGroupState(screen.frame[1], "Relative", false, true, true, true, false);

                    // The bar was scheduled disabled during setup; these calls act on it and on
                    // the exp count only once the score has settled.
                    screen.hudAnimator.finish("progressbarfiller");
                    screen.hudAnimator.finish("gainedexp");

                    break;
            }

            // Advances even when no case matched, so each trigger consumes exactly one step.
            screen.animStep++;
        }
    }

    /**
     * Applies the frame states posted by hudAnimator. Each array holds one entry per animated
     * view, and positions, sizes, numbers and font sizes arrive as tenths. A view whose switch
     * flag is off has reached its end state, so it is applied once more and then marked not busy.
     * The progress bar in slot 3 instead chains through level-ups.
     */
    private static class ViewUpdateHandler extends Handler {
        private final WeakReference<TrainScoreScreen> screenRef;

        public ViewUpdateHandler(TrainScoreScreen screen) {
            screenRef = new WeakReference<TrainScoreScreen>(screen);
        }

        /**
         * Applies the animated view states reported by the animator.
         *
         * @param msg A {@link Message} object
         */
        @Override
        public void handleMessage(Message msg) {
            TrainScoreScreen screen = screenRef.get();
            if (screen == null) return;

            Bundle b = msg.getData();

            // Values in tenths. Example: a viewPosX of 1234 places the view at x 123.4.
            boolean[] viewBusy = b.getBooleanArray("ViewBusy");
            boolean[] viewSwitches = b.getBooleanArray("ViewSwitches");
            int[] viewPosX = b.getIntArray("CurrentViewPosX");
            int[] viewPosY = b.getIntArray("CurrentViewPosY");
            int[] viewSizesX = b.getIntArray("CurrentViewSizesX");
            int[] viewSizesY = b.getIntArray("CurrentViewSizesY");
            int[] currentNumber = b.getIntArray("CurrentNumber");
            int[] currentFontSize = b.getIntArray("CurrentFontSize");

            // Views missing from the slots, or already marked done, are skipped.
            for (int i = 0; i < screen.viewCount; i++) {
                if (screen.views[i] == null || !viewBusy[i]) {
                    continue;
                }

                if (screen.viewKinds[i] == 1) {//translation
                    screen.views[i].setX(viewPosX[i]/10.0f);
                    screen.views[i].setY(viewPosY[i]/10.0f);

                    // The switch flag off means the move has ended. Clearing busy after this last
                    // position keeps later messages from touching the view.
                    if (!viewSwitches[i]) {
                        screen.hudAnimator.setViewBusy(i, false);
                    }

                } else if (screen.viewKinds[i] == 2) {//image resize
                    ImageView image = (ImageView) screen.views[i];
                    ViewGroup.LayoutParams frameParams = image.getLayoutParams();

                    frameParams.width = Math.round(viewSizesX[i]/10.0f);
                    frameParams.height = Math.round(viewSizesY[i]/10.0f);

                    image.setLayoutParams(frameParams);

                    // While the bar is still moving, arm the level-up flag. The stop that follows
                    // then runs the level-up branch exactly once.
                    if (viewSwitches[i]) {
                        if (i == 3) {//progressbar animation still running
                            screen.pendingLevelUp = true;
                        }

                        continue;
                    }

                    // The bar has stopped with the flag armed. It is paused, and either the next
                    // level is played or, on the final level, the results are saved.
                    if (i == 3 && screen.pendingLevelUp) {
                        screen.hudAnimator.setViewBusy(i, false);//pause automatic progressbar animation

                        if (!screen.maxLevelReached) {
                            screen.pendingLevelUp = false;

                            // Moves to the next level and reads its requirement from "needed" by
                            // the offset from the start level. Example: start level 5, now level
                            // 7, so "needed"[2] is read.
                            screen.level++;

                            screen.expNeeded = screen.resultMap.get("needed")[screen.level - screen.resultMap.get("level")[0]];

                            // Empties the bar so the next fill starts from zero; the height stays
                            // at the animated value.
                            frameParams.width = 0;
                            frameParams.height = Math.round(viewSizesY[i]/10.0f);

                            image.setLayoutParams(frameParams);//progressbar fill reset to 0

                            screen.levelUpCount += 1;

                            screen.soundPlayer.play(screen.soundPlayer.soundLevelUp, 0.7f);//levelup fanfare sound

                            // The first level-up shows the headline. Each later one updates the
                            // count in frame[4], e.g. "2 X".
                            if (screen.levelUpCount == 1) {
                                ((TextView) screen.frame[5]).setText("Level up!");//level up!
                            } else if (screen.levelUpCount > 1) {
                                ((TextView) screen.frame[4]).setText(String.valueOf(screen.levelUpCount + " X"));//2X level!
                            }

                            if (screen.levelsRemaining > 0) {//calculate progressbar value; if it is not the last level, progressbar should be auto-completed
                                // Example: a container of 900 and a density of 480 dpi give 480 /
                                // 160 = 3, so the target is 300.
                                screen.progressFillWidth = Math.round((float)screen.progressContainerWidth / ((float)StartScreen.screenDensityDpi/160.0f));
                                screen.levelsRemaining--;
                            } else {//calculate final progressbar value (if it is the last level reached, progressbar should display current exp ratio)
                                screen.progressFillWidth = Math.round((float)screen.progressContainerWidth / ((float)StartScreen.screenDensityDpi/160.0f) * screen.progressRatio);

                                screen.maxLevelReached = true;
                            }

                            //get extra bar relative value
                            screen.expBarWidth = (screen.expBase*100)/screen.expNeeded;

                            screen.expBarWidth *= screen.actionPoints;

                            // Restarts the bar from 0 toward the new target. The resulting frames
                            // re-arm pendingLevelUp, and the next stop comes back to this branch.
                            screen.hudAnimator.animateBar((int) screen.progressFillWidth, "progressbarfiller", 0, (int) screen.expBarWidth);
                        } else {
                            // The final level has already been animated. Level, exp and records
                            // are persisted, then the records and button groups appear.
                            SharedPreferences.Editor editor = screen.prefs.edit();

                            editor.putInt("level", screen.level);
                            editor.putFloat("currentexp", screen.currentExp);
                            editor.putFloat("expneeded", screen.expNeeded);

                            if (screen.worldBest < screen.score) {//new world record!
                                screen.soundPlayer.play(screen.soundPlayer.soundWorldRecord, 0.7f);
                            } else if (screen.nationalBest < screen.score) {//new record in your country!
                                screen.soundPlayer.play(screen.soundPlayer.soundNationalRecord, 0.7f);
                            } else if (screen.personalBest < screen.score) {//new personal record!
                                screen.soundPlayer.play(screen.soundPlayer.soundPersonalRecord, 0.7f);
                            }
                            if (screen.prefs.getInt("personalscore1", 0) < screen.score) {
                                editor.putInt("personalscore1", screen.score);
                            }

                            if (screen.prefs.getInt("nationalscore1", 0) < screen.score) {
                                editor.putInt("nationalscore1", screen.score);
                            }

                            if (screen.prefs.getInt("worldscore1", 0) < screen.score) {
                                editor.putInt("worldscore1", screen.score);
                            }

                            editor.commit();

                            // Revealing the buttons here means the player can only leave through
                            // them once the bar has finished.
                            screen.setGroupState(screen.frame[2], "Linear", true, true, true, true, false);
                            screen.setGroupState(screen.frame[3], "Relative", false, true, true, true, false);
                        }

                        // The bar never reaches the shared setViewBusy below. A stopped bar with
                        // no armed flag is left as it is and skipped on later messages.
                        continue;
                    } else if (i == 3) {
                        continue;
                    }

                    screen.hudAnimator.setViewBusy(i, false);
                } else if (screen.viewKinds[i] == 3) {//resize animation
                    // Kind 3 moves and resizes a RelativeLayout in a single step.
                    RelativeLayout view = (RelativeLayout) screen.views[i];
                    ViewGroup.LayoutParams frameParams = view.getLayoutParams();

                    view.setX(viewPosX[i]/10.0f);
                    screen.views[i].setY(viewPosY[i]/10.0f);

                    frameParams.width = Math.round(viewSizesX[i]/10.0f);
                    frameParams.height = Math.round(viewSizesY[i]/10.0f);

                    view.setLayoutParams(frameParams);

                    if (viewSwitches[i]) {
                        continue;
                    }

                    screen.hudAnimator.setViewBusy(i, false);
                } else if (screen.viewKinds[i] == 5) {//change text of a TextView
                    ((TextView) screen.views[i]).setText(String.valueOf(Math.round(currentNumber[i]/10.0f)));

                    // Kind 5 shows the rounded number, e.g. 12345 tenths show as "1235", on the
                    // TextView's text in the line above; once the count stops, the view is marked
                    // done.
                    if (viewSwitches[i]) {
                        continue;
                    }

                    screen.hudAnimator.setViewBusy(i, false);
                } else if (screen.viewKinds[i] == 6) {//change font size of a TextView
                    ((TextView) screen.views[i]).setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(currentFontSize[i]/10.0f));

                    // Kind 6 sets the font size in pixels from tenths; the animation's end clears
                    // the busy flag.
                    if (viewSwitches[i]) {
                        continue;
                    }

                    screen.hudAnimator.setViewBusy(i, false);
                }
            }
        }
    }

    /**
     * Ticks the challenge countdown on each message from customView and draws it into the timer
     * sprite. Once delayTimer falls below zero it slides the popup away and, if no battle request
     * is pending, asks battleClient for a game-log request after two seconds.
     */
    private static class CountdownHandler extends Handler {
        private final WeakReference<TrainScoreScreen> screenRef;

        public CountdownHandler(TrainScoreScreen screen) {
            screenRef = new WeakReference<TrainScoreScreen>(screen);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainScoreScreen screen = screenRef.get();
            if (screen == null) return;
            msg.getData().getString("trigger");

            // The integer division truncates toward zero, and the clamp below runs after it. A
            // timer between -999 and -1 therefore still shows 0, and the popup leaves as soon as
            // delayTimer is below 0 on entry.
            int timeLeft = screen.customView.delayTimer/1000;
            // Read before the clamp below, which sets delayTimer to 0.
            boolean expired = screen.customView.delayTimer < 0;

            if (expired) {
                screen.customView.delayTimer = 0;
            }

            // Colour by whole seconds: above 10 white, 6 to 10 amber, 5 or less red. Example: a
            // delayTimer of 7500 gives 7, shown amber.
            if (timeLeft > 10) {
                screen.customView.sprites[screen.layerZ[2]].setText(0, String.valueOf(timeLeft), Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            } else if (timeLeft > 5) {
                screen.customView.sprites[screen.layerZ[2]].setText(0, String.valueOf(timeLeft), 0xFFE1A31F, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            } else {
                screen.customView.sprites[screen.layerZ[2]].setText(0, String.valueOf(timeLeft), 0xFFE11F1F, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            }

            if (expired) {
                // All three popup sprites slide to y = -(toPx(10) + popup height), just above the
                // top edge. The height of sprite layerZ[0] is used for all three, so they move as
                // one block.
                screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[0]], 0, 2, 40);
                screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[0]], (float) (- DensityUtil.toPx(10) - screen.customView.sprites[screen.layerZ[0]].getScaledHeight(1, 1)), 40);

                screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[1]], 0, 2, 40);
                screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[1]], (float) (- DensityUtil.toPx(10) - screen.customView.sprites[screen.layerZ[0]].getScaledHeight(1, 1)), 40);

                screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[2]], 0, 2, 40);
                screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[2]], (float) (- DensityUtil.toPx(10) - screen.customView.sprites[screen.layerZ[0]].getScaledHeight(1, 1)), 40);

                // Restarts monitoring only when no battle request is already waiting, so an expiry
                // cannot queue a second one.
                if (!screen.battleClient.pendingRequest) {
                    screen.battleClient.resetRequest("Request");
                    screen.battleClient.addGameLog();

                    screen.battleClient.delayRequests(2f, true);
                }
            }
        }
    }

    /**
     * Takes the outcome of trainClient's requests. A failed training-result request is rebuilt and
     * retried. A successful one that the server allows loads the results, updates the records and
     * bar, and schedules the same animations as the setup in onWindowFocusChanged. Triggers with
     * FAIL but without TRAINRESULT, and allowed-check failures, are ignored.
     */
    static class ResultHandler extends Handler {
        private final WeakReference<TrainScoreScreen> screenRef;

        public ResultHandler(TrainScoreScreen screen) {
            screenRef = new WeakReference<TrainScoreScreen>(screen);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainScoreScreen screen = screenRef.get();
            if (screen == null) return;
            // The trigger string carries the request name and the outcome together; the branches
            // below test it with contains.
            String trigger = msg.getData().getString("trigger");

            if (trigger.contains("FAIL")) {//if request wasn't successful
                // The request is rebuilt from the start: a command, a scores query and the
                // training entry.
                if (trigger.contains("TRAINRESULT")) {
                    screen.trainClient.resetRequest("Request");
                    screen.trainClient.addCommand("TRAINRESULT");
                    screen.trainClient.addScoresQuery();
                    // The training value is actionPoints and score joined by a colon, e.g. 2 and
                    // 1500 give "2:1500".
                    screen.trainClient.addTrain("physique", String.valueOf(screen.actionPoints) + ":" + String.valueOf(screen.score));

                    // A broken client retries after 0.5 s; any other failure waits 1.5 s.
                    if (trigger.contains("FAIL_client_broken")) {
                        screen.trainClient.delayRequests(0.5f, true);
                    } else {
                        screen.trainClient.delayRequests(1.5f, true);
                    }
                }

            } else if (!trigger.contains("NOTALLOWED")) {//if request was successful and is allowed by the server
                if (trigger.contains("TRAINRESULT")) {
                    String trains = screen.prefs.getString("trainresults", "{}");

                    Gson json = new Gson();
                    Type type = new TrainScoreScreenEntryMapType(this).getType();

                    screen.resultMap = json.fromJson(trains, type);

                    screen.resultMap = screen.trainClient.trainResults;//results held by the client replace the stored ones

                    // Index 0 holds the values before training; they set the starting bar.
                    screen.level = screen.resultMap.get("level")[0];
                    screen.gainedExp = screen.resultMap.get("gained")[0];

                    screen.currentExp = screen.resultMap.get("current")[0];
                    screen.expNeeded = screen.resultMap.get("needed")[0];

                    screen.prefs = screen.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = screen.prefs.edit();

                    if (screen.prefs.getInt("personalscore1", 0) < screen.score) {
                        editor.putInt("personalscore1", screen.score);
                    }

                    if (screen.prefs.getInt("nationalscore1", 0) < screen.score) {
                        editor.putInt("nationalscore1", screen.score);
                    }

                    if (screen.prefs.getInt("worldscore1", 0) < screen.score) {
                        editor.putInt("worldscore1", screen.score);
                    }

                    editor.commit();

                    ((TextView) screen.findViewById(R.id.personalbestscore)).setText(String.valueOf(screen.prefs.getInt("personalscore1", 0)));
                    ((TextView) screen.findViewById(R.id.nationalbestscore)).setText(String.valueOf(screen.prefs.getInt("nationalscore1", 0)));
                    ((TextView) screen.findViewById(R.id.nationalbestcountry)).setText(String.valueOf(screen.prefs.getString("nationalscore1nation", "?")));
                    ((TextView) screen.findViewById(R.id.worldbestscore)).setText(String.valueOf(screen.prefs.getInt("worldscore1", 0)));
                    ((TextView) screen.findViewById(R.id.worldbestcountry)).setText(String.valueOf(screen.prefs.getString("worldscore1nation", "?")));

                    // Measured sizes are 0 until the layout has been measured. This path runs
                    // after window focus, by which point the layout has its size.
                    View progressContainer = screen.findViewById(R.id.progressbarcontainer);

                    // Starting ratio. Example: 1500 of 6000 exp gives 0.25; with a container of
                    // 600 the bar starts at 150 px.
                    screen.progressRatio = (float)screen.currentExp / (float)screen.expNeeded;
                    screen.progressContainerWidth = progressContainer.getMeasuredWidth();

                    ImageView progressFiller = (ImageView) screen.findViewById(R.id.progressbarfiller);
                    ViewGroup.LayoutParams progressParams = progressFiller.getLayoutParams();
                    progressParams.width = Math.round(screen.progressContainerWidth * screen.progressRatio);
                    screen.progressBarWidth = progressParams.width;
                    progressFiller.setLayoutParams(progressParams);

                    // From here on the values are those after training. The levels gained choose
                    // which "needed" entry applies.
                    screen.currentExp = (int) screen.resultMap.get("current")[1];
                    // levelsGainedTotal keeps this count, while levelsRemaining is counted down as
                    // level-ups are played.
                    screen.levelsRemaining = screen.resultMap.get("level")[1] - screen.level;
                    screen.levelsGainedTotal = Integer.valueOf(screen.levelsRemaining);
                    screen.expNeeded = (int) screen.resultMap.get("needed")[screen.levelsRemaining];

                    screen.progressRatio = (float)screen.currentExp / (float)screen.expNeeded;

                    if (screen.levelsRemaining > 0) {//calculate progressbar fill value; if it is not the last level, progressbar should be auto-completed
                        screen.progressFillWidth = Math.round((float)screen.progressContainerWidth / ((float)StartScreen.screenDensityDpi/160.0f));
                        screen.levelsRemaining--;
                    } else {//calculate final progressbar fill value (on the last level, progressbar should display current exp ratio)
                        screen.progressFillWidth = Math.round((float)screen.progressContainerWidth / ((float)StartScreen.screenDensityDpi/160.0f) * screen.progressRatio);
                        screen.maxLevelReached = true;
                    }

                    // Schedules the score count with a first argument of five times the score,
                    // e.g. 200 gives 1000.
                    screen.hudAnimator.scheduleCount("score", screen.score*5, screen.score);
                    screen.views[0] = screen.findViewById(R.id.score);

                    // Each scheduling call is followed by storing its view in the next views slot,
                    // keeping slot numbers equal to the animator's indexes.
                    screen.hudAnimator.scheduleSlide("scoreframe", 200, 60, 150);
                    screen.views[1] = screen.findViewById(R.id.scoreframe);

                    // This count's pace is round(expBase*0.255), e.g. 3000*0.255 = 765, with no
                    // action point factor.
                    screen.hudAnimator.scheduleCount("gainedexp", Math.round(screen.expBase*0.255f), Math.round(screen.gainedExp));
                    screen.views[2] = screen.findViewById(R.id.gainedexp);

                    //get extra bar relative value
                    screen.expBarWidth = (screen.expBase*100)/screen.expNeeded;

                    screen.expBarWidth *= screen.actionPoints;

                    // The bar animates from its current pixel width toward progressFillWidth.
                    screen.hudAnimator.animateBar(screen.progressFillWidth, "progressbarfiller", (int) screen.progressBarWidth, (int) screen.expBarWidth);
                    screen.views[3] = screen.findViewById(R.id.progressbarfiller);

                    // The bar stays disabled until step 3 of AnimationHandler calls finish on it.
                    screen.hudAnimator.setViewEnabled(screen.views[3], false);

                    // The kind table and view count bound the loop in ViewUpdateHandler, so both
                    // are read after all four entries exist.
                    screen.viewKinds = screen.hudAnimator.getViewTypes();
                    screen.viewCount = screen.hudAnimator.getViewCount();

                    // Four triggers go to the scheduler; AnimationHandler has cases for the first
                    // three steps only.
                    screen.effectsManager.appendTrigger(0.6f);
                    screen.effectsManager.appendTrigger(4);
                    screen.effectsManager.appendTrigger(5);
                    screen.effectsManager.appendTrigger(8);

                    // Touches are accepted from here on. Clearing pending lets trainClient take a
                    // new request.
                    screen.dataReady = true;
                    screen.trainClient.setPending(false);
                }
            }
        }
    }

    /**
     * Starts with all input unlocked and tapHandled set.
     */
    public TrainScoreScreen() {
        touchDownLocked = false;
        touchUpLocked = false;
        touchMoveLocked = false;

        tapHandled = true;
    }

    /**
     * Locks or unlocks down, move and up handling together. An accepted challenge locks input
     * until TriggerHandler gets the reply. Since up events are then ignored, touchDownLocked also
     * stays set until the unlock.
     */
    public void setInputLocked(boolean touchLocked) {
        touchDownLocked = touchLocked;
        touchUpLocked = touchLocked;
        touchMoveLocked = touchLocked;
    }

    /**
     * The empty body disables the back key. The screen closes only through exitScreen or moves on
     * through launchNextScreen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only portrait and landscape change the static flag; any other orientation value leaves it as
     * it was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
    }

    /**
     * Sets up the layout, fonts, hidden groups and touch listeners. All data loading waits for
     * onWindowFocusChanged. The starting intent must carry extras, because getExtras returns null
     * otherwise and the reads below would fail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen recreated from saved state while in landscape re-runs app initialisation first.
        if (savedInstanceState != null && isLandscape) {
            AppInitializer.initialize(this, true);
        }

        // The score defaults to 0 and the action points to 1 when the keys are absent.
        score = (int) getIntent().getExtras().getInt("Score", 0);
        actionPoints = (int) getIntent().getExtras().getInt("ActionPoints", 1);

        setContentView(R.layout.activity_train_score_screen);
        customView = (FullCustomView) findViewById(R.id.TrainScoreScreenCustomView);

        ((TextView) findViewById(R.id.scoretitle)).setTypeface(StartScreen.fontPrimitive);

        ((TextView) findViewById(R.id.score)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.plusbonusequals)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.gainedexp)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.exptext)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.levelup)).setTypeface(StartScreen.fontSemibold);
        ((TextView) findViewById(R.id.levelsgained)).setTypeface(StartScreen.fontBold);

        ((TextView) findViewById(R.id.highscores)).setTypeface(StartScreen.fontSemibold);
        ((TextView) findViewById(R.id.personalbest)).setTypeface(StartScreen.fontSemibold);
        ((TextView) findViewById(R.id.nationalbest)).setTypeface(StartScreen.fontSemibold);
        ((TextView) findViewById(R.id.worldbest)).setTypeface(StartScreen.fontSemibold);
        ((TextView) findViewById(R.id.personalbestscore)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.nationalbestscore)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.worldbestscore)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.nationalbestcountry)).setTypeface(StartScreen.fontSemibold);
        ((TextView) findViewById(R.id.worldbestcountry)).setTypeface(StartScreen.fontSemibold);

        // The last argument hides all four groups (INVISIBLE keeps their layout space) until the
        // animation or a tap reveals them.
        setGroupState(findViewById(R.id.scoremathframe), "Linear", false, false, false, false, true);
        setGroupState(findViewById(R.id.progressbarframe), "Relative", false, false, false, false, true);
        setGroupState(findViewById(R.id.recordsframe), "Linear", true, false, false, false, true);
        setGroupState(findViewById(R.id.buttonsframe), "Relative", false, false, false, false, true);

        findViewById(R.id.progressbarfiller);

        // One listener class serves the buttons and the whole screen frame. A tap on the frame
        // skips to the final state.
        findViewById(R.id.buttondone).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.buttonplayagain).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.buttonchoosetraining).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.scorescreenframe).setOnTouchListener(new ButtonTouchListener());

        // One action point shows " ="; otherwise the multiplier is shown, e.g. 3 gives "x 3 =".
        if (actionPoints == 1) {
            ((TextView) findViewById(R.id.plusbonusequals)).setText(" =");
        } else {
            ((TextView) findViewById(R.id.plusbonusequals)).setText("x " +actionPoints + " =");
        }

        // Clearing the static flag makes the recreated screen run its setup again, and the
        // restored flag prevents a second deduction.
        if (savedInstanceState != null && isLandscape) {
            dataLoaded = false;
            pointsDeducted = savedInstanceState.getBoolean("pointsDeducted", false);
        }
    }

    /**
     * Inflates the home_default menu into the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The sound pool exists only after setup, hence the null check.
     */
    @Override
    protected void onDestroy() {
        if (soundPlayer != null) soundPlayer.pool.release();
        super.onDestroy();
    }

    /**
     * Halts every worker, waits up to 500 ms in total for them, then suspends or shuts each one
     * down and clears the canvas. A second 500 ms wait lets network traffic end before the pause
     * completes.
     */
    @Override
    protected void onPause() {
        // Fades the music to 0 over 1.5.
        StartScreen.soundManager.fadeVolume("music", 1.5f, 0f, false);

        resumed = false;

        if (trainClient != null) {//stop network processes
            trainClient.halt();
        }

        if (effectsManager != null) {
            effectsManager.pause();
        }

        if (hudAnimator != null) {
            hudAnimator.stop();
        }

        if (customView != null) {
            customView.stopRunning();
        }

        // One budget for all four waits. Time used by an earlier wait shortens the later ones, so
        // the whole phase takes at most 500 ms.
        int timeout = 500;

        if (trainClient != null) {//making sure all network processes have finished
            while ((trainClient.running || trainClient.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (customView != null) {//making sure everything is paused
            while (customView.threadAlive && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (effectsManager != null) {
            while (effectsManager.running && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (hudAnimator != null) {
            while (hudAnimator.busy && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        // Second phase, after the workers have stopped or the budget ran out: suspend and shut
        // down.
        if (trainClient != null) {
            trainClient.suspend();
        }

        if (effectsManager != null) {
            effectsManager.shutdown();
        }

        if (hudAnimator != null) {
            hudAnimator.stop();
        }

        if (customView != null) {
            customView.stopRenderLoop();
        }

        // The canvas is cleared only while the custom view is visible.
        if (customView != null && customView.getVisibility() == View.VISIBLE) {
            customView.clearCanvas();
        }

        // A fresh budget for network work started before the suspend above.
        int finalTimeout = 500;

        if (trainClient != null) {
            while ((trainClient.running || trainClient.channel.running) && finalTimeout > 0) {//making sure all network processes have finished
                SystemClock.sleep(10);
                finalTimeout -= 10;
            }
        }

        super.onPause();
    }

    /**
     * On the first resume the workers are still null, because they are created in
     * onWindowFocusChanged. Later resumes restart them and queue a fresh PvP monitoring request.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.v("onResume", "Called!");

        if (trainClient != null) {
            trainClient.resume();
        }

        if (effectsManager != null) {
            effectsManager.restart();
        }

        if (hudAnimator != null) {
            hudAnimator.resume();
        }

        if (battleClient != null) {
            battleClient.resume();
            battleClient.resetRequest("Request");
            battleClient.addGameLog();
            battleClient.flagRequest();
        }

        if (customView != null) {
            customView.resume();
        }

        // Pauses and exits can leave input locked; a resumed screen always starts unlocked.
        touchDownLocked = false;
        touchUpLocked = false;
        touchMoveLocked = false;

        // Setting this lets the focus callback that follows run the one-time setup.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle cache) {
        super.onSaveInstanceState(cache);
        // Stored so onCreate can restore it on recreation.
        cache.putBoolean("pointsDeducted", pointsDeducted);
    }

    /**
     * Runs the setup once per instance, when the window has focus after onResume. By then the
     * views are measured, which the bar width needs. The workers are created, the popup sprites
     * built, results read, points deducted, records raised and animations scheduled. Everything is
     * resumed and started last.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (resumed && !dataLoaded) {//prevents repeated initialization
            StartScreen.soundManager.play("music", "scorescreen", 4, 1f, false, 0);

            // A player for 10 sounds, loaded and started before any animation can play one.
            soundPlayer = new SoundPlayer(this, 10);
            soundPlayer.load();

            soundPlayer.start();

            getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

            // Each worker gets the handler that receives its reports.
            effectsManager = new ActivityScheduler(this, animationHandler);
            effectsManager.start();

            battleClient = new ServerConnection(this, pvpTriggerHandler);
            battleClient.start();

            // Group and label views captured for showFinalScore, AnimationHandler and
            // ViewUpdateHandler.
            frame[0] = findViewById(R.id.scoremathframe);
            frame[1] = findViewById(R.id.progressbarframe);
            frame[2] = findViewById(R.id.recordsframe);
            frame[3] = findViewById(R.id.buttonsframe);
            frame[4] = findViewById(R.id.levelsgained);
            frame[5] = findViewById(R.id.levelup);


            trainClient = new ServerConnection(this, trainResultHandler);
            trainClient.start();

            hudAnimator = new RaceEngine(this, viewHandler);
            hudAnimator.frameInterval = 33;//1000/30 fps
            hudAnimator.initialize();

            // Layers must be set before the popup sprites are created in slots layerZ[0] to
            // layerZ[2].
            setupLayers();

            // Base frame rate 25. The countdown handler gets the custom view's messages.
            customView.setBaseFPS(25);
            customView.setHandler(countdownHandler);

            customView.setTransparentBackground(true);

            ImageLoader loader = new ImageLoader();
            BitmapScaler bitmapBicubicScaler = new BitmapScaler();

            // Decodes at full size without density scaling, in RGB_565 with no alpha channel and
            // no dithering.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inScaled = false;
            options.inMutable = false;

            // The popup image is decoded to about toPx(230) by toPx(130), then scaled to 230 by
            // 130 with the scaler's last flag set.
            Bitmap timerPopupImg = loader.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), options);
            Bitmap resizedimg = bitmapBicubicScaler.scaleBitmapDp(timerPopupImg, 230, 130, true);
            timerPopupImg = resizedimg;

            // The popup sprite in layerZ[0] carries the image in frame 1 and text lines in frame
            // 0.
            customView.createTextSprite(layerZ[0], "popup_background_black", 2, 20);
            customView.sprites[layerZ[0]].setBitmap(1, timerPopupImg);

            // Frame 0 keeps the full width but drops 22% of the height. Example: a height of 390
            // gives 390 - round(85.8) = 304.
            customView.sprites[layerZ[0]].setFrameSize(0, Math.round(customView.sprites[layerZ[0]].getScaledWidth(1, 1)), customView.sprites[layerZ[0]].getScaledHeight(1, 1) - Math.round(customView.sprites[layerZ[0]].getScaledHeight(1, 1)*0.22f));

            // Starts centred horizontally at y = -(toPx(10) + height), above the screen, so it is
            // hidden until a challenge slides it in.
            customView.setSpriteSize(layerZ[0], StartScreen.screenWidth / 2 - customView.sprites[layerZ[0]].getScaledWidth(1, 1) / 2, - DensityUtil.toPx(10) - customView.sprites[layerZ[0]].getScaledHeight(1, 1));

            // Moves the text frame down by the same 22% that was removed from its height.
            customView.sprites[layerZ[0]].setOffset(0, 0, Math.round(customView.sprites[layerZ[0]].getScaledHeight(1, 1)*0.22f));//offset y

            customView.sprites[layerZ[0]].setDrawAll(true);
            customView.sprites[layerZ[0]].setAlphaAt(0, 0);
            customView.sprites[layerZ[0]].setAllCentered(true);

            customView.sprites[layerZ[0]].setDrawEnabled(true);

            //minus
            customView.createTextSprite(layerZ[1], "popup_background_black", 1, 1);

            // The wager number sprite sits at 17.16% of the popup width, centred on its own width,
            // at the popup's y.
            customView.setSpritePosition(layerZ[1], DensityUtil.toPx(50), DensityUtil.toPx(10));
            customView.setSpriteSize(layerZ[1], customView.sprites[layerZ[0]].getX() + Math.round(customView.sprites[layerZ[0]].getScaledWidth(1, 1)*0.1716f) - customView.sprites[layerZ[1]].getWidth2()/2, customView.sprites[layerZ[0]].getY());

            // Text drops by 12.92% of the popup height, the same offset used for the timer sprite.
            customView.sprites[layerZ[1]].setOffsetY(0, Math.round(customView.sprites[layerZ[0]].getScaledHeight(1, 1)*0.1292f));

            // Starts at "1"; the touch handler rewrites it whenever the wager changes.
            customView.sprites[layerZ[1]].addTextLine("1", -1, 26, StartScreen.fontSemibold, 0.5f, 0 , 0);
            customView.sprites[layerZ[1]].setCentered(0, true);
            customView.sprites[layerZ[1]].setDrawAll(true);
            customView.sprites[layerZ[1]].setAlphaAt(0, 0);

            customView.sprites[layerZ[1]].setDrawEnabled(true);

            //plus button
            customView.createTextSprite(layerZ[2], "popup_background_black", 1, 1);

            // The timer sprite sits at 80.94% of the popup width. TriggerHandler and
            // CountdownHandler write the seconds into it.
            customView.setSpritePosition(layerZ[2], DensityUtil.toPx(50), DensityUtil.toPx(10));
            customView.setSpriteSize(layerZ[2], customView.sprites[layerZ[0]].getX() + Math.round(customView.sprites[layerZ[0]].getScaledWidth(1, 1)*0.8094f), customView.sprites[layerZ[0]].getY());

            customView.sprites[layerZ[2]].setOffsetY(0, Math.round(customView.sprites[layerZ[0]].getScaledHeight(1, 1)*0.1292f));

            // Starts at "10" until a challenge supplies its timer.
            customView.sprites[layerZ[2]].addTextLine("10", -1, 28, StartScreen.fontSemibold, 0.5f, 0 , 0);
            customView.sprites[layerZ[2]].setDrawAll(true);
            customView.sprites[layerZ[2]].setAlphaAt(0, 0);

            customView.sprites[layerZ[2]].setDrawEnabled(true);

            customView.spriteSorter.setCount(20);

            // Kept in the field, since every handler reads and writes records through it.
            prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();

            // The stored results must hold "level", "gained", "current" and "needed" arrays. A
            // missing key makes get return null, and indexing it then fails.
            String trains = prefs.getString("trainresults", "{}");

            Gson json = new Gson();
            Type type = new TrainScoreScreenIntMapType(this).getType();

            // Gson builds the map using the type from TrainScoreScreenIntMapType.
            resultMap = json.fromJson(trains, type);

            // Values before training, which set the starting bar.
            level = (int) resultMap.get("level")[0];
            gainedExp = (float) resultMap.get("gained")[0];

            currentExp = (float) resultMap.get("current")[0];
            expNeeded = resultMap.get("needed")[0];

            // The spent action points are deducted once per screen, with no lower bound on
            // the stored value.
            if (!pointsDeducted) {
                editor.putInt("actionpoints", prefs.getInt("actionpoints", 0) - actionPoints);
                pointsDeducted = true;
            }

            editor.commit();

            // Snapshot taken before the stored records are raised below; only the record sounds
            // use it.
            personalBest = prefs.getInt("personalscore1", 0);
            nationalBest = prefs.getInt("nationalscore1", 0);
            worldBest = prefs.getInt("worldscore1", 0);

            // Raises each stored best only if this score beats it; the commit below then lets the
            // labels show the new values.
            if (prefs.getInt("personalscore1", 0) < score) {
                editor.putInt("personalscore1", score);
            }

            if (prefs.getInt("nationalscore1", 0) < score) {
                editor.putInt("nationalscore1", score);
            }

            if (prefs.getInt("worldscore1", 0) < score) {
                editor.putInt("worldscore1", score);
            }

            editor.commit();

            ((TextView) findViewById(R.id.personalbestscore)).setText(String.valueOf(prefs.getInt("personalscore1", 0)));
            ((TextView) findViewById(R.id.nationalbestscore)).setText(String.valueOf(prefs.getInt("nationalscore1", 0)));
            ((TextView) findViewById(R.id.nationalbestcountry)).setText(String.valueOf(prefs.getString("nationalscore1nation", "?")));
            ((TextView) findViewById(R.id.worldbestscore)).setText(String.valueOf(prefs.getInt("worldscore1", 0)));
            ((TextView) findViewById(R.id.worldbestcountry)).setText(String.valueOf(prefs.getString("worldscore1nation", "?")));

            // Same two-stage bar set-up as in ResultHandler: first the starting fill in pixels,
            // then the target after training.
            View progressContainer = findViewById(R.id.progressbarcontainer);

            progressRatio = (float)currentExp / (float)expNeeded;
            progressContainerWidth = progressContainer.getMeasuredWidth();

            ImageView progressFiller = (ImageView) findViewById(R.id.progressbarfiller);
            ViewGroup.LayoutParams progressParams = progressFiller.getLayoutParams();
            // Example: a container of 600 and a ratio of 0.25 give a starting fill of 150.
            progressParams.width = Math.round(progressContainerWidth * progressRatio);
            progressBarWidth = progressParams.width;
            progressFiller.setLayoutParams(progressParams);

            currentExp = (int) resultMap.get("current")[1];
            // Levels gained. It picks the "needed" entry for the final level and is kept in
            // levelsGainedTotal before being counted down.
            levelsRemaining = resultMap.get("level")[1] - level;
            levelsGainedTotal = Integer.valueOf(levelsRemaining);
            expNeeded = (int) resultMap.get("needed")[levelsRemaining];

            progressRatio = (float)currentExp / (float)expNeeded;

            // With 2 levels gained the first target is the full bar and one level stays queued.
            // With 0 the bar moves only to the final ratio and is marked final.
            if (levelsRemaining > 0) {//calculate progressbar value; if it is not the last level, progressbar should be auto-completed
                progressFillWidth = Math.round((float)progressContainerWidth / ((float)StartScreen.screenDensityDpi/160.0f));
                levelsRemaining--;
            } else {//calculate final progressbar value (if it is the last level reached, progressbar should display current exp ratio)
                progressFillWidth = Math.round((float)progressContainerWidth / ((float)StartScreen.screenDensityDpi/160.0f) * progressRatio);
                maxLevelReached = true;
            }

            // Scheduling order sets the animator indexes 0 to 3, and each views slot is filled to
            // match.
            hudAnimator.scheduleCount("score", score*5, score);
            views[0] = findViewById(R.id.score);

            hudAnimator.scheduleSlide("scoreframe", 200, 60, 150);
            views[1] = findViewById(R.id.scoreframe);

            // Example: expBase 3000 gives round(765.0) = 765, times 2 action points = 1530.
            hudAnimator.scheduleCount("gainedexp", Math.round(expBase*0.255f)*actionPoints, Math.round(gainedExp));
            views[2] = findViewById(R.id.gainedexp);

            //get extra bar relative value
            expBarWidth = (expBase*100)/expNeeded;

            expBarWidth *= actionPoints;

            hudAnimator.animateBar(progressFillWidth, "progressbarfiller", (int) progressBarWidth, (int) expBarWidth);
            views[3] = findViewById(R.id.progressbarfiller);

            // The bar waits, disabled, until step 3 of AnimationHandler.
            hudAnimator.setViewEnabled(views[3], false);

            // The loop bounds for ViewUpdateHandler are read after all four entries exist.
            viewKinds = hudAnimator.getViewTypes();
            viewCount = hudAnimator.getViewCount();

            // Four timed triggers; each advances AnimationHandler by one step.
            effectsManager.appendTrigger(0.6f);
            effectsManager.appendTrigger(4);
            effectsManager.appendTrigger(5);
            effectsManager.appendTrigger(8);

            dataReady = true;

            // Resets the sprite motions and sprite states before the custom view is resumed below.
            customView.spriteSorter.resetAll();

            customView.resetAllSprites();

            // The workers were created after onResume ran, so they are resumed here, once.
            if (trainClient != null) {
                trainClient.resume();
            }

            if (hudAnimator != null) {
                hudAnimator.resume();
            }

            if (effectsManager != null) {
                effectsManager.restart();
            }

            if (battleClient != null) {
                battleClient.resume();
            }

            if (customView != null) {
                customView.resume();
            }

            // Queues the first PvP monitoring request, then flags the training and battle clients
            // to send.
            battleClient.resetRequest("Request");
            battleClient.addGameLog();
            battleClient.queueRequest();

            trainClient.flagRequest();

            // Animations start only after every entry is scheduled and the views slots are filled.
            hudAnimator.start();
            effectsManager.arm();

            battleClient.flagRequest();

            customView.enableDrawing();

            // Set last, so any failure above leaves the setup able to run again on the next focus
            // change.
            dataLoaded = true;
        }

        Log.v("On window Focus", String.valueOf(true));
    }

    /**
     * Leaves the screen. Music fades, workers halt and are waited for, queued messages are
     * dropped, resources are released, state is reset and the activity finishes. Callers set the
     * result intent before calling it.
     */
    protected void exitScreen() {
        // Fades the music to 0 over 5.
        StartScreen.soundManager.fadeVolume("music", 5.0f, 0f, false);
        resumed = false;

        // One 1000 ms budget shared by all five waits below.
        int timeout = 1000;

        if (battleClient != null) {//stops battle client
            battleClient.halt();
        }

        if (hudAnimator != null) {
            hudAnimator.pause();
            hudAnimator.stop();
        }

        if (trainClient != null) {//stops training client
            trainClient.halt();
        }

        if (effectsManager != null) {
            effectsManager.pause();
        }

        if (customView != null) {
            customView.resume();
            customView.stopRunning();
        }

        if (battleClient != null) {//making sure all network processes have finished
            while ((battleClient.running || battleClient.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (trainClient != null) {//making sure all network processes have finished
            while ((trainClient.running || trainClient.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (customView != null) {//making sure everything is fully paused
            while (customView.threadAlive && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (effectsManager != null) {
            while (effectsManager.running && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (hudAnimator != null) {
            while (hudAnimator.busy && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        // Drops queued messages with what code 1 from all five handlers, so none runs against the
        // screen after the reset below.
        countdownHandler.removeMessages(1);
        pvpTriggerHandler.removeMessages(1);
        trainResultHandler.removeMessages(1);

        viewHandler.removeMessages(1);

        animationHandler.removeMessages(1);

        // Releases the animator and stops the clients only after their threads have had time to
        // end.
        if (hudAnimator != null) {
            hudAnimator.release();
        }

        if (trainClient != null) {
            trainClient.stopAndPause();
        }

        if (effectsManager != null) {
            effectsManager.pause();
        }

        if (battleClient != null) {
            battleClient.stopAndPause();
        }

        // Bitmaps are recycled only after the render thread has had time to stop.
        if (customView != null) {
            customView.recycleBitmaps();
        }

        // Resets the static flags before finish, so the next instance of this screen starts fresh.
        resetState();

        finish();
    }

    /**
     * Moves on to another screen without finishing this one. The popup slides away, and a running
     * countdown is ended with the battle request delayed. Every worker is halted, waited for in
     * two rounds of up to 1000 ms, and suspended. Then the next activity starts for a result, with
     * switchType as "mode".
     */
    protected void launchNextScreen(Class<?> nextScreen, int requestCode, String switchType) {
        // Same slide out as on countdown expiry, with sprite layerZ[0]'s height used for all three
        // sprites.
        customView.spriteSorter.startFollow(customView.sprites[layerZ[0]], 0, 2, 40);
        customView.spriteSorter.startWithPace(customView.sprites[layerZ[0]], (float) (- DensityUtil.toPx(10) - customView.sprites[layerZ[0]].getScaledHeight(1, 1)), 40);

        customView.spriteSorter.startFollow(customView.sprites[layerZ[1]], 0, 2, 40);
        customView.spriteSorter.startWithPace(customView.sprites[layerZ[1]], (float) (- DensityUtil.toPx(10) - customView.sprites[layerZ[0]].getScaledHeight(1, 1)), 40);

        customView.spriteSorter.startFollow(customView.sprites[layerZ[2]], 0, 2, 40);
        customView.spriteSorter.startWithPace(customView.sprites[layerZ[2]], (float) (- DensityUtil.toPx(10) - customView.sprites[layerZ[0]].getScaledHeight(1, 1)), 40);

        // Ends a running countdown only when no battle request is pending, and delays the next
        // request by 2.
        if (customView.delayTimer > 0 && !battleClient.pendingRequest) {
            customView.delayTimer = 0;
            battleClient.delayRequests(2f, true);
        }

        // Cleared first, so touches and focus callbacks do nothing while shutting down.
        resumed = false;

        hudAnimator.pause();
        hudAnimator.stop();

        battleClient.halt();
        customView.stopRunning();

        trainClient.halt();
        effectsManager.pause();

        // First round: wait for the halted workers, sharing 1000 ms across five waits.
        int timeout = 1000;

        if (battleClient != null) {//making sure all network processes have finished
            while ((battleClient.running || battleClient.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (trainClient != null) {//making sure all network processes have finished
            while ((trainClient.running || trainClient.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (customView != null) {//making sure everything is fully paused
            while (customView.threadAlive && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (effectsManager != null) {
            while (effectsManager.running && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (hudAnimator != null) {
            while (hudAnimator.busy && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        // Second phase: stop and suspend once the threads have ended or the budget ran out.
        hudAnimator.stop();

        battleClient.suspend();
        customView.stopRenderLoop();
        trainClient.suspend();
        effectsManager.shutdown();

        // A fresh 1000 ms budget for network work started before the suspend.
        timeout = 1000;

        if (battleClient != null) {//making sure all network processes have finished
            while ((battleClient.running || battleClient.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        if (trainClient != null) {//making sure all network processes have finished
            while ((trainClient.running || trainClient.channel.running) && timeout > 0) {
                SystemClock.sleep(10);
                timeout -= 10;
            }
        }

        Intent nextIntent = new Intent(this, nextScreen);

        nextIntent.putExtra("mode", switchType);

        // Retry counters go back to zero, so TriggerHandler's limit of 5 authentication retries
        // starts over when this screen is used again.
        if (trainClient != null) {
            trainClient.requestRetries = 0;
        }

        if (battleClient != null) {
            battleClient.requestRetries = 0;
        }

        // The screen stays in the back stack, and its workers stay suspended until onResume
        // restarts them.
        startActivityForResult(nextIntent, requestCode);
    }

    /**
     * Sets enabled, focusable and visibility on each direct child of a LinearLayout or
     * RelativeLayout. The group view itself is not changed. With isDeep, every child must be the
     * same layout type, because each is cast to read its own children. isClearing chooses
     * INVISIBLE over VISIBLE. Any other groupType is only logged.
     */
    public void setGroupState(View viewGroup, String groupType, boolean isDeep, boolean isClearable, boolean isEnabled, boolean isFocusable, boolean isClearing) {
        View currentView;
        int setVisibility;

        if (isClearing) {
            setVisibility = View.INVISIBLE;
        } else {
            setVisibility = View.VISIBLE;
        }

        // String.valueOf turns a null groupType into "null", which falls through to the log
        // branch.
        if (String.valueOf(groupType).equals("Linear")) {
            for (int i = 0; i < ((LinearLayout) viewGroup).getChildCount(); i++) {
                currentView = ((LinearLayout) viewGroup).getChildAt(i);

                // Grandchildren are updated before their parent. Only two levels are touched.
                if (isDeep) {
                    for (int q = 0; q < ((LinearLayout) currentView).getChildCount(); q++) {
                        View currentSubView = ((LinearLayout) currentView).getChildAt(q);

                        currentSubView.setEnabled(isEnabled);
                        currentSubView.setFocusable(isFocusable);
                        currentSubView.setVisibility(setVisibility);
                    }
                }

                currentView.setEnabled(isEnabled);
                currentView.setFocusable(isFocusable);
                currentView.setVisibility(setVisibility);
            }
        } else if (String.valueOf(groupType).equals("Relative")) {
            for (int i = 0; i < ((RelativeLayout) viewGroup).getChildCount(); i++) {
                currentView = ((RelativeLayout) viewGroup).getChildAt(i);

                if (isDeep) {
                    for (int q = 0; q < ((RelativeLayout) currentView).getChildCount(); q++) {
                        View currentSubView = ((RelativeLayout) currentView).getChildAt(q);

                        currentSubView.setEnabled(isEnabled);
                        currentSubView.setFocusable(isFocusable);
                        currentSubView.setVisibility(setVisibility);
                    }
                }

                currentView.setEnabled(isEnabled);
                currentView.setFocusable(isFocusable);
                currentView.setVisibility(setVisibility);
            }
        } else {
            Log.v("Invalid layout type", String.valueOf(groupType));
        }
    }

    /**
     * Handles touches on the buttons and the screen frame, including taps on the challenge popup
     * drawn by the custom view. A quick tap on the popup acts on the wager, accept or decline
     * areas and suppresses the normal button action. Any other lift restores the tagged button
     * image and, if the finger is still over the view, runs that view's action.
     */
    public class ButtonTouchListener implements View.OnTouchListener {

        public ButtonTouchListener() {
            super();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Intent intent;
            float touchCurrentX, touchCurrentY;

            // Touches are consumed and ignored until setup has finished and the screen is resumed.
            if (!dataLoaded || !resumed || !dataReady) {
                return true;
            }

            // A down is taken only while unlocked and locks further downs until the matching up
            // releases the lock.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !touchDownLocked) {
                touchDownLocked = true;
                tapHandled = true;

                touchCurrentX = event.getRawX();
                touchCurrentY = event.getRawY();

                touchDownX = touchCurrentX;
                touchDownY = touchCurrentY;

                lastTouchX = touchDownX;
                lastTouchY = touchDownY;

                // Raw screen coordinates and the time are kept to tell a quick tap from a drag
                // when the finger lifts.
                touchDownTime = (int) System.currentTimeMillis();

                // Views with a tag swap to the drawable "button_<tag>_pressed", e.g. tag "done"
                // gives "button_done_pressed".
                if (v.getTag() != null) {
                    String res = "button_" + v.getTag() + "_pressed";
                    int id = getResources().getIdentifier(res, "drawable", getPackageName());
                    ((ImageView) v).setImageResource(id);
                }

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && !touchMoveLocked) {
                tapHandled = true;

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && !touchUpLocked) {
                tapHandled = true;

                // The lift time and raw position are compared with the down values below.
                touchUpTime = (int) System.currentTimeMillis();

                touchCurrentX = event.getRawX();
                touchCurrentY = event.getRawY();

                // Popup areas are tested only when the lift is inside frame 1 of the popup sprite.
                if (customView.sprites[layerZ[0]].hitsFrame(1, (int) touchCurrentX, (int) touchCurrentY, false)) {
                    // A quick tap is under 150 ms and under 25 px on each axis. Example: down at
                    // (300, 400), up 100 ms later at (310, 405), passes.
                    if ((touchUpTime - touchDownTime < 150) && Math.abs(touchCurrentX - touchDownX) < 25 && Math.abs(touchCurrentY - touchDownY) < 25) {//quick tap
                        int wager;

                        // Wager area: the down point in the left 40% of the popup and the lift in
                        // its top 26%. Example: popup x 100, width 800, y 0, height 400 needs x <
                        // 420 and y < 104.
                        if (touchDownX < customView.sprites[layerZ[0]].getX() + Math.round(customView.sprites[layerZ[0]].getScaledWidth(1, 1)*0.4f) && touchCurrentY < (customView.sprites[layerZ[0]].getY() + Math.round(customView.sprites[layerZ[0]].getScaledHeight(1, 1)*0.26f))) {
                            // The current wager is kept in battleClient.clientVersion.
                            wager = battleClient.clientVersion;

                            getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                            // The upper wager limit is counterM.getInt(1) plus 3, e.g. 4 gives 7.
                            int versionLimit = StartScreen.counterM.getInt(1) + 3;//limit

                            int nextWager;

                            // Down points right of the number sprite's centre raise the wager; the
                            // others lower it.
                            if (touchDownX > customView.sprites[layerZ[1]].getX() + customView.sprites[layerZ[1]].getWidth2()/2) {
                                nextWager = wager + 1;

                                // Going past the limit plays a sound and shows a message, and the
                                // wager stays unchanged.
                                if (nextWager > versionLimit) {
                                    soundPlayer.play(soundPlayer.limitSound, 0.9f);

                                    customView.sprites[layerZ[0]].setText(2, "This is your dragons current limit.", Color.WHITE, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                }

                                // A step is applied only if it stays within 0 and the limit.
                                // Lowering below 0 is ignored silently.
                                if (nextWager <= versionLimit && nextWager >= 0) {
                                    soundPlayer.play(soundPlayer.soundIncrease, 0.4f);

                                    wager = nextWager;
                                }
                            } else {
                                nextWager = wager - 1;

                                if (nextWager <= versionLimit && nextWager >= 0) {
                                    soundPlayer.play(soundPlayer.soundDecrease, 0.6f);

                                    wager = nextWager;
                                }
                            }

                            // The result is written back and shown even when it did not change.
                            battleClient.clientVersion = wager;

                            customView.sprites[layerZ[1]].setText(0, String.valueOf(battleClient.clientVersion), -1, 26, StartScreen.fontSemibold, 0.5f, 0, 0);
                        }

                        // Accept area: the down point in the left 40% and the lift in the bottom
                        // 30% of the popup.
                        if (touchDownX < customView.sprites[layerZ[0]].getX() + Math.round(customView.sprites[layerZ[0]].getScaledWidth(1, 1)*0.4f) && touchCurrentY > (customView.sprites[layerZ[0]].getY() + Math.round(customView.sprites[layerZ[0]].getScaledHeight(1, 1)*0.7f))) {
                            Log.v("Pressed:", "accept");

                            SharedPreferences prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                            // Battle points stored in preferences must cover the wager. Example: 3
                            // points with a wager of 5 shows the shortage message.
                            int playerChargePoints = prefs.getInt("battlepoints", 0);

                            wager = battleClient.clientVersion;

                            if (playerChargePoints >= wager) {
                                boolean effectUsed = true;

                                if (wager == 0) {//a zero bet uses up one fighting spirit charge
                                    effectUsed = false;

                                    Type type;

                                    HashMap<String, float[]> tempEffectMap = new HashMap<String, float[]>();

                                    Gson json = new Gson();
                                    type = new TrainScoreScreenRowMapType(this).getType();

                                    // Active effects are stored as JSON mapping a name to a float
                                    // array; the "XXX" entry's index 1 is the count spent below.
                                    String effects = prefs.getString("activeeffects", "{}");

                                    tempEffectMap = json.fromJson(effects, type);

                                    if (tempEffectMap.containsKey("XXX")) {
                                        float[] effectInfo = tempEffectMap.get("XXX");

                                        // Needs at least one left. Example: 2 becomes 1 and is
                                        // saved back before the accept goes out.
                                        if (effectInfo[1] >= 1) {
                                            effectInfo[1] -= 1;

                                            tempEffectMap.remove("XXX");
                                            tempEffectMap.put("XXX", effectInfo);

                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("activeeffects", json.toJson(tempEffectMap));
                                            editor.commit();

                                            effectUsed = true;
                                        }
                                    }
                                }

                                // Sends the accept and locks input until TriggerHandler handles
                                // the server's reply.
                                if (effectUsed) {
                                    soundPlayer.play(soundPlayer.acceptSound, 0.9f);

                                    battleClient.resetRequest("Request");
                                    battleClient.addPvpResponse("accept");
                                    battleClient.queueRequest();

                                    setInputLocked(true);
                                } else {
                                    customView.sprites[layerZ[0]].setText(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                }
                            } else {
                                customView.sprites[layerZ[0]].setText(2, "Not enough Battle Points.", 0xFFE11F1F, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                            }
                        }

                        // Decline area: the down point in the right 40% and the lift in the bottom
                        // 30% of the popup.
                        if (touchDownX > customView.sprites[layerZ[0]].getX() + Math.round(customView.sprites[layerZ[0]].getScaledWidth(1, 1)*0.6f) && touchCurrentY > (customView.sprites[layerZ[0]].getY() + Math.round(customView.sprites[layerZ[0]].getScaledHeight(1, 1)*0.7f))) {
                            soundPlayer.play(soundPlayer.soundDecline, 0.7f);

                            Log.v("Pressed:", "decline");

                            battleClient.resetRequest("Request");
                            battleClient.addPvpResponse("decline");
                            battleClient.queueRequest();
                        }

                        // Any quick tap inside the popup frame, even outside all three areas,
                        // blocks the button handling below.
                        tapHandled = false;
                    }
                }


                if (tapHandled) {
                    // Restores "button_<tag>_default" for tagged views.
                    if (v.getTag() != null) {
                        String res = "button_" + v.getTag() + "_default";
                        int id = getResources().getIdentifier(res, "drawable", getPackageName());
                        ((ImageView) v).setImageResource(id);
                    }

                    // Coordinates relative to the view: lifting outside its bounds runs no action.
                    if (event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                        // Each choice plays the click sound and returns RESULT_OK with a "choice"
                        // extra of 1, 2 or 3 before leaving.
                        switch (v.getId()) {//choices: 1 play again, 2 choose training, 3 done
                            case R.id.buttonplayagain:
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);

                                intent = new Intent();

                                intent.putExtra("choice", 1);
                                setResult(RESULT_OK, intent);

                                exitScreen();
                                break;
                            case R.id.buttonchoosetraining:
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);

                                intent = new Intent();

                                intent.putExtra("choice", 2);
                                setResult(RESULT_OK, intent);

                                exitScreen();
                                break;
                            case R.id.buttondone:
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);

                                intent = new Intent();

                                intent.putExtra("choice", 3);
                                setResult(RESULT_OK, intent);

                                exitScreen();
                                break;
                            // Leaves without calling setResult, so the caller gets the default
                            // RESULT_CANCELED.
                            case R.id.buttonclose:
                                soundPlayer.play(soundPlayer.soundDecline, 0.7f);

                                exitScreen();
                                break;
                            // A tap anywhere on the frame jumps to the final state.
                            case R.id.scorescreenframe:
                                showFinalScore();

                                // After showFinalScore, levelsRemaining holds the total levels
                                // gained, so the fanfare plays when at least one level was gained.
                                if (levelsRemaining > 0) {
                                    soundPlayer.play(soundPlayer.soundLevelUp, 0.7f);
                                }

                                break;
                        }
                    }
                }

                // Releases the down lock at the end of every handled lift.
                touchDownLocked = false;
            }

            return true;
        }
    }

    /**
     * Takes battleClient's traffic. Monitoring replies either re-queue polling or open the
     * challenge popup. Replies to the player's answer close the popup and may start a battle.
     * Failures retry, with a longer delay while the screen is not resumed, except after five
     * authentication failures.
     */
    static private class TriggerHandler extends Handler {
        private final WeakReference<TrainScoreScreen> screenRef;

        public TriggerHandler(TrainScoreScreen screen) {
            screenRef = new WeakReference<TrainScoreScreen>(screen);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainScoreScreen screen = screenRef.get();
            if (screen == null) return;
            // The trigger carries the stream name and the outcome; "_pvpmonitor" and
            // "_pvpresponse" choose the branch.
            String trigger = msg.getData().getString("trigger");

            Log.v("Trigger:", trigger);

            if (trigger.contains("_pvpmonitor")) {//if trigger came from the pvp monitoring stream
                if (!trigger.contains("FAIL")) {//if request was successful
                    // The monitor result text is read from the client and searched for markers.
                    String pvpStatus = screen.battleClient.pvpMonitorResult;

                    // A timeout or ERROR means no challenge; polling resumes after 5 when not
                    // resumed, otherwise 2.
                    if (String.valueOf(pvpStatus).contains("timeout") || String.valueOf(pvpStatus).equals("ERROR")) {//waiting or restarting
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addGameLog();

                        if (!screen.resumed) {
                            // Delays work out to 1×3+2 = 5 while not resumed and 0×3+2 = 2 while
                            // resumed, here and in every retry below.
                            screen.battleClient.delayRequests(1f * 3 + 2f, true);
                        } else {
                            screen.battleClient.delayRequests(0f * 3 + 2f, true);
                        }

                        screen.battleClient.setPending(false);
                        return;
                    }

                    if (String.valueOf(pvpStatus).contains("_CHALLENGED")) {
                        Log.v("someone challenged you!", String.valueOf(true));

                        screen.soundPlayer.play(screen.soundPlayer.soundChallenge, 0.7f);

                        pvpStatus = String.valueOf(screen.battleClient.pvpMonitorResult);

                        // Fields parsed from the monitor text by FieldParser; each lookup starts
                        // at offset 0.
                        String opponentName = FieldParser.getFieldValue(pvpStatus, "_USERNAME", 0);
                        String classification = FieldParser.getFieldValue(pvpStatus, "_DIFFICULTY", 0);
                        String battleType = FieldParser.getFieldValue(pvpStatus, "_TYPE", 0);
                        String timeLeft = FieldParser.getFieldValue(pvpStatus, "_TIMER", 0);

                        // The timer field must be a decimal integer, because Integer.valueOf fails
                        // otherwise. CountdownHandler shows this value divided by 1000.
                        screen.customView.delayTimer = Integer.valueOf(timeLeft);

                        // Clears the message line left over from earlier wager or accept attempts.
                        screen.customView.sprites[screen.layerZ[0]].setText(2, "", 0xFFE11F1F, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);

                        if (String.valueOf(battleType).equals("arena")) {
                            screen.customView.sprites[screen.layerZ[0]].setText(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                            screen.customView.sprites[screen.layerZ[0]].setText(1, "Difficulty: " + classification, Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                        } else if (String.valueOf(battleType).equals("friendly")) {
                            screen.customView.sprites[screen.layerZ[0]].setText(0, opponentName + " challenges you to a duel!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                        }

                        screen.customView.sprites[screen.layerZ[2]].setText(0, timeLeft, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

                        // Slides the three sprites to y 0 with mode 1. The same calls with mode 2
                        // and the off-screen y hide the popup again.
                        screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[0]], 0, 1, 40);
                        screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[0]], 0f, 40);

                        screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[1]], 0, 1, 40);
                        screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[1]], 0f, 40);

                        screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[2]], 0, 1, 40);
                        screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[2]], 0f, 40);
                    }

                    // Clears pending after a challenge or any other non-timeout reply, so the next
                    // monitoring request can go out.
                    screen.battleClient.setPending(false);
                } else {
                    // An authentication failure is retried while fewer than 5 retries have been
                    // made.
                    if (String.valueOf(screen.battleClient.authResult).equals("AUTHENTICATION_FAILED") && screen.battleClient.requestRetries < 5) {//if server request failed because of an expired session, restart again
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addGameLog();

                        if (!screen.resumed) {
                            screen.battleClient.delayRequests(1.0f * 3 + 2f, true);
                        } else {
                            screen.battleClient.delayRequests(0f * 3 + 2f, true);
                        }
                    } else if (String.valueOf(screen.battleClient.authResult).equals("AUTHENTICATION_FAILED") && screen.battleClient.requestRetries >= 5) {//too many failed attempts
                        // After 5 authentication failures, monitoring stops being re-queued.
                        screen.battleClient.setPending(false);

                    } else if (trigger.contains("FAIL_client")) {
                        // Client and server failures always re-queue monitoring with the same
                        // delays.
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addGameLog();

                        if (!screen.resumed) {
                            screen.battleClient.delayRequests(1.0f * 3 + 2f, true);
                        } else {
                            screen.battleClient.delayRequests(0f * 3 + 2f, true);
                        }
                    } else if (trigger.contains("FAIL_server")) {
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addGameLog();

                        if (!screen.resumed) {
                            screen.battleClient.delayRequests(1.0f * 3 + 2f, true);
                        } else {
                            screen.battleClient.delayRequests(0f * 3 + 2f, true);
                        }
                    }
                }
            } else if (trigger.contains("_pvpresponse")) {
                // A reply to the player's answer closes the popup whatever the outcome.
                if (!trigger.contains("FAIL")) {//if request was successful
                    String response = String.valueOf(screen.battleClient.pvpResponse);

                    Log.v("server got response", String.valueOf(true));

                    Log.v("server got response", response);

                    screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[0]], 0, 2, 40);
                    screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[0]], (float) (- DensityUtil.toPx(10) - screen.customView.sprites[screen.layerZ[0]].getScaledHeight(1, 1)), 40);

                    screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[1]], 0, 2, 40);
                    screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[1]], (float) (- DensityUtil.toPx(10) - screen.customView.sprites[screen.layerZ[0]].getScaledHeight(1, 1)), 40);

                    screen.customView.spriteSorter.startFollow(screen.customView.sprites[screen.layerZ[2]], 0, 2, 40);
                    screen.customView.spriteSorter.startWithPace(screen.customView.sprites[screen.layerZ[2]], (float) (- DensityUtil.toPx(10) - screen.customView.sprites[screen.layerZ[0]].getScaledHeight(1, 1)), 40);

                    // "creatingbattle" polls with "waitingforbattle" after 1.5 and returns early,
                    // leaving input locked until a final reply comes.
                    if (String.valueOf(response).equals("creatingbattle")) {
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addPvpResponse("waitingforbattle");

                        screen.battleClient.delayRequests(1.5f, true);

                        return;//wait until battle is created

                    } else if (String.valueOf(response).equals("created")) {//battle is created
                        Log.v("server got response", "battle created");

                        // The battle screen opens with request code 1 and mode "LOADBATTLE".
                        // Control then falls through to re-queue monitoring and unlock input.
                        screen.battleClient.delayRequests(3f, true);

                        screen.launchNextScreen(Battle.class, 1, "LOADBATTLE");

                    } else if (String.valueOf(response).equals("declined")) {//battle was declined
                        Log.v("server got response", "decline");
                    } else if (String.valueOf(response).equals("timeout")) {//no response from opponent
                        Log.v("server got response", "timeout!");
                    }

                    // Declined, timed out or finished replies all resume monitoring after 3 and
                    // unlock input.
                    screen.battleClient.resetRequest("Request");
                    screen.battleClient.addGameLog();

                    screen.battleClient.delayRequests(3f, true);

                    screen.setInputLocked(false);
                } else {
                    // Failed answers are resent as declineAction, with the same retry limits and
                    // delays as monitoring.
                    if (String.valueOf(screen.battleClient.authResult).equals("AUTHENTICATION_FAILED") && screen.battleClient.requestRetries < 5) {//if server request failed because of an expired session, restart again
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addPvpResponse(screen.battleClient.declineAction);

                        if (!screen.resumed) {
                            screen.battleClient.delayRequests(1.0f * 3 + 2f, true);
                        } else {
                            screen.battleClient.delayRequests(0f * 3 + 2f, true);
                        }

                    } else if (String.valueOf(screen.battleClient.authResult).equals("AUTHENTICATION_FAILED") && screen.battleClient.requestRetries >= 5) {//too many failed attempts
                        // With retries used up, input is unlocked so the player can use the screen
                        // again.
                        screen.setInputLocked(false);
                        screen.battleClient.setPending(false);

                    } else if (trigger.contains("FAIL_client")) {
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addPvpResponse(screen.battleClient.declineAction);

                        if (!screen.resumed) {
                            screen.battleClient.delayRequests(1.0f * 3 + 2f, true);
                        } else {
                            screen.battleClient.delayRequests(0f * 3 + 2f, true);
                        }
                    } else if (trigger.contains("FAIL_server")) {
                        screen.battleClient.resetRequest("Request");
                        screen.battleClient.addPvpResponse(screen.battleClient.declineAction);

                        if (!screen.resumed) {
                            screen.battleClient.delayRequests(1.0f * 3 + 2f, true);
                        } else {
                            screen.battleClient.delayRequests(0f * 3 + 2f, true);
                        }
                    }
                }
            }
        }
    }
}
