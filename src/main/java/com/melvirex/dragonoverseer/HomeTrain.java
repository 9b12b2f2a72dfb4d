/*
 * Runs the training home screen: a sprite-drawing custom view with a pop-up for incoming battle
 * challenges, a spend-points counter with an upgrade panel for buying a higher limit, and buttons
 * that start physique training or leave. Two ServerConnection clients work in the background, one
 * for purchase reports and one that polls for battle challenges and replies. Their results come
 * back as messages to static Handler subclasses, which edit the activity's sprites and queue the
 * next request. The RaceEngine sends view-sync messages that move or resize views. Heavy setup
 * waits for onWindowFocusChanged after onResume. Each way out of the screen halts the threads,
 * waits a bounded time, then suspends them before starting a child screen or finishing.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.Gson;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;
import com.melvirex.dragonoverseer.billing.BillingHelper;
import com.melvirex.dragonoverseer.billing.PurchaseInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * The BillingListener callbacks let BillingHelper hand a completed purchase to onProductPurchased,
 * which stores it and reports it through purchaseClient.
 */
public class HomeTrain extends Activity implements BillingHelper.BillingListener {
    /**
     * Created and started in onWindowFocusChanged and set to null by releaseResources; it reports
     * view updates through viewSyncHandler.
     */
    public RaceEngine trainer;
    /**
     * Maps an effect key to a float array whose index 1 is used as a remaining-use count. It is
     * loaded from the "activeeffects" JSON preference in onWindowFocusChanged, and
     * startPhysiqueTraining decrements it and writes it back.
     */
    HashMap<String,float[]> activeEffects = new HashMap<>();
    /**
     * Reports purchase results to purchaseHandler; built in onWindowFocusChanged and null until
     * then, so the lifecycle methods null-check it.
     */
    ServerConnection purchaseClient;
    /**
     * Polls for challenges and sends accept/decline replies; its results go to pvpHandler.
     */
    ServerConnection battleClient;
    BillingHelper billing;
    Activity activity;
    /**
     * Static, so it survives recreation of the activity; onConfigurationChanged updates it and
     * onCreate reads it to decide whether to rerun AppInitializer.
     */
    static boolean isLandscape = true;
    /**
     * Each handler holds the activity only through a WeakReference, so queued messages do not keep
     * a finished activity reachable.
     */
    private final PurchaseHandler purchaseHandler = new PurchaseHandler(this);
    private final ViewSyncHandler viewSyncHandler = new ViewSyncHandler(this);
    private final PvpHandler pvpHandler = new PvpHandler(this);
    private final TimerHandler timerHandler = new TimerHandler(this);
    /**
     * viewsReady turns true once onWindowFocusChanged has built everything; resumed is true only
     * between the end of onResume and the next pause or exit, and both must be true for touches to
     * be handled.
     */
    boolean viewsReady = false, resumed = false;
    /**
     * When set, onResume does nothing beyond the superclass call; onActivityResult sets it before
     * chaining into another screen so the resume that follows does not restart threads that are
     * being torn down.
     */
    volatile boolean suppressResume = false;
    /**
     * tapPending is cleared once a touch-up has been consumed by the spend panel or the challenge
     * pop-up, which stops the button handling from running for that tap. The three locks gate the
     * matching touch actions and are set together by setInputLocked while a server request is in
     * flight.
     */
    boolean tapPending = true, downLocked = false, upLocked = false, moveLocked = false;
    /**
     * Raw screen coordinates of the last touch-down, compared against the touch-up position to
     * tell a tap from a drag.
     */
    float touchDownX = 0, touchDownY = 0, touchX = 0, touchY = 0;
    /**
     * Milliseconds truncated to int. Subtracting two truncated values still gives the true gap for
     * any gap under about 24 days, because the difference wraps modulo 2^32.
     */
    int touchDownTime, touchUpTime;
    SoundPlayer soundPlayer;
    ColorMatrixColorFilter closeButtonFilter;
    /**
     * setupGui fills guiViewIds with sprite indices 3 to 12 and spendPanelId[0] with 13.
     * guiViewIds[0] is the challenge pop-up, [1] the stake counter text and [2] the countdown
     * text.
     */
    int[] guiViewIds = new int[10], spendPanelId = new int[1];
    /**
     * One set of eight frame-piece sprite indices, 14 to 21. By their bitmaps, they run clockwise
     * from the upper-left corner: 0 upper-left, 1 top edge, 2 upper-right, 3 right edge, 4
     * lower-right, 5 bottom edge, 6 lower-left, 7 left edge.
     */
    int[][] silverFrameIds=new int[1][8];
    int dragonZ;
    FullCustomView gameView=null;
    /**
     * Points the player chooses to spend on the next session. It is kept between 0 and the limit
     * computed in adjustSpendPoints, and launchTrainScreen passes it on as the "ActionPoints"
     * extra.
     */
    int spendPoints=1;
    /**
     * Replaced by the trainer's arrays in onWindowFocusChanged; entries are index-aligned with
     * syncedViews, kind 1 meaning move and kind 2 meaning resize.
     */
    int[] viewKinds=new int[20];
    int viewCount=0;

    /**
     * Views that ViewSyncHandler moves or resizes, by the same index the trainer uses; null
     * entries are skipped.
     */
    public View[] syncedViews=new View[5];

    /**
     * Cleared on every purchase result and on every full resume.
     */
    boolean purchaseInFlight=false;

    /**
     * Turns purchaseClient results into retries or into closing the upgrade panel. The outcome is
     * read from the "trigger" string in the message bundle, and the details from fields on
     * purchaseClient.
     */
    private static class PurchaseHandler extends Handler {
        private final WeakReference<HomeTrain> mActivity;

        public PurchaseHandler(HomeTrain activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeTrain currentActivity = mActivity.get();
            String trigger = msg.getData().getString("trigger");

            // Cleared before any branching, so retry branches also end the in-flight flag.
            currentActivity.purchaseInFlight=false;

            // Triggers without "_PURCHASE" are ignored entirely, and input stays locked or
            // unlocked as it was.
            if (trigger.contains("_PURCHASE")) {
                if (trigger.contains("FAIL")) {
                    // Authentication failures are resent up to five times with a delay that grows
                    // linearly, 0.2 + 0.45 × retries seconds: 0.2 s on retry 0 and 2.0 s on retry
                    // 4. The same purchases list is resent and input stays locked.
                    if (String.valueOf(currentActivity.purchaseClient.authResult).equals("AUTHENTICATION_FAILED") && currentActivity.purchaseClient.requestRetries < 5) {
                        currentActivity.purchaseClient.resetRequest("Request");
                        currentActivity.purchaseClient.addCommand("PURCHASE");
                        currentActivity.purchaseClient.addPurchase(currentActivity.purchaseClient.purchases);
                        currentActivity.purchaseClient.delayRequests(currentActivity.purchaseClient.requestRetries * 0.45f + 0.2f, true);
                        currentActivity.setInputLocked(true);
                        return;
                    } else if (String.valueOf(currentActivity.purchaseClient.authResult).equals("AUTHENTICATION_FAILED") && currentActivity.purchaseClient.requestRetries >= 5) {
                        currentActivity.purchaseClient.setPending(false);
                        currentActivity.onPause();
                        AppRestarter.restartApp(currentActivity);

                        return;
                    } else if (trigger.contains("FAIL_client")) {
                        currentActivity.purchaseClient.resetRequest("Request");
                        currentActivity.purchaseClient.addCommand("PURCHASE");
                        currentActivity.purchaseClient.addPurchase(currentActivity.purchaseClient.purchases);

                        if (trigger.contains("FAIL_client_broken"))
                            currentActivity.purchaseClient.delayRequests(0.5f, true);
                        else
                            currentActivity.purchaseClient.delayRequests(1.5f, true);
                        currentActivity.setInputLocked(true);
                        return;
                    } else if (trigger.contains("FAIL_server")) {
                        currentActivity.purchaseClient.setPending(false);
                    } else {
                        return;
                    }
                } else {
                    // On a reply, each result row is checked; column 1 equal to "failed" resends
                    // the whole purchases batch with the auth-retry backoff. The loop stops at the
                    // first failure, since the batch is resent as a whole.
                    boolean achievementFailFound = false;
                    for (int i = 0; i < currentActivity.purchaseClient.purchaseResults.length; i++) {
                        if (String.valueOf(currentActivity.purchaseClient.purchaseResults[i][1]).equals("failed")) {
                            achievementFailFound = true;
                            currentActivity.purchaseClient.resetRequest("Request");
                            currentActivity.purchaseClient.addCommand("PURCHASE");
                            currentActivity.purchaseClient.addPurchase(currentActivity.purchaseClient.purchases);
                            currentActivity.purchaseClient.delayRequests(currentActivity.purchaseClient.requestRetries * 0.45f + 0.2f, true);
                            currentActivity.setInputLocked(true);

                            break;
                        }
                    }

                    if (achievementFailFound)
                        return;

                    // Every item succeeded: confirm with a sound, end the request and close the
                    // upgrade panel with its frame.
                    currentActivity.soundPlayer.play(currentActivity.soundPlayer.purchaseSound, 0.8f);
                    currentActivity.purchaseClient.setPending(false);

                    currentActivity.gameView.sprites[currentActivity.spendPanelId[0]].setDrawEnabled(false);
                    currentActivity.hideSilverFrame(0);
                }

                // Reached on full success or on a server failure; every retry branch has already
                // returned with input still locked.
                currentActivity.setInputLocked(false);
            }
        }
    }

    /**
     * Applies RaceEngine view updates on the UI thread. The bundle holds parallel per-index arrays
     * in which positions and sizes are ints scaled by 10: a CurrentViewPosX of 1235 becomes
     * setX(123.5), and a size of 1235 becomes Math.round(123.5) = 124 pixels.
     */
    private static class ViewSyncHandler extends Handler {
        private final WeakReference<HomeTrain> mActivity;

        public ViewSyncHandler(HomeTrain activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeTrain currentActivity = mActivity.get();

            Bundle messageData = msg.getData();

            boolean[] viewBusy = messageData.getBooleanArray("ViewBusy");
            boolean[] viewSwitches = messageData.getBooleanArray("ViewSwitches");
            int[] CurrentViewPosX = messageData.getIntArray("CurrentViewPosX");
            int[] CurrentViewPosY = messageData.getIntArray("CurrentViewPosY");
            int[] CurrentViewSizesX = messageData.getIntArray("CurrentViewSizesX");
            int[] CurrentViewSizesY = messageData.getIntArray("CurrentViewSizesY");

            // Only the first viewCount entries are visited, so every array in the bundle must be
            // at least that long.
            for (int i = 0; i < currentActivity.viewCount; i++) {
                if (currentActivity.syncedViews[i] != null && viewBusy[i] == true) {
                    // Kind 2 views are cast to RelativeLayout; views of any other kind are skipped
                    // and keep their busy flag.
                    if (currentActivity.viewKinds[i] == 1)
                    {
                        currentActivity.syncedViews[i].setX((float) CurrentViewPosX[i] / 10f);
                        currentActivity.syncedViews[i].setY((float) CurrentViewPosY[i] / 10f);
                        // When the switch flag is set, the busy flag stays on for the engine;
                        // otherwise it is cleared below.
                        if (viewSwitches[i] == true) continue;

                    } else if (currentActivity.viewKinds[i] == 2)
                    {
                        RelativeLayout r = (RelativeLayout) currentActivity.syncedViews[i];

                        ViewGroup.LayoutParams layoutParams = r.getLayoutParams();
                        layoutParams.width = Math.round(CurrentViewSizesX[i] / 10f);
                        layoutParams.height = Math.round(CurrentViewSizesY[i] / 10f);
                        r.setLayoutParams(layoutParams);
                        if (viewSwitches[i] == true) continue;

                    } else continue;

                    // Tells the engine this index has been applied and can take its next update.
                    currentActivity.trainer.setViewBusy(i, false);
                }
            }
        }
    }


    /**
     * Handles battleClient replies in two families: "_pvpmonitor" for polls that may report a
     * challenge, and "_pvpresponse" for the server's answer to an accept or decline.
     */
    private static class PvpHandler extends Handler {
        private final WeakReference<HomeTrain> mActivity;

        public PvpHandler(HomeTrain activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeTrain currentActivity = mActivity.get();
            String trigger = msg.getData().getString("trigger");
            Log.v("Trigger:", trigger);
            if (trigger.contains("_pvpmonitor")) {
                if (!trigger.contains("FAIL")) {
                    String response = currentActivity.battleClient.pvpMonitorResult;

                    // A timeout or "ERROR" reply re-polls: 2 + 1×3 = 5 s while the screen is not
                    // resumed and 2 + 0×3 = 2 s while it is. The same pair of delays recurs in the
                    // retry branches below.
                    if (String.valueOf(response).contains("timeout") || String.valueOf(response).equals("ERROR")) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addGameLog();
                        if (!currentActivity.resumed)
                            currentActivity.battleClient.delayRequests(2.0f + 1.0f * 3.0f, true);
                        else
                            currentActivity.battleClient.delayRequests(2.0f + 0.0f * 3.0f, true);

                    } else if (String.valueOf(response).contains("_CHALLENGED")) {
                        // A challenge fills the pop-up from the reply's fields and starts the
                        // countdown from _TIMER; Integer.valueOf throws if that field is not a
                        // number.
                        Log.v("someone challenged you!", "true");
                        currentActivity.soundPlayer.play(currentActivity.soundPlayer.soundChallenge, 0.7f);

                        String challengersInfo = String.valueOf(currentActivity.battleClient.pvpMonitorResult);
                        String challenger = FieldParser.getFieldValue(challengersInfo, "_USERNAME", 0);
                        String difficulty = FieldParser.getFieldValue(challengersInfo, "_DIFFICULTY", 0);
                        String type = FieldParser.getFieldValue(challengersInfo, "_TYPE", 0);
                        String timer = FieldParser.getFieldValue(challengersInfo, "_TIMER", 0);
                        currentActivity.gameView.delayTimer = Integer.valueOf(timer);

                        currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].setText(2, "", -2023649, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);

                        if (String.valueOf(type).equals("arena"))
                        {
                            currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].setText(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                            currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].setText(1, "Difficulty: " + difficulty, Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                        }
                        else if (String.valueOf(type).equals("friendly"))
                        {
                            currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].setText(0, challenger + " challenges you to a duel!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                        }
                        currentActivity.gameView.sprites[currentActivity.guiViewIds[2]].setText(0, timer, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f);


                        // Slides the pop-up, counter and timer toward y 0. They start above the
                        // screen at -10 dp minus the pop-up height (set in onWindowFocusChanged),
                        // which is also the target used to hide them again.
                        currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[0]], 0, 1, 40);
                        currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[0]], 0f, 40);

                        currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[1]], 0, 1, 40);
                        currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[1]], 0f, 40);

                        currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[2]], 0, 1, 40);
                        currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[2]], 0f, 40);
                    }
                    // Ends this poll on every non-failure reply; neither the challenge branch nor
                    // the timeout branch locks input.
                    currentActivity.battleClient.setPending(false);
                } else {
                    // Monitor failures: auth failures retry up to five times and then stop polling
                    // with no resend, while client and server failures retry without limit using
                    // the resumed-based delay.
                    if (String.valueOf(currentActivity.battleClient.authResult).equals("AUTHENTICATION_FAILED") && currentActivity.battleClient.requestRetries < 5) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addGameLog();
                        if (!currentActivity.resumed)
                            currentActivity.battleClient.delayRequests(2.0f + 1.0f * 3.0f, true);
                        else
                            currentActivity.battleClient.delayRequests(2.0f + 0.0f * 3.0f, true);
                        return;
                    } else if (String.valueOf(currentActivity.battleClient.authResult).equals("AUTHENTICATION_FAILED") && currentActivity.battleClient.requestRetries >= 5) {
                        currentActivity.battleClient.setPending(false);
                        return;
                    } else if (trigger.contains("FAIL_client")) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addGameLog();
                        if (!currentActivity.resumed)
                            currentActivity.battleClient.delayRequests(2.0f + 1.0f * 3.0f, true);
                        else
                            currentActivity.battleClient.delayRequests(2.0f + 0.0f * 3.0f, true);
                        return;
                    } else if (trigger.contains("FAIL_server")) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addGameLog();
                        if (!currentActivity.resumed)
                            currentActivity.battleClient.delayRequests(2.0f + 1.0f * 3.0f, true);
                        else
                            currentActivity.battleClient.delayRequests(2.0f + 0.0f * 3.0f, true);
                        return;
                    }
                }
            } else if (trigger.contains("_pvpresponse")) {
                if (!trigger.contains("FAIL")) {
                    String response = String.valueOf(currentActivity.battleClient.pvpResponse);

                    Log.v("server got response", "true");

                    Log.v("server got response", response);
                    // Any reply to the player's answer first hides the pop-up, using the pop-up's
                    // height as the target for all three sprites so they move together.
                    currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[0]], 0, 2, 40);
                    currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[0]], (float) -DensityUtil.toPx(10) - currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].getScaledHeight(1, 1), 40);
                    currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[1]], 0, 2, 40);
                    currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[1]], (float) -DensityUtil.toPx(10) - currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].getScaledHeight(1, 1), 40);
                    currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[2]], 0, 2, 40);
                    currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[2]], (float) -DensityUtil.toPx(10) - currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].getScaledHeight(1, 1), 40);

                    // The server is still building the battle, so a "waitingforbattle" follow-up
                    // is sent after 1.5 s. The early return keeps input locked until the next
                    // reply.
                    if (String.valueOf(response).equals("creatingbattle")) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addPvpResponse("waitingforbattle");
                        currentActivity.battleClient.delayRequests(1.5f, true);
                        return;
                    } else if (String.valueOf(response).equals("created"))
                    {
                        Log.v("server got response", "battle created");
                        // Polling is pushed back 3 s before the battle screen launch halts and
                        // suspends battleClient.
                        currentActivity.battleClient.delayRequests(3.0f, true);

                        // Request code 2, so the battle's result does not chain on to TrainScoreScreen.
                        currentActivity.launchTrainScreen(Battle.class, 2, "LOADBATTLE");
                    } else if (String.valueOf(response).equals("declined"))
                    {
                        // Declined and timed-out answers are only logged; they fall through with
                        // "created" to the re-poll below.
                        Log.v("server got response", "decline");
                    } else if (String.valueOf(response).equals("timeout")) {
                        Log.v("server got response", "timeout!");
                    }

                    // Every answer except "creatingbattle" ends here: resume polling after 3 s and
                    // unlock input that the accept tap locked.
                    currentActivity.battleClient.resetRequest("Request");
                    currentActivity.battleClient.addGameLog();
                    currentActivity.battleClient.delayRequests(3.0f, true);
                    currentActivity.setInputLocked(false);

                } else {
                    // Failures resend whatever answer is held in declineAction, with the same
                    // retry rules as the monitor family.
                    if (String.valueOf(currentActivity.battleClient.authResult).equals("AUTHENTICATION_FAILED") && currentActivity.battleClient.requestRetries < 5) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addPvpResponse(currentActivity.battleClient.declineAction);
                        if (!currentActivity.resumed)
                            currentActivity.battleClient.delayRequests(2.0f + 1.0f * 3.0f, true);
                        else
                            currentActivity.battleClient.delayRequests(2.0f + 0.0f * 3.0f, true);
                        return;
                    } else if (String.valueOf(currentActivity.battleClient.authResult).equals("AUTHENTICATION_FAILED") && currentActivity.battleClient.requestRetries >= 5) {
                        // After five auth failures the answer is abandoned and input is unlocked,
                        // so the player is not left stuck behind the lock set by accept.
                        currentActivity.setInputLocked(false);

                        currentActivity.battleClient.setPending(false);
                        return;
                    } else if (trigger.contains("FAIL_client")) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addPvpResponse(currentActivity.battleClient.declineAction);
                        if (!currentActivity.resumed)
                            currentActivity.battleClient.delayRequests(2.0f + 1.0f * 3.0f, true);
                        else
                            currentActivity.battleClient.delayRequests(2.0f + 0.0f * 3.0f, true);
                        return;
                    } else if (trigger.contains("FAIL_server")) {
                        currentActivity.battleClient.resetRequest("Request");
                        currentActivity.battleClient.addPvpResponse(currentActivity.battleClient.declineAction);
                        if (!currentActivity.resumed)
                            currentActivity.battleClient.delayRequests(2.0f + 1.0f * 3.0f, true);
                        else
                            currentActivity.battleClient.delayRequests(2.0f + 0.0f * 3.0f, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives the custom view's timer messages (set with setHandler in onWindowFocusChanged) and
     * redraws the countdown from gameView.delayTimer. The trigger string is read but not used.
     */
    private static class TimerHandler extends Handler {
        private final WeakReference<HomeTrain> mActivity;

        public TimerHandler(HomeTrain activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeTrain currentActivity = mActivity.get();
            msg.getData().getString("trigger");

            // Integer division truncates toward zero, so -999 ms still shows 0. The hide branch
            // below fires once delayTimer is below 0; because delayTimer is clamped to 0 right
            // after, it can fire at most once per countdown.
            int updateTimer=currentActivity.gameView.delayTimer/1000;
            boolean expired = currentActivity.gameView.delayTimer < 0;
            if (currentActivity.gameView.delayTimer < 0)
                currentActivity.gameView.delayTimer = 0;

            // Three colour tiers by whole seconds: above 10 in white, 6 to 10 in the second
            // colour, and 5 or below in the third. For example, 7400 ms shows "7" in the second
            // colour.
            if (updateTimer > 10)
                currentActivity.gameView.sprites[currentActivity.guiViewIds[2]].setText(0,String.valueOf(updateTimer), Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f);
            else if (updateTimer > 5)
                currentActivity.gameView.sprites[currentActivity.guiViewIds[2]].setText(0,String.valueOf(updateTimer), -1989857, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f);
            else
                currentActivity.gameView.sprites[currentActivity.guiViewIds[2]].setText(0,String.valueOf(updateTimer), -2023649, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f);

            // On expiry the pop-up slides away. Polling restarts after 2 s only if battleClient
            // has no request pending; a pending request continues through pvpHandler instead.
            if (expired) {
                currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[0]], 0, 2, 40);
                currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[0]], (float) -DensityUtil.toPx(10) - currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].getScaledHeight(1, 1), 40);
                currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[1]], 0, 2, 40);
                currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[1]], (float) -DensityUtil.toPx(10) - currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].getScaledHeight(1, 1), 40);
                currentActivity.gameView.spriteSorter.startFollow(currentActivity.gameView.sprites[currentActivity.guiViewIds[2]], 0, 2, 40);
                currentActivity.gameView.spriteSorter.startWithPace(currentActivity.gameView.sprites[currentActivity.guiViewIds[2]], (float) -DensityUtil.toPx(10) - currentActivity.gameView.sprites[currentActivity.guiViewIds[0]].getScaledHeight(1, 1), 40);

                if (!currentActivity.battleClient.pendingRequest) {
                    currentActivity.battleClient.resetRequest("Request");
                    currentActivity.battleClient.addGameLog();
                    currentActivity.battleClient.delayRequests(2.0f, true);
                }
            }
        }
    }

    /**
     * Steps spendPoints within 0 to 3 plus StartScreen.counterM.getInt(1), updating the on-screen
     * value. A step past the limit opens the upgrade panel instead and leaves the value unchanged.
     */
    private void adjustSpendPoints(int mode,int changeAmount) // mode = 1 for physique
    {
        if (mode==1) {

            getSharedPreferences("StoredInfo", MODE_PRIVATE);

            // With a stored value of 2 the limit is 1 + 2 + 2 = 5; pressing add at 5 tries 6,
            // which is over the limit and opens the panel.
            int effectiveMaxSpendPoints=1+ StartScreen.counterM.getInt(1)+2;

            if (spendPoints+changeAmount>effectiveMaxSpendPoints) {
                soundPlayer.play(soundPlayer.limitSound, 0.9f);

                gameView.sprites[spendPanelId[0]].setLabel("Buy Gambler");

                gameView.sprites[spendPanelId[0]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.7f), Math.round(StartScreen.screenHeight * 0.8f));

                // Each tier's buy button is active only while the stored value is below its
                // threshold. Since the limit is the value plus 3, the thresholds 2, 7 and 47 mean
                // limits below 5, 10 and 50, matching the tier texts. A value of 5 makes buttons 2
                // and 3 active but not 1.
                int maxPoints = StartScreen.counterM.getInt(1);
                if (maxPoints < 2)
                    gameView.sprites[spendPanelId[0]].setActive(1, true);
                else
                    gameView.sprites[spendPanelId[0]].setActive(1, false);

                if (maxPoints < 7)
                    gameView.sprites[spendPanelId[0]].setActive(2, true);
                else
                    gameView.sprites[spendPanelId[0]].setActive(2, false);

                if (maxPoints < 47)
                    gameView.sprites[spendPanelId[0]].setActive(3, true);
                else
                    gameView.sprites[spendPanelId[0]].setActive(3, false);

                // Hides the old frame before the panel is resized; layoutSilverFrame redraws it
                // around the new bounds below.
                hideSilverFrame(0);
                touchDownX = -100.0f;

                gameView.sprites[spendPanelId[0]].clearText();
                //Set Gambler lines:
                gameView.sprites[spendPanelId[0]].setText(0, "Upgrading Limit", -531034, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                gameView.sprites[spendPanelId[0]].setText(1, "Your exp reward are multiplied by the number of points of energy you choose to spend before a session\nIf you like living on the edge or simply want to increase your dragons rate of growth you have 3 choices which raises your point limit:", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                gameView.sprites[spendPanelId[0]].setText(2, "High Roller", -531034, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);

                gameView.sprites[spendPanelId[0]].setText(3, "Upgrade your limit to 5 AP or BP", Color.WHITE, 24, StartScreen.fontSemibold, 1f, 1.4f, 0.035f);
                gameView.sprites[spendPanelId[0]].setText(4, "", Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);

                gameView.sprites[spendPanelId[0]].setText(5, "Baller", -531034, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                gameView.sprites[spendPanelId[0]].setText(6, "Upgrade your limit to 10 AP or BP", Color.WHITE, 24, StartScreen.fontSemibold, 1f, 1.4f, 0.035f);
                gameView.sprites[spendPanelId[0]].setText(7, "", Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);

                gameView.sprites[spendPanelId[0]].setText(8, "Badass", -531034, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                gameView.sprites[spendPanelId[0]].setText(9, "Upgrade your limit to 50 AP or BP", Color.WHITE, 24, StartScreen.fontSemibold, 1f, 1.4f, 0.035f);
                gameView.sprites[spendPanelId[0]].setText(10, "", Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);

                gameView.sprites[spendPanelId[0]].setCentered(0, true);

                // Line offsets must be computed before they are read. Each button is one tier's
                // title-plus-description tall (lineOffsets[4] − lineOffsets[2]) and 3.014 times as
                // wide, which is the 211:70 ratio of the unlock bitmap loaded in
                // onWindowFocusChanged.
                gameView.sprites[spendPanelId[0]].computeLineOffsets();
                gameView.sprites[spendPanelId[0]].setFrameSize(1, Math.round(((float) (gameView.sprites[spendPanelId[0]].lineOffsets[4] - gameView.sprites[spendPanelId[0]].lineOffsets[2]) * 3.014f)), gameView.sprites[spendPanelId[0]].lineOffsets[4] - gameView.sprites[spendPanelId[0]].lineOffsets[2]);
                // Right-aligns the button 8 dp inside the panel's right edge at the first tier's
                // title; the other two reuse the same x because all three frames have the same
                // size.
                gameView.sprites[spendPanelId[0]].setOffsetDirect(1, gameView.sprites[spendPanelId[0]].widths[0] - gameView.sprites[spendPanelId[0]].widths[1] - DensityUtil.toPx(8), gameView.sprites[spendPanelId[0]].lineOffsets[2]);

                gameView.sprites[spendPanelId[0]].setFrameSize(2, Math.round(((float) (gameView.sprites[spendPanelId[0]].lineOffsets[4] - gameView.sprites[spendPanelId[0]].lineOffsets[2]) * 3.014f)), gameView.sprites[spendPanelId[0]].lineOffsets[4] - gameView.sprites[spendPanelId[0]].lineOffsets[2]);
                gameView.sprites[spendPanelId[0]].setOffsetDirect(2, gameView.sprites[spendPanelId[0]].widths[0] - gameView.sprites[spendPanelId[0]].widths[1] - DensityUtil.toPx(8), gameView.sprites[spendPanelId[0]].lineOffsets[5]);

                gameView.sprites[spendPanelId[0]].setFrameSize(3, Math.round(((float) (gameView.sprites[spendPanelId[0]].lineOffsets[4] - gameView.sprites[spendPanelId[0]].lineOffsets[2]) * 3.014f)), gameView.sprites[spendPanelId[0]].lineOffsets[4] - gameView.sprites[spendPanelId[0]].lineOffsets[2]);
                gameView.sprites[spendPanelId[0]].setOffsetDirect(3, gameView.sprites[spendPanelId[0]].widths[0] - gameView.sprites[spendPanelId[0]].widths[1] - DensityUtil.toPx(8), gameView.sprites[spendPanelId[0]].lineOffsets[8]);

                // Centres the panel on screen: with a 1920-pixel screen and a panel 1344 wide, x =
                // 960 − 672 = 288.
                gameView.sprites[spendPanelId[0]].setPosition(StartScreen.screenWidth/2-gameView.sprites[spendPanelId[0]].getWidth2()/2,StartScreen.screenHeight/2-gameView.sprites[spendPanelId[0]].getHeight2()/2);

                // Must follow setPosition, since the frame is placed from the panel's current
                // position and size.
                layoutSilverFrame(spendPanelId[0],0);

                gameView.sprites[spendPanelId[0]].setDrawEnabled(true);

            }

            // In range, the step applies: 0 is the floor, so pressing subtract at 0 does nothing,
            // with no sound. When the first block ran, this test fails and spendPoints stays
            // unchanged.
            if (spendPoints+changeAmount<=effectiveMaxSpendPoints && spendPoints+changeAmount>=0) {
                if (changeAmount>0)
                    soundPlayer.play(soundPlayer.soundIncrease, 0.4f);
                else
                    soundPlayer.play(soundPlayer.soundDecrease, 0.6f);

                spendPoints+=changeAmount;
                ((TextView) findViewById(R.id.spendpointvalue)).setText(String.valueOf(spendPoints));
            }
        }
    }

    /**
     * Places eight frame pieces around the given sprite, with each corner centred on a parent
     * corner and the edges stretched between corners. All offsets come from piece 0's size, so the
     * corners are assumed to match it. Parent at (100,50), 400×200, with 20×20 corners: l=90,
     * t=40, r=380, b=180; the top edge runs from x 110 to 490, where the upper-right corner
     * starts.
     */
    private void layoutSilverFrame(int spritemodelid,int frameid)
    {
        AnimatedSprite parent=gameView.sprites[spritemodelid];
        int l=parent.getX()-gameView.sprites[silverFrameIds[frameid][0]].getWidth2()/2;
        int t=parent.getY()-gameView.sprites[silverFrameIds[frameid][0]].getHeight2()/2;
        int r=parent.getWidth2()-gameView.sprites[silverFrameIds[frameid][0]].getWidth2();
        int b=parent.getHeight2()-gameView.sprites[silverFrameIds[frameid][0]].getHeight2();

        gameView.sprites[silverFrameIds[frameid][0]].setPosition(l,t);
        gameView.sprites[silverFrameIds[frameid][0]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[frameid][2]].setPosition(parent.getWidth2()+l,t);
        gameView.sprites[silverFrameIds[frameid][2]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[frameid][4]].setPosition(parent.getWidth2()+l,parent.getHeight2()+t);
        gameView.sprites[silverFrameIds[frameid][4]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[frameid][6]].setPosition(l,parent.getHeight2()+t);
        gameView.sprites[silverFrameIds[frameid][6]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[frameid][1]].setPosition(gameView.sprites[silverFrameIds[frameid][0]].getWidth2()+l,t);
        gameView.sprites[silverFrameIds[frameid][1]].setAllSize(r,gameView.sprites[silverFrameIds[frameid][1]].getHeight2());
        gameView.sprites[silverFrameIds[frameid][1]].setDrawEnabled(true);

        // Aligns the right edge's outer side with the outer side of the upper-right corner and
        // stretches it b pixels down from under that corner; with the example numbers it spans y
        // 60 to 240.
        gameView.sprites[silverFrameIds[frameid][3]].setPosition(parent.getWidth2()+l+gameView.sprites[silverFrameIds[frameid][2]].getWidth2()-gameView.sprites[silverFrameIds[frameid][3]].getWidth2(),gameView.sprites[silverFrameIds[frameid][0]].getHeight2()+t);
        gameView.sprites[silverFrameIds[frameid][3]].setAllSize(gameView.sprites[silverFrameIds[frameid][3]].getWidth2(),b);
        gameView.sprites[silverFrameIds[frameid][3]].setDrawEnabled(true);

        // Aligns the bottom edge's lower side with the lower side of the lower-right corner.
        gameView.sprites[silverFrameIds[frameid][5]].setPosition(gameView.sprites[silverFrameIds[frameid][0]].getWidth2()+l,parent.getHeight2()+t+gameView.sprites[silverFrameIds[frameid][4]].getHeight2()-gameView.sprites[silverFrameIds[frameid][5]].getHeight2());
        gameView.sprites[silverFrameIds[frameid][5]].setAllSize(r,gameView.sprites[silverFrameIds[frameid][5]].getHeight2());
        gameView.sprites[silverFrameIds[frameid][5]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[frameid][7]].setPosition(l,t+gameView.sprites[silverFrameIds[frameid][0]].getHeight2());
        gameView.sprites[silverFrameIds[frameid][7]].setAllSize(gameView.sprites[silverFrameIds[frameid][7]].getWidth2(),b);
        gameView.sprites[silverFrameIds[frameid][7]].setDrawEnabled(true);
    }

    /**
     * One instance is attached to each button and to the frame around them. Every event is
     * consumed (returns true), and nothing is handled unless the views are built and the activity
     * is resumed.
     */
    public class TouchListener implements View.OnTouchListener
    {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (viewsReady && resumed) {
                // downLocked is set here and cleared only at the end of the touch-up branch, so a
                // second down before an up is ignored. setInputLocked holds all three locks while
                // a request is in flight.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && (!downLocked)) {

                    downLocked = true;
                    tapPending = true;

                    float touchXScreen = motionEvent.getRawX();
                    float touchYScreen = motionEvent.getRawY();

                    touchDownX = touchXScreen;
                    touchDownY = touchYScreen;
                    touchX = touchDownX;
                    touchY = touchDownY;
                    touchDownTime = (int) System.currentTimeMillis();

                    // A touch-down anywhere outside the spend panel closes it together with its
                    // frame.
                    if (!gameView.sprites[spendPanelId[0]].containsPoint(Math.round(touchDownX), Math.round(touchDownY))) {
                        if (gameView.sprites[spendPanelId[0]].isDrawing()) {
                            gameView.sprites[spendPanelId[0]].setDrawEnabled(false);
                            hideSilverFrame(0);
                        }
                    }

                    if (view.getTag() != null) {
                        // A tag of "1" or "-1" marks the add and subtract buttons and swaps in the
                        // pressed image. Other numeric tags take the default case and return true
                        // early with no image change; parseInt throws on a non-numeric tag.
                        int incval = Integer.parseInt((String) view.getTag());
                        switch (incval) {
                            case 1:
                                ((ImageView) view).setImageResource(R.drawable.add_pressed);
                                break;
                            case -1:
                                ((ImageView) view).setImageResource(R.drawable.sub_pressed);
                                break;
                            default:
                                return true;
                        }
                    }

                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && (!moveLocked)) {

                    // Moves do not update the position; only touch-down and touch-up coordinates
                    // take part in tap detection.
                    tapPending = true;

                    return true;
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP && (!upLocked)) {
                    // A touch-up is handled in order: spend panel, challenge pop-up, then the
                    // buttons, but the buttons only if neither of the first two consumed the tap.
                    tapPending = true;
                    touchUpTime = (int) System.currentTimeMillis();

                    float touchXScreen = motionEvent.getRawX();
                    float touchYScreen = motionEvent.getRawY();

                    if (gameView.sprites[spendPanelId[0]].isDrawing()) {
                        // Frame 0 is the panel body; any touch-up inside it consumes the tap, even
                        // one that misses the buy buttons.
                        if (gameView.sprites[spendPanelId[0]].hitsFrame(0, (int) touchXScreen, (int) touchYScreen, false)) {
                            // When the package name matches this full build, a mail composer is
                            // opened through ACTION_SENDTO with the device's ANDROID_ID in the
                            // body; other builds go through the billing helper.
                            if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full"))
                            {
                                String deviceId = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                if (deviceId == null) deviceId = "[No Device ID found]";
                                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:" + Uri.encode("info@studio.example") + "?subject=" + Uri.encode("Unlock all premium content") + "&body=" + Uri.encode("You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\nEnter your order ID: [ENTER ORDER ID HERE AND SEND]\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt.\n\nDevice ID: " + deviceId)));
                                startActivity(Intent.createChooser(intent, "Send mail..."));
                            }
                            else
                            {
                                if (billing != null &&
                                        billing.isInitialized()) {
                                    // A purchase needs an active button, a hit on its frame, a
                                    // press shorter than 250 ms, and less than 25 dp of movement
                                    // on each axis; a 300 ms press buys nothing. Only the first
                                    // matching tier is bought.
                                    if (gameView.sprites[spendPanelId[0]].isActive(1) && gameView.sprites[spendPanelId[0]].hitsFrame(1, (int) touchXScreen, (int) touchYScreen, true)
                                            && touchUpTime - touchDownTime < 250 && Math.abs(touchXScreen - touchDownX) < DensityUtil.toPx(25) && Math.abs(touchYScreen - touchDownY) < DensityUtil.toPx(25)) {
                                        billing.purchase(activity, "upgraded_spending_1");
                                    } else if (gameView.sprites[spendPanelId[0]].isActive(2) && gameView.sprites[spendPanelId[0]].hitsFrame(2, (int) touchXScreen, (int) touchYScreen, true)
                                            && touchUpTime - touchDownTime < 250 && Math.abs(touchXScreen - touchDownX) < DensityUtil.toPx(25) && Math.abs(touchYScreen - touchDownY) < DensityUtil.toPx(25)) {
                                        billing.purchase(activity, "upgraded_spending_2");
                                    } else if (gameView.sprites[spendPanelId[0]].isActive(3) && gameView.sprites[spendPanelId[0]].hitsFrame(3, (int) touchXScreen, (int) touchYScreen, true)
                                            && touchUpTime - touchDownTime < 250 && Math.abs(touchXScreen - touchDownX) < DensityUtil.toPx(25) && Math.abs(touchYScreen - touchDownY) < DensityUtil.toPx(25)) {
                                        billing.purchase(activity, "upgraded_spending_3");
                                    }
                                }
                            }
                            tapPending = false;
                        }
                    }


                    // Taps on the challenge pop-up use a stricter test than the panel: under 150
                    // ms, with a movement limit of 25 raw pixels rather than dp.
                    if (gameView.sprites[guiViewIds[0]].hitsFrame(1, (int) touchXScreen, (int) touchYScreen, false)) {
                        if (touchUpTime - touchDownTime < 150 && Math.abs(touchXScreen - touchDownX) < 25 && Math.abs(touchYScreen - touchDownY) < 25) {
                            // The upper-left region (left 40 %, top 26 % of the pop-up) adjusts
                            // the stake shown in guiViewIds[1] and held in
                            // battleClient.clientVersion. A touch right of the counter sprite's
                            // midpoint adds one, and anywhere else in the region subtracts one.
                            if (touchDownX < (gameView.sprites[guiViewIds[0]].getX() + Math.round((float)gameView.sprites[guiViewIds[0]].getScaledWidth(1,1)*0.4f)) && touchYScreen < (gameView.sprites[guiViewIds[0]].getY() + Math.round((float)gameView.sprites[guiViewIds[0]].getScaledHeight(1,1)*0.26f)))
                            {//Increase
                                int currentnum=battleClient.clientVersion;
                                getSharedPreferences("StoredInfo", MODE_PRIVATE);
                                int effectiveMaxSpendPoints=1+ StartScreen.counterM.getInt(1)+2;
                                if (touchDownX > gameView.sprites[guiViewIds[1]].getX() + (gameView.sprites[guiViewIds[1]].getWidth2()/2)) {//Increase
                                    currentnum += 1;
                                    if (currentnum>effectiveMaxSpendPoints) {
                                        soundPlayer.play(soundPlayer.limitSound, 0.9f);
                                        gameView.sprites[guiViewIds[0]].setText(2, "This is your dragons current limit.", Color.WHITE, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                    }

                                    if (currentnum<=effectiveMaxSpendPoints && currentnum>=0)
                                        soundPlayer.play(soundPlayer.soundIncrease, 0.4f);
                                    else
                                        currentnum -= 1;

                                } else {//decrease
                                    currentnum -= 1;
                                    if (currentnum<=effectiveMaxSpendPoints && currentnum>=0)
                                        soundPlayer.play(soundPlayer.soundDecrease, 0.6f);
                                    else
                                        currentnum += 1;
                                }

                                battleClient.clientVersion = currentnum;
                                gameView.sprites[guiViewIds[1]].setText(0, String.valueOf(battleClient.clientVersion), Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
                            }
                            // The lower-left region (left 40 %, below 70 % of the height) accepts,
                            // but only when the stored "battlepoints" cover the stake.
                            if (touchDownX < (gameView.sprites[guiViewIds[0]].getX() + Math.round((float)gameView.sprites[guiViewIds[0]].getScaledWidth(1,1)*0.4f)) && touchYScreen > (gameView.sprites[guiViewIds[0]].getY() + Math.round((float)gameView.sprites[guiViewIds[0]].getScaledHeight(1,1)*0.7f))) {
                                //ACCEPT
                                Log.v("Pressed:", "accept");
                                SharedPreferences storedInfo = getSharedPreferences("StoredInfo", MODE_PRIVATE);
                                int myBattlePoints = storedInfo.getInt("battlepoints", 0);
                                int cBattlePoints = battleClient.clientVersion;
                                if (myBattlePoints >= cBattlePoints) {
                                    boolean hasUnlocked=false;
                                    // A stake of 0 needs effect "XXX" with at least one use left.
                                    // The map is read fresh from preferences rather than from the
                                    // activeEffects field, one use is spent, and commit writes it
                                    // back before the accept is sent.
                                    if (cBattlePoints == 0) {
                                        //check if fighting spirit
                                        HashMap<String, float[]> activeEffects = new HashMap<String, float[]>();
                                        Gson json = new Gson();
                                        final Type listType2 = new HomeTrainRowMapType(this).getType();
                                        activeEffects = (HashMap<String, float[]>) json.fromJson(storedInfo.getString("activeeffects", "{}"), listType2);
                                        if (activeEffects.containsKey("XXX")) {
                                            float[] effect_instance = activeEffects.get("XXX");
                                            //check if used
                                            if (effect_instance[1] >= 1) {

                                                hasUnlocked=true;
                                                //Mark as used reduce timer by 1
                                                effect_instance[1] -= 1;

                                                //store
                                                activeEffects.remove("XXX");
                                                activeEffects.put("XXX", effect_instance);

                                                SharedPreferences.Editor editor = storedInfo.edit();
                                                editor.putString("activeeffects", json.toJson(activeEffects));
                                                editor.commit();
                                            }
                                        }
                                        if (!hasUnlocked)
                                        {
                                            gameView.sprites[guiViewIds[0]].setText(2, "0 BP requires fighting spirit.", -2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);

                                        }
                                    }
                                    // Sends "accept" and locks input until pvpHandler's
                                    // "_pvpresponse" reply unlocks it.
                                    if (cBattlePoints > 0 || (cBattlePoints == 0 && hasUnlocked))
                                    {
                                        soundPlayer.play(soundPlayer.acceptSound, 0.9f);
                                        battleClient.resetRequest("Request");
                                        battleClient.addPvpResponse("accept");
                                        battleClient.queueRequest();

                                        setInputLocked(true);
                                    }

                                } else {
                                    gameView.sprites[guiViewIds[0]].setText(2, "Not enough Battle Points.", -2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                }
                            }
                            // The lower-right region (right 40 %, below 70 %) declines. Declining
                            // needs no balance check and does not lock input.
                            if (touchDownX > (gameView.sprites[guiViewIds[0]].getX() + Math.round((float)gameView.sprites[guiViewIds[0]].getScaledWidth(1,1)*0.6f)) && touchYScreen > (gameView.sprites[guiViewIds[0]].getY() + Math.round((float)gameView.sprites[guiViewIds[0]].getScaledHeight(1,1)*0.7f))) {
                                //DECLINE
                                soundPlayer.play(soundPlayer.soundClose, 0.7f);
                                Log.v("Pressed:", "decline");
                                battleClient.resetRequest("Request");
                                battleClient.addPvpResponse("decline");
                                battleClient.queueRequest();
                            }

                            // Any quick tap on the pop-up frame is consumed, even one that lands
                            // in none of the three regions.
                            tapPending = false;

                        } //END of touchUp < 150ms and delta < 25
                    }//END of Bar collision
                    //Check any key box collision
                    if (tapPending)
                    {
                        // Restores the default image of the add or subtract button that the
                        // touch-down had shown as pressed.
                        if (view.getTag() != null) {
                            int incval = Integer.parseInt((String) view.getTag());
                            switch (incval) {
                                case 1:
                                    ((ImageView) view).setImageResource(R.drawable.add_default);
                                    break;
                                case -1:
                                    ((ImageView) view).setImageResource(R.drawable.sub_default);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Acts only if the finger lifted inside the view's own bounds, so sliding
                        // off a button before release cancels it.
                        if (motionEvent.getX() >= 0 && motionEvent.getX() <= view.getWidth() && motionEvent.getY() >= 0 && motionEvent.getY() <= view.getHeight()) {
                            switch (view.getId()) {
                                case R.id.buttonphysique:
                                    soundPlayer.play(soundPlayer.confirmSound, 0.7f);
                                    startPhysiqueTraining();
                                    break;
                                case R.id.buttoninfo:
                                    soundPlayer.play(soundPlayer.infoSound, 0.7f);
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("http://studio.example/modes/#train"));
                                    startActivity(i);
                                    break;
                                case R.id.buttonclose:
                                    // Greys the close button by desaturating it before the screen
                                    // is torn down.
                                    closeButtonFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);
                                    ((ImageView) findViewById(R.id.buttonclose)).setColorFilter(closeButtonFilter);
                                    soundPlayer.play(soundPlayer.soundClose, 0.7f);
                                    exitTraining();
                                    break;

                                case R.id.button_spendphysique_add:
                                    adjustSpendPoints(1, 1);
                                    break;
                                case R.id.button_spendphysique_dec:
                                    adjustSpendPoints(1, -1);
                                    break;
                            }
                        }
                    }//END of box collisions

                    // If upLocked blocked this branch, downLocked stays set until
                    // setInputLocked(false) or onResume clears it.
                    downLocked = false;
                }
            }

            return true;
        }
    }

    /**
     * Tears the screen down and finishes. Threads are asked to halt, then the code waits for each
     * in turn out of one shared 1000 ms budget; if battleClient takes 800 ms, the rest get 200 ms
     * between them. Queued messages are then dropped before anything is released and nulled.
     */
    private void exitTraining()
    {
        resumed = false;

        if (battleClient != null) battleClient.halt();
        if (purchaseClient != null) purchaseClient.halt();
        if (trainer != null) {
            trainer.stopAnimations();
            trainer.pause();
        }
        if (gameView != null) {
            gameView.resume();

            gameView.stopRunning();
        }

        int sleepRemaining = 1000;

        if (battleClient != null) while ((battleClient.running || battleClient.channel.running) && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }
        if (purchaseClient != null) while ((purchaseClient.running || purchaseClient.channel.running) && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (gameView != null) while (gameView.threadAlive && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (trainer != null) while (trainer.busy && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        // Drops pending messages with what 1 from all four handlers, before the objects those
        // handlers touch are stopped and released.
        timerHandler.removeMessages(1);
        viewSyncHandler.removeMessages(1);
        pvpHandler.removeMessages(1);
        purchaseHandler.removeMessages(1);

        if (purchaseClient != null) purchaseClient.stopAndPause();
        if (trainer != null) trainer.release();
        if (battleClient != null) battleClient.stopAndPause();
        if (gameView != null) gameView.recycleBitmaps();

        releaseResources();

        finish();
    }

    /**
     * Launches physique training if the player has enough action points. A 0-point session also
     * needs effect "102" with a use left, taken from the activeEffects field loaded at setup. A
     * launch returns early; both error paths show a message in red and fall through to restore
     * input and resume.
     */
    private void startPhysiqueTraining()
    {
        if (hasActionPoints())//has enough AP
        {
            if (spendPoints==0)
            {
                boolean hasUnlocked=false;
                //get phys spirit value
                SharedPreferences storedInfo = getSharedPreferences("StoredInfo", MODE_PRIVATE);
                if (activeEffects.containsKey("102")) {
                    float[] effect_instance = activeEffects.get("102");
                    if (effect_instance[1]>=1)
                        hasUnlocked=true;
                }

                if (hasUnlocked)
                {
                    float[] effect_instance = activeEffects.get("102");
                    //Mark as used reduce timer by 1
                    effect_instance[1] -= 1;

                    activeEffects.remove("102");
                    activeEffects.put("102", effect_instance);
                    SharedPreferences.Editor editor = storedInfo.edit();
                    Gson json = new Gson();
                    editor.putString("activeeffects", json.toJson(activeEffects));
                    editor.commit();

                    launchTrainScreen(TrainPhysique.class, 1, "");
                    return;
                }
                else
                {
                    //Show error
                    TextView errorBox = (TextView) findViewById(R.id.hometrain_error);
                    errorBox.setTextColor(getResources().getColor(R.color.red));
                    findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);

                    TextView errorText = ((TextView) findViewById(R.id.hometrain_error));
                    errorText.setText("You need training spirit to be able to train for 0 actionpoints");
                }
            }
            else {
                launchTrainScreen(TrainPhysique.class, 1, "");
                return;
            }
        }
        else {
            TextView errorBox = (TextView) findViewById(R.id.hometrain_error);
            errorBox.setTextColor(getResources().getColor(R.color.red));
            findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);

            TextView errorText = ((TextView) findViewById(R.id.hometrain_error));
            errorText.setText("You do not have enough Action Points to spend, All dragonpoints are increased every 3 hours");
        }

        // onActivityResult sets suppressResume before calling here, which makes the lifecycle
        // onResume skip its work; the error paths therefore clear the flag and call onResume
        // themselves to restart the threads.
        setInputLocked(false);

        suppressResume =false;
        onResume();
    }

    private boolean hasActionPoints()
    {
        // A missing "actionpoints" key counts as 0, so then only a spendPoints of 0 passes.
        SharedPreferences storedInfo = getSharedPreferences("StoredInfo", MODE_PRIVATE);
        int actionPoints=storedInfo.getInt("actionpoints", 0);
        if (actionPoints >= spendPoints)
            return true;
        return false;
    }

    /**
     * Shuts down like launchTrainScreen but without its null checks on the first calls, and opens
     * cls with the Score and ActionPoints extras copied from the returned intent (defaults 0 and
     * 1). The same intent is also set as this activity's result.
     */
    protected void finishToActivity(Class<?> cls, int ID, Intent sourceIntent) {
        resumed = false;

        trainer.stopAnimations();
        purchaseClient.halt();
        trainer.pause();

        battleClient.halt();
        gameView.stopRunning();

        // First phase: wait up to 1000 ms in total for the halted threads to settle before
        // suspending them.
        int sleepRemaining = 1000;

        if (battleClient != null) while ((battleClient.running || battleClient.channel.running) && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }
        if (purchaseClient != null) while ((purchaseClient.running || purchaseClient.channel.running) && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (gameView != null) while (gameView.threadAlive && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (trainer != null) while (trainer.busy && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        purchaseClient.suspend();
        trainer.stop();

        battleClient.suspend();
        gameView.stopRenderLoop();

        // Second phase with its own 1000 ms budget, after suspend and stop, so the child screen
        // starts with both connections idle.
        int stopRemaining = 1000;

        if (battleClient != null) while ((battleClient.running || battleClient.channel.running) && stopRemaining > 0) {
            SystemClock.sleep(10);
            stopRemaining -= 10;
        }
        if (purchaseClient != null) while ((purchaseClient.running || purchaseClient.channel.running) && stopRemaining > 0) {
            SystemClock.sleep(10);
            stopRemaining -= 10;
        }

        Intent it = new Intent(this, cls);
        it.putExtra("Score", sourceIntent.getIntExtra("Score", 0));
        it.putExtra("ActionPoints", sourceIntent.getIntExtra("ActionPoints", 1));
        setResult(RESULT_OK, it);

        // Retry counters restart at zero so the next round of requests gets the full five
        // authentication retries.
        if (purchaseClient != null) purchaseClient.requestRetries = 0;
        if (battleClient != null) battleClient.requestRetries = 0;
        startActivityForResult(it, ID);
    }



    /**
     * Hides the challenge pop-up, shuts down the threads in two bounded phases, and starts cls
     * with the spend points and mode string as extras. Request codes used here are 1 for physique
     * training and 2 for battle.
     */
    protected void launchTrainScreen(Class<?> cls, int ID, String extras) {
        gameView.spriteSorter.startFollow(gameView.sprites[guiViewIds[0]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[guiViewIds[0]], (float) -DensityUtil.toPx(10) - gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1), 40);
        gameView.spriteSorter.startFollow(gameView.sprites[guiViewIds[1]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[guiViewIds[1]], (float) -DensityUtil.toPx(10) - gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1), 40);
        gameView.spriteSorter.startFollow(gameView.sprites[guiViewIds[2]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[guiViewIds[2]], (float) -DensityUtil.toPx(10) - gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1), 40);

        // A running countdown is cancelled, and if battleClient is idle, polling is rescheduled 2
        // s out, because TimerHandler will no longer see the countdown expire.
        if (gameView.delayTimer>0 && !battleClient.pendingRequest) {
            gameView.delayTimer=0;
            battleClient.delayRequests(2.0f, true);
        }

        findViewById(R.id.hometrain_error).setVisibility(View.GONE);

        resumed = false;

        trainer.stopAnimations();
        purchaseClient.halt();
        trainer.pause();

        battleClient.halt();
        gameView.stopRunning();

        int sleepRemaining = 1000;

        if (battleClient != null) while ((battleClient.running || battleClient.channel.running) && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }
        if (purchaseClient != null) while ((purchaseClient.running || purchaseClient.channel.running) && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (gameView != null) while (gameView.threadAlive && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (trainer != null) while (trainer.busy && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        purchaseClient.suspend();
        trainer.stop();

        battleClient.suspend();
        gameView.stopRenderLoop();

        int stopRemaining = 1000;

        if (battleClient != null) while ((battleClient.running || battleClient.channel.running) && stopRemaining > 0) {
            SystemClock.sleep(10);
            stopRemaining -= 10;
        }
        if (purchaseClient != null) while ((purchaseClient.running || purchaseClient.channel.running) && stopRemaining > 0) {
            SystemClock.sleep(10);
            stopRemaining -= 10;
        }

        Intent it = new Intent(this, cls);
        it.putExtra("ActionPoints", spendPoints);
        it.putExtra("mode", extras);

        if (purchaseClient != null) purchaseClient.requestRetries = 0;
        if (battleClient != null) battleClient.requestRetries = 0;
        startActivityForResult(it, ID);
    }

    /**
     * The billing helper gets the result first. Request 1 (training done) chains to the score
     * screen as request 4. Request 4's "choice" extra then retrains (1), stays here (2), or exits
     * (3); a missing choice counts as 3.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        if (!billing.handleActivityResult(
                requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Cleared first, so a result that chains nowhere lets the following onResume restart
        // everything.
        suppressResume = false;

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Set before chaining, so the onResume that follows this callback does not restart
                // threads the next screen's launch is about to shut down.
                suppressResume = true;
                finishToActivity(TrainScoreScreen.class, 4, intent);
            }
            if (requestCode == 4) {
                int choice = intent.getIntExtra("choice", 3);
                if (choice == 1) {
                    suppressResume = true;
                    startPhysiqueTraining();
                } else if (choice == 2) {
                } else if (choice == 3) {
                    suppressResume = true;
                    exitTraining();
                }
            }
        } else if (resultCode == RESULT_CANCELED && intent != null) {
            // String.valueOf turns a missing Details extra into "null", so only "notenoughap"
            // shows the error.
            if (String.valueOf(intent.getStringExtra("Details")).equals("notenoughap")) {
                //Set error box values
                TextView errorBox = (TextView) findViewById(R.id.hometrain_error);
                errorBox.setTextColor(getResources().getColor(R.color.red));
                findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);

                TextView errorText = ((TextView) findViewById(R.id.hometrain_error));

                errorText.setText("You do not have enough Action Points to spend, All dragonpoints are increased every 3 hours");
            }
        }
    }

    /**
     * Back is swallowed; the screen is left through the close button or a chained screen result.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                isLandscape = false;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                isLandscape = true;
                break;
            // An undefined orientation leaves isLandscape as it was.
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreation with saved state while landscape reruns AppInitializer before the layout is
        // inflated.
        if (savedInstanceState != null && isLandscape) {
            AppInitializer.initialize(this, true);
        }

        setContentView(R.layout.activity_home_train);

        gameView = (FullCustomView) findViewById(R.id.HomeDefaultCustomView);

        // Billing is created here, before onWindowFocusChanged; onActivityResult relies on it
        // being non-null.
        billing = new BillingHelper(this, null, this);
        billing.initialize();

        activity = this;

        ((TextView) findViewById(R.id.spendpointvalue)).setTypeface(StartScreen.fontBold);
        ((TextView) findViewById(R.id.hometrain_error)).setTypeface(StartScreen.fontSemibold);

        RelativeLayout relative = (RelativeLayout) findViewById(R.id.dynamicbuttonframe);
        for (int i = 0; i < relative.getChildCount(); i++) {
            View button = relative.getChildAt(i);
            // Attaches a TouchListener to each child whose resource name starts with "button"; the
            // length test keeps substring(0, 6) in range.
            String name = getResources().getResourceEntryName(button.getId()); // gets the resource name of the view
            if (name.length()>5 && name.substring(0, 6).equals("button")) {
                button.setOnTouchListener(new TouchListener());
            }
        }
        findViewById(R.id.button_spendphysique_add).setOnTouchListener(new TouchListener());
        findViewById(R.id.button_spendphysique_dec).setOnTouchListener(new TouchListener());
        // The frame itself also gets a listener, so taps on the panel and pop-up sprites drawn
        // behind the buttons reach the touch-up checks.
        findViewById(R.id.dynamicbuttonframe).setOnTouchListener(new TouchListener());

        // Forces onWindowFocusChanged to rebuild the threads and sprites for the recreated
        // activity.
        if (savedInstanceState != null && isLandscape)
            viewsReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection and the sound pool; thread shutdown is done earlier by
        // onPause or exitTraining.
        if (billing != null) billing.release();
        if (soundPlayer != null) soundPlayer.pool.release();
        super.onDestroy();
    }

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
     * A lighter shutdown than exitTraining: only purchaseClient, trainer and gameView are halted,
     * in two 500 ms phases, while battleClient is left alone. The canvas is cleared and the music
     * fades to 0.
     */
    @Override
    protected void onPause() {
        resumed = false;

        if (purchaseClient != null) purchaseClient.halt();
        if (trainer != null) trainer.pause();
        if (gameView != null) gameView.stopRunning();

        int sleepRemaining = 500;

        if (purchaseClient != null) while ((purchaseClient.running || purchaseClient.channel.running) && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (gameView != null) while (gameView.threadAlive && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (trainer != null) while (trainer.busy && sleepRemaining > 0) {
            SystemClock.sleep(10);
            sleepRemaining -= 10;
        }

        if (purchaseClient != null) purchaseClient.suspend();
        if (trainer != null) trainer.stop();
        if (gameView != null) gameView.stopRenderLoop();

        if (gameView != null && gameView.getVisibility() == View.VISIBLE)
            gameView.clearCanvas();

        if (StartScreen.soundManager != null) {
            StartScreen.soundManager.fadeVolume("music", 3, 0, false);
        }

        int stopRemaining = 500;

        if (purchaseClient != null) while ((purchaseClient.running || purchaseClient.channel.running) && stopRemaining > 0) {
            SystemClock.sleep(10);
            stopRemaining -= 10;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped entirely while suppressResume is set. On the first resume the threads do not
        // exist yet, so only the music and flags apply, and onWindowFocusChanged does the
        // building.
        if (suppressResume!=true) {
        Log.v("onResume", "Called!");

        if (trainer != null) trainer.resume();
        if (purchaseClient != null) purchaseClient.resume();
        if (battleClient != null) {
            battleClient.resume();
            // Queues a fresh challenge poll on every full resume.
            battleClient.resetRequest("Request");
            battleClient.addGameLog();
            battleClient.flagRequest();

        }

        if (gameView != null) {
            gameView.resume();
        }

        if (StartScreen.soundManager != null) {
            if (!(StartScreen.soundManager.isPlayingClip("music", "cave")))
                StartScreen.soundManager.play("music", "cave", 3, 0.3f, false, 0);
            else
                StartScreen.soundManager.fadeVolume("music",3, 0.3f, false);
        }

        // Clears every input lock and the purchase flag, since replies that would have cleared
        // them may have been dropped while paused.
        purchaseInFlight = false;
        downLocked = false;
        upLocked = false;
        moveLocked = false;

        // Set last, so touches and the one-time setup in onWindowFocusChanged only run once
        // everything above has resumed.
        resumed = true;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onProductPurchased(String product, PurchaseInfo purchaseInfo)
    {
        // Store the purchase locally, then report it to the server
        String[] toseq=new String[4];
        // Packs product, token, order ID and time as a JSON array of strings.
        toseq[0]=String.valueOf(purchaseInfo.productId);
        toseq[1]=String.valueOf(purchaseInfo.purchaseToken);
        toseq[2]=String.valueOf(purchaseInfo.orderId);
        toseq[3]=String.valueOf(purchaseInfo.purchaseTime);
        Gson json=new Gson();
        String str=json.toJson(toseq);

        FileStore userDataStore = new FileStore();
        // Saved under the product key before any network call, so the record exists even if the
        // report below is never sent.
        userDataStore.saveFile(this, String.valueOf(product), String.valueOf(str), "pendingpurchases.txt");

        Log.v("productId",String.valueOf(purchaseInfo.productId));
        Log.v("orderId",String.valueOf(purchaseInfo.orderId));
        Log.v("purchaseTime",String.valueOf(purchaseInfo.purchaseTime));

        String[] Items= {str};

        // Waits on the calling thread for up to 3000 ms for purchaseClient to be idle; if it is
        // still busy, this purchase is only stored and not reported now.
        int timeout=3000;

        while(purchaseClient.pendingRequest && timeout > 0) {
            SystemClock.sleep(10);
            timeout -= 10;
        }

        if (!purchaseClient.pendingRequest) {
            purchaseClient.resetRequest("Request");
            purchaseClient.addCommand("PURCHASE");
            purchaseClient.addPurchase(Items);
            purchaseClient.queueRequest();
        }
    }
    @Override
    public void onBillingReady() {

    }
    @Override
    public void onPurchasesRestored() {

    }
    @Override
    public void onBillingError(int error, Throwable e) {

    }

    /**
     * Sets all three touch locks together; the locks cover touch-down, move and touch-up, so a
     * locked screen ignores whole gestures.
     */
    public void setInputLocked(boolean l)
    {
        downLocked = l;
        upLocked = l;
        moveLocked=l;
    }

    private void releaseResources()
    {
        // After this, the sprite and engine references are gone and touches are ignored; it runs
        // just before finish in exitTraining.
        viewsReady = false;
        trainer = null;
        gameView = null;
    }

    /**
     * Fixes the sprite index layout: the dragon at 2, the GUI sprites at 3 to 12, the spend panel
     * at 13, and the frame pieces at 14 to 21. Every sprite created in onWindowFocusChanged uses
     * these indices, so this must run first.
     */
    private void setupGui()
    {
        dragonZ=2;
        for(int i =3; i < 13; i++)
        {//0-9
            guiViewIds[i-3]=i;
        }
        spendPanelId[0]=13;
        for(int i =14; i < 22; i++)
        {//0-7
            silverFrameIds[0][i-14]=i;
        }

        gameView.setDragonZpos(dragonZ);
        gameView.setGuiElementsZpos(guiViewIds);
    }



    /**
     * Hides all eight pieces of the given frame set; only set 0 exists.
     */
    private void hideSilverFrame(int SpriteId)
    {
        for(int i=0;i<8;i++)
            gameView.sprites[silverFrameIds[SpriteId][i]].setDrawEnabled(false);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // One-time build, since the focus callback can fire many times. It needs the screen
        // resumed and not yet built, and viewsReady is set only at the end.
        if (resumed && !viewsReady) {
            soundPlayer = new SoundPlayer(this, 10);
            soundPlayer.load();
            soundPlayer.start();
            purchaseClient = new ServerConnection(this, purchaseHandler);
            purchaseClient.start();
            battleClient = new ServerConnection(this, pvpHandler);
            battleClient.start();
            SharedPreferences storedInfo = getSharedPreferences("StoredInfo", MODE_PRIVATE);

            trainer = new RaceEngine(this, viewSyncHandler);
            trainer.initialize();

            viewKinds = trainer.getViewTypes();
            viewCount = trainer.getViewCount();

            float hunger = storedInfo.getFloat("hunger", 0);
            // A hunger above 90 shows a tip in white in the error box.
            if (hunger > 90) {
                findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.hometrain_error)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) findViewById(R.id.hometrain_error)).setText("Tip: Your dragons hunger affects the exp gained");
            }

            setupGui();

            gameView.setBaseFPS(30);
            gameView.setHandler(timerHandler);

            gameView.setTransparentBackground(true);


            ImageLoader difbmp = new ImageLoader();
            BitmapScaler scaler = new BitmapScaler();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inScaled = false;
            options.inMutable = false;
            Bitmap tex_challenged = scaler.scale(difbmp.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), options), 230, 130, true);

            gameView.createTextSprite(guiViewIds[0], "popup_background_black", 2, 20);
            gameView.sprites[guiViewIds[0]].setBitmap(1, tex_challenged);

            // Frame 0 holds the pop-up text below the top 22 % of its height: at a height of 300
            // that is an offset of 66 and a text area of 234.
            gameView.sprites[guiViewIds[0]].setFrameSize(0, Math.round(gameView.sprites[guiViewIds[0]].getScaledWidth(1, 1)), gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1) - Math.round((float) gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1) * 0.22f));
            // Starts the pop-up horizontally centred, 10 dp above the top of the screen, which is
            // where the hide animations send it back.
            gameView.setSpriteSize(guiViewIds[0], StartScreen.screenWidth / 2 - gameView.sprites[guiViewIds[0]].getScaledWidth(1, 1) / 2, -DensityUtil.toPx(10) - gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1));
            gameView.sprites[guiViewIds[0]].setOffsetDirect(0, 0, Math.round((float) gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1) * 0.22f));


            gameView.sprites[guiViewIds[0]].setDrawAll(true);
            gameView.sprites[guiViewIds[0]].setAlphaAt(0, 0);
            gameView.sprites[guiViewIds[0]].setAllCentered(true);

            gameView.sprites[guiViewIds[0]].setDrawEnabled(true);


            gameView.createTextSprite(guiViewIds[1], "popup_background_black", 1, 1);
            gameView.setSpritePosition(guiViewIds[1], DensityUtil.toPx(50), DensityUtil.toPx(10));

            // The counter is centred at 17.16 % of the pop-up's width and the timer starts at
            // 80.94 %; both sit 12.92 % of the pop-up's height below its top.
            gameView.setSpriteSize(guiViewIds[1], gameView.sprites[guiViewIds[0]].getX() + Math.round((float) gameView.sprites[guiViewIds[0]].getScaledWidth(1, 1) * 0.1716f) - (gameView.sprites[guiViewIds[1]].getWidth2() / 2), gameView.sprites[guiViewIds[0]].getY());
            gameView.sprites[guiViewIds[1]].setOffsetY(0, Math.round((float) gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1) * 0.1292f));

            gameView.sprites[guiViewIds[1]].addTextLine("1", -1, 26, StartScreen.fontSemibold, 0.5f, 0, 0);
            gameView.sprites[guiViewIds[1]].setCentered(0, true);

            gameView.sprites[guiViewIds[1]].setDrawAll(true);
            gameView.sprites[guiViewIds[1]].setAlphaAt(0, 0);
            gameView.sprites[guiViewIds[1]].setDrawEnabled(true);


            gameView.createTextSprite(guiViewIds[2], "popup_background_black", 1, 1);
            gameView.setSpritePosition(guiViewIds[2], DensityUtil.toPx(50), DensityUtil.toPx(10));

            gameView.setSpriteSize(guiViewIds[2], gameView.sprites[guiViewIds[0]].getX() + Math.round((float) gameView.sprites[guiViewIds[0]].getScaledWidth(1, 1) * 0.8094f), gameView.sprites[guiViewIds[0]].getY());
            gameView.sprites[guiViewIds[2]].setOffsetY(0, Math.round((float) gameView.sprites[guiViewIds[0]].getScaledHeight(1, 1) * 0.1292f));

            gameView.sprites[guiViewIds[2]].addTextLine("10", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            gameView.sprites[guiViewIds[2]].setDrawAll(true);
            gameView.sprites[guiViewIds[2]].setAlphaAt(0, 0);
            gameView.sprites[guiViewIds[2]].setDrawEnabled(true);

            gameView.createTextSprite(spendPanelId[0], "popup_background_black", 4, 15);

            gameView.setSpriteSize(spendPanelId[0],0,0);
            // Placeholder size only; adjustSpendPoints resizes and positions the panel before
            // showing it.
            gameView.sprites[spendPanelId[0]].setFrameSizeDp(0, Math.round(StartScreen.screenWidth*0.6f), 120);
            gameView.sprites[spendPanelId[0]].setAlphaAt(0,165);

            Bitmap tex_unlock = scaler.scale(difbmp.decodeResourceToSize(getResources().getIdentifier("button_unlock", "drawable", StartScreen.packageName), DensityUtil.toPx(211), DensityUtil.toPx(70), options), 211, 70, true);

            gameView.sprites[spendPanelId[0]].setBitmap(1,tex_unlock);
            // The three tier buttons share one bitmap and stay inactive until adjustSpendPoints
            // enables them from the stored limit value.
            gameView.sprites[spendPanelId[0]].setActive(1,false);
            gameView.sprites[spendPanelId[0]].resetFrameSize(1);

            gameView.sprites[spendPanelId[0]].setBitmap(2,tex_unlock);
            gameView.sprites[spendPanelId[0]].setActive(2,false);
            gameView.sprites[spendPanelId[0]].resetFrameSize(2);

            gameView.sprites[spendPanelId[0]].setBitmap(3,tex_unlock);
            gameView.sprites[spendPanelId[0]].setActive(3,false);
            gameView.sprites[spendPanelId[0]].resetFrameSize(3);

            gameView.sprites[spendPanelId[0]].setOffsetDirect(1, (gameView.sprites[spendPanelId[0]].widths[0] - gameView.sprites[spendPanelId[0]].widths[1])/2, gameView.sprites[spendPanelId[0]].lineOffsets[2]);
            gameView.sprites[spendPanelId[0]].setDrawAll(true);
            gameView.sprites[spendPanelId[0]].setDrawEnabled(false);

            // Builds the single frame set; every piece starts 20×20 dp and hidden until
            // layoutSilverFrame places and stretches it.
            for(int w =0; w < 1; w++) {
                gameView.createTextSprite(silverFrameIds[w][0],"silverframe_corner_left_upper",1,1);
                gameView.sprites[silverFrameIds[w][0]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][0]].setDrawEnabled(false);

                gameView.createTextSprite(silverFrameIds[w][1],"silverframe_horizontal",1,1);
                gameView.sprites[silverFrameIds[w][1]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][1]].setDrawEnabled(false);

                gameView.createTextSprite(silverFrameIds[w][2],"silverframe_corner_right_upper",1,1);
                gameView.sprites[silverFrameIds[w][2]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][2]].setDrawEnabled(false);

                gameView.createTextSprite(silverFrameIds[w][3],"silverframe_vertical_right",1,1);
                gameView.sprites[silverFrameIds[w][3]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][3]].setDrawEnabled(false);

                gameView.createTextSprite(silverFrameIds[w][4],"silverframe_corner_right_lower",1,1);
                gameView.sprites[silverFrameIds[w][4]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][4]].setDrawEnabled(false);

                gameView.createTextSprite(silverFrameIds[w][5],"silverframe_horizontal_lower",1,1);
                gameView.sprites[silverFrameIds[w][5]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][5]].setDrawEnabled(false);

                gameView.createTextSprite(silverFrameIds[w][6],"silverframe_corner_left_lower",1,1);
                gameView.sprites[silverFrameIds[w][6]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][6]].setDrawEnabled(false);

                gameView.createTextSprite(silverFrameIds[w][7],"silverframe_vertical",1,1);
                gameView.sprites[silverFrameIds[w][7]].setAllSizeDp(20,20);
                gameView.sprites[silverFrameIds[w][7]].setDrawEnabled(false);
            }

            gameView.spriteSorter.setCount(20);


            Gson json = new Gson();
            final Type listType2 = new HomeTrainMapType(this).getType();
            // The default "{}" gives an empty map when nothing is stored, so a 0-point session
            // then shows the training-spirit error.
            activeEffects = (HashMap<String, float[]>) json.fromJson(storedInfo.getString("activeeffects", "{}"), listType2);


            // Clears the sorter's state before the sprites are reset and drawing begins.
            gameView.spriteSorter.resetAll();

            gameView.resetAllSprites();

            if (trainer != null) trainer.resume();
            if (purchaseClient != null) purchaseClient.resume();
            if (battleClient != null) battleClient.resume();
            if (gameView != null) gameView.resume();

            // Queues the first challenge poll immediately.
            battleClient.resetRequest("Request");
            battleClient.addGameLog();
            battleClient.queueRequest();
            purchaseClient.flagRequest();
            trainer.start();
            battleClient.flagRequest();
            gameView.enableDrawing();

            // Marks the build done, so later focus changes skip this block and touches are
            // accepted.
            viewsReady=true;
        }
        Log.v("On window Focus", "true");
    }
}
