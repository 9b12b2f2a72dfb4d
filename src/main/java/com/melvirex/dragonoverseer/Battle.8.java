package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs the arena search, battle download and turn exchange with the server. Responses and timed
 * triggers arrive through the handlers below, and the outcome goes back to the caller through
 * setResult.
 */
public class Battle extends Activity {
    BattleData battleData;
    int rateCounter;
    int[][] battleTable;
    int turnMarkerIndex;
    int skillHighlightIndex;
    int loadingSpriteIndex;
    int arenaRank;
    Date battleStart;
    ColorMatrixColorFilter colorFilter;
    ActivityScheduler scheduler;
    ServerConnection connection;
    ServerConnection secondaryConnection;
    boolean musicOn;
    Boolean started = false;
    boolean requestPending = false;
    boolean introShown = false;
    boolean skillInfoOpen = false;
    boolean targetMode = false;
    boolean touchLocked = false;
    boolean soundOn = false;
    boolean autoRequestTurns = false;
    boolean battleOver = false;
    boolean timerRunning = false;
    boolean skillChosen = false;
    boolean targetChosen = false;
    boolean firstTurn = true;
    boolean turnRequested = false;
    boolean pointsSubmitted = false;
    /**
     * volatile makes writes to this flag visible across threads.
     */
    volatile boolean animationsFinished = true;
    boolean skillRewarded = false;
    String winner = "";
    String resultType = "";
    int errorCount = 0;
    int speedLevel = 1;
    String turnFlags = "";
    String opponentName = "";
    SkillSlot selectedSkill = new SkillSlot(this, "1101");
    SkillSlot lastSkill = new SkillSlot(this, "1101");
    String playerName = "";
    String dragonName = "";
    String pendingTurns = "";
    int challengeAttempt = 1;
    int searchWidth = 1;
    int searchMode = 1;
    int dragonId = 0;
    float offsetX = 0.0F;
    float offsetY = 0.0F;
    float zoom = 0.0F;
    HashMap<String, String[]> skillTable = new HashMap<>();
    SkillSlot[] skillSlots = new SkillSlot[22];
    HashMap<String, String[]> statTable = new HashMap<>();
    String opponentInfo = "";
    int[] spriteIds = new int[20];
    int[] playerStats;
    int[] opponentStats;
    int[] bonusStats;
    BattleCustomView battleView;
    boolean[] unlockedSkills;
    private final ActivityScheduler mainScheduler;

    // Reacts to timed triggers posted during the battle
    private static class TriggerHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public TriggerHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            // The activity is held through a WeakReference so that queued messages do not keep it
            // reachable.
            Battle battle = battleRef.get();
            int i = message.getData().getInt("trigger");
            // Trigger 0 advances the animation, 1 finishes it, and 2 shows the loading sprite if
            // the view and sprite exist.
            if (Integer.valueOf(i).intValue() == 0) {
                battle.advanceAnimation();
            } else if (Integer.valueOf(i).intValue() == 1) {
                battle.finishAnimation();
            } else if (Integer.valueOf(i).intValue() == 2) {
                if (battle.battleView != null && battle.battleView.sprites[battle.loadingSpriteIndex] != null) {
                    battle.battleView.sprites[battle.loadingSpriteIndex].setDrawEnabled(true);
                }
            } else {
                // Trigger 3 clears requestPending and then falls through to the same
                // setTurnActive(true) call as trigger 4. Trigger 5 only sets animationsFinished,
                // and any other value does nothing.
                if (Integer.valueOf(i).intValue() == 3) {
                    battle.requestPending = false;
                } else if (Integer.valueOf(i).intValue() != 4) {
                    if (Integer.valueOf(i).intValue() == 5) {
                        battle.animationsFinished = true;
                    }
                    return;
                }
                battle.setTurnActive(true);
            }
        }
    }

    // Handles the server responses for arena search, battle download, turns and points
    private static class ResponseHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public ResponseHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            String string = message.getData().getString("trigger");
            boolean timeToRate = false;
            // Every response hides the loading indicator and cancels a pending trigger 2 first, so
            // a trigger queued before the answer cannot show the loading sprite afterwards.
            battle.showLoading(false);
            if (battle.scheduler != null) {
                battle.scheduler.clearTrigger(2);
            }
            if (battle.battleView != null && battle.battleView.sprites[battle.loadingSpriteIndex] != null) {
                battle.battleView.sprites[battle.loadingSpriteIndex].setDrawEnabled(false);
            }
            boolean isDownload = string.contains("_downloadbattle");
            float skillCost = 0.0F;
            if (isDownload) {
                if (string.contains("FAIL")) {
                    battle.showLoading(false);
                    // String.valueOf turns a null error code into "null", so these comparisons
                    // never throw.
                    if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries < 5) {
                        battle.connection.resetRequest("Request");
                        battle.connection.downloadBattle();
                        // The resend delay grows with the retry count: retries 0 gives 0.2 and
                        // retries 3 gives 1.55. From 5 retries on, the session is treated as
                        // expired. The turn, points and search requests below use the same rule.
                        battle.connection.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                        // Trigger 2 shows the loading sprite. Each response cancels it, so every
                        // resend schedules it again.
                        battle.scheduler.setTrigger(2, 0.0F);
                        battle.showLoading(true);
                    } else if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries >= 5) {
                        battle.connection.setPending(false);
                        battle.onPause();
                        AppRestarter.restartApp(battle);
                    } else if (!string.contains("FAIL_client")) {
                        if (string.contains("FAIL_server")) {
                            battle.connection.setPending(false);
                        }
                    } else {
                        battle.connection.resetRequest("Request");
                        battle.connection.downloadBattle();
                        battle.connection.delayRequests(1.5F, true);
                        battle.scheduler.setTrigger(2, 0.0F);
                        battle.showLoading(true);
                    }
                } else {
                    battle.showLoading(false);
                    String status = battle.connection.battleResult;
                    // "nobattle" hides the loading icon and the retry options, leaving only Back.
                    // Visibility 8 and 0 are View.GONE and View.VISIBLE.
                    if (String.valueOf(status).equals("nobattle")) {
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).clearAnimation();
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(8);
                        ((TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state))
                                .setText("Battle no longer exists...");
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain)
                                .setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_widensearch)
                                .setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back).setVisibility(0);
                    } else if (String.valueOf(status).equals("ok")) {
                        // The "accept" branch of the arena search repeats this setup, so keep both
                        // in step.
                        battle.battleTable = battle.connection.battleInfo;
                        battle.opponentInfo = battle.connection.mood;
                        battle.skillTable = battle.connection.fighterLists;
                        battle.statTable = battle.connection.opponentLists;
                        // The connection's tables may be null. Empty maps keep the get calls that
                        // follow from throwing.
                        if (battle.skillTable == null) {
                            battle.skillTable = new HashMap<>();
                        }
                        if (battle.statTable == null) {
                            battle.statTable = new HashMap<>();
                        }
                        // Stats are read as player HP, player mana, opponent HP and opponent mana,
                        // in that order. Displayed and next values start equal to the downloaded
                        // ones.
                        battle.battleView.playerHealth = battle.connection.stats[0];
                        battle.battleView.hp = battle.battleView.playerHealth;
                        battle.battleView.playerMana = battle.connection.stats[1];
                        battle.battleView.playerManaNext = battle.battleView.playerMana;
                        battle.battleView.opponentHealth = battle.connection.stats[2];
                        battle.battleView.opponentHpShown = battle.connection.stats[2];
                        battle.battleView.opponentMana = battle.connection.stats[3];
                        battle.battleView.opponentManaShown = battle.connection.stats[3];
                        battle.battleStart = battle.connection.startDate;
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_opponent).setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_insertedopponent)
                                .setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_challenge)
                                .setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back).setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain)
                                .setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_widensearch)
                                .setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_title).setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state).setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_tips).setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).clearAnimation();
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(8);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back)
                                .setOnTouchListener(null);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_challenge)
                                .setOnTouchListener(null);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain)
                                .setOnTouchListener(null);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_widensearch)
                                .setOnTouchListener(null);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.BattleCustomView).setVisibility(0);
                        battle.startBattle();
                    }
                    battle.connection.setPending(false);
                }
            }
            if (!string.contains("_arena")) {
                if (string.contains("_battleturn")) {
                    if (!string.contains("FAIL")) {
                        // Any "requestlater" answer means the turn is not ready yet. It is handled
                        // after this block by asking again.
                        if (!String.valueOf(battle.connection.turnData).contains("requestlater")) {
                            battle.turnFlags = "";
                            battle.animationsFinished = false;
                            // Later turns and higher speed levels play faster
                            float delay = 2.5F;
                            // Each threshold takes 0.5 off the 2.5 base. Turn 5 at speed level 10
                            // gives 1.5, and turn 7 or later above speed level 15 gives the
                            // minimum of 0.5. Trigger 5 fires after this delay and sets
                            // animationsFinished back to true.
                            if (battle.battleView.turn >= 4) {
                                double value = 2.5F;
                                delay = (float) (value - 0.5);
                            }
                            if (battle.battleView.turn >= 7) {
                                double value = delay;
                                delay = (float) (value - 0.5);
                            }
                            if (battle.speedLevel > 5) {
                                double value = delay;
                                delay = (float) (value - 0.5);
                            }
                            if (battle.speedLevel > 15) {
                                double value = delay;
                                delay = (float) (value - 0.5);
                            }
                            battle.scheduler.setTrigger(5, delay);
                            battle.resetTurn();
                            // The counter is advanced before the buffered data is cut and before
                            // the mana check, and both rely on the new value.
                            battle.battleView.turn++;
                            battle.turnRequested = false;
                            battle.firstTurn = false;
                            // Every new turn starts with skillSlots[0] selected and highlighted,
                            // and with skill and target choices cleared.
                            battle.selectedSkill = battle.skillSlots[0];
                            battle.lastSkill = battle.selectedSkill;
                            battle.battleView.sprites[battle.spriteIds[15]].setDrawEnabled(false);
                            battle.battleView.sprites[battle.spriteIds[16]].setDrawEnabled(false);
                            battle.targetChosen = false;
                            battle.skillChosen = false;
                            // The highlight sits up and to the left of the skill sprite by 18% of
                            // its size. A 100×80 sprite moves it 18 left and 14 up (Math.round of
                            // 14.4).
                            battle.battleView.sprites[battle.skillHighlightIndex]
                                    .setPosition(battle.battleView.sprites[battle.selectedSkill.spriteIndex].getX() - Math.round(battle.battleView.sprites[battle.selectedSkill.spriteIndex].getWidth2() * 0.18F),
                                    battle.battleView.sprites[battle.selectedSkill.spriteIndex].getY() - Math.round(battle.battleView.sprites[battle.selectedSkill.spriteIndex].getHeight2() * 0.18F));
                            battle.battleView.sprites[battle.skillHighlightIndex].setDrawEnabled(true);
                            battle.battleView.sprites[battle.turnMarkerIndex].setDrawEnabled(false);
                            battle.skillTable = battle.connection.fighterLists;
                            battle.statTable = battle.connection.opponentLists;
                            // The server's values after the turn go into the target fields. The
                            // current HP and mana are not changed here.
                            battle.battleView.hpTarget = battle.connection.stats[0];
                            battle.battleView.mpTarget = battle.connection.stats[1];
                            battle.battleView.opponentHpTarget = battle.connection.stats[2];
                            battle.battleView.opponentManaTarget = battle.connection.stats[3];
                            if (battle.skillTable == null) {
                                battle.skillTable = new HashMap<>();
                            }
                            if (battle.statTable == null) {
                                battle.statTable = new HashMap<>();
                            }
                            Log.v("DOWNLOADED TURNS: ", battle.connection.turnData);
                            battle.pendingTurns = String.valueOf(battle.connection.turnData);
                            int indexOf;
                            // The turn counter was already advanced above, so this cuts at the
                            // start of the following turn. The part before the cut is played now
                            // and the rest stays buffered in pendingTurns. With no such marker the
                            // whole buffer is consumed.
                            if (battle.pendingTurns.contains("_TURN:" + battle.battleView.turn)) {
                                indexOf = battle.pendingTurns.indexOf("_TURN:" + battle.battleView.turn);
                            } else {
                                indexOf = battle.pendingTurns.length();
                            }
                            String turnData = String.valueOf(battle.pendingTurns.substring(0, indexOf));
                            battle.pendingTurns = String.valueOf(battle.pendingTurns.substring(indexOf));
                            // turnData must contain "_CONTINUOUSSKILLS:". Everything before that
                            // marker is the turn result, and everything from the marker on is the
                            // pair of continuous-skill sections.
                            String turnResult = turnData.substring(0, turnData.indexOf("_CONTINUOUSSKILLS:"));
                            String continuousSkills = turnData.substring(turnData.indexOf("_CONTINUOUSSKILLS:"));
                            battle.clearSkills();
                            battle.clearTargets();
                            battle.updateSkillButtons();
                            // "_END" anywhere in the downloaded data, not only in this turn, stops
                            // automatic requests. With auto-requests on, the next turn is
                            // requested at once with the selected skill, the targets and timeLeft
                            // divided by 1000.
                            if (!battle.connection.turnData.contains("_END") && battle.autoRequestTurns) {
                                battle.connection.resetRequest("Request");
                                battle.connection.requestTurn(battle.battleView.turn, battle.selectedSkill.code, battle.getTargets(), battle.battleView.timeLeftMs / 1000, battle.turnFlags);
                                battle.connection.delayRequests(1.5F, true);
                                battle.scheduler.setTrigger(2, StartScreen.requestDelay + 1.5F);
                                battle.turnRequested = true;
                                battle.requestPending = true;
                            } else if (!turnResult.contains("_END")) {
                                battle.connection.setPending(false);
                                if (!battle.pendingTurns.contains("_TURN:")) {
                                    battle.scheduler.setTrigger(3, 2.5F);
                                }
                            } else {
                                // This turn ends the battle. requestPending is left true, and
                                // trigger 4 only calls setTurnActive(true).
                                battle.requestPending = true;
                                battle.scheduler.setTrigger(4, 2.5F);
                                battle.connection.setPending(false);
                            }
                            // The timer is 0 when absent. It is applied to timeLeft only when this
                            // turn does not end the battle.
                            int timer = battle.connection.turnData.contains("TIMER")
                                    ? Integer.valueOf(FieldParser.getFieldValue(battle.connection.turnData, "TIMER", 0))
                                    .intValue() : 0;
                            // The turn result holds one section per dragon
                            int firstStart = turnResult.indexOf("_", turnResult.indexOf("_DRAGONID:")) + 1;
                            int secondStart = turnResult.indexOf("_DRAGONID:", firstStart);
                            String firstDragon = String.valueOf(turnResult.substring(firstStart, secondStart));
                            String secondDragon = String.valueOf(turnResult.substring(secondStart));
                            if (firstDragon.contains("DRAGONID:" + battle.dragonId)) {
                                battle.battleView.playerSkill = String.valueOf(firstDragon);
                                battle.battleView.opponentSkill = String.valueOf(secondDragon);
                            } else {
                                battle.battleView.playerSkill = String.valueOf(secondDragon);
                                battle.battleView.opponentSkill = String.valueOf(firstDragon);
                            }
                            // An empty skill id leaves skillCost at 0. Index 15 of a skill entry
                            // is read as its cost.
                            String skillId = FieldParser.getFieldValueUnless(battle.battleView.playerSkill, "_SKILL", 0, "_");
                            if (!String.valueOf(skillId).equals("")) {
                                String[] skill = battle.skillTable.get(skillId);
                                if (skill != null) {
                                    skillCost = Float.valueOf(skill[15]);
                                }
                            }
                            // The counter is already advanced, so turn - 1 is the turn just
                            // played. If skillTurn is a different turn, the executed skill's cost
                            // is charged here. If it is that turn, the chosen skill was already
                            // charged, so only a mismatch needs correcting.
                            if (battle.battleView.requestedTurn != battle.battleView.turn - 1) {
                                battle.battleView.playerMana -= Float.valueOf(skillCost);
                                battle.battleView.playerManaNext -= Float.valueOf(skillCost);
                                battle.updateManaBar();
                            } else if (!String.valueOf(battle.battleView.requestedSkillId).equals(String.valueOf(skillId))) {
                                // The executed skill differs from the one chosen locally: correct the mana
                                battle.battleView.playerMana -= Float.valueOf(skillCost);
                                battle.battleView.playerManaNext -= Float.valueOf(skillCost);
                                // battleView.selectedSkill must be a key of skillTable here.
                                // Example: a chosen skill costing 20 and an executed skill costing
                                // 30 give -30 + 20, a further 10 taken.
                                float floatValue = Float.valueOf(battle.skillTable.get(battle.battleView.requestedSkillId)[15]);
                                battle.battleView.playerMana += Float.valueOf(floatValue);
                                battle.battleView.playerManaNext += Float.valueOf(floatValue);
                                battle.updateManaBar();
                            }
                            // A frozen player with no buffered turns left gets turn input
                            // disabled.
                            if (!battle.pendingTurns.contains("_TURN:") && battle.battleView.playerSkill.contains("_FROZEN")) {
                                battle.setTurnActive(false);
                            }
                            int firstContinuousStart = continuousSkills.indexOf("_", continuousSkills.indexOf("_DRAGONID:")) + 1;
                            int secondContinuousStart = continuousSkills.indexOf("_DRAGONID:", firstContinuousStart);
                            String firstContinuous = String.valueOf(continuousSkills.substring(firstContinuousStart, secondContinuousStart));
                            String secondContinuous = String.valueOf(continuousSkills.substring(secondContinuousStart));
                            if (firstContinuous.contains("DRAGONID:" + battle.dragonId)) {
                                battle.battleView.pendingPlayerSkills = String.valueOf(firstContinuous);
                                battle.battleView.pendingOpponentSkills = String.valueOf(secondContinuous);
                            } else {
                                battle.battleView.pendingPlayerSkills = String.valueOf(secondContinuous);
                                battle.battleView.pendingOpponentSkills = String.valueOf(firstContinuous);
                            }
                            battle.battleView.playerManaRegen = FieldParser.getFieldValue(battle.battleView.playerSkill, "_MANAREG", 0);
                            battle.battleView.opponentManaRegen = FieldParser.getFieldValue(battle.battleView.opponentSkill, "_MANAREG", 0);
                            // An empty regen value becomes "0" so Float.valueOf below cannot fail
                            // on it. playerManaNext is the mana after any charge plus regen, for
                            // example 40 + 5 = 45.
                            if (battle.battleView.playerManaRegen.equals("")) {
                                battle.battleView.playerManaRegen = "0";
                            }
                            if (battle.battleView.opponentManaRegen.equals("")) {
                                battle.battleView.opponentManaRegen = "0";
                            }
                            battle.battleView.playerManaNext = battle.battleView.playerMana + Float.valueOf(battle.battleView.playerManaRegen);
                            // Input ends when the downloaded data carries "_END" or when
                            // auto-requests are off.
                            if (battle.connection.turnData.contains("_END") || !battle.autoRequestTurns) {
                                battle.endTurnInput();
                            }
                            // At battle end, points are requested and the winner is set:
                            // "_VICTORY" means player, "_DEFEAT" means opponent, and anything else
                            // is a draw.
                            if (turnResult.contains("_END")) {
                                battle.battleOver = true;
                                battle.connection.resetRequest("Request");
                                battle.connection.requestPoints();
                                battle.connection.delayRequests(1.5F, true);
                                battle.scheduler.setTrigger(2, StartScreen.requestDelay + 1.5F);
                                battle.winner = battle.battleView.playerSkill.contains("_VICTORY") ? "player"
                                        : battle.battleView.playerSkill.contains("_DEFEAT") ? "opponent" : "draw";
                                // A skill reward takes precedence over level-up and experience
                                // results. With none of these markers, resultType keeps its
                                // previous value.
                                if (battle.battleView.playerSkill.contains("_REWARD_SKILL")) {
                                    battle.resultType = "skilllearned";
                                    battle.skillRewarded = true;
                                } else {
                                    String result;
                                    if (battle.battleView.playerSkill.contains("_LEVELUP")) {
                                        result = "levelup";
                                        battle.resultType = result;
                                    } else if (battle.battleView.playerSkill.contains("_VICTORY")) {
                                        result = "expgained";
                                        battle.resultType = result;
                                    } else if (battle.battleView.playerSkill.contains("_DEFEAT")) {
                                        result = "explost";
                                        battle.resultType = result;
                                    }
                                }
                                // Reward and level-up values are parsed only when the turn result
                                // carries "_REWARD".
                                if (turnResult.contains("_REWARD")) {
                                    battle.battleView.playerLevelUps = FieldParser.getFieldValue(battle.battleView.opponentSkill, "_REWARD", 0);
                                    if (battle.battleView.opponentSkill.contains("_LEVELUP")) {
                                        battle.battleView.levelUpsSecond = FieldParser.getFieldValue(battle.battleView.opponentSkill, "_LEVELUP", 0);
                                    }
                                    battle.battleView.playerExpGain = FieldParser.getFieldValue(battle.battleView.playerSkill, "_REWARD", 0);
                                    if (battle.battleView.playerSkill.contains("_LEVELUP")) {
                                        battle.battleView.opponentLevelUps = FieldParser.getFieldValue(battle.battleView.playerSkill, "_LEVELUP", 0);
                                    }
                                }
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // Result codes are 2 for a player win with a skill reward, 4 for
                                // any other player win, 3 for an opponent win and 1 for a draw.
                                // The skill reward is checked on the whole turn result, which
                                // covers both dragons' sections.
                                int result;
                                if (String.valueOf(battle.winner).equals("player")) {
                                    if (turnResult.contains("_REWARD_SKILL")) {
                                        bundle.putInt("result", 2);
                                    } else {
                                        result = 4;
                                        bundle.putInt("result", result);
                                    }
                                } else if (!String.valueOf(battle.winner).equals("opponent")) {
                                    bundle.putInt("result", 1);
                                } else {
                                    result = 3;
                                    bundle.putInt("result", result);
                                }
                                bundle.putString("reward", battle.battleView.playerExpGain);
                                // timeToRate is never changed in this method, so timetorate is
                                // true only when rateCounter is 5 and a skill was rewarded.
                                bundle.putBoolean("timetorate", battle.rateCounter == 5 && battle.skillRewarded ? true : timeToRate);
                                intent.putExtras(bundle);
                                // -1 is Activity.RESULT_OK.
                                battle.setResult(-1, intent);
                            } else {
                                battle.battleView.timeLeftMs = timer;
                            }
                            // The turn is not played back on "_CONCEDE" or "_SRVERROR", though all
                            // state above has already been updated.
                            if (!turnResult.contains("_CONCEDE") && !turnResult.contains("_SRVERROR")) {
                                battle.battleView.playTurn();
                            }
                            return;
                        }
                        // The same turn is requested again with "_decidedFirst".
                        // "_waitedForExecution" is added only for the exact answer
                        // "requestlaterwaitforexecution".
                        battle.turnFlags = "_decidedFirst";
                        if (String.valueOf(battle.connection.turnData).equals("requestlaterwaitforexecution")) {
                            battle.turnFlags = battle.turnFlags + "_waitedForExecution";
                        }
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.battleView.turn, battle.selectedSkill.code, battle.getTargets(), battle.battleView.timeLeftMs / 1000, battle.turnFlags);
                        battle.connection.delayRequests(0.3F, true);
                        battle.scheduler.setTrigger(2, 2.0F);
                        battle.requestPending = true;
                        return;
                    }
                    // A failed turn request clears requestPending. Authentication failures resend
                    // with backoff, "FAIL_client" and "FAIL_server" resend after 1.5, and other
                    // failures return here. Authentication failure from 5 retries on expires the
                    // session.
                    battle.requestPending = false;
                    if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries < 5) {
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.battleView.turn, battle.selectedSkill.code, battle.getTargets(), battle.battleView.timeLeftMs / 1000, battle.turnFlags);
                        battle.connection.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                        battle.scheduler.setTrigger(2, 0.0F);
                        battle.requestPending = true;
                        return;
                    }
                    // This holds unless the failure is an authentication failure with 5 or more
                    // retries.
                    if (!String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") || battle.connection.requestRetries < 5) {
                        if (!string.contains("FAIL_client") && !string.contains("FAIL_server")) {
                            return;
                        }
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.battleView.turn, battle.selectedSkill.code, battle.getTargets(), battle.battleView.timeLeftMs / 1000, battle.turnFlags);
                        battle.connection.delayRequests(1.5F, true);
                        battle.scheduler.setTrigger(2, 0.0F);
                        battle.requestPending = true;
                        return;
                    }
                    battle.connection.setPending(false);
                    battle.onPause();
                    AppRestarter.restartApp(battle);
                    return;
                }
                if (!string.contains("_points")) {
                    return;
                }
                if (string.contains("FAIL")) {
                    battle.showLoading(false);
                    if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries < 5) {
                        battle.connection.resetRequest("Request");
                        battle.connection.requestPoints();
                        battle.connection.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                    } else {
                        if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries >= 5) {
                            battle.connection.setPending(false);
                            // pointsSubmitted becomes true on every final outcome, including
                            // giving up, not only on success.
                            battle.pointsSubmitted = true;
                            battle.onPause();
                            AppRestarter.restartApp(battle);
                            return;
                        }
                        if (!string.contains("FAIL_client")) {
                            string.contains("FAIL_server");
                            battle.connection.setPending(false);
                            battle.pointsSubmitted = true;
                            return;
                        }
                        battle.connection.resetRequest("Request");
                        battle.connection.requestPoints();
                        battle.connection.delayRequests(1.5F, true);
                    }
                    battle.scheduler.setTrigger(2, 0.0F);
                    battle.showLoading(true);
                    return;
                }
                battle.showLoading(false);
                // A successful points answer falls through to stop the connection at the end.
                battle.pointsSubmitted = true;
            } else {
                // "_ONGOING" answers are interim updates. They return without stopping the
                // connection, and only "opponentchallenged" and "accept" change the status text.
                if (string.contains("_ONGOING")) {
                    if (string.contains("_response")) {
                        String arenaStatus = battle.connection.arenaResult;
                        TextView stateText;
                        String text;
                        if (String.valueOf(arenaStatus).equals("opponentchallenged")) {
                            stateText = (TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state);
                            text = "Opponent found and challenged, waiting for response...";
                        } else {
                            if (!String.valueOf(arenaStatus).equals("accept")) {
                                return;
                            }
                            stateText = (TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state);
                            text = "Opponent accepted! Loading battle...";
                        }
                        stateText.setText(text);
                    }
                    return;
                }
                if (string.contains("FAIL")) {
                    battle.showLoading(false);
                    if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries < 5) {
                        battle.connection.resetRequest("Request");
                        battle.connection.addArena(battle.searchWidth, battle.searchMode, battle.challengeAttempt, "");
                        battle.connection.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                        battle.scheduler.setTrigger(2, 0.0F);
                        battle.showLoading(true);
                        return;
                    }
                    if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries >= 5) {
                        battle.connection.setPending(false);
                        battle.onPause();
                        AppRestarter.restartApp(battle);
                        return;
                    }
                    if (string.contains("FAIL_client")) {
                        battle.connection.resetRequest("Request");
                        battle.connection.addArena(battle.searchWidth, battle.searchMode, battle.challengeAttempt, "");
                        battle.connection.delayRequests(1.5F, true);
                        battle.scheduler.setTrigger(2, 0.0F);
                        battle.showLoading(true);
                        return;
                    }
                    // "FAIL_server" falls through to stop the connection. Other failures return
                    // with it still running.
                    if (!string.contains("FAIL_server")) {
                        return;
                    }
                } else {
                    battle.showLoading(false);
                    String arenaStatus = battle.connection.arenaResult;
                    View button;
                    if (String.valueOf(arenaStatus).equals("nonefound")) {
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).clearAnimation();
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(8);
                        // The allowed difference doubles with each width step: searchWidth 1 gives
                        // 10%, 2 gives 20% and 3 gives 40%.
                        int difference = (int) Math.pow(2.0, battle.searchWidth) * 5;
                        ((TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state))
                                .setText("No appropriate opponents found, widen your search to allow a difference of "
                                + difference + "% ?");
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain)
                                .setVisibility(0);
                        button = battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_widensearch);
                        button.setVisibility(0);
                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back).setVisibility(0);
                    } else {
                        TextView stateText;
                        String text;
                        if (String.valueOf(arenaStatus).equals("decline")) {
                            battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).clearAnimation();
                            battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(8);
                            stateText = (TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state);
                            text = "Opponent declined challenge, search for new opponent?";
                            stateText.setText(text);
                            button = battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain);
                            button.setVisibility(0);
                            battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back)
                                    .setVisibility(0);
                        } else if (!String.valueOf(arenaStatus).equals("timeout")) {
                            TextView messageText;
                            String messageString;
                            if (!String.valueOf(arenaStatus).equals("notenoughpoints")) {
                                ServerConnection searchConnection;
                                float searchDelay;
                                if (String.valueOf(arenaStatus).equals("opponentchallenged")) {
                                    // Each "opponentchallenged" answer counts one more challenge
                                    // attempt before searching again after 2.5. "waitforresponse"
                                    // searches again after 1.0 with the same count.
                                    battle.challengeAttempt++;
                                    battle.connection.resetRequest("Request");
                                    battle.connection.addArena(battle.searchWidth, battle.searchMode, battle.challengeAttempt, "");
                                    searchConnection = battle.connection;
                                    searchDelay = 2.5F;
                                    searchConnection.delayRequests(searchDelay, true);
                                } else if (!String.valueOf(arenaStatus).equals("waitforresponse")) {
                                    // Only "ERROR" and "accept" are handled here. Any other status
                                    // changes no views and stops the connection at the end.
                                    if (String.valueOf(arenaStatus).equals("ERROR")) {
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon)
                                                .clearAnimation();
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon)
                                                .setVisibility(8);
                                        messageText = (TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state);
                                        messageString = "Some error occured, try again in a few minutes...";
                                        messageText.setText(messageString);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back)
                                                .setVisibility(0);
                                    } else if (String.valueOf(arenaStatus).equals("accept")) {
                                        // This setup repeats the "ok" branch of the battle
                                        // download, so keep both in step.
                                        battle.battleTable = battle.connection.battleInfo;
                                        battle.opponentInfo = battle.connection.mood;
                                        battle.skillTable = battle.connection.fighterLists;
                                        battle.statTable = battle.connection.opponentLists;
                                        if (battle.skillTable == null) {
                                            battle.skillTable = new HashMap<>();
                                        }
                                        if (battle.statTable == null) {
                                            battle.statTable = new HashMap<>();
                                        }
                                        battle.battleView.playerHealth = battle.connection.stats[0];
                                        battle.battleView.hp = battle.battleView.playerHealth;
                                        battle.battleView.playerMana = battle.connection.stats[1];
                                        battle.battleView.playerManaNext = battle.battleView.playerMana;
                                        battle.battleView.opponentHealth = battle.connection.stats[2];
                                        battle.battleView.opponentHpShown = battle.connection.stats[2];
                                        battle.battleView.opponentMana = battle.connection.stats[3];
                                        battle.battleView.opponentManaShown = battle.connection.stats[3];
                                        battle.battleStart = battle.connection.startDate;
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_opponent)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_insertedopponent)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_challenge)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_widensearch)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_title)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_tips)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon)
                                                .clearAnimation();
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon)
                                                .setVisibility(8);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back)
                                                .setOnTouchListener(null);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_challenge)
                                                .setOnTouchListener(null);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain)
                                                .setOnTouchListener(null);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_widensearch)
                                                .setOnTouchListener(null);
                                        battle.findViewById(com.melvirex.dragonoverseer.full.R.id.BattleCustomView)
                                                .setVisibility(0);
                                        battle.startBattle();
                                    }
                                } else {
                                    battle.connection.resetRequest("Request");
                                    battle.connection.addArena(battle.searchWidth, battle.searchMode, battle.challengeAttempt, "");
                                    searchConnection = battle.connection;
                                    searchDelay = 1.0F;
                                    searchConnection.delayRequests(searchDelay, true);
                                }
                            } else {
                                battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).clearAnimation();
                                battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(8);
                                messageText = (TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state);
                                messageString = "You have not enough battle points.";
                                messageText.setText(messageString);
                                battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back)
                                        .setVisibility(0);
                            }
                        } else {
                            battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).clearAnimation();
                            battle.findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(8);
                            stateText = (TextView) battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_state);
                            text = "No response by opponent, search for new opponent?";
                            stateText.setText(text);
                            button = battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_tryagain);
                            button.setVisibility(0);
                            battle.findViewById(com.melvirex.dragonoverseer.full.R.id.battle_button_back)
                                    .setVisibility(0);
                        }
                    }
                }
            }
            // This stops the connection for every branch that did not return earlier.
            battle.connection.setPending(false);
        }
    }
}
