package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

/**
 * Battle screen activity. The handlers below reach it only through a WeakReference, so messages
 * still queued do not keep it reachable, and they change its fields directly.
 */
public class Battle extends Activity {
    BattleResources battleResources;
    BitmapFactory.Options bitmapOptions;
    SoundPlayer soundPlayer;
    int baseId;
    int actionPanelId;
    int overlayId;
    int targetPanelId;
    int loadingIndicatorId;
    int selectionId;
    Date startDate;
    boolean backgroundReady;
    RaceEngine backgroundScroller;
    ActivityScheduler triggerScheduler;
    ServerConnection connection;
    ServerConnection statusMonitor;
    boolean initialized;
    Boolean paused = false;
    boolean statusRetryPending = false;
    boolean inputLocked = false;
    boolean musicOn = false;
    boolean vibrationOn = false;
    boolean tutorialShown = false;
    boolean conceded = false;
    boolean battleOver = false;
    boolean skillMenuOpen = false;
    boolean itemMenuOpen = false;
    boolean targetMenuOpen = false;
    boolean logOpen = false;
    boolean dialogOpen = false;
    boolean onlineMode = true;
    boolean requestSent = false;
    boolean rewardsReady = false;
    /**
     * Volatile, so a write made on one thread is seen on others. ControlHandler sets it back to
     * true on trigger 5.
     */
    volatile boolean ready = true;
    boolean closing = false;
    int resultStage = 1;
    String battleResult = "";
    String rewardType = "";
    int retryCount = 0;
    int roundNumber = 1;
    String sessionTag = "";
    String opponentLabel = "";
    Skill selectedSkill = new Skill(this, "1101");
    Skill previousSkill = new Skill(this, "1101");
    String statusText = "";
    String battleType = "";
    int selectedSlot = 0;
    HashMap<String, String[]> skillTable = new HashMap<>();
    Skill[] playerSkills = new Skill[22];
    Skill[] opponentSkills = new Skill[22];
    int[] uiIds = new int[20];
    int[] fighterIds;
    int[] fighterLayers;
    BattleCustomView view;
    View[] backgroundViews;

    // Handles battle events: health/mana updates, turn finalization, animations and the turn timer.
    private static class BattleEventHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public BattleEventHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            Bundle data = message.getData();
            String trigger = data.getString("trigger");
            float modifier = data.getFloat("modifier");
            String logEntryNr = data.getString("logEntryNr");
            // Whole seconds, truncated. For example, 5999 ms gives 5, and anything under 1000 ms
            // gives 0, which counts as time up below.
            int secondsLeft = battle.view.timeLeftMs / 1000;
            // Every branch leaves this block with break handled, so the timer display and the
            // end-of-battle checks after it run on every message, whatever the trigger.
            handled: {
                if (trigger != null) {
                    if (trigger.contains("_UPDATEHEALTH")) {
                        battle.view.playerHealth += modifier;
                        battle.updateHealthBar();
                    } else if (trigger.contains("_UPDATEMANA")) {
                        battle.view.playerMana += modifier;
                        battle.updateManaBar();
                    } else {
                        AnimatedSprite panel;
                        if (trigger.contains("_FINALIZETURN")) {
                            // The log counter is kept as a decimal string and used as the
                            // logEntries key. For example, "4" becomes "5", and the turn header is
                            // stored under "5".
                            battle.view.logCount = String.valueOf(Integer.valueOf(battle.view.logCount).intValue() + 1);
                            battle.view.logMessages.put(String.valueOf(battle.view.logCount), "Turn " + battle.view.turn + ":");
                            battle.view.addLogMessage(battle.view.logCount);
                            // Turn-based battles ("_TURN:" in battleType) do not advance locally.
                            // They wait for the opponent and never submit from here.
                            if (!battle.battleType.contains("_TURN:")) {
                                battle.advanceTurn();
                            }
                            if (battle.battleType.contains("_TURN:")) {
                                battle.waitForOpponent();
                                break handled;
                            }
                            // This path submits only once the clock has run out, no request has
                            // been sent and the battle is still on. Otherwise the player keeps
                            // choosing.
                            if (secondsLeft > 0 || battle.requestSent || battle.battleOver) {
                                break handled;
                            }
                            battle.view.sprites[battle.actionPanelId].setDrawEnabled(false);
                            panel = battle.view.sprites[battle.targetPanelId];
                        } else {
                            if (!trigger.contains("_FINALIZECHOOSESKILL")) {
                                if (trigger.contains("_DURATIONVISUALS")) {
                                    battle.view.updateDurationVisuals();
                                    break handled;
                                }
                                if (trigger.contains("_UPDATELOG")) {
                                    battle.view.addLogMessage(logEntryNr);
                                    break handled;
                                }
                                if (trigger.contains("_ANIMATION_HURT")) {
                                    AnimatedSprite[] sprites = battle.view.sprites;
                                    int[] fighterIds = battle.fighterIds;
                                    // Hurt and death use modifier as the fighter index itself.
                                    // Projectile, freeze and spell use the other fighter,
                                    // |modifier - 1|, so 0 maps to 1 and 1 maps to 0.
                                    int side = (int) modifier;
                                    int frame = sprites[fighterIds[side]].getCurrentFrame();
                                    // A frame of -1 or less sets no flags. Flags come in pairs
                                    // (0/1 with 2/3 here), and the odd one of each pair is set
                                    // only when fighterLayers for that side is positive.
                                    if (frame > -1) {
                                        battle.view.sprites[battle.fighterIds[side]].setFrameFlag(0, -1, frame, true);
                                        if (battle.fighterLayers[side] > 0) {
                                            battle.view.sprites[battle.fighterIds[side]].setFrameFlag(1, -1, frame, true);
                                        }
                                        battle.view.sprites[battle.fighterIds[side]].setFrameFlag(2, -1, frame, true);
                                        if (battle.fighterLayers[side] > 0) {
                                            battle.view.sprites[battle.fighterIds[side]].setFrameFlag(3, -1, frame, true);
                                        }
                                    }
                                    break handled;
                                }
                                if (trigger.contains("_ANIMATION_PROJECTILE")) {
                                    // Index of the fighter opposite the side given in modifier.
                                    int attacker = Math.abs((int) modifier - 1);
                                    int frame = battle.view.sprites[battle.fighterIds[attacker]].getCurrentFrame();
                                    if (frame > -1) {
                                        battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(0, -1, frame, true);
                                        if (battle.fighterLayers[attacker] > 0) {
                                            battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(1, -1, frame, true);
                                        }
                                        battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(4, -1, frame, true);
                                        if (battle.fighterLayers[attacker] > 0) {
                                            battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(5, -1, frame, true);
                                        }
                                    }
                                    break handled;
                                }
                                AnimatedSprite animated;
                                int animation;
                                if (trigger.contains("_ANIMATION_FREEZE_PROJECTILE")) {
                                    int attacker = Math.abs((int) modifier - 1);
                                    int frame = battle.view.sprites[battle.fighterIds[attacker]].getCurrentFrame();
                                    if (frame <= -1) {
                                        break handled;
                                    }
                                    battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(0, -1, frame, true);
                                    if (battle.fighterLayers[attacker] > 0) {
                                        battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(1, -1, frame, true);
                                    }
                                    battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(4, -1, frame, true);
                                    if (battle.fighterLayers[attacker] > 0) {
                                        battle.view.sprites[battle.fighterIds[attacker]].setFrameFlag(5, -1, frame, true);
                                    }
                                    animated = battle.view.sprites[battle.fighterIds[attacker]];
                                    // Animation 17 starts after the flags. When there is no
                                    // current frame, both the flags and the animation are skipped.
                                    animation = 17;
                                } else {
                                    if (trigger.contains("_ANIMATION_UNFREEZE")) {
                                        int value = (int) modifier;
                                        // A value above 1 unfreezes both fighters
                                        int both = value > 1 ? 1 : 0;
                                        // Value 0 resets fighter 1 and value 1 resets fighter 0.
                                        // Value 2 resets fighter 1 and then fighter 0. Defeated
                                        // fighters are left as they are.
                                        int first = Math.abs(value - 1);
                                        if (!battle.view.deathFlags[first]) {
                                            battle.view.sprites[battle.fighterIds[first]].resetAnimation();
                                        }
                                        if (both != 0) {
                                            int second = Math.abs(first - 1);
                                            if (!battle.view.deathFlags[second]) {
                                                battle.view.sprites[battle.fighterIds[second]].resetAnimation();
                                            }
                                        }
                                        break handled;
                                    }
                                    if (trigger.contains("_ANIMATION_SPELL")) {
                                        int caster = Math.abs((int) modifier - 1);
                                        int frame = battle.view.sprites[battle.fighterIds[caster]].getCurrentFrame();
                                        if (frame > -1) {
                                            battle.view.sprites[battle.fighterIds[caster]].setFrameFlag(0, -1, frame, true);
                                            if (battle.fighterLayers[caster] > 0) {
                                                battle.view.sprites[battle.fighterIds[caster]].setFrameFlag(1, -1, frame, true);
                                            }
                                            battle.view.sprites[battle.fighterIds[caster]].setFrameFlag(6, -1, frame, true);
                                            if (battle.fighterLayers[caster] > 0) {
                                                battle.view.sprites[battle.fighterIds[caster]].setFrameFlag(7, -1, frame, true);
                                            }
                                        }
                                        break handled;
                                    }
                                    // "_FROZEN" is tested only after every animation trigger has
                                    // failed to match. Any other trigger goes straight to the
                                    // timer update.
                                    if (!trigger.contains("_ANIMATION_DEATH")) {
                                        if (trigger.contains("_FROZEN")) {
                                            battle.view.showFrozenState();
                                        }
                                        break handled;
                                    }
                                    AnimatedSprite[] sprites = battle.view.sprites;
                                    int[] fighterIds = battle.fighterIds;
                                    int side = (int) modifier;
                                    int frame = sprites[fighterIds[side]].getCurrentFrame();
                                    if (frame <= -1) {
                                        break handled;
                                    }
                                    battle.view.sprites[battle.fighterIds[side]].setFrameFlag(0, -1, frame, true);
                                    if (battle.fighterLayers[side] > 0) {
                                        battle.view.sprites[battle.fighterIds[side]].setFrameFlag(1, -1, frame, true);
                                    }
                                    battle.view.sprites[battle.fighterIds[side]].setFrameFlag(8, -1, frame, true);
                                    if (battle.fighterLayers[side] > 0) {
                                        battle.view.sprites[battle.fighterIds[side]].setFrameFlag(9, -1, frame, true);
                                    }
                                    // Fighter 1 gets animation 1 on death, and fighter 0 gets 21.
                                    if (side == 1) {
                                        battle.view.sprites[battle.fighterIds[side]].setAnimation(1);
                                        break handled;
                                    }
                                    animated = battle.view.sprites[battle.fighterIds[side]];
                                    animation = 21;
                                }
                                animated.setAnimation(animation);
                                break handled;
                            }
                            // Same log bookkeeping as for "_FINALIZETURN", but choosing a skill
                            // submits regardless of the clock. It also locks input and disables
                            // the controls first.
                            battle.view.logCount = String.valueOf(Integer.valueOf(battle.view.logCount).intValue() + 1);
                            battle.view.logMessages.put(String.valueOf(battle.view.logCount), "Turn " + battle.view.turn + ":");
                            battle.view.addLogMessage(battle.view.logCount);
                            if (!battle.battleType.contains("_TURN:")) {
                                battle.advanceTurn();
                            }
                            if (battle.battleType.contains("_TURN:")) {
                                battle.waitForOpponent();
                                break handled;
                            }
                            if (battle.requestSent || battle.battleOver) {
                                break handled;
                            }
                            battle.inputLocked = true;
                            battle.setControlsEnabled(false);
                            battle.view.sprites[battle.actionPanelId].setDrawEnabled(false);
                            panel = battle.view.sprites[battle.targetPanelId];
                        }
                        // Both submit paths arrive here with the panel to hide. manaCost is a
                        // string parsed as a float and taken from both the real and the displayed
                        // mana; for example, 100 with cost "12.5" leaves 87.5.
                        panel.setDrawEnabled(false);
                        // Pay the skill's mana cost and submit the turn
                        battle.view.playerMana -= Float.valueOf(battle.selectedSkill.manaCost);
                        battle.view.playerManaNext -= Float.valueOf(battle.selectedSkill.manaCost);
                        battle.updateManaBar();
                        battle.updateManaLabel();
                        battle.view.requestedTurn = battle.view.turn;
                        battle.view.requestedSkillId = String.valueOf(battle.selectedSkill.skillId);
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.skillId, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.sessionTag);
                        battle.connection.queueRequest();
                        // Trigger 2 is the one ControlHandler answers by showing the loading
                        // indicator once the delay passes. NetworkHandler cancels it when a reply
                        // arrives.
                        battle.triggerScheduler.setTrigger(2, StartScreen.requestDelay);
                        // Every submit path checks this flag, so a turn is sent at most once while
                        // it stays set.
                        battle.requestSent = true;
                    }
                }
            }
            AnimatedSprite timer;
            String text;
            int color;
            // Above 1000 seconds the clock is treated as unlimited and shows the infinity sign.
            if (secondsLeft > 1000) {
                timer = battle.view.sprites[battle.uiIds[4]];
                text = String.valueOf('\u221e');
                color = -1;
            } else if (secondsLeft <= 10) {
                // 6 to 10 seconds use one warning colour and 0 to 5 another. -1 is opaque white in
                // ARGB.
                if (secondsLeft > 5) {
                    timer = battle.view.sprites[battle.uiIds[4]];
                    text = String.valueOf(secondsLeft);
                    color = -1989857;
                } else {
                    if (secondsLeft > 0) {
                        timer = battle.view.sprites[battle.uiIds[4]];
                        text = String.valueOf(secondsLeft);
                    } else {
                        // Time is up: lock input and submit the current choice
                        if (Integer.valueOf(battle.view.sprites[battle.uiIds[4]].textLines[0][0]).intValue() > 0 && !battle.battleOver) {
                            battle.inputLocked = true;
                            battle.setControlsEnabled(false);
                            battle.view.sprites[battle.actionPanelId].setDrawEnabled(false);
                            battle.view.sprites[battle.targetPanelId].setDrawEnabled(false);
                            // Offline battles only lock the controls here. The mana cost is paid
                            // and the turn is sent only online, and only when no request has been
                            // sent yet.
                            if (battle.onlineMode && !battle.requestSent) {
                                battle.view.playerMana -= Float.valueOf(battle.selectedSkill.manaCost);
                                battle.view.playerManaNext -= Float.valueOf(battle.selectedSkill.manaCost);
                                battle.updateManaBar();
                                battle.updateManaLabel();
                                battle.view.requestedTurn = battle.view.turn;
                                battle.view.requestedSkillId = String.valueOf(battle.selectedSkill.skillId);
                                battle.connection.resetRequest("Request");
                                battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.skillId, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.sessionTag);
                                battle.connection.queueRequest();
                                battle.triggerScheduler.setTrigger(2, StartScreen.requestDelay);
                                battle.requestSent = true;
                            }
                        }
                        // The check above reads the text left by the previous tick, which is set
                        // to "0" here. So the timeout submission runs only on the first tick that
                        // reaches zero.
                        timer = battle.view.sprites[battle.uiIds[4]];
                        text = "0";
                    }
                    color = -2023649;
                }
            } else {
                timer = battle.view.sprites[battle.uiIds[4]];
                text = String.valueOf(secondsLeft);
                color = -1;
            }
            timer.setText(0, text, color, 48, StartScreen.fontSemibold, 0.4F, 1.4F, 0.035F);
            // Results wait until the battle is over and both the intro and the layout are done.
            // Stage 1 shows the outcome once and moves to stage 2, which shows the rewards once
            // rewardsReady is set.
            if (battle.battleOver && battle.view.effectsDone && battle.view.opponentTurnEnded) {
                if (Integer.valueOf(battle.resultStage).equals(1)) {
                    SoundPlayer player;
                    int sound;
                    // battleResult is tested for "player", then "opponent", then "draw", and
                    // variants 0, 1 and 2 of the result banner follow that order.
                    if (battle.battleResult.contains("player")) {
                        battle.view.sprites[battle.uiIds[5]].showVariant(0);
                        player = battle.soundPlayer;
                        sound = battle.soundPlayer.victorySound;
                        player.play(sound, 0.7F);
                    } else if (!battle.battleResult.contains("opponent")) {
                        if (battle.battleResult.contains("draw")) {
                            battle.view.sprites[battle.uiIds[5]].showVariant(2);
                        }
                    } else {
                        battle.view.sprites[battle.uiIds[5]].showVariant(1);
                        player = battle.soundPlayer;
                        sound = battle.soundPlayer.defeatSound;
                        player.play(sound, 0.7F);
                    }
                    battle.view.sprites[battle.uiIds[5]].setDrawEnabled(true);
                    // Triggers 3 and 4 would enable the controls again, so they are cancelled
                    // before the controls are disabled.
                    battle.triggerScheduler.clearTrigger(3);
                    battle.triggerScheduler.clearTrigger(4);
                    battle.setControlsEnabled(false);
                    if (!battle.battleResult.contains("draw")) {
                        battle.view.finishOffline();
                    }
                    // Nothing advances stage 2, so while rewardsReady is true the reward banners
                    // are shown again on every message.
                    battle.resultStage++;
                } else if (Integer.valueOf(battle.resultStage).equals(2) && battle.rewardsReady) {
                    AnimatedSprite banner;
                    if (battle.battleResult.contains("player")) {
                        if (battle.rewardType.contains("levelup")) {
                            battle.view.sprites[battle.uiIds[7]].showVariant(0);
                        } else if (!battle.rewardType.contains("expgained")) {
                            if (battle.rewardType.contains("skilllearned")) {
                                battle.view.sprites[battle.uiIds[7]].showVariant(3);
                            }
                        } else {
                            banner = battle.view.sprites[battle.uiIds[7]];
                            banner.showVariant(2);
                        }
                    } else if (battle.battleResult.contains("opponent")) {
                        battle.view.sprites[battle.uiIds[7]].showVariant(1);
                    } else if (battle.battleResult.contains("draw")) {
                        // A draw shows variant 2 of the result banner again instead of a reward
                        // banner, and uiIds[7] stays hidden below.
                        banner = battle.view.sprites[battle.uiIds[5]];
                        banner.showVariant(2);
                    }
                    battle.view.sprites[battle.uiIds[6]].setDrawEnabled(true);
                    if (!battle.battleResult.contains("draw")) {
                        battle.view.sprites[battle.uiIds[7]].setDrawEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Runs the scheduled control triggers. 0 begins a turn, 1 finishes it, 2 shows the loading
     * indicator, 3 unlocks input and enables the controls, 4 only enables them, and 5 sets ready.
     * Other values are ignored.
     */
    private static class ControlHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public ControlHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            // getInt returns 0 when the key is missing, so a message without "trigger" begins a
            // turn.
            int trigger = message.getData().getInt("trigger");
            if (Integer.valueOf(trigger).intValue() == 0) {
                battle.beginTurn();
            } else if (Integer.valueOf(trigger).intValue() == 1) {
                battle.finishTurn();
            } else if (Integer.valueOf(trigger).intValue() == 2) {
                if (battle.view != null && battle.view.sprites[battle.loadingIndicatorId] != null) {
                    battle.view.sprites[battle.loadingIndicatorId].setDrawEnabled(true);
                }
            } else {
                if (Integer.valueOf(trigger).intValue() == 3) {
                    battle.inputLocked = false;
                } else if (Integer.valueOf(trigger).intValue() != 4) {
                    if (Integer.valueOf(trigger).intValue() == 5) {
                        battle.ready = true;
                    }
                    return;
                }
                battle.setControlsEnabled(true);
            }
        }
    }

    // Moves the two background views and wraps each one behind the other once it leaves the screen.
    private static class BackgroundScrollHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public BackgroundScrollHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            Bundle data = message.getData();
            // Positions come in tenths of a pixel, so 1234 puts the view at 123.4.
            int[] positionsX = data.getIntArray("CurrentViewPosX");
            int[] positionsY = data.getIntArray("CurrentViewPosY");
            for (int i = 0; i < 2; i++) {
                if (battle.backgroundViews[i] != null) {
                    battle.backgroundViews[i].setX(positionsX[i] / 10.0F);
                    battle.backgroundViews[i].setY(positionsY[i] / 10.0F);
                    if (i == 1) {
                        // Once view 1 has moved its full width off to the left, it is placed after
                        // view 0, overlapping it by 5 pixels. For example, view 0 at 800 wide and
                        // x -300 gives 800 - 300 - 5 = 495. The scroller gets the new position so
                        // later messages continue from there.
                        if (positionsX[1] / 10.0F < battle.backgroundViews[1].getWidth() * -1) {
                            float wrappedX = battle.backgroundViews[0].getWidth() + positionsX[0] / 10.0F - 5.0F;
                            battle.backgroundViews[1].setX(wrappedX);
                            battle.backgroundScroller.setPosition(1, wrappedX, 0.0F);
                        }
                    } else if (i == 0 && positionsX[0] / 10.0F < battle.backgroundViews[0].getWidth() * -1) {
                        float wrappedX = battle.backgroundViews[1].getWidth() + positionsX[1] / 10.0F - 5.0F;
                        battle.backgroundViews[0].setX(wrappedX);
                        battle.backgroundScroller.setPosition(0, wrappedX, 0.0F);
                    }
                }
            }
        }
    }

    // Handles the responses of the status monitor and concede requests, retrying on failures.
    private static class NetworkHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public NetworkHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            String trigger = message.getData().getString("trigger");
            // Every reply hides the loading indicator and cancels pending trigger 2, so a delayed
            // indicator cannot appear after the answer.
            battle.showLoading(false);
            if (battle.triggerScheduler != null) {
                battle.triggerScheduler.clearTrigger(2);
            }
            if (battle.view != null && battle.view.sprites[battle.loadingIndicatorId] != null) {
                battle.view.sprites[battle.loadingIndicatorId].setDrawEnabled(false);
            }
            Log.v("Trigger:", trigger);
            if (trigger.contains("_statusmonitor")) {
                // A pending retry turns this status reply into a concede update, and the reply
                // itself is not read.
                if (battle.statusRetryPending) {
                    battle.statusRetryPending = false;
                    battle.statusMonitor.setPending(false);
                    battle.statusMonitor.resetRequest("Request");
                    battle.statusMonitor.prepareConcedeUpdate();
                    battle.statusMonitor.queueRequest();
                    battle.triggerScheduler.setTrigger(2, 0.0F);
                    return;
                }
                if (!trigger.contains("FAIL")) {
                    battle.showLoading(false);
                    String response = battle.statusMonitor.statusMonitorResult;
                    // "timeout" and "ERROR" poll again after 1.5 seconds, while "concede" means
                    // the opponent gave up.
                    if (!String.valueOf(response).equals("timeout") && !String.valueOf(response).equals("ERROR")) {
                        if (String.valueOf(response).equals("concede")) {
                            Log.v("opponent conceded:", String.valueOf(response));
                            battle.inputLocked = true;
                            // The opponent's concession is submitted as this player's turn with
                            // the first player skill. Offline, the view finishes the battle
                            // instead.
                            battle.selectedSkill = battle.playerSkills[0];
                            battle.prepareConcedeResult();
                            if (battle.onlineMode) {
                                if (!battle.requestSent) {
                                    battle.connection.resetRequest("Request");
                                    battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.skillId, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.sessionTag);
                                    battle.connection.queueRequest();
                                    battle.triggerScheduler.setTrigger(2, StartScreen.requestDelay);
                                    battle.requestSent = true;
                                }
                            } else {
                                battle.view.finishOffline();
                            }
                        }
                    } else {
                        battle.statusMonitor.resetRequest("Request");
                        battle.statusMonitor.prepareStatusCheck();
                        battle.statusMonitor.delayRequests(1.5F, true);
                    }
                } else {
                    battle.showLoading(false);
                    // Authentication failures retry while the status monitor has made fewer than 5
                    // attempts. The delay grows with connection.requestRetries; for example, 3 gives
                    // 3 * 0.45 + 0.2 = 1.55 seconds. From 5 attempts on, the monitor stops, the
                    // activity pauses and the login redirect opens.
                    if (String.valueOf(battle.statusMonitor.authResult).equals("AUTHENTICATION_FAILED") && battle.statusMonitor.requestRetries < 5) {
                        battle.statusMonitor.resetRequest("Request");
                        battle.statusMonitor.prepareStatusCheck();
                        battle.statusMonitor.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                        battle.triggerScheduler.setTrigger(2, 0.0F);
                        return;
                    }
                    if (String.valueOf(battle.statusMonitor.authResult).equals("AUTHENTICATION_FAILED") && battle.statusMonitor.requestRetries >= 5) {
                        battle.statusMonitor.setPending(false);
                        battle.onPause();
                        AppRestarter.restartApp(battle);
                        return;
                    }
                    // Client and server failures retry every 1.5 seconds with no attempt limit.
                    // Any other failure stops the monitor below.
                    if (trigger.contains("FAIL_client") || trigger.contains("FAIL_server")) {
                        battle.statusMonitor.resetRequest("Request");
                        battle.statusMonitor.prepareStatusCheck();
                        battle.statusMonitor.delayRequests(1.5F, true);
                        battle.triggerScheduler.setTrigger(2, 0.0F);
                        return;
                    }
                }
            } else {
                // Triggers other than the status monitor and the concede update return without
                // stopping the monitor.
                if (!trigger.contains("_updateconcede")) {
                    return;
                }
                if (!trigger.contains("FAIL")) {
                    // The local concession is marked first. A turn is submitted with the first
                    // player skill only if the connection has not completed.
                    battle.conceded = true;
                    if (!battle.connection.downloadDone) {
                        battle.selectedSkill = battle.playerSkills[0];
                        battle.prepareConcedeResult();
                        if (battle.onlineMode) {
                            if (!battle.requestSent) {
                                battle.connection.resetRequest("Request");
                                battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.skillId, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.sessionTag);
                                battle.connection.queueRequest();
                                battle.triggerScheduler.setTrigger(2, StartScreen.requestDelay);
                                battle.requestSent = true;
                            }
                        } else {
                            battle.view.finishOffline();
                        }
                        battle.inputLocked = true;
                    }
                    battle.statusMonitor.setPending(false);
                    battle.showLoading(false);
                    return;
                }
                // Same retry rules as the status check above, but the concede update is resent.
                if (String.valueOf(battle.statusMonitor.authResult).equals("AUTHENTICATION_FAILED") && battle.statusMonitor.requestRetries < 5) {
                    battle.statusMonitor.resetRequest("Request");
                    battle.statusMonitor.prepareConcedeUpdate();
                    battle.statusMonitor.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                    battle.triggerScheduler.setTrigger(2, 0.0F);
                    return;
                }
                if (String.valueOf(battle.statusMonitor.authResult).equals("AUTHENTICATION_FAILED") && battle.statusMonitor.requestRetries >= 5) {
                    battle.showLoading(false);
                    battle.statusMonitor.setPending(false);
                    battle.onPause();
                    AppRestarter.restartApp(battle);
                    return;
                }
                if (trigger.contains("FAIL_client") || trigger.contains("FAIL_server")) {
                    battle.statusMonitor.resetRequest("Request");
                    battle.statusMonitor.prepareConcedeUpdate();
                    battle.statusMonitor.delayRequests(1.5F, true);
                    battle.triggerScheduler.setTrigger(2, 0.0F);
                    return;
                }
                battle.showLoading(false);
            }
            battle.statusMonitor.setPending(false);
        }
    }

    /**
     * It does not override handleMessage, so plain messages sent to it do nothing.
     */
    private static class IdleHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public IdleHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }
    }
}
