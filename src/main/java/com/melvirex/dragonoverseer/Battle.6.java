package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class Battle extends Activity {

    RotateAnimation loadingAnimation;
    SoundPlayer soundPlayer;
    int battleMode2;
    int spriteSlot;
    int buttonBaseId;
    int dragAreaIndex;
    int activePlayerIndex;
    int fireBreathIndex;
    int labelBaseId;
    int activeSlot;
    int actionCount;
    int actionCount2;
    Date battleDate;
    GameBoard playerPanel;
    GameBoard currentState;
    boolean isAnimating;
    boolean isFinished;
    boolean arenaDragEnabled;
    boolean isWon;
    int scoreA;
    int scoreB;
    ColorMatrixColorFilter grayFilter;
    ActivityScheduler battleEffects;
    DragonServerConnection dragonConnection;
    DragonServerConnection secondConnection;
    boolean finished;
    /**
     * This is a boxed Boolean that is unboxed at the top of onTouch, so it must never be set to
     * null.
     */
    Boolean busy = false;
    boolean colorFiltered = false;
    boolean awaitingResponse = false;
    boolean animating = false;
    boolean inputLocked = false;
    boolean challengeAccepted = false;
    boolean ready = false;
    boolean attacking = false;
    boolean cancelled = false;
    boolean battleOver = false;
    boolean isConcedeShown = false;
    boolean conceded = false;
    boolean escaping = false;
    boolean animating2 = false;
    boolean dirty = false;
    boolean canRequest = true;
    boolean hasSentRequest = false;
    boolean confirmPending = false;
    /**
     * Marked volatile so the touch check below sees a write to this flag made on any thread.
     */
    volatile boolean canAct = true;
    boolean barHit = false;
    boolean confirmed = false;
    int currentPage = 0;
    int currentTurn = 1;
    String lastMessage = "";
    String battleMode = "DEFAULT";
    String lastSkill = "";
    GameBoard activeSide = new GameBoard(Battle.this, "1101");
    GameBoard currentAction = new GameBoard(Battle.this, "1101");
    String[] chosenTargets = new String[8];
    String[] chosenEffects = new String[8];
    String[] infoTexts = new String[10];
    String pendingName = "";
    String enemyDragon = "";
    int damageMultiplier = 1;
    int healMultiplier = 1;
    int searchTier = 1;
    int arenaLeft = 0;
    int arenaRight = 0;
    int bonusB = 0;
    int bonusC = 0;
    float downX = 0;
    float downY = 0;
    float lastX = 0;
    float lastY = 0;
    HashMap<String, String[]> skillTable = new HashMap<String, String[]>();
    GameBoard[] monsterViews = new GameBoard[22];
    GameBoard[] enemyViews = new GameBoard[22];
    HashMap<String, String[]> rewardTable = new HashMap<String, String[]>();
    GameBoard[] enemyUnits = new GameBoard[22];
    int lastTappedIndex = 0;
    int[] uiElementIds = new int[20];
    int[] colorIndexes = new int[50];
    int[] barIndexes = new int[10];
    /**
     * Left null here. It must be assigned before the first ACTION_UP reaches the bar toggle check
     * below.
     */
    int[] barIndexes2;
    BattleCustomView view;

    /**
     * The handler is a static nested class with a weak reference, so queued messages do not keep
     * the activity alive. The "trigger" value picks the action: 0 clears the selection, 1 hides
     * the skill panel, 2 shows the activeSlot sprite, 3 ends the wait for a response and sets
     * grayscale, 4 only sets grayscale, and 5 allows acting again.
     */
    private static class TriggerHandler extends Handler {
        private final WeakReference<Battle> battleRef;
        public TriggerHandler(Battle battle) {
            battleRef = new WeakReference<Battle>(battle);
        }
        @Override
        public void handleMessage(Message msg) {
           Battle battle = battleRef.get();
           // Bundle.getInt returns 0 when the key is missing, so a message without "trigger"
           // clears the selection.
           int trigger = msg.getData().getInt("trigger");
           if(Integer.valueOf(trigger) == 0){
               battle.clearSelection();
           }
           else if(Integer.valueOf(trigger) == 1) battle.hideSkillPanel();
           else if (Integer.valueOf(trigger) == 2){
               if(battle.view != null && battle.view.sprites[battle.activeSlot] != null) battle.view.sprites[battle.activeSlot].setDrawEnabled(true);
           }
           else if(Integer.valueOf(trigger) == 3){
               battle.awaitingResponse = false;
               battle.setGrayscale(true);
           }
           else if(Integer.valueOf(trigger) == 4) battle.setGrayscale(true);
           else if(Integer.valueOf(trigger) == 5) battle.canAct = true;
        }
    }

    public class BattleTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event){
            if(busy && animating) {
                // A second ACTION_DOWN before the matching ACTION_UP is ignored. inputLocked is
                // cleared only at the end of the ACTION_UP branch, and that branch is skipped
                // while challengeAccepted is true.
                if(event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(inputLocked).equals(false)){
                    inputLocked = true;
                    // Here finished means the touch is not yet claimed. Each hit test below sets
                    // it to false, which stops the tests after it from claiming the same touch.
                    finished = true;
                    barHit = false;
                    float downX1 = event.getRawX();
                    float downY1 = event.getRawY();
                    downX = downX1;
                    downY = downY1;
                    lastX = downX1;
                    lastY = downY1;
                    // Stored as the low 32 bits of the clock. scoreB - scoreA at ACTION_UP still
                    // gives the right elapsed milliseconds under int wrap-around, so the "< 150"
                    // tap tests stay correct. For example, 2147483600 to -2147483596 wraps to a
                    // difference of 100.
                    scoreA = (int) System.currentTimeMillis();

                    if(attacking){

                        if(finished){
                            if(view.sprites[dragAreaIndex].containsPoint(Math.round(downX1), Math.round(downY1))
                                    && downX1 > arenaLeft && downX1 < arenaRight) arenaDragEnabled = true;
                            else if(view.sprites[barIndexes[0]].containsPoint(Math.round(downX1), Math.round(downY1))
                                    && view.sprites[barIndexes[0]].isDrawing()) barHit = true;
                        }

                        // stays 1 unless a unit was picked, in which case the selection is kept
                        int bodyCase = 1;

                        if(finished)
                            for (int i = 0; i < battleMode2; i++){
                                if (view.sprites[colorIndexes[i]].isDrawing() && view.sprites[colorIndexes[i]].containsPoint(Math.round(downX1), Math.round(downY1))) {
                                    // Unit 0 can be picked from any touch. Units 1 and up are
                                    // picked only when the touch started inside the drag area,
                                    // because arenaDragEnabled is set just above. The loop stops
                                    // at the first visible unit hit.
                                    if (i > 0 && !arenaDragEnabled) break;
                                    finished = false;
                                    playerPanel = monsterViews[i];
                                    currentState = enemyViews[i];
                                    // Picking the unit whose banner equals enemyDragon cancels the
                                    // selection instead of showing its skill info.
                                    if (enemyDragon.equals(playerPanel.getBannerText())) {
                                        clearSelection();
                                        break;
                                    }
                                    else {
                                        battleEffects.clearTrigger(0);
                                        showSkillInfo();
                                        isAnimating = true;
                                        bodyCase = 0;
                                        break;
                                    }

                                }
                            }

                        if(finished && view.sprites[uiElementIds[11]].containsPoint((int)downX1, (int)downY1)) escaping = true;

                        if(finished) {

                            if(view.sprites[barIndexes[3]].isDrawing() && view.sprites[barIndexes[3]].containsPoint(Math.round(downX1), Math.round(downY1))) isWon = true;

                            boolean unitHit = false;
                            for (int i = 0; i < enemyUnits.length; i++) {
                                // Enemy units are hit-tested only when the touch started on the
                                // barIndexes[3] panel, which is what sets isWon just above.
                                if (view.sprites[enemyUnits[i].selectedIndex].isDrawing() && view.sprites[enemyUnits[i].selectedIndex].hitsFrame(0, Math.round(downX1), Math.round(downY1), true) && isWon) {
                                    finished = false;
                                    playerPanel = enemyUnits[i];
                                    unitHit = true;
                                    break;
                                }
                            }

                            if (unitHit) {
                                battleEffects.clearTrigger(0);
                                showSkillInfoCompact();
                                isFinished = true;
                                bodyCase = 0;
                            }

                            // A slot counts as hit within 50 dp of its centre on both axes, which
                            // is a 100 x 100 dp box. Slots are skipped while the panel is being
                            // touched.
                            if (!isWon) for (int i = 0; i < view.slotPoints.length; i++)
                                if (Math.abs(downX1 - view.slotPoints[i].x) < DensityUtil.toPx(50) && Math.abs(downY1 - view.slotPoints[i].y) < DensityUtil.toPx(50) && view.slotFlags[i]) {
                                    hideMenu();
                                    layoutUnitList("simple", i);
                                    lastTappedIndex = i;
                                    finished = false;
                                    break;
                                }
                        }
                        // With no unit picked, any previous selection is cleared on touch down.
                        if(bodyCase != 0) clearSelection();
                    }


                    // The pressed image is shown only if the touch lands inside the button's own
                    // bounds. Every ACTION_UP restores the normal image.
                    if(event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
                    }
                    else switch (v.getId()) {
                        case R.id.battle_button_back:
                            if(String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")){
                                ImageView imageView = (ImageView)findViewById(R.id.battle_button_back);
                                imageView.setImageResource(R.drawable.back_pressed);
                            }
                            break;
                        case R.id.battle_button_tryagain:
                            if(String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")){
                                ImageView imageView = (ImageView)findViewById(R.id.battle_button_tryagain);
                                imageView.setImageResource(R.drawable.button_retry_pressed);
                            }
                            break;
                        case R.id.battle_button_widensearch:
                            if(String.valueOf(battleMode).equals("ARENA")){
                                ImageView imageView = (ImageView)findViewById(R.id.battle_button_widensearch);
                                imageView.setImageResource(R.drawable.button_expand_pressed);
                            }
                            break;
                        case R.id.battle_button_challenge:
                            if(String.valueOf(battleMode).equals("CHALLENGE")){
                            ImageView imageView = (ImageView)findViewById(R.id.battle_button_challenge);
                            imageView.setImageResource(R.drawable.button_challenge_pressed);}
                            break;
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(ready).equals(false)){
                    if(attacking) {
                        if(Boolean.valueOf(arenaDragEnabled)){

                            // This is the horizontal movement since the last unclamped move. The
                            // two clamping branches leave lastX unchanged, so later moves keep
                            // measuring from that point.
                            int change = Math.round(event.getRawX() - lastX);

                            int left_unit = 1;

                            // Unit 0 is never part of the scrolling strip. If no unit from 1 up is
                            // visible, left_unit and right_unit both default to 1.
                            for(int i = 1; i < battleMode2; i++) if(monsterViews[i].getVisible()){left_unit = i; break;}

                            int boundaryL = arenaLeft, boundaryR = arenaRight;

                            int right_unit = 1;

                            for(int i = battleMode2-1; i >= 1 ; i--) if(monsterViews[i].getVisible()){right_unit = i; break;}

                            // When a rightward drag would pull the leftmost unit past boundaryL,
                            // the visible units are repacked from boundaryL with 8 dp gaps. For
                            // example, with boundaryL 40, widths 120 and a 16 px gap, the x
                            // positions are 40, 176 and 312.
                            if((view.sprites[colorIndexes[left_unit]].getX() + change > boundaryL && change >= 0)){

                                int position = boundaryL;

                                for(int i = 1; i < battleMode2; i++) if(monsterViews[i].getVisible()){

                                    view.sprites[colorIndexes[i]].setPosition(position, view.sprites[colorIndexes[i]].getY());
                                    view.spriteList.setX(colorIndexes[i], position);

                                    position += view.sprites[colorIndexes[i]].getWidth2() + DensityUtil.toPx(8);

                                }

                            }

                            else if((view.sprites[colorIndexes[right_unit]].getX() + view.sprites[colorIndexes[right_unit]].getWidth2() + change < boundaryR && change < 0)){

                                int position;

                                // The repacking start is capped at screenWidth - 100.
                                if(view.sprites[colorIndexes[right_unit]].getX() + view.sprites[colorIndexes[right_unit]].getWidth2() < StartScreen.screenWidth - 100) position = view.sprites[colorIndexes[right_unit]].getX() + view.sprites[colorIndexes[right_unit]].getWidth2() + DensityUtil.toPx(8);
                                else position = StartScreen.screenWidth - 100;

                                for(int i = battleMode2-1; i >= 1; i--) if(monsterViews[i].getVisible()){

                                    position -= view.sprites[colorIndexes[i]].getWidth2() + DensityUtil.toPx(8);

                                    view.sprites[colorIndexes[i]].setPosition(position, view.sprites[colorIndexes[i]].getY());
                                    view.spriteList.setX(colorIndexes[i], position);

                                }

                            }
                            else {
                                for (int i = 1; i < battleMode2; i++) {
                                    if (monsterViews[i].getVisible()) {
                                        view.sprites[colorIndexes[i]].setPosition(view.sprites[colorIndexes[i]].getX() + change, view.sprites[colorIndexes[i]].getY());
                                        // The animator's X is moved together with the sprite so
                                        // that a later animation does not snap the unit back.
                                        view.spriteList.setX(colorIndexes[i], view.spriteList.getPositionX(colorIndexes[i]) + change);
                                    }
                                }


                                lastY = event.getRawY();
                                lastX = event.getRawX();


                            }

                            // The selection marker is redrawn after each move so it follows the
                            // selected unit. It sits 18% of that unit's size up and to the left,
                            // so a 200 px wide unit puts it 36 px to the left.
                            view.sprites[activePlayerIndex].setPosition(view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * 0.18f), view.sprites[currentAction.selectedIndex].getY() - Math.round(view.sprites[currentAction.selectedIndex].getHeight2()*0.18f));
                            view.spriteList.setX(activePlayerIndex, view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * 0.18f));

                            // Units are culled by x only. A unit is drawn while its x lies between
                            // boundaryL minus twice its width and boundaryR plus its width. This
                            // includes unit 0 and hides every unit whose view is not visible.
                            for (int i = 0; i < battleMode2; i++) {

                                if (monsterViews[i].getVisible() && view.sprites[colorIndexes[i]].getX() > boundaryL - view.sprites[colorIndexes[i]].getWidth2()*2 && view.sprites[colorIndexes[i]].getX() < boundaryR + view.sprites[colorIndexes[i]].getWidth2()) {
                                    view.sprites[colorIndexes[i]].setDrawEnabled(true);
                                } else {
                                    view.sprites[colorIndexes[i]].setDrawEnabled(false);
                                }

                            }

                            if (view.sprites[activePlayerIndex].getX() > boundaryL - view.sprites[activePlayerIndex].getWidth2()*2 && view.sprites[activePlayerIndex].getX() + 0 < boundaryR + view.sprites[activePlayerIndex].getWidth2()) {
                                view.sprites[activePlayerIndex].setDrawEnabled(true);
                            } else {
                                view.sprites[activePlayerIndex].setDrawEnabled(false);
                            }

                        }

                        // The log scrolls only while it is open (conceded is true) and its frame
                        // sprite is no longer animating.
                        if (Boolean.valueOf(escaping) && view.spriteList.isDone(uiElementIds[13])) {
                            if(conceded) {
                                int upperlimit1 = view.sprites[uiElementIds[12]].getY();
                                int maxBoundary1 = view.sprites[uiElementIds[12]].getY() + view.sprites[uiElementIds[12]].textOffsetY;

                                int change = Math.round(event.getRawY() - lastY);

                                int lowerlimit1 = view.sprites[uiElementIds[14]].getY() + view.sprites[uiElementIds[14]].getHeight2();
                                int minBoundary1 = view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2] - DensityUtil.toPx(10);

                                // A downward scroll stops when the text top would reach
                                // lowerlimit1. An upward scroll stops when the text bottom would
                                // reach minBoundary1. The setActive calls switch the matching
                                // scroll indicator off at that end.
                                if (upperlimit1 + change >= lowerlimit1 && change > 0) {
                                    change = lowerlimit1 + (upperlimit1 * -1);
                                    view.sprites[uiElementIds[14]].setActive(1, false);
                                } else if (maxBoundary1 + change <= minBoundary1 && change < 0) {
                                    change = minBoundary1 + (maxBoundary1 * -1);
                                    // If the text is shorter than the window, even the clamped
                                    // upward move would push it below lowerlimit1, so the scroll
                                    // is cancelled.
                                    if(upperlimit1 + change > lowerlimit1) change = 0;
                                    view.sprites[uiElementIds[13]].setActive(3, false);
                                }

                                view.sprites[uiElementIds[12]].setPosition(view.sprites[uiElementIds[12]].getX(), view.sprites[uiElementIds[12]].getY() + change);
                                for (int row = 0; row < view.sprites[uiElementIds[12]].textLines.length; row++)
                                    for (int col = 0; col < view.sprites[uiElementIds[12]].textLines[0].length; col++) {
                                        if (view.sprites[uiElementIds[12]].textLines[row][col] != "\u2003") {
                                            view.sprites[uiElementIds[12]].textPoints[row][col].y += change;
                                            // A text cell is shown while its y lies between 0 and
                                            // the middle of frame 2 of the log frame. A cell
                                            // leaving on a downward drag re-enables the indicator
                                            // on [13]. A cell leaving on an upward drag re-enables
                                            // the indicator on [14].
                                            if (view.sprites[uiElementIds[12]].textPoints[row][col].y >= 0 && view.sprites[uiElementIds[12]].textPoints[row][col].y <= view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2] + view.sprites[uiElementIds[13]].getScaledHeight(2, 1) / 2) {
                                                view.sprites[uiElementIds[12]].lineVisible[row][col] = true;
                                            } else if (view.sprites[uiElementIds[12]].lineVisible[row][col] && change > 0) {
                                                view.sprites[uiElementIds[12]].lineVisible[row][col] = false;
                                                view.sprites[uiElementIds[13]].setActive(3, true);
                                            } else if (view.sprites[uiElementIds[12]].lineVisible[row][col]) {
                                                view.sprites[uiElementIds[12]].lineVisible[row][col] = false;
                                                view.sprites[uiElementIds[14]].setActive(1, true);
                                            }
                                        }
                                    }

                                // The open and closed text targets shift by the same amount, so
                                // the next open or close animation keeps the scroll offset.
                                view.logTextClosedY += change;
                                view.logTextOpenY += change;
                                lastY = event.getRawY();
                                lastX = event.getRawX();
                            }
                        }
                        // This panel scroll is clamped between bonusB and bonusC. It moves only
                        // the enemy units whose count equals the last tapped slot, and each of
                        // them is shown only while it lies fully inside that band.
                        if (Boolean.valueOf(isWon)) {
                            int change = Math.round(event.getRawY() - lastY);

                            if(view.sprites[actionCount].getY() + change > bonusB && change > 0) change = bonusB - view.sprites[actionCount].getY();
                            else if(view.sprites[actionCount2].getY()+ view.sprites[actionCount2].getHeight2() + change < bonusC && change < 0) {
                                change = bonusC - (view.sprites[actionCount2].getY()+ view.sprites[actionCount2].getHeight2());
                                if(view.sprites[actionCount].getY() + change > bonusB) change = 0;
                            }

                            for(int i = 0; i < enemyUnits.length; i++){

                                if(enemyUnits[i].count == lastTappedIndex){
                                    view.sprites[enemyUnits[i].selectedIndex].setPosition(view.sprites[enemyUnits[i].selectedIndex].getX(), view.sprites[enemyUnits[i].selectedIndex].getY() + change);
                                    if(view.sprites[enemyUnits[i].selectedIndex].getY() >= bonusB && view.sprites[enemyUnits[i].selectedIndex].getY() + view.sprites[enemyUnits[i].selectedIndex].getHeight2() <= bonusC) view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                                    else view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(false);
                                }
                            }

                            lastY = event.getRawY();
                            lastX = event.getRawX();
                        }
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(challengeAccepted).equals(false)){

                    scoreB = (int) System.currentTimeMillis();

                    float downX1 = event.getRawX();
                    float downY1 = event.getRawY();

                    if(attacking){
                        if (Boolean.valueOf(isAnimating)) {
                            // A tap is under 150 ms with under 5 dp of travel. Anything longer or
                            // farther only restarts the 5.0 delay of event 0, which was cleared on
                            // touch down.
                            if ((scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(5) && Math.abs(downY1 - downY) < DensityUtil.toPx(5))) {
                                if(!playerPanel.getEnabled()) clearSelection();
                                else {
                                    clearTextBuffers();
                                    animating2 = false;
                                    dirty = false;
                                    view.sprites[uiElementIds[15]].setDrawEnabled(false);
                                    view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                    currentAction = playerPanel;
                                    soundPlayer.play(soundPlayer.selectSound, 0.7f);
                                    // The fire-breath unit uses its own marker, labelBaseId. The
                                    // two markers are never shown together.
                                    if (playerPanel.selectedIndex == fireBreathIndex) {
                                        view.sprites[labelBaseId].setPosition(view.sprites[playerPanel.selectedIndex].getX() - Math.round(view.sprites[playerPanel.selectedIndex].getWidth2() * 0.18f), view.sprites[playerPanel.selectedIndex].getY() - Math.round(view.sprites[playerPanel.selectedIndex].getHeight2() * 0.18f));
                                        view.sprites[labelBaseId].setDrawEnabled(true);
                                        view.sprites[activePlayerIndex].setDrawEnabled(false);
                                    } else {
                                        view.sprites[activePlayerIndex].setPosition(view.sprites[playerPanel.selectedIndex].getX() - Math.round(view.sprites[playerPanel.selectedIndex].getWidth2() * 0.18f), view.sprites[playerPanel.selectedIndex].getY() - Math.round(view.sprites[playerPanel.selectedIndex].getHeight2() * 0.18f));
                                        view.sprites[activePlayerIndex].setDrawEnabled(true);
                                        view.sprites[labelBaseId].setDrawEnabled(false);
                                    }
                                    // summaryText must parse as a float, otherwise Float.valueOf
                                    // throws NumberFormatException. The same value is deducted
                                    // from energy when the attack is sent.
                                    applyDamage(Float.valueOf(playerPanel.summaryText));
                                    // A skill whose detailText contains "choose" needs targets
                                    // first, so it becomes activeSide only after the last target
                                    // is picked.
                                    if(currentAction.detailText.contains("choose")) view.sprites[uiElementIds[15]].setDrawEnabled(true);
                                    else activeSide = currentAction;
                                    battleEffects.setTrigger(0, 5.0f);
                                }
                            } else {
                                battleEffects.setTrigger(0, 5.0f);
                            }
                        }

                        if (!isWon) {

                            // stays 1 unless a slot opened the full unit list
                            int bodyCase = 1;
                            if (scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(5) && Math.abs(downY1 - downY) < DensityUtil.toPx(5))
                            for (int i = 0; i < view.slotPoints.length; i++)
                                if ((Math.abs(downX1 - view.slotPoints[i].x) < DensityUtil.toPx(50) && Math.abs(downY1 - view.slotPoints[i].y) < DensityUtil.toPx(50) && view.slotFlags[i])) {
                                    if(animating2){
                                        // Each target kind accepts only certain slot numbers.
                                        // "dragon" takes 0 or 7, "hostile" 4–7, "friendly" 0–3,
                                        // "barrier" 1 or 6, "summon" 2–5, and "any" takes all.
                                        if(String.valueOf(infoTexts[currentPage]).equals("dragon") && (i == 0 || i == 7)
                                                || String.valueOf(infoTexts[currentPage]).equals("hostile") && i > 3
                                                || String.valueOf(infoTexts[currentPage]).equals("friendly") && i < 4
                                                || String.valueOf(infoTexts[currentPage]).equals("barrier") && (i == 1 || i == 6)
                                                || String.valueOf(infoTexts[currentPage]).equals("summon") && i > 1 && i < 6
                                                || String.valueOf(infoTexts[currentPage]).equals("any")
                                                ){
                                            soundPlayer.play(soundPlayer.selectSound, 0.7f);
                                            int index = 0;
                                            animating2 = false;
                                            while(!String.valueOf(chosenTargets[index]).equals("")) index++;
                                            chosenTargets[index] = targetName(String.valueOf(i));
                                            view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                            // The kind list ends at its first "" entry. An
                                            // "effect" entry waits for an effect tap (dirty). Any
                                            // other kind waits for another slot tap (animating2).
                                            currentPage++;
                                            if(String.valueOf(infoTexts[currentPage]).equals("")){
                                                showMessage("All targets selected!", StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                                view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                                activeSide = currentAction;
                                            }
                                            else{
                                                if(String.valueOf(infoTexts[currentPage]).equals("effect")) dirty = true;
                                                else animating2 = true;
                                                showMessage("Select a "+infoTexts[currentPage], StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                            }
                                        }
                                        else {
                                            showMessage("Select a "+infoTexts[currentPage]+" target", StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.rgb(180, 48, 4));
                                        }
                                    }
                                    else {
                                        // A slot tapped outside target choosing opens the full
                                        // unit list and keeps the menu open.
                                        layoutUnitList("full", i);
                                        bodyCase = 0;
                                        isConcedeShown = true;
                                    }
                                    finished = false;
                                    break;
                                }
                            if (bodyCase != 0) hideMenu();
                        }
                        else if (Boolean.valueOf(isFinished)) {
                            battleEffects.setTrigger(0, 5.0f);
                            // Effect picks check only the 150 ms tap time, with no travel limit.
                            // isFinished is set on touch down only when an enemy unit was hit.
                            if ((scoreB - scoreA < 150 && dirty)) {
                                soundPlayer.play(soundPlayer.selectSound, 0.7f);
                                dirty = false;
                                int index = 0;
                                while(!String.valueOf(chosenEffects[index]).equals("")) index++;
                                chosenEffects[index] = playerPanel.code;
                                currentPage++;
                                if(!String.valueOf(infoTexts[currentPage]).equals("")){
                                    if(String.valueOf(infoTexts[currentPage]).equals("effect")) dirty = true;
                                    else animating2 = true;
                                    showMessage("Select a "+infoTexts[currentPage], StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                }
                                else {
                                    showMessage("All targets selected!", StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                    view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                    activeSide = currentAction;
                                }
                            }
                        }


                        // The log button toggles the log with 100 ms animations. conceded records
                        // whether the log is open, and other code reads it that way.
                        if (view.sprites[uiElementIds[11]].containsPoint((int)downX1, (int)downY1) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(conceded){
                                conceded = false;
                                view.spriteList.startFollow(view.sprites[uiElementIds[11]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[11]], (float) view.logClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[12]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[12]], (float) view.logTextClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[13]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[13]], (float) view.logClosedY, 100);
                                view.sprites[uiElementIds[14]].setActive(2, true);
                                view.sprites[uiElementIds[14]].setActive(3, false);
                                view.sprites[uiElementIds[14]].setActive(1, true);
                            } else {
                                conceded = true;
                                view.spriteList.startFollow(view.sprites[uiElementIds[11]], 0, 1, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[11]], (float) view.logOpenY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[12]], 0, 1, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[12]], (float) view.logTextOpenY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[13]], 0, 1, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[13]], (float) view.logOpenY, 100);
                                view.sprites[uiElementIds[14]].setActive(2, false);
                                view.sprites[uiElementIds[14]].setActive(3, true);
                            }

                        }
                        // Either of the two bar sprites toggles sprites [16] and [17] together, so
                        // those two are always shown or hidden as a pair.
                        if ((view.sprites[barIndexes2[1]].containsPoint((int) event.getRawX(), (int) event.getRawY())
                                || view.sprites[barIndexes2[7]].containsPoint((int) event.getRawX(), (int) event.getRawY()))
                                && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                            if(!view.sprites[barIndexes2[16]].isDrawing()){
                                view.sprites[barIndexes2[16]].setDrawEnabled(true);
                                view.sprites[barIndexes2[17]].setDrawEnabled(true);
                            }
                            else {
                                view.sprites[barIndexes2[16]].setDrawEnabled(false);
                                view.sprites[barIndexes2[17]].setDrawEnabled(false);
                            }
                        }
                        else if ( (!battleOver && view.sprites[buttonBaseId].containsPoint((int) event.getRawX(), (int) event.getRawY())) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                            soundPlayer.play(soundPlayer.clickSound, 0.7f);

                            if(conceded){
                                conceded = false;
                                view.spriteList.startFollow(view.sprites[uiElementIds[11]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[11]], (float) view.logClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[12]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[12]], (float) view.logTextClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[13]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[13]], (float) view.logClosedY, 100);
                                view.sprites[uiElementIds[14]].setActive(2, true);
                                view.sprites[uiElementIds[14]].setActive(3, false);
                                view.sprites[uiElementIds[14]].setActive(1, true);
                            }
                            view.sprites[uiElementIds[1]].setDrawEnabled(true);
                            view.sprites[uiElementIds[2]].setDrawEnabled(true);

                        } else if (!battleOver && view.sprites[uiElementIds[17]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(10) && Math.abs(downY1 - downY) < DensityUtil.toPx(10)) {

                            soundPlayer.play(soundPlayer.linkSound, 0.7f);

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game-site.example/modes/#battle"));
                            startActivity(browserIntent);

                        } else if (view.sprites[uiElementIds[1]].isDrawing()) {

                            if (!battleOver && view.sprites[uiElementIds[1]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {
                                setInputLocked(true);
                                setGrayscale(false);
                                // A brightness of -255 darkens the button to show it is used.
                                // colorFiltered records that the filter is on.
                                grayFilter = (ColorMatrixColorFilter) ColorFilters.createBrightnessFilter(-255f);
                                view.sprites[buttonBaseId].setFilterAt(0, grayFilter);
                                view.sprites[activePlayerIndex].setDrawEnabled(false);
                                view.sprites[labelBaseId].setDrawEnabled(false);
                                view.sprites[activeSlot].setDrawEnabled(true);
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);
                                colorFiltered = true;

                                view.sprites[uiElementIds[1]].setDrawEnabled(false);
                                view.sprites[uiElementIds[2]].setDrawEnabled(false);

                            } else if (view.sprites[uiElementIds[2]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                                soundPlayer.play(soundPlayer.clickSound, 0.7f);

                                view.sprites[uiElementIds[1]].setDrawEnabled(false);
                                view.sprites[uiElementIds[2]].setDrawEnabled(false);

                            }
                        } else if (!awaitingResponse && view.sprites[uiElementIds[3]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && downX1 >= Math.round(view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() * 0.8f) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                            // With no target prompt on screen the attack is sent. Otherwise this
                            // tap starts target choosing.
                            if (!view.sprites[uiElementIds[15]].isDrawing() && !view.sprites[uiElementIds[16]].isDrawing()) {

                                if(canRequest) {

                                    // hasSentRequest allows only one send. While canRequest is
                                    // false, a wait notice is shown instead.
                                    if(!hasSentRequest){
                                        soundPlayer.play(soundPlayer.attackSound, 0.7f);
                                        awaitingResponse = true;
                                        animating2 = false;
                                        dirty = false;

                                        setGrayscale(false);
                                        view.sprites[activePlayerIndex].setDrawEnabled(false);
                                        view.sprites[labelBaseId].setDrawEnabled(false);
                                        // Energy is deducted locally, in both the real and the
                                        // shown value, before any server reply.
                                        view.playerMana -= Float.valueOf(activeSide.summaryText);
                                        view.playerManaNext -= Float.valueOf(activeSide.summaryText);
                                        updateHpBar();
                                        hideTargetArrows();
                                        view.requestedTurn = view.turn;
                                        view.requestedSkillId = String.valueOf(activeSide.code);

                                        // The command is reset before the attack is added and the
                                        // server is woken, so only this attack is sent.
                                        dragonConnection.resetCommand("Request");
                                        dragonConnection.addBattleTurnKey(view.turn, activeSide.code, buildTargetsString(), view.timeLeftMs/1000, lastMessage);
                                        dragonConnection.wakeServer();
                                        battleEffects.setTrigger(2, StartScreen.requestDelay);

                                        hasSentRequest = true;
                                    }

                                }
                                else view.showWaitNotice();

                            }

                            else {

                                soundPlayer.play(soundPlayer.clickSound, 0.7f);

                                view.sprites[uiElementIds[15]].setDrawEnabled(false);
                                view.sprites[uiElementIds[16]].setDrawEnabled(true);

                                clearTextBuffers();

                                int index = 0;
                                String bufferstring = String.valueOf(currentAction.detailText);

                                Log.v("Target for skill:", currentAction.detailText);
                                // each "<count>_choose<kind>" entry asks for that many targets of that kind
                                while (bufferstring.contains("_choose")) {
                                    int amount_choose = Integer.valueOf(FieldParser.getFieldValue(bufferstring, "_choose", 0));
                                    String target_choose = String.valueOf(FieldParser.getFieldValue(bufferstring, "_choose", 1));
                                    for (int n = 0; n < amount_choose; n++) {
                                        infoTexts[index] = target_choose;
                                        index++;
                                    }
                                    // Searching from index 1 skips a "_choose" at index 0, so each
                                    // pass removes at least one entry. More than 10 requested
                                    // targets in total would index past infoTexts and throw.
                                    if(bufferstring.substring(1).contains("_choose")) bufferstring = bufferstring.substring(bufferstring.indexOf("_choose", 1));
                                    else bufferstring = "";
                                }
                                if(String.valueOf(infoTexts[currentPage]).equals("effect")) dirty = true;
                                else animating2 = true;
                                showMessage("Select a "+infoTexts[currentPage], StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);

                            }

                        } else if (view.sprites[uiElementIds[6]].isDrawing()) {

                            if (view.sprites[uiElementIds[6]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);
                                setInputLocked(true);
                                shutdown();
                            }

                        } else if (canAct && view.sprites[uiElementIds[8]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && (!view.hintOneShown || !view.hintThreeShown || !view.hintTwoShown) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12) && !(view.sprites[uiElementIds[11]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && (scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12))) && !(barHit && view.sprites[barIndexes[0]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && (scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)))){
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(!view.hintOneShown) view.showHintOne();
                            else if (!view.hintTwoShown) view.showHintTwo();
                            else if (!view.hintThreeShown)
                                view.showHintThree();
                        }
                    }

                    if(String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")){
                        ((ImageView)findViewById(R.id.battle_button_tryagain)).setImageResource(R.drawable.button_retry);
                        ((ImageView)findViewById(R.id.battle_button_challenge)).setImageResource(R.drawable.button_challenge);
                        ((ImageView)findViewById(R.id.battle_button_widensearch)).setImageResource(R.drawable.button_expand);
                        ((ImageView)findViewById(R.id.battle_button_back)).setImageResource(R.drawable.back_default);
                    }

                    // The action runs only if the finger is released inside the button, so sliding
                    // off cancels it.
                    if(event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight())
                    switch (v.getId()) {
                        case R.id.battle_button_back:
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            shutdown();
                            break;
                        case R.id.battle_button_challenge:
                            if(String.valueOf(battleMode).equals("CHALLENGE")){
                                findViewById(R.id.battle_error).setVisibility(View.GONE);

                                lastSkill = ((TextView)findViewById(R.id.battle_insertedopponent)).getText().toString();

                                // The name may contain only letters and digits and must be 3–14
                                // characters long. An empty name passes the pattern but fails the
                                // length check.
                                if (lastSkill.matches(".*[^a-zA-Z0-9].*")) {
                                    findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.battle_error)).setText("Username must consist of only a-z and 0-9 characters");
                                } else if(String.valueOf(lastSkill).length() < 3 || String.valueOf(lastSkill).length() > 14) {
                                    findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.battle_error)).setText("Username must be between 3-14 characters");
                                }
                                else {

                                    // The keyboard is hidden only while no request is pending.
                                    if (!dragonConnection.pending) {
                                        InputMethodManager imm = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(findViewById(R.id.battle_insertedopponent).getWindowToken(), 0);
                                    }
                                }
                            }
                            break;
                        // Try again keeps the current healMultiplier. Widen search increments it
                        // before each request. Both reset damageMultiplier to 1 and lock input
                        // until a reply arrives.
                        case R.id.battle_button_tryagain:
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(String.valueOf(battleMode).equals("ARENA")){
                                damageMultiplier = 1;
                                findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
                                findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
                                findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
                                findViewById(R.id.battle_error).setVisibility(View.GONE);
                                ((TextView)findViewById(R.id.battle_state)).setText("Searching for worthy opponent...");
                                dragonConnection.resetCommand("Request");
                                dragonConnection.addArenaKey(healMultiplier, searchTier, damageMultiplier);
                                dragonConnection.wakeServer();

                                setInputLocked(true);

                            }
                            else if(String.valueOf(battleMode).equals("CHALLENGE")){
                            }
                            break;
                        case R.id.battle_button_widensearch:
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(String.valueOf(battleMode).equals("ARENA")){
                                damageMultiplier = 1;
                                findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
                                findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
                                findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
                                healMultiplier++;
                                ((TextView)findViewById(R.id.battle_state)).setText("Searching for opponent...");
                                dragonConnection.resetCommand("Request");
                                dragonConnection.addArenaKey(healMultiplier, searchTier, damageMultiplier);
                                dragonConnection.wakeServer();

                                setInputLocked(true);
                            }
                            break;
                    }

                    // These per-gesture flags are reset after every ACTION_UP, whether or not
                    // anything was hit. Each new ACTION_DOWN therefore starts with no drag, scroll
                    // or selection mode active.
                    isAnimating = false;
                    isFinished = false;
                    arenaDragEnabled = false;
                    isWon = false;
                    escaping = false;
                    inputLocked = false;
                }
            }
            else return true;
            // Every touch is consumed, including those ignored above.
            return true;
        }
    }
}
