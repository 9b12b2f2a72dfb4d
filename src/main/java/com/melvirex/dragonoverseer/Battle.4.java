package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class Battle extends Activity {
    int arenaRight = 0, arenaLeft = 0;
    BattleCustomView view;
    DragonServerConnection connection;
    SoundPlayer soundPlayer;
    DragonServerConnection animThread;
    GameBoard playerPanel, currentState;
    private final DownloadHandler primaryHandler;
    private final SecondaryHandler animHandler;
    private final EffectHandler effectHandler;
    private final TriggerHandler triggerHandler;
    private final BattleHandler battleHandler;
    boolean finished;
    int activePlayerIndex;
    int battleMode2;
    Date startTime;
    RaceEngine backgroundScroller;
    ActivityScheduler battleEffects;
    int currentTurn = 1;
    Boolean busy = false;
    boolean awaitingResponse, animating, inputLocked;
    boolean ready, attacking, isConcedeShown, battleOver, conceded;
    boolean escaping, animating2, selecting, canRequest = true, barHit;
    int battleSpeed = 1;
    String chosenTargets[] = new String[8], chosenEffects[] = new String[8];
    GameBoard monsterViews[] = new GameBoard[22], currentAction = new GameBoard(this, "1101");
    String playerName = "", enemyName = "", selectedSkillName = "",
        animationTag = "";
    int dragonId = 0;

    int colorIndexes[] = new int[50], barIndexes[] = new int[10], uiElementIds[] = new int[20];
    HashMap<String, String[]> skillTable = new HashMap<>();
    static boolean isLandscape = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //this code is executed once the layout changes
        super.onConfigurationChanged(newConfig);
        // isLandscape is static, so it is shared across instances. Other orientation values leave
        // it unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }

    }

    /**
     * The weak reference keeps queued messages from holding the activity alive.
     */
    private static class TriggerHandler extends Handler {
        private final WeakReference<Battle>
                battleRef;

        public TriggerHandler(Battle activity) {
            battleRef = new WeakReference<>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            Battle main = battleRef.get();
            // A message with no "trigger" key reads as 0 and clears the selection. Codes other
            // than 0 to 5 do nothing.
            int type = msg.getData().getInt("trigger");
            if (Integer.valueOf(type) == 0) {
                main.clearSelection();
            } else if (Integer.valueOf(type) == 1) {
                main.hideSkillPanel();
            } else if (Integer.valueOf(type) == 2) {
                if (main.view != null && main.view.sprites[main.activeSlot] != null) {
                    main.view.sprites[main.activeSlot].setDrawEnabled(true);
                }
            } else if (Integer.valueOf(type) == 3) {
                main.awaitingResponse = false;
                main.setGrayscale(true);
            } else if (Integer.valueOf(type) == 4) {

                main.setGrayscale(true);
            } else if (Integer.valueOf(type) == 5) {
                main.canAct = true;
            }
        }
    }

    public void advanceTurn() {
        refreshStats();
        // The turn is raised before the slice is cut, so the new turn's marker ends it. Going from
        // turn 3 to 4 takes everything before "_TURN:4", and animationTag keeps "_TURN:4..."
        // onward.
        view.turn++;
        canRequest = false;
        // Take this turn's part of the log and split it into actions and continuous skills
        int transitionPoint = animationTag.contains("_TURN:"+view.turn) ? animationTag.indexOf("_TURN:"+view.turn) : animationTag.length();
        String currentAction_String = String.valueOf(animationTag.substring(0, transitionPoint));
        animationTag = String.valueOf(animationTag.substring(transitionPoint));
        // The slice must contain "_CONTINUOUSSKILLS:", because its index is used without a check.
        int transitionPoint2a = currentAction_String.indexOf("_CONTINUOUSSKILLS:");
        String currentAction_String2 = String.valueOf(currentAction_String.substring(0, transitionPoint2a));
        String currentAction_String3 = String.valueOf(currentAction_String.substring(transitionPoint2a));
        // With no "_END", input opens again. The wait for a response ends only when no later turn
        // is queued in the log.
        if (!currentAction_String2.contains("_END")) {
            connection.setPending(false);
            refreshSkillAvailability();
            if (!animationTag.contains("_TURN:")) {
                awaitingResponse = false;
                setGrayscale(true);
            }
        } else {
            awaitingResponse = true;
            connection.setPending(false);
        }
        // The slice must hold two "_DRAGONID:" markers. indexOf("_") here finds the underscore
        // that starts the first marker, so +1 makes the first block begin with "DRAGONID:" and the
        // second block begin with "_DRAGONID:".
        int transitionPoint2b = currentAction_String2.indexOf("_", currentAction_String2.indexOf("_DRAGONID:")) + 1;
        int transitionPoint2c = currentAction_String2.indexOf("_DRAGONID:", transitionPoint2b);
        String leftRightTextSplit1_1 = String.valueOf(currentAction_String2.substring(transitionPoint2b, transitionPoint2c));
        String leftRightTextSplit1_2 = String.valueOf(currentAction_String2.substring(transitionPoint2c));
        // The block naming this player's dragon id becomes the player's log, whichever side of the
        // message it was sent on.
        if (leftRightTextSplit1_1.contains("DRAGONID:"+dragonId)) {
            view.playerSkill = String.valueOf(leftRightTextSplit1_1);
            view.opponentSkill = String.valueOf(leftRightTextSplit1_2);
        } else {
            view.playerSkill = String.valueOf(leftRightTextSplit1_2);
            view.opponentSkill = String.valueOf(leftRightTextSplit1_1);
        }
        // When the previous turn is not the one just before, the cost of the player's chosen skill
        // (column 15 of its skillTable row) is taken off both mana values. For example, 40 mana
        // and a cost of 12 leave 28.
        if (view.requestedTurn != view.turn-1) {
            String action = FieldParser.getFieldValueUnless(view.playerSkill, "_SKILL", 0, "_");
            float frozenMp_atTurnStart = !String.valueOf(action).equals("") ? Float.valueOf(skillTable.get(action)[15]) : 0;
            view.playerMana = view.playerMana - frozenMp_atTurnStart;
            view.playerManaNext = view.playerManaNext - frozenMp_atTurnStart;
            updateMpBar();
            hideTargetArrows();
        }
        // The continuous skills part is split the same way as the action part above.
        int transitionPoint2d = currentAction_String3.indexOf("_", currentAction_String3.indexOf("_DRAGONID:")) + 1;
        int transitionPoint2e = currentAction_String3.indexOf("_DRAGONID:", transitionPoint2d);
        String leftRightTextSplit2_1 = String.valueOf(currentAction_String3.substring(transitionPoint2d, transitionPoint2e));
        String leftRightTextSplit2_2 = String.valueOf(currentAction_String3.substring(transitionPoint2e));
        if (leftRightTextSplit2_1.contains("DRAGONID:"+dragonId)) {
            view.pendingPlayerSkills = String.valueOf(leftRightTextSplit2_1);
            view.pendingOpponentSkills = String.valueOf(leftRightTextSplit2_2);
        } else {
            view.pendingPlayerSkills = String.valueOf(leftRightTextSplit2_2);
            view.pendingOpponentSkills = String.valueOf(leftRightTextSplit2_1);
        }
        view.playerManaRegen = FieldParser.getFieldValue(view.playerSkill, "_MANAREG", 0);
        view.opponentManaRegen = FieldParser.getFieldValue(view.opponentSkill, "_MANAREG", 0);
        // A missing regen becomes "0", so that Float.valueOf below gets a number.
        view.playerManaRegen = view.playerManaRegen.equals("") ? "0" : view.playerManaRegen;
        view.opponentManaRegen = view.opponentManaRegen.equals("") ? "0" :  view.opponentManaRegen;
        // The projection is mana plus this turn's regen, so 28 and "5" give 33.
        view.playerManaNext = view.playerMana + Float.valueOf(view.playerManaRegen);
        if (currentAction_String2.contains("_END")) {
            battleOver = true;
            // These two name fields hold outcome keys here. enemyName stays unchanged if no tag
            // matches.
            playerName = view.playerSkill.contains("_VICTORY") ? "player" :
                    view.playerSkill.contains("_DEFEAT") ? "opponent" : "draw";
            enemyName = view.playerSkill.contains("_LEVELUP") ? "levelup" :
                    view.playerSkill.contains("_VICTORY") ? "expgained" :
                            view.playerSkill.contains("_DEFEAT") ? "explost" : enemyName;
            // Rewards and level-ups are read only when the action part carries "_REWARD".
            if (currentAction_String2.contains("_REWARD")) {
                view.playerLevelUps = FieldParser.getFieldValue(view.opponentSkill, "_REWARD", 0);
                if (view.opponentSkill.contains("_LEVELUP")) {
                    view.levelUpsSecond = FieldParser.getFieldValue(view.opponentSkill, "_LEVELUP", 0);
                }
                view.playerExpGain = FieldParser.getFieldValue(view.playerSkill, "_REWARD", 0);
                if (view.playerSkill.contains("_LEVELUP")) {
                    view.opponentLevelUps = FieldParser.getFieldValue(view.playerSkill, "_LEVELUP", 0);
                }
            }
        }
        // A conceded turn is not played back.
        if (!currentAction_String2.contains("_CONCEDE")) {
            view.playTurn();
        }
    }

    /**
     * Every worker is told to stop first, then waited for, and only then are its messages dropped
     * and its resources released.
     */
    protected void shutdown() {
        //Clean up here, then destroy and finish.
        StartScreen.soundManager.fadeVolume("music", 5.0f, 0f, false);
        animating = false;
        if (connection != null) {
            connection.stopAll();
        }
        if (animThread != null) {
            animThread.stopAll();
        }
        if (backgroundScroller != null) {
            backgroundScroller.stopAnimations();
            backgroundScroller.pause();
        }
        if (view != null) {
            view.pause();
            view.stopThread();
        }
        if (battleEffects != null) {
            battleEffects.pause();
        }
        // All waits together take at most about one second
        int safetyTimer = 1000;
        if (animThread != null) {
            // All five waits draw on one 1000 ms budget in 10 ms steps. A slow first worker can
            // leave none for the later ones, and whatever is still running gets released anyway.
            while (animThread.isRunning && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (connection != null) {
            while (connection.isRunning && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (view != null) {
            while (view.threadAlive && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (battleEffects != null) {
            while (battleEffects.running && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (backgroundScroller != null) {
            while (backgroundScroller.busy && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        // Only messages with what == 1 are removed from each handler.
        primaryHandler.removeMessages(1);
        animHandler.removeMessages(1);
        triggerHandler.removeMessages(1);
        effectHandler.removeMessages(1);
        battleHandler.removeMessages(1);
        if (connection != null) {
            connection.disconnect();
        }
        if (animThread != null) {
            animThread.disconnect();
        }
        if (backgroundScroller != null) {
            backgroundScroller.release();
        }
        if (battleEffects != null) {
            battleEffects.reset();
        }
        if (view != null) {
            view.release();
        }
        resetBattle();
        finish();
    }

    public void refreshSkillAvailability() {
        // A skill is usable once its required turn has come and its manacost is affordable
        for (int i = 0; i < monsterViews.length; i++) {
            // This compares with projectedMana, not current mana. All 22 entries must be non-null
            // and carry numeric text.
            if (Integer.valueOf(monsterViews[i].helpText) <= view.turn && Float.valueOf(monsterViews[i].summaryText) <= view.playerManaNext) {
                monsterViews[i].setEnabled(true);
            } else {
                monsterViews[i].setEnabled(false);
            }
        }
    }

    /**
     * Builds the detail panel comparing playerPanel against currentState.
     */
    public void showSkillInfo() {
        selectedSkillName = playerPanel.getBannerText();
        float averageValueOfDraftSkill = Float.valueOf(playerPanel.endText);
        float averageValueOfOldSkill = Float.valueOf(currentState.endText);
        // The range is the average plus or minus a fraction of it. An average of 50 with a spread
        // of 0.2 shows 40 to 60.
        int normalMinRange = Math.round(averageValueOfDraftSkill - Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        int normalMaxRange = Math.round(averageValueOfDraftSkill + Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        int soloMutableVariations[] = new int[]{Integer.valueOf(playerPanel.startText), Integer.valueOf(currentState.startText)};
        float characterDataSubValues[] = new float[]{averageValueOfDraftSkill / averageValueOfOldSkill, Float.valueOf(playerPanel.startText) / Float.valueOf(currentState.startText)};
        // Each colour follows the order of tests: a ratio above 1.3, then any rise, then a ratio
        // under 0.7, then any drop, then equal values.
        int fontColors[] = new int[]{
                characterDataSubValues[0] > 1.3F ? 0xFFE5CA36 :
                        averageValueOfDraftSkill > averageValueOfOldSkill ? 0xFF76E973 :
                                characterDataSubValues[0] < .7F ? 0xFFDD1919 :
                                        averageValueOfDraftSkill < averageValueOfOldSkill ? 0xFFC254FB : 0xffffffff,
                characterDataSubValues[1] > 1.3F ? 0xFFE5CA36 :
                        soloMutableVariations[0] > soloMutableVariations[1] ? 0xFF76E973 :
                                characterDataSubValues[1] < .7F ? 0xFFDD1919 :
                                        soloMutableVariations[0] < soloMutableVariations[1] ? 0xFFC254FB : 0xffffffff,
        };
        // The panel grows with the length of the description
        float normalFontScale = Math.min(Math.max((playerPanel.infoText.length()+200)/270f, 1f), 2f);
        // Scales above 1.5 get 20, those above 1.2 get 22, and the rest get 24.
        int effortFontSize = normalFontScale > 1.8 ||
                                     normalFontScale > 1.5 ? 20 :
                                     normalFontScale > 1.2 ? 22 : 24;
        // This counts the panel lines: one base line, plus the value line if the value is nonzero,
        // each effect, required turn, and duration.
        int numOfArgsPlayer = ((averageValueOfDraftSkill > 0 ||
                                       averageValueOfDraftSkill < 0) ? 1 : 0) + 1;
        for (int i = 0; i < playerPanel.cells.length && !String.valueOf(playerPanel.cells[i][0]).equals(""); i++) {
            numOfArgsPlayer++;
        }
        numOfArgsPlayer += (Integer.valueOf(playerPanel.helpText) > 0 ? 1 : 0);
        numOfArgsPlayer += (Integer.valueOf(playerPanel.startText) > 1 ? 1 : 0);
        // Fewer lines damp the growth. With 2 lines, a scale of 2.0 becomes 1.5 and the width
        // becomes 248. Four or more lines keep the full scale.
        normalFontScale = numOfArgsPlayer == 3 ? Math.max(1f+.6f*(normalFontScale-1f), 1f) :
                          numOfArgsPlayer == 2 ? Math.max(1f+.5f*(normalFontScale-1f), 1f) :
                                  numOfArgsPlayer < 2 ? Math.max(1f+.4f*(normalFontScale-1f), 1f) : normalFontScale;
        view.resizeSprite(barIndexes[0],
                Math.round(165*normalFontScale),
                200);
        int normalFontSize = numOfArgsPlayer == 4 ? 22 : numOfArgsPlayer == 5 || numOfArgsPlayer > 5 ? 20 : 24;
        // Keep the description at least two sizes below the other lines
        if (effortFontSize + 2 > normalFontSize) {
            if (normalFontSize + 2 <= 24) {
                normalFontSize = effortFontSize + 2;
            } else {
                effortFontSize = normalFontSize - 2;
            }
        }
        // Text area slots: 0 title, 1 element, 2 description, 3 value, effects from 4 on, 15
        // required turn, 16 duration, 17 manacost. That leaves room for eleven effects before slot
        // 15.
        view.sprites[barIndexes[0]].clearText();
        view.sprites[barIndexes[0]].setText(0, playerPanel.getBannerText(), 0xFFF7E5A6, 30, StartScreen.fontSemibold, 0.4f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(1, "Element: "+playerPanel.topText, 0xffffffff, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(2, playerPanel.infoText, 0xffffffff, effortFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        if (averageValueOfDraftSkill > 0 || averageValueOfDraftSkill < 0) {
            view.sprites[barIndexes[0]].setText(3, formatStat(normalMinRange, normalMaxRange, playerPanel.noteText), fontColors[0], normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        int loopSize = 0;
        for (int i = 0; i < playerPanel.cells.length && !String.valueOf(playerPanel.cells[i][0]).equals(""); i++) {
            String extraSuffix = "";
            // An effect with an empty value reuses the last range computed.
            if (!String.valueOf(playerPanel.cells[i][1]).equals("")) {
                float averageValueOfDraftStat = Float.valueOf(playerPanel.cells[i][1]);
                normalMinRange = Math.round(averageValueOfDraftStat - Float.valueOf(playerPanel.cells[i][4]) * averageValueOfDraftStat);
                normalMaxRange = Math.round(averageValueOfDraftStat + Float.valueOf(playerPanel.cells[i][4]) * averageValueOfDraftStat);
            }
            extraSuffix = playerPanel.cells[i][3].contains("percent") ? "%" : extraSuffix;
            view.sprites[barIndexes[0]].setText(loopSize + 4, playerPanel.cells[i][0]+": "+formatRange(normalMinRange, normalMaxRange, playerPanel.cells[i][3])+extraSuffix, 0xffffffff, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
            loopSize++;
        }
        if (Integer.valueOf(playerPanel.helpText) > 0) {
            view.sprites[barIndexes[0]].setText(Integer.valueOf(playerPanel.helpText) > view.turn ? 15 : 15, Integer.valueOf(playerPanel.helpText) > view.turn ? "Required turn: "+playerPanel.helpText :
                            "Required turn: "+playerPanel.helpText, Integer.valueOf(playerPanel.helpText) <= view.turn ? 0xffffffff : 0xFFBB3030, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        if (Integer.valueOf(playerPanel.startText) > 1) {
            // Durations above 100 show as "Forever".
            view.sprites[barIndexes[0]].setText(16, Integer.valueOf(playerPanel.startText) > 100 ? "Duration: Forever" :
                    "Duration: "+playerPanel.startText, Integer.valueOf(playerPanel.startText) > 100 ? 0xffffffff : fontColors[1], normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        // Red marks a cost above current mana. Projected mana is not used here.
        view.sprites[barIndexes[0]].setText(17, Float.valueOf(playerPanel.summaryText) <= view.playerMana ? "Manacost: "+Math.round(Float.valueOf(playerPanel.summaryText)) :
                        "Manacost: "+Math.round(Float.valueOf(playerPanel.summaryText)), Float.valueOf(playerPanel.summaryText) <= view.playerMana ? 0xffffffff : 0xFFBB3030, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].resetHeight();
        view.sprites[barIndexes[0]].setDrawEnabled(true);
        // updateHeight must run first, because the panel is placed its own height plus 10 dp above
        // the selected skill.
        view.placeSprite(
                barIndexes[0],
                arenaLeft,
                view.sprites[playerPanel.selectedIndex].getY() - Math.round(view.sprites[barIndexes[0]].getHeight2() + DensityUtil.toPx(10)));
        layoutSprite(barIndexes[0], 0);
    }

    /**
     * Short form: fixed size 24, slots 0 to 5, with no effects or manacost.
     */
    public void showSkillInfoCompact() {
        float averageValueOfDraftSkill = Float.valueOf(playerPanel.endText);
        int normalMinRange = Math.round(averageValueOfDraftSkill - Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        int normalMaxRange = Math.round(averageValueOfDraftSkill + Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        view.sprites[barIndexes[0]].clearText();
        view.sprites[barIndexes[0]].setText(0, playerPanel.getBannerText(), 0xFFF7E5A6, 30, StartScreen.fontSemibold, 0.4f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(1, "Element: "+playerPanel.topText, 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(2, playerPanel.infoText, 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(3, formatStat(normalMinRange, normalMaxRange, playerPanel.noteText), 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        if (Integer.valueOf(playerPanel.helpText) > 0) {
            view.sprites[barIndexes[0]].setText(Integer.valueOf(playerPanel.helpText) > view.turn ? 4 : 4, Integer.valueOf(playerPanel.helpText) > view.turn ? "Required turn: "+playerPanel.helpText :
                    "Required turn: "+playerPanel.helpText, Integer.valueOf(playerPanel.helpText) <= view.turn ? 0xffffffff : 0xFFBB3030, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        if (Integer.valueOf(playerPanel.startText) > 1) {
            view.sprites[barIndexes[0]].setText(5, Integer.valueOf(playerPanel.startText) > 100 ? "Duration: Forever" :
                    "Duration: "+playerPanel.startText, 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        view.sprites[barIndexes[0]].resetHeight();
        view.sprites[barIndexes[0]].setDrawEnabled(true);
        // The panel goes to the right of the reference sprite for the first four slots, else to its left
        view.placeSprite(
                barIndexes[0],
                playerPanel.columnIndex < 4 ? view.sprites[barIndexes[3]].getX() + view.sprites[barIndexes[3]].getWidth2() + DensityUtil.toPx(20)
                        : view.sprites[barIndexes[3]].getX() - view.sprites[barIndexes[0]].getWidth2() - DensityUtil.toPx(20),
                view.sprites[uiElementIds[9]].getY()
        );
        layoutSprite(barIndexes[0], 0);
    }

    /**
     * Visible slots 1 to battleMode2-1 are packed left to right from arenaLeft with 8 dp gaps.
     * Slot 0 is never moved here.
     */
    public void layoutSlots() {
        int innerOffset = arenaLeft;
        for (int i = 1; i < battleMode2; i++) {
            if (monsterViews[i].getVisible()) {
                view.sprites[colorIndexes[i]].setPosition(innerOffset, view.sprites[colorIndexes[i]].getY());
                view.spriteList.setX(colorIndexes[i], (float) innerOffset);
                innerOffset += view.sprites[colorIndexes[i]].getWidth2() + DensityUtil.toPx(8);
            }
            // A slot is drawn only if it starts within two widths before arenaLeft and one width
            // past arenaRight.
            if (monsterViews[i].getVisible() &&
                view.sprites[colorIndexes[i]].getX() > arenaLeft - view.sprites[colorIndexes[i]].getWidth2() * 2 &&
                view.sprites[colorIndexes[i]].getX() < arenaRight + view.sprites[colorIndexes[i]].getWidth2()) {
                view.sprites[colorIndexes[i]].setDrawEnabled(true);
            } else {
                view.sprites[colorIndexes[i]].setDrawEnabled(false);
            }
        }
        // The marker sits 18% of the selected sprite's width and height up and left of it. Its
        // stored x position is kept in step.
        view.sprites[activePlayerIndex].setPosition(
                view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * .18f),
                view.sprites[currentAction.selectedIndex].getY() - Math.round(view.sprites[currentAction.selectedIndex].getHeight2() * .18f)
                );
        view.spriteList.setX(activePlayerIndex, (float) (view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * .18f)));
    }

    /**
     * This produces "_TARGETS:a:b:_EFFECTS:x:", where each entry ends with a colon. Each list
     * stops at its first empty entry or after 8.
     */
    public String buildTargetsString() {
        String empty = "";
        empty += "_TARGETS:";
        for (int i = 0; i < chosenTargets.length && !String.valueOf(chosenTargets[i]).equals(""); i++) {
            empty += chosenTargets[i]+":";
        }
        empty += "_EFFECTS:";
        for (int i = 0; i < chosenEffects.length && !String.valueOf(chosenEffects[i]).equals(""); i++) {
            empty += chosenEffects[i]+":";
        }
        return empty;
    }

    /**
     * The back button does nothing during a battle.
     */
    @Override public void onBackPressed() {}

}
