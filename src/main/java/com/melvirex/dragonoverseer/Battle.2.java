package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

//----------------------------------------------------------------------------------------------------------------------
public class Battle extends Activity {

    SoundPlayer soundPlayer;
    int actionCount;
    int actionCount2;
    ColorMatrixColorFilter grayFilter;
    RaceEngine backgroundScroller;
    GameBoard firstInfo;
    GameBoard secondInfo;

    Boolean busy = false;
    boolean inputLocked = false;
    boolean challengeAccepted = false;
    boolean ready = false;
    boolean battleLoaded = false;
    boolean isConcedeShown = false;
    boolean comboBasic = false;
    boolean comboSpec = false;
    boolean battleOver = false;
    boolean conceded = false;
    boolean escaping = false;
    boolean canRequest = true;
    boolean showEnemyTeamOnly = false;
    boolean sendingRequest = false;
    int battleSpeed = 1;

    int currentPage = 0;
    String[] chosenTargets = new String[8];
    String[] chosenEffects = new String[8];
    String[] infoTexts = new String[10];
    String enemyDragon = "";

    // обработка отложенных событий боя по ключу "trigger"
    private static class TriggerHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are still queued.
         */
        private final WeakReference<Battle> battleRef;

        public TriggerHandler(Battle activity) {
            battleRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Battle battle = battleRef.get();

            // A message without a "trigger" key reads as 0 and clears the selection. Codes outside
            // 0 to 5 are ignored.
            int taskId = msg.getData().getInt("trigger");
            if (Integer.valueOf(taskId) == 0) {
                battle.clearSelection();
            }
            else if (Integer.valueOf(taskId) == 1) {
                battle.hideSkillPanel();
            }
            else if (Integer.valueOf(taskId) == 2) {
                // Only code 2 checks view and the element first, so it can run after resetBattle
                // has cleared the view.
                if (battle.view!=null && battle.view.sprites[battle.activeSlot]!=null) {
                    battle.view.sprites[battle.activeSlot].setDrawEnabled(true);
                }
            }
            else if (Integer.valueOf(taskId) == 3) {
                // Code 3 clears awaitingResponse before graying, while code 4 only grays.
                battle.awaitingResponse = false;
                battle.setGrayscale(true);
            }
            else if (Integer.valueOf(taskId) == 4) {
                battle.setGrayscale(true);
            }
            else if (Integer.valueOf(taskId) == 5) {
                battle.canAct = true;
            }
        }
    }
    int[] barIndexes2;

    // сброс данных боя
    private void resetBattle() {
        // After this view is null, so methods that read view must not run until it is set again.
        busy=false;
        battleLoaded=false;
        backgroundScroller = null;
        view = null;
    }


    // сброс текущего выбора
    private void clearSelection() {
        enemyDragon = "";
        // Needs view to be set.
        view.sprites[barIndexes[0]].setDrawEnabled(false);
        hideSlots(0);
    }

    // перенос целевых значений HP и MP в текущие
    public void refreshStats() {
        // Targets are copied before the bars redraw, since both update methods read only the
        // current values. canRequest is set back to true on every refresh.
        view.hp = view.hpTarget;
        view.mp = view.mpTarget;
        view.maxHp = view.maxHpTarget;
        view.maxMp = view.maxMpTarget;

        updateHpBar();
        updateMpBar();

        canRequest = true;
    }
    /**
     * The bar is built from three elements: caps at barIndexes2[3] and [5], and a middle part at
     * [4] stretched between them. maxHp should be above zero, since float division by zero gives
     * NaN or infinity.
     */
    private void updateHpBar() {
        // Negative HP counts as zero. Example: barMaxWidth 180 and hp 45 of 100 give 0.45 and a
        // width of 81.
        float percent = Math.max(view.hp, 0.0f) / view.maxHp;
        int mappedWidth = Math.round(barMaxWidth * percent);

        // At zero HP both caps are hidden. Below 5 percent only the right cap is hidden.
        if(view.hp <= 0) {
            view.sprites[barIndexes2[3]].setDrawEnabled(false);
            view.sprites[barIndexes2[5]].setDrawEnabled(false);
        }
        else if(percent < 0.05f){
            view.sprites[barIndexes2[3]].setDrawEnabled(true);
            view.sprites[barIndexes2[5]].setDrawEnabled(false);

        }
        else
        {
            view.sprites[barIndexes2[3]].setDrawEnabled(true);
            view.sprites[barIndexes2[5]].setDrawEnabled(true);
        }

        // The middle part gets the mapped width minus both caps, never below zero, and keeps its
        // current height.
        view.sprites[barIndexes2[4]].setAllSizeDp(
                Math.max(mappedWidth - DensityUtil.toDp(view.sprites[barIndexes2[3]].getWidth2() * 2), 0),
                DensityUtil.toDp(view.sprites[barIndexes2[4]].getHeight2()));

        // The right cap is moved to the middle's right end, so this must follow the resize above.
        view.placeSprite(barIndexes2[5],
                view.sprites[barIndexes2[4]].getX() + view.sprites[barIndexes2[4]].getWidth2(),
                view.sprites[barIndexes2[4]].getY());

        // Displayed HP is cut to an int and never shown below zero.
        view.sprites[barIndexes2[16]].setText(0, String.valueOf(Math.max((int)view.hp, 0)), Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
    }
    private void updateMpBar() {
        // Uses the same layout as HP, with caps at [9] and [11] and the middle at [10]. Unlike HP,
        // no cap is hidden and the shown MP is not clamped at zero.
        int mappedWidth = Math.round(barMaxWidth * (Math.max(view.mp, 0.0f) / view.maxMp));

        view.sprites[barIndexes2[10]].setAllSizeDp(
                Math.max(mappedWidth - DensityUtil.toDp(view.sprites[barIndexes2[9]].getWidth2() * 2), 0),
                DensityUtil.toDp(view.sprites[barIndexes2[10]].getHeight2()));

        view.placeSprite(barIndexes2[11],
                view.sprites[barIndexes2[10]].getX() + view.sprites[barIndexes2[10]].getWidth2(),
                view.sprites[barIndexes2[10]].getY());

        view.sprites[barIndexes2[17]].setText(0, String.valueOf((int)view.mp), Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
    }

    private void hideTargetArrows() {
        view.sprites[barIndexes2[14]].setDrawEnabled(false);
        view.sprites[barIndexes2[15]].setDrawEnabled(false);
    }

    // восстановление базовых значений HP и MP
    public void reloadBaseStats() {
        // Restores targets from the base values and redraws at once.
        view.hpTarget = view.baseHp;
        view.mpTarget = view.baseMp;
        view.maxHpTarget = view.baseMaxHp;
        view.maxMpTarget = view.baseMaxMp;
        refreshStats();
    }

    private void hideMenu() {
        // Hides every element listed in effectIds, then the list frame at barIndexes[3] that
        // layoutUnitList shows.
        for(int i = 0; i < effectIds.length; i++) {
            view.sprites[effectIds[i]]
                    .setDrawEnabled(false);
        }

        view.sprites[barIndexes[3]].setDrawEnabled(false);
        hideSlots(3);
    }

    private void hideSkillPanel() {
        view.sprites[barIndexes[8]].setDrawEnabled(false);

        hideSlots(4);
    }

    private void clearTextBuffers() {
        for(int i = 0; i < infoTexts.length; i++) {
            infoTexts[i] = "";
        }

        for(int i = 0; i < chosenTargets.length; i++) {
            chosenTargets[i] = "";
        }

        for(int i = 0; i < chosenTargets.length; i++) {
            chosenEffects[i] = "";
        }

        // Also returns the page to 0.
        currentPage = 0;
    }

    public void setInputLocked(boolean inputLocked) {
        this.inputLocked = inputLocked;

        // ready and challengeAccepted always follow inputLocked, so unlocking also clears both.
        this.ready = inputLocked;
        this.challengeAccepted = inputLocked;
    }

    /**
     * With true, the filter built from 0.0f goes only to units whose monsterViews entry is
     * enabled. With false, the filter from -255.0f goes to all of them. colorIndexes is indexed in
     * step with monsterViews.
     */
    public void setGrayscale(boolean isMirror) {
        if(isMirror) {
            grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
            for (int i = 0; i < monsterViews.length; i++) {
                if (monsterViews[i].getEnabled()) {
                    view.sprites[colorIndexes[i]].setFilterAt(0, grayFilter);
                }
            }
        }
        else {
            grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);
            for (int i = 0; i < monsterViews.length; i++) {
                view.sprites[colorIndexes[i]].setFilterAt(0, grayFilter);
            }
        }
    }
    public void refreshMp() {
        view.mp = view.mpTarget;
        view.maxMp = view.maxMpTarget;

        updateMpBar();
    }
    public void refreshMaxMp() {
        // Touches only MP, so HP values stay as they are.
        view.mpTarget = view.baseMp;
        view.maxMpTarget = view.baseMaxMp;

        refreshMp();
    }

    BattleCustomView view;
    int[] uiElementIds = new int[20];
    int[] colorIndexes = new int[50];
    int[] effectIds = new int[30];
    int[] barIndexes = new int[10];
    int[] dragonIds;
    GameBoard[] monsterViews = new GameBoard[22];
    GameBoard[] enemyUnits = new GameBoard[22];
    int barMaxWidth = 180, bonusB = 0, bonusC = 0;

    // Вывод списка юнитов выбранной команды
    public void layoutUnitList(String mode, int teamIndex) {

        int allyCount = 0, enemyCount = 0;
        for(int i = 0; i < enemyUnits.length; i++) {
            // A unit belongs to the listed team when its count equals teamIndex. Locked units form
            // the first group and the rest the second.
            if(enemyUnits[i].count == teamIndex) {
                if(enemyUnits[i].locked) allyCount++;
                else enemyCount++;
            }
        }
        if(mode.equals("simple")) {
            // With no units for this team nothing is laid out, and the frame keeps its current
            // visibility.
            if (allyCount + enemyCount > 0) {
                int rowWidth; // ширина строк в списке
                int totalHeight = view.sprites[barIndexes[3]].getScaledHeight(1, 1) / 2 + DensityUtil.toPx(5) + 0;
                // Every row uses the first unit's frame size, scaled to 30 percent here and 60
                // percent in full mode.
                Point selected = new Point(Math.round(view.sprites[enemyUnits[0].selectedIndex].getScaledWidth(1, 1) * 0.3f),
                        Math.round(view.sprites[enemyUnits[0].selectedIndex].getScaledHeight(1, 1) * 0.3f));

                // Caps the simple list at six rows across both groups, keeping at least three ally
                // rows when that many allies exist. Example: 5 allies and 4 others give min(5,
                // max(2, 3)) = 3 allies and 3 others. 2 allies and 7 others give 2 allies and 4
                // others.
                int maxAllies = Math.min(allyCount, Math.max( 6- enemyCount, 3));
                int maxEnemies = 6- maxAllies;

                int jj = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].count == teamIndex && enemyUnits[i].locked) {
                        jj++;
                        // This pass must add exactly what the placement loops below add per row,
                        // or the frame sized from totalHeight will not match the rows. A cut group
                        // gets its cap minus one full rows, then one half-height row. For example,
                        // a cap of 3 with 5 allies gives two full rows and one "..".
                        if (jj >= maxAllies && maxAllies != allyCount) {
                            totalHeight += selected.y / 2 + DensityUtil.toPx(3);
                            break;
                        } else {
                            totalHeight += selected.y + DensityUtil.toPx(3);
                        }
                    }
                }

                jj = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].count == teamIndex && !enemyUnits[i].locked) {
                        jj++;
                        if (jj >= maxEnemies && maxEnemies != enemyCount) {
                            totalHeight += selected.y / 2 + DensityUtil.toPx(3);
                            break;
                        } else {
                            totalHeight += selected.y + DensityUtil.toPx(3);
                        }
                    }
                }

                if(allyCount > 0) totalHeight += DensityUtil.toPx(5);
                if(enemyCount > 0) totalHeight += DensityUtil.toPx(5);

                // The list sits above the first dragon element by its full height plus 10 dp.
                int yPos = (view.sprites[dragonIds[0]].getY() - totalHeight) - DensityUtil.toPx(10);
                int xPos =(int)(view.slotPoints[teamIndex].x) + DensityUtil.toPx(10);
                rowWidth = selected.x;


                view.sprites[barIndexes[3]].setText(0, "Active:", Color.WHITE, 18, StartScreen.fontSemibold, 0.5f, 1.5f, 0.035f);
                view.sprites[barIndexes[3]].setPosition(xPos - rowWidth * 2 - DensityUtil.toPx(5), yPos);
                view.sprites[barIndexes[3]].setDrawEnabled(true);

                // In simple mode rows start below the header, lowered by 60 percent of the frame's
                // height plus 2 dp.
                int barLength = (int)(view.sprites[barIndexes[3]].getScaledHeight(1, 1) * 0.6);
                int height = DensityUtil.toPx(2);

                yPos += barLength + height;
                jj = 0;

                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].count == teamIndex && enemyUnits[i].locked) {
                        jj++;
                        if (jj == 1) yPos += DensityUtil.toPx(5);
                        // When the group has more units than its cap, the row at the cap becomes a
                        // ".." marker at half height. It is moved one row width left with slots 1
                        // and 3 off, and the loop stops, so later units of the group are not
                        // shown.
                        if (jj >= maxAllies && maxAllies != allyCount) {
                            view.sprites[enemyUnits[i].selectedIndex].setFrameSize(1, selected.x, selected.y);
                            view.sprites[enemyUnits[i].selectedIndex].setText(0, "..", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            view.sprites[enemyUnits[i].selectedIndex].setPosition(xPos - rowWidth, yPos);
                            view.sprites[enemyUnits[i].selectedIndex].setOffsetAdjust(true);
                            view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(1, false);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(3, false);
                            yPos += selected.y / 2 + DensityUtil.toPx(3);
                            break;
                        } else {
                            view.sprites[enemyUnits[i].selectedIndex].setFrameSize(1, selected.x, selected.y);
                            // startText must parse as an integer, or Integer.valueOf throws
                            // NumberFormatException. Values above 100 are shown as "~".
                            if (Integer.valueOf(enemyUnits[i].startText) > 100) {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setText(0, "~", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            } else {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setText(0, enemyUnits[i].startText, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            }


                            view.sprites[enemyUnits[i].selectedIndex].setPosition(xPos, yPos + selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setOffset(1, -selected.x * 2, -selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setFrameSize(3, selected.x / 2, selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setOffset(3, -selected.x * 2 + selected.x / 2, -selected.y / 2 + selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setOffsetAdjust(true);
                            view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(1, true);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(3, true);


                            yPos += selected.y + DensityUtil.toPx(3);


                            // Only the first row of each group gets slot 2, sized to twice the
                            // icon width plus its text width and placed 5 dp above the row. Other
                            // rows switch it off.
                            if (jj == 1) {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setFrameSize(2, selected.x * 2 + view.sprites[enemyUnits[i].selectedIndex].lineWidths[0][0], DensityUtil.toPx(1));
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setOffset(2, -selected.x * 2, -selected.y / 2 - DensityUtil.toPx(5));
                            }

                            view.sprites[enemyUnits[i].selectedIndex].setActive(2, jj == 1);
                        }
                    }
                }

                jj = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].count == teamIndex && !enemyUnits[i].locked) {
                        jj++;
                        if (jj == 1) yPos += DensityUtil.toPx(5);

                        if (jj >= maxEnemies && maxEnemies != enemyCount) {
                            view.sprites[enemyUnits[i].selectedIndex].setFrameSize(1, selected.x, selected.y);
                            view.sprites[enemyUnits[i].selectedIndex].setText(0, "..", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            view.sprites[enemyUnits[i].selectedIndex].setPosition(xPos - rowWidth, yPos);
                            view.sprites[enemyUnits[i].selectedIndex].setOffsetAdjust(true);
                            view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(1, false);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(3, false);
                            yPos += selected.y / 2 + DensityUtil.toPx(3);
                            break;
                        } else {
                            view.sprites[enemyUnits[i].selectedIndex].setFrameSize(1, selected.x, selected.y);
                            if (Integer.valueOf(enemyUnits[i].startText) > 100) {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setText(0, "~", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            } else {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setText(0, enemyUnits[i].startText, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            }
                            view.sprites[enemyUnits[i].selectedIndex].setPosition(xPos, yPos + selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setOffset(1, -selected.x * 2, -selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setFrameSize(3, selected.x / 2, selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setOffset(3, -selected.x * 2 + selected.x / 2, -selected.y / 2 + selected.y / 2);
                            view.sprites[enemyUnits[i].selectedIndex].setOffsetAdjust(true);
                            view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(1, true);
                            view.sprites[enemyUnits[i].selectedIndex].setActive(3, true);
                            yPos += selected.y + DensityUtil.toPx(3);

                            if (jj == 1) {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setFrameSize(2, selected.x * 2 + view.sprites[enemyUnits[i].selectedIndex].lineWidths[0][0], DensityUtil.toPx(1));
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setOffset(2, -selected.x * 2, -selected.y / 2 - DensityUtil.toPx(5));
                            }

                            view.sprites[enemyUnits[i].selectedIndex].setActive(2, jj == 1);
                        }
                    }
                }

                view.sprites[barIndexes[3]]
                        .setFrameSize(1, (int) (view.sprites[barIndexes[3]].getScaledWidth(1, 1) * 0.6), (int) (view.sprites[barIndexes[3]].getScaledHeight(1, 1) * 0.6));
                view.sprites[barIndexes[3]]
                        .setOffset(1, xPos - view.sprites[barIndexes[3]].getX() - DensityUtil.toPx(5), 0);
                // The frame width is read from slot 1's offset and width, so slot 1 must be sized
                // and offset before this call.
                view.sprites[barIndexes[3]]
                        .setFrameSize(0,
                                view.sprites[barIndexes[3]].offsetX[1] + view.sprites[barIndexes[3]].widths[1] + DensityUtil.toPx(5),
                                totalHeight);
                layoutSprite(barIndexes[3], 3);
            }
        }
         else if(mode.equals("full")) {
            if(allyCount + enemyCount > 0) {
                // Only full mode plays the click sound.
                soundPlayer.play(soundPlayer.clickSound, 0.7f);
                int contentHeight = 0, height;

                contentHeight += (int)(view.sprites[barIndexes[3]].getScaledHeight(1, 1) * 0.8f) + DensityUtil.toPx(2);
                Point selected = new Point(Math.round(view.sprites[enemyUnits[0].selectedIndex].getScaledWidth(1, 1) * 0.6f), Math.round(view.sprites[enemyUnits[0].selectedIndex].getScaledHeight(1, 1) * 0.6f));

                for(int i = 0; i < enemyUnits.length; i++) {
                    if(enemyUnits[i].count == teamIndex) {
                        contentHeight += selected.y + DensityUtil.toPx(3);
                    }
                }

                if(allyCount > 0) contentHeight+= DensityUtil.toPx(5);
                if(enemyCount > 0) contentHeight += DensityUtil.toPx(5);

                // The frame is capped at 200 dp even though every row of the team was counted
                // above. Rows past the cap are hidden by the visibility pass below.
                contentHeight = Math.min(contentHeight, DensityUtil.toPx(200));

                int yPos = view.sprites[dragonIds[0]].getY() - contentHeight - DensityUtil.toPx(10);
                // Keeps the list from starting above the element at uiElementIds[9].
                yPos = Math.max(yPos, view.sprites[uiElementIds[9]].getY());
                int xPos;
                // Teams above 3 start at the team position plus 10 dp. The others are moved one
                // row width further right.
                if(teamIndex > 3) {
                    xPos = (int) (view.slotPoints[teamIndex].x) + DensityUtil.toPx(10);
                }
                else {
                    xPos = (int) (view.slotPoints[teamIndex].x) + DensityUtil.toPx(10);
                    xPos += selected.x;
                }


                view.sprites[barIndexes[3]].setText(0, "Active:", Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 1.5f, 0.035f);
                view.sprites[barIndexes[3]].setPosition(xPos - selected.x * 2 - DensityUtil.toPx(5), yPos);
                view.sprites[barIndexes[3]].setDrawEnabled(true);

                yPos += (int)(view.sprites[barIndexes[3]].getScaledHeight(1, 1) * 0.8f) + DensityUtil.toPx(2);
                int jj = 0;

                for(int i = 0; i < enemyUnits.length; i++) {
                    if(enemyUnits[i].count == teamIndex && enemyUnits[i].locked) {
                        jj++;
                        if(jj == 1) {
                            yPos += DensityUtil.toPx(5);
                            // actionCount gets the element index of the first listed row and
                            // actionCount2 that of the last. The second loop overrides them when
                            // it has rows. bonusB reads actionCount, so both loops must run before
                            // the window is worked out.
                            actionCount = enemyUnits[i].selectedIndex;
                        }
                        // The last ally is the last row only when no second-group rows follow it.
                        if(jj == allyCount && enemyCount == 0) {
                            actionCount2 = enemyUnits[i].selectedIndex;
                        }
                        view.sprites[enemyUnits[i].selectedIndex].setFrameSize(1, selected.x, selected.y);

                        if(Integer.valueOf(enemyUnits[i].startText) > 100) {
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setText(0, "~", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                        }
                        else {
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setText(0, enemyUnits[i].startText, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                        }

                        view.sprites[enemyUnits[i].selectedIndex].setPosition(xPos, yPos + selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setOffset(1, -selected.x * 2, -selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setOffset(0, -selected.x * 2, -selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setFrameSize(3, selected.x / 2, selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setOffset(3, -selected.x * 2 + selected.x / 2, -selected.y / 2 + selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setFrameSize(0, selected.x * 2 + view.sprites[enemyUnits[i].selectedIndex].lineWidths[0][0] + DensityUtil.toPx(5), selected.y);
                        view.sprites[enemyUnits[i].selectedIndex].setOffsetAdjust(true);
                        view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                        view.sprites[enemyUnits[i].selectedIndex].setActive(1, true);
                        view.sprites[enemyUnits[i].selectedIndex].setActive(3, true);

                        yPos += selected.y + DensityUtil.toPx(3);

                        if(jj == 1) {
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setFrameSize(2, selected.x * 2 + view.sprites[enemyUnits[i].selectedIndex].lineWidths[0][0], DensityUtil.toPx(2));
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setOffset(2, -selected.x * 2, -selected.y / 2 - DensityUtil.toPx(5));
                        }

                        view.sprites[enemyUnits[i].selectedIndex].setActive(2, jj == 1);
                    }
                }

                jj = 0;

                for(int i = 0; i < enemyUnits.length; i++) {
                    if(enemyUnits[i].count == teamIndex && !enemyUnits[i].locked) {
                        jj++;
                        if(jj == 1) {
                            yPos += DensityUtil.toPx(5);
                            if(allyCount == 0)
                            {
                                actionCount = enemyUnits[i].selectedIndex;
                            }
                        }
                        if(jj == enemyCount) {
                            actionCount2 = enemyUnits[i].selectedIndex;
                        }

                        view.sprites[enemyUnits[i].selectedIndex].setFrameSize(1, selected.x, selected.y);
                        if(Integer.valueOf(enemyUnits[i].startText) > 100) {
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setText(0, "~", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                        }
                        else {
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setText(0, enemyUnits[i].startText, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                        }

                        view.sprites[enemyUnits[i].selectedIndex].setPosition(xPos, yPos + selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setOffset(1, -selected.x * 2, -selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setOffset(0, -selected.x * 2, -selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setFrameSize(3, selected.x / 2, selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setOffset(3, -selected.x * 2 + selected.x / 2, -selected.y / 2 + selected.y / 2);
                        view.sprites[enemyUnits[i].selectedIndex].setFrameSize(0, selected.x * 2 + view.sprites[enemyUnits[i].selectedIndex].lineWidths[0][0] + DensityUtil.toPx(5), selected.y);
                        view.sprites[enemyUnits[i].selectedIndex].setOffsetAdjust(true);
                        view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                        view.sprites[enemyUnits[i].selectedIndex].setActive(1, true);
                        view.sprites[enemyUnits[i].selectedIndex].setActive(3, true);

                        yPos += selected.y + DensityUtil.toPx(3);

                        if(jj == 1) {
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setFrameSize(2, selected.x * 2 + view.sprites[enemyUnits[i].selectedIndex].lineWidths[0][0], DensityUtil.toPx(2));
                            view.sprites[enemyUnits[i].selectedIndex]
                                    .setOffset(2, -selected.x * 2, -selected.y / 2 - DensityUtil.toPx(5));
                        }

                        view.sprites[enemyUnits[i].selectedIndex].setActive(2, jj == 1);
                    }
                }

                height = contentHeight + DensityUtil.toPx(5);

                view.sprites[barIndexes[3]]
                        .setFrameSize(1, (int)(view.sprites[barIndexes[3]].getScaledWidth(1, 1) * 0.8f), (int)(view.sprites[barIndexes[3]].getScaledHeight(1, 1) * 0.8f));
                view.sprites[barIndexes[3]]
                        .setOffset(1, xPos - view.sprites[barIndexes[3]].getX() - DensityUtil.toPx(8),0);
                view.sprites[barIndexes[3]]
                        .setFrameSize(0,
                                view.sprites[barIndexes[3]].offsetX[1] + view.sprites[barIndexes[3]].widths[1] + DensityUtil.toPx(5),
                                height);



                // видимая область списка: от первого элемента до нижней границы рамки
                bonusB = view.sprites[actionCount].getY();
                // This works out to frame top plus frame height. With frame Y 100, height 300 and
                // the first row at 150, bonusC is 150 + (300 - 50) = 400. Half a row is then added
                // so a row that ends within that margin still counts as inside.
                bonusC = bonusB + (height - (bonusB - view.sprites[barIndexes[3]].getY()));

                bonusC += selected.y / 2;
                // A row is shown only if it lies wholly between bonusB and bonusC. Rows pushed
                // below the capped frame are therefore hidden.
                for(int i = 0; i < enemyUnits.length; i++) {
                    if(enemyUnits[i].count == teamIndex) {
                        if(view.sprites[enemyUnits[i].selectedIndex].getY() >= bonusB &&
                                view.sprites[enemyUnits[i].selectedIndex].getY() + view.sprites[enemyUnits[i].selectedIndex].getHeight2() <= bonusC) {
                            view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                        }
                        else {
                            view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(false);
                        }
                    }
                }

                layoutSprite(barIndexes[3], 3);
            }
        }
    }
}
