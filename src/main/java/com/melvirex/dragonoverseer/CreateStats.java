/*
 * A stat-allocation screen: the player spends a point pool across a three-level tree of dragon
 * stats, sends the resulting totals to a server, and can meanwhile receive and answer battle
 * challenges shown in a popup with a countdown. The tree shape comes from the "StoredInfo"
 * preferences, where keys such as name+"sub1", name+"sub2", name+"parent" and name+"type" link the
 * stats, and this session's changes are kept apart in the "Stats" preferences, which onCreate
 * clears. Presses on plus and minus buttons go from TouchHandler through applyStatDelta,
 * propagateStatChange and distributePoints to updateBonusLabels. Four weakly held handlers receive
 * messages from the two ServerConnection workers, the RaceEngine frame animator and the custom
 * sprite view. Heavy setup waits for the first window focus after a resume, and each exit path
 * halts the workers and waits for them with a bounded sleep budget.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.Gson;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;

public class CreateStats extends Activity {
/**
 * Created in the first-focus setup, so it stays null until onWindowFocusChanged has run with
 * activeResumed true.
 */
SoundPlayer soundEffects;
/**
 * Static, so it keeps its value when the activity is recreated; onCreate reads it together with
 * savedInstanceState to decide whether to reinitialise the app.
 */
static boolean landscape = true;
/**
 * Animates the expandable stat frames and reports positions and sizes to viewHandler; resetViews
 * sets it to null once the screen is finishing.
 */
RaceEngine frameAnimator;
/**
 * Sends the stat totals; its results and failures arrive in downloadHandler as "trigger" strings.
 */
ServerConnection statsConnection;
/**
 * Polls for incoming challenges and sends challenge responses, reporting to battleHandler; its
 * clientVersion field is used as the battle-point wager shown and edited in the popup.
 */
ServerConnection battleConnection;
/**
 * Indexed in the same order as frames are registered with frameAnimator (0-17 stat frames, 18 the
 * info frame), because ViewPositionHandler uses one index for both.
 */
View[] statFrameViews = new View[30];
/**
 * One-time setup guard: onWindowFocusChanged builds everything while it is false and sets it true
 * at the end; resetViews clears it again.
 */
boolean viewsReady = false;
/**
 * True from the end of onResume until onPause, an exit path or loadStatValues clears it; touches
 * are ignored while false, and battle retries wait 2 instead of 5 while it is true.
 */
boolean activeResumed = false;
/**
 * Set true on every event and cleared when the challenge popup takes a tap, so the view under the
 * finger then performs none of its own actions.
 */
boolean tapValid = true;
/**
 * Set on press and cleared at the end of a release; setInputLocked also sets it, which makes later
 * presses ignored.
 */
boolean touchInProgress = false;
boolean touchUpIgnored = false;
boolean touchMoveIgnored = false;
/**
 * Raw screen coordinates, so they can be compared directly with sprite positions on the
 * full-screen custom view.
 */
float downRawX = 0;
float downRawY = 0;
float currentRawX = 0;
float currentRawY = 0;
/**
 * Wall-clock milliseconds cast to int; only the difference between up and down is used, and int
 * subtraction keeps that difference correct for short taps even after the cast wraps.
 */
int touchDownTime;
int touchUpTime;
/**
 * Filled by setupLayers with sprite ids 3-12; slot 0 is the challenge popup, 1 the wager label, 2
 * the countdown label and 3 the info button.
 */
int[] guiElementIndices = new int[10];
FullCustomView customView = null;
int spareInt1 = 0;
int spareInt2 = 0;
int spareInt3 = 0;
int spareInt4 = 0;
int dragonZpos;
/**
 * The 21 stat totals (session change plus stored base), slot i-1 for preference key "statlist"+i,
 * filled by loadStatValues and attached to the upload.
 */
float[] statValues = new float[21];
/**
 * Name of the stat currently shown in the info panel; the parent and sub-stat links look up their
 * targets with it as key prefix.
 */
String currentStat = "physique";
/**
 * paired* fields are written by updateBonusLabels as it walks the tree around the changed stat.
 */
String pairedStat;
String pairedSub1;
String pairedSub2;
String pairedParentStat;
/**
 * Slot 0 holds a placeholder; the minimum search in updateBonusLabels reads slots 1-4.
 */
String[] bonusStats = new String[5];
String[] statNameList = new String[22];
/**
 * Per registered view, as ViewPositionHandler treats it: 1 means the view is moved, 2 means its
 * layout size is changed.
 */
int[] viewTypes = new int[20];
int viewCount = 0;
/**
 * The stat-tree fields below are overwritten on each call of propagateStatChange or
 * updateBonusLabels and hold no state between presses.
 */
String statType;
String subStat1;
String subStat1Sub1;
String subStat1Sub2;
String subStat2;
String subStat2Sub1;
String subStat2Sub2;
String parentOfStat;
String parentSub1;
String parentSub2;
String grandParentOfStat;
String grandParentSub1;
String grandParentSub2;
/**
 * Each handler keeps only a weak reference to the activity and returns early once it has been
 * collected.
 */
private final DownloadHandler downloadHandler = new DownloadHandler(this);
private final ViewPositionHandler viewHandler = new ViewPositionHandler(this);
private final TriggerHandler battleHandler = new TriggerHandler(this);
private final TimerHandler timerHandler = new TimerHandler(this);

/**
 * Handles statsConnection results: auth failures are resent up to five times with a delay that
 * grows by 0.45 per retry, then the app is restarted; client failures are resent after 0.5 or 1.5;
 * server failures stop retrying and unlock input; a "_updatestats" result commits the changes when
 * the server's fourth result field contains "OK", and the screen finishes with "dragon_created" in
 * both the committed and the refused case.
 */
private static class DownloadHandler extends Handler {
	private final WeakReference<CreateStats> statsRef;

	public DownloadHandler(CreateStats statsActivity) { statsRef = new WeakReference<CreateStats>(statsActivity); }

	@Override
	public void handleMessage(Message msg) {
	    CreateStats s = statsRef.get();
	    if (s == null) return;
	    Bundle data = msg.getData();
        String trigger = data.getString("trigger");
		// The auth-failure checks run before the client and server checks, so an auth failure is
		// retried by count even when the trigger also names a client or server failure.
		if (trigger.contains("FAIL")) {
			if(String.valueOf(s.statsConnection.authResult).equals("AUTHENTICATION_FAILED") && s.statsConnection.requestRetries < 5) {
				Log.v("Download Failed","tryin again in a few seconds...");
				// The request is rebuilt from scratch, and the same statValues totals are attached
				// again so the resend matches the original upload.
				s.statsConnection.resetRequest("Request");
                s.statsConnection.addStats(s.statValues);
                // Worked delay: requestRetries 0 gives 0.2, 2 gives 1.1 and 4 gives 2.0, the last
                // retry before the limit branch below takes over.
                s.statsConnection.delayRequests((((s.statsConnection.requestRetries) * 0.45f) + 0.2f),true);
			} else if (String.valueOf(s.statsConnection.authResult).equals("AUTHENTICATION_FAILED") && s.statsConnection.requestRetries >= 5) {
				s.statsConnection.setPending(false);
                // After five auth failures the activity is paused by hand before restarting, so
                // the workers are halted first.
                s.onPause();
				AppRestarter.restartApp(s);
			} else if (trigger.contains("FAIL_client")) {
				Log.v("Download Failed","tryin again in a few seconds...");
				s.statsConnection.resetRequest("Request");
				s.statsConnection.addStats(s.statValues);
				// "FAIL_client_broken" also contains "FAIL_client", so it is tested inside that
				// branch and gets the shorter 0.5 delay.
				if (trigger.contains("FAIL_client_broken")) {
					s.statsConnection.delayRequests(0.5f,true);
				} else {
					s.statsConnection.delayRequests(1.5f,true);
				}
			} else if (trigger.contains("FAIL_server")) {
				// Server failures are not retried; clearing the pending flag and unlocking input
				// lets the player confirm again.
				s.statsConnection.setPending(false);
				s.setInputLocked(false);
			}
		} else if (trigger.contains("_updatestats")) {
			// updateResults[3] carries the server's verdict; StoredInfo is changed only when it
			// contains "OK".
			if (s.statsConnection.updateResults[3].contains("OK")) {
				s.commitStatChanges();
			} else {
				Log.v("Changes not Allowed",s.statsConnection.updateResults[3]);
			}
			// Runs whether or not the server accepted the change.
			s.finishWithResult("dragon_created");
		}
	}
}

/**
 * Applies the animation steps posted by frameAnimator: for each view marked busy in this message
 * it moves type-1 views or resizes type-2 views, and once a view's switch flag is false, meaning
 * its animation has ended, it tells the animator that view is free again.
 */
private static class ViewPositionHandler extends Handler {
	private final WeakReference<CreateStats> statsRef;

	public ViewPositionHandler(CreateStats statsActivity) { statsRef = new WeakReference<CreateStats>(statsActivity); }

	@Override
	public void handleMessage(Message msg) {
		CreateStats s = statsRef.get();
		if (s == null) return;
		Bundle bundl = msg.getData();
    	// All arrays in the bundle are indexed like statFrameViews and must hold at least
    	// viewCount entries.
    	boolean[] viewBusy = bundl.getBooleanArray("ViewBusy");
    	boolean[] viewSwitch = bundl.getBooleanArray("ViewSwitches");
		int[] CurrentViewPosX = bundl.getIntArray("CurrentViewPosX");
		int[] CurrentViewPosY = bundl.getIntArray("CurrentViewPosY");
		int[] CurrentViewSizesX = bundl.getIntArray("CurrentViewSizesX");
		int[] CurrentViewSizesY = bundl.getIntArray("CurrentViewSizesY");
		for(int a = 0; a < s.viewCount; a++) {
			if (s.statFrameViews[a] != null && viewBusy[a]) {
				if (s.viewTypes[a] == 1) {
					// Positions arrive in tenths of a pixel, so a value of 1234 places the view at
					// x = 123.4.
					s.statFrameViews[a].setX((CurrentViewPosX[a]/10f));
					s.statFrameViews[a].setY((CurrentViewPosY[a]/10f));
					if (!viewSwitch[a]) {
						s.frameAnimator.setViewBusy(a, false);
					}
				} else if (s.viewTypes[a] == 2) {
					// Type-2 views must be RelativeLayouts; the cast fails for any other view.
					RelativeLayout rt = (RelativeLayout)s.statFrameViews[a];
					ViewGroup.LayoutParams lp = rt.getLayoutParams();
					// Sizes are also tenths of a pixel and rounded to whole pixels, e.g. 4567
					// becomes 457.
					lp.width = Math.round((float)(CurrentViewSizesX[a]/10f));
					lp.height = Math.round((float)(CurrentViewSizesY[a]/10f));
					rt.setLayoutParams(lp);
					if (!viewSwitch[a]) {
						s.frameAnimator.setViewBusy(a, false);
					}
				}
			}
		}
	}
}

/**
 * Handles battleConnection results on the main thread: "_pvpmonitor" results either restart
 * polling or, when a challenge is reported, fill and slide in the popup; "_pvpresponse" results
 * follow up an accept or decline, move on to the battle screen when the battle is created, and
 * otherwise slide the popup away and unlock input.
 */
private static class TriggerHandler extends Handler {
	private final WeakReference<CreateStats> statsRef;

	public TriggerHandler(CreateStats statsActivity) { statsRef = new WeakReference<CreateStats>(statsActivity); }

	@Override
	public void handleMessage(Message msg) {
		CreateStats s = statsRef.get();
		if (s == null) return;
		// Every trigger is logged before routing; a message without "trigger" data would reach
		// contains() as null.
		String message = msg.getData().getString("trigger");
		Log.v("Trigger:",message);
		// Failure retries in this handler use a delay of (activeResumed ? 0 : 1) * 3 + 2, which is
		// 2 while the screen is resumed and 5 otherwise.
		if (message.contains("_pvpmonitor")) {
			if (message.contains("FAIL")) {
				if(String.valueOf(s.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && s.battleConnection.requestRetries < 5) {
					s.battleConnection.resetRequest("Request");
					s.battleConnection.stop();
					s.battleConnection.delayRequests(((s.activeResumed ? 0.0f : 1.0f) * 3.0f) + 2.0f,true);
				} else if (String.valueOf(s.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && s.battleConnection.requestRetries >= 5) {
					// After five auth failures polling stops; nothing restarts it here until
					// onResume flags a new request.
					s.battleConnection.setPending(false);
				} else if (message.contains("FAIL_client")) {
					s.battleConnection.resetRequest("Request");
					s.battleConnection.stop();
					s.battleConnection.delayRequests(((s.activeResumed ? 0.0f : 1.0f) * 3.0f) + 2.0f,true);
				} else if (message.contains("FAIL_server")) {
					s.battleConnection.resetRequest("Request");
					s.battleConnection.stop();
					s.battleConnection.delayRequests(((s.activeResumed ? 0.0f : 1.0f) * 3.0f) + 2.0f,true);
				}
			} else {
				// String.valueOf turns a null result into "null", so a missing result falls
				// through both tests and only clears the pending flag below.
				if (String.valueOf(s.battleConnection.pvpMonitorResult).contains("timeout") || String.valueOf(s.battleConnection.pvpMonitorResult).equals("ERROR")) {
					s.battleConnection.resetRequest("Request");
					s.battleConnection.stop();
					s.battleConnection.delayRequests(((s.activeResumed ? 0.0f : 1.0f) * 3.0f) + 2.0f,true);
				} else if (String.valueOf(s.battleConnection.pvpMonitorResult).contains("_CHALLENGED")) {
					s.soundEffects.play(s.soundEffects.soundChallenge,0.7f);
					String pvpResult = String.valueOf(s.battleConnection.pvpMonitorResult);
					String opponentUsername = FieldParser.getFieldValue(pvpResult,"_USERNAME", 0);
					String difficulty = FieldParser.getFieldValue(pvpResult,"_DIFFICULTY", 0);
					String pvpType = FieldParser.getFieldValue(pvpResult,"_TYPE", 0);
					String timerValue = FieldParser.getFieldValue(pvpResult,"_TIMER", 0);
					s.customView.delayTimer = Integer.valueOf(timerValue);
					s.customView.sprites[s.guiElementIndices[0]].setText(2,"",-2023649,26,StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
					if (String.valueOf(pvpType).equals("arena")) {
						s.customView.sprites[s.guiElementIndices[0]].setText(0,"Challenger from the Arena!",Color.WHITE,26,StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
						s.customView.sprites[s.guiElementIndices[0]].setText(1,("Difficulty: " + difficulty),Color.WHITE,26,StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
					} else if (String.valueOf(pvpType).equals("friendly")) {
						s.customView.sprites[s.guiElementIndices[0]].setText(0,(opponentUsername + " challenges you to a duel!"),Color.WHITE,26,StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
					}
					s.customView.sprites[s.guiElementIndices[2]].setText(0,timerValue,Color.WHITE,28,StartScreen.fontSemibold, 0.5f, 0, 0);
					// Each of the three popup sprites is slid to y 0 at pace 40, from the
					// off-screen start set during setup.
					s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[0]], 0, 1, 40);
					s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[0]], 0f, 40);
					s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[1]], 0, 1, 40);
					s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[1]], 0f, 40);
					s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[2]], 0, 1, 40);
					s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[2]], 0f, 40);
				}
				// Runs for every non-failure monitor result, including after a challenge is shown.
				s.battleConnection.setPending(false);
			}
		} else if(message.contains("_pvpresponse")) {
			if (message.contains("FAIL")) {
				if(String.valueOf(s.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && s.battleConnection.requestRetries < 5) {
					s.battleConnection.resetRequest("Request");
					// A failed response is resent as the connection's declineAction, not as the
					// player's original choice.
					s.battleConnection.addPvpResponse(s.battleConnection.declineAction);
					s.battleConnection.delayRequests(((s.activeResumed ? 0.0f : 1.0f) * 3.0f) + 2.0f,true);
				} else if(String.valueOf(s.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && s.battleConnection.requestRetries >= 5) {
					// Input was locked by the accept tap, so the final auth failure unlocks it
					// here.
					s.setInputLocked(false);
					s.battleConnection.setPending(false);
				} else if (message.contains("FAIL_client")) {
					s.battleConnection.resetRequest("Request");
					s.battleConnection.addPvpResponse(s.battleConnection.declineAction);
					s.battleConnection.delayRequests(((s.activeResumed ? 0.0f : 1.0f) * 3.0f) + 2.0f,true);
				} else if (message.contains("FAIL_server")) {
					s.battleConnection.resetRequest("Request");
					s.battleConnection.addPvpResponse(s.battleConnection.declineAction);
					s.battleConnection.delayRequests(((s.activeResumed ? 0.0f : 1.0f) * 3.0f) + 2.0f,true);
				}
			} else {
				String serverResponse = String.valueOf(s.battleConnection.pvpResponse);
				Log.v("server got response","true");
				Log.v("server got response",serverResponse);
				// The popup is slid back to -(10dp + popup height), the same hidden position it
				// starts from, whatever the response says.
				s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[0]], 0, 2, 40);
				s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[0]], -(DensityUtil.toPx(10) + s.customView.sprites[s.guiElementIndices[0]].getScaledHeight(1,1)), 40);
				s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[1]], 0, 2, 40);
				s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[1]], -(DensityUtil.toPx(10) + s.customView.sprites[s.guiElementIndices[0]].getScaledHeight(1,1)), 40);
				s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[2]], 0, 2, 40);
				s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[2]], -(DensityUtil.toPx(10) + s.customView.sprites[s.guiElementIndices[0]].getScaledHeight(1,1)), 40);
				// "creatingbattle" means the server is still preparing, so the same channel asks
				// again with "waitingforbattle" after 1.5, keeping input locked.
				if (String.valueOf(serverResponse).equals("creatingbattle")) {
					s.battleConnection.resetRequest("Request");
					s.battleConnection.addPvpResponse("waitingforbattle");
					s.battleConnection.delayRequests(1.5f, true);
				} else {
					// "created" starts the battle screen before the reset below runs;
					// exitToActivity halts and suspends both connections first.
					if (String.valueOf(serverResponse).equals("created")) {
						Log.v("server got response", "battle created");
						s.battleConnection.delayRequests((2 * 1.5f), true);
						s.exitToActivity(Battle.class, 1, "LOADBATTLE");
					} else if (String.valueOf(serverResponse).equals("declined")) {
						Log.v("server got response", "decline");
					} else if (String.valueOf(serverResponse).equals("timeout")) {
						Log.v("server got response", "timeout!");
					}
					// Every final response ("created", "declined", "timeout" or anything else)
					// ends the exchange: monitoring restarts after 3 and input is unlocked.
					s.battleConnection.resetRequest("Request");
					s.battleConnection.stop();
					s.battleConnection.delayRequests(3.0f,true);
					s.setInputLocked(false);
				}
			}
		}
	}
}

/**
 * Receives ticks from customView (wired through setHandler in the setup) and redraws the
 * countdown: above 10 seconds in white, 6 to 10 seconds in a second colour, 5 and below in a
 * third, hiding the popup and restarting challenge polling when the time has run out.
 */
private static class TimerHandler extends Handler {
	private final WeakReference<CreateStats> statsRef;
	public TimerHandler(CreateStats statsActivity) { statsRef = new WeakReference<CreateStats>(statsActivity); }
	@Override
	public void handleMessage(Message msg) {
		CreateStats s = statsRef.get();
		if (s == null) return;
		Bundle bundl = msg.getData();
		// The trigger text is read but the tick does not depend on it.
		String trigger = bundl.getString("trigger");
		// truncatedTimer and timerExpired are taken before the clamp, and Java division truncates
		// toward zero. The hide branch below runs once delayTimer has dropped below 0.
		int truncatedTimer = s.customView.delayTimer/1000;
		// Worked cases: delayTimer 10999 shows 10 in the middle colour, 11000 shows 11 in white,
		// and -400 shows 0 and also sets timerExpired.
		boolean timerExpired = s.customView.delayTimer < 0;
		// Clamping keeps a negative remainder from being carried into the next tick or into
		// exitToActivity's check.
		if (s.customView.delayTimer < 0) { s.customView.delayTimer = 0; }
		if (truncatedTimer > 10) {
			s.customView.sprites[s.guiElementIndices[2]].setText(0,String.valueOf(truncatedTimer),Color.WHITE,28,StartScreen.fontSemibold, 0.5f, 0, 0);
		} else if (truncatedTimer > 5) {
			s.customView.sprites[s.guiElementIndices[2]].setText(0,String.valueOf(truncatedTimer),-1989857,28,StartScreen.fontSemibold, 0.5f, 0, 0);
		} else {
			s.customView.sprites[s.guiElementIndices[2]].setText(0,String.valueOf(truncatedTimer),-2023649,28,StartScreen.fontSemibold, 0.5f, 0, 0);
		}
		// The three popup sprites are slid back off screen, matching the hide path used on a
		// response.
		if (timerExpired) {
			s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[0]], 0, 2, 40);
			s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[0]], -(DensityUtil.toPx(10) + s.customView.sprites[s.guiElementIndices[0]].getScaledHeight(1,1)), 40);
			s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[1]], 0, 2, 40);
			s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[1]], -(DensityUtil.toPx(10) + s.customView.sprites[s.guiElementIndices[0]].getScaledHeight(1,1)), 40);
			s.customView.spriteSorter.startFollow(s.customView.sprites[s.guiElementIndices[2]], 0, 2, 40);
			s.customView.spriteSorter.startWithPace(s.customView.sprites[s.guiElementIndices[2]], -(DensityUtil.toPx(10) + s.customView.sprites[s.guiElementIndices[0]].getScaledHeight(1,1)), 40);
			// Polling is restarted after 2 only when no request is in flight, so a pending accept
			// or decline is not cut off.
			if (!s.battleConnection.pendingRequest) {
				s.battleConnection.resetRequest("Request");
				s.battleConnection.stop();
				s.battleConnection.delayRequests(2, true);
			}
		}
	}
}

/**
 * All heavy setup is deferred to the first focus gained while resumed, because views have been
 * measured by then (the info frame is moved by its own height below); viewsReady keeps it from
 * running twice.
 */
@Override
public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);		
	if (activeResumed && !viewsReady) {
		// The pool shown here is the session pool that onCreate copied from StoredInfo's
		// "statpoints" into "Stats".
		SharedPreferences statsPref = getSharedPreferences("Stats", Context.MODE_PRIVATE);
		TextView statValue3 = (TextView) findViewById(getResources().getIdentifier("poolvalue", "id", getPackageName()));
		statValue3.setText(Float.toString(statsPref.getFloat("pool", 0)));
		findViewById(R.id.statinfoframe).bringToFront();
		findViewById(R.id.statinfoexit).bringToFront();
		findViewById(R.id.statinfoparent).bringToFront();
		findViewById(R.id.scrollviewroot).bringToFront();
		// Sound, both connections and their handlers are created here, so touch handling, which
		// needs viewsReady, can never reach them before they exist.
		soundEffects = new SoundPlayer(this, 10);
		soundEffects.load();
		statsConnection = new ServerConnection(this,downloadHandler);
		statsConnection.start();
		battleConnection = new ServerConnection(this,battleHandler);
		battleConnection.start();
		// Must run before any sprite is created: until it does, every slot of guiElementIndices is
		// 0 and all GUI sprites would share one id.
		setupLayers();
		customView.setBaseFPS(10);
		customView.setHandler(timerHandler);
		customView.setTransparentBackground(true);
		// load some starting sprites
		ImageLoader bml = new ImageLoader();
		// Bitmaps are decoded near their target size, then scaled to exact dp dimensions by
		// BitmapScaler.
		BitmapScaler bms = new BitmapScaler();
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap spriteBitmap2;
		// RGB_565 without dither or density scaling keeps decoded GUI bitmaps small; this format
		// has no alpha channel.
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		options.inScaled = false;
		options.inMutable = false;
		// challenge background
		spriteBitmap2 = bml.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName),DensityUtil.toPx(230),DensityUtil.toPx(130),options);
		spriteBitmap2 = bms.scaleBitmapDp(spriteBitmap2, 230, 130, true);
		customView.createTextSprite(guiElementIndices[0],"popup_background_black",2,20);
		customView.sprites[guiElementIndices[0]].setBitmap(1, spriteBitmap2);
		// Frame 0 is the popup's height minus its top 22%; e.g. a 300 px tall popup gets a 234 px
		// frame, offset down by 66 px below.
		customView.sprites[guiElementIndices[0]].setFrameSize(0, Math.round(customView.sprites[guiElementIndices[0]].getScaledWidth(1,1)),
				(customView.sprites[guiElementIndices[0]].getScaledHeight(1,1) - Math.round(customView.sprites[guiElementIndices[0]].getScaledHeight(1,1) * 0.22f)));
		// Centred horizontally, e.g. screen 1080 and popup 460 gives x 310; placed 10 dp plus its
		// own height above the top edge so it starts hidden.
		customView.setSpriteSize(guiElementIndices[0],((StartScreen.screenWidth/2) - (customView.sprites[guiElementIndices[0]].getScaledWidth(1,1)/2)),-(DensityUtil.toPx(10) + customView.sprites[guiElementIndices[0]].getScaledHeight(1,1)));
		customView.sprites[guiElementIndices[0]].setOffset(0,0,Math.round(customView.sprites[guiElementIndices[0]].getScaledHeight(1,1) * 0.22f));
		customView.sprites[guiElementIndices[0]].setDrawAll(true);
		// Alpha 0 on frame 0 keeps that frame invisible while the bitmap frame is drawn.
		customView.sprites[guiElementIndices[0]].setAlphaAt(0,0);
		customView.sprites[guiElementIndices[0]].setAllCentered(true);
		customView.sprites[guiElementIndices[0]].setDrawEnabled(true);
		// challenge user
		customView.createTextSprite(guiElementIndices[1],"popup_background_black",1,1);
		// The wager label is positioned relative to the popup: 17.16% into its width, centred on
		// its own width; e.g. popup x 310, width 460, label width 40 gives 310 + 79 - 20 = 369.
		customView.setSpritePosition(guiElementIndices[1],DensityUtil.toPx(50),DensityUtil.toPx(10));
		customView.setSpriteSize(guiElementIndices[1],(customView.sprites[guiElementIndices[0]].getX() + (Math.round(customView.sprites[guiElementIndices[0]].getScaledWidth(1,1) * 0.1716f)) - (customView.sprites[guiElementIndices[1]].getWidth2()/2)),(customView.sprites[guiElementIndices[0]].getY()));
		// Text sits 12.92% of the popup height below the popup's top, the same offset as the
		// countdown label.
		customView.sprites[guiElementIndices[1]].setOffsetY(0,Math.round(customView.sprites[guiElementIndices[0]].getScaledHeight(1,1) * 0.1292f));
		// Placeholder text; the real wager is written when the wager is changed.
		customView.sprites[guiElementIndices[1]].addTextLine("1",Color.WHITE,26,StartScreen.fontSemibold, 0.5f, 0, 0);
		customView.sprites[guiElementIndices[1]].setCentered(0,true);
		customView.sprites[guiElementIndices[1]].setDrawAll(true);
		customView.sprites[guiElementIndices[1]].setAlphaAt(0,0);
		customView.sprites[guiElementIndices[1]].setDrawEnabled(true);
		// time left
		customView.createTextSprite(guiElementIndices[2],"popup_background_black",1,1);
		// The countdown label sits 80.94% into the popup width, its left edge at that point rather
		// than centred.
		customView.setSpritePosition(guiElementIndices[2],DensityUtil.toPx(50),DensityUtil.toPx(10));
		customView.setSpriteSize(guiElementIndices[2],(customView.sprites[guiElementIndices[0]].getX() + (Math.round(customView.sprites[guiElementIndices[0]].getScaledWidth(1,1) * 0.8094f))),(customView.sprites[guiElementIndices[0]].getY()));
		customView.sprites[guiElementIndices[2]].setOffsetY(0,Math.round(customView.sprites[guiElementIndices[0]].getScaledHeight(1,1) * 0.1292f));
		// Placeholder; the timer handler replaces it on each tick and the challenge handler sets
		// the server's value.
		customView.sprites[guiElementIndices[2]].addTextLine("10",Color.WHITE,28,StartScreen.fontSemibold, 0.5f, 0, 0);
		customView.sprites[guiElementIndices[2]].setDrawAll(true);
		customView.sprites[guiElementIndices[2]].setAlphaAt(0,0);
		customView.sprites[guiElementIndices[2]].setDrawEnabled(true);
		// info button
		spriteBitmap2 = bml.decodeResourceToSize(getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName),DensityUtil.toPx(54),DensityUtil.toPx(54),options);
		spriteBitmap2 = bms.scaleBitmapDp(spriteBitmap2, 54, 54, true);		
		customView.setSpriteBitmap(guiElementIndices[3], spriteBitmap2, 2,0);
		customView.sprites[guiElementIndices[3]].resetFrameSize(0);
		Bitmap spriteBitmap3 = bml.decodeResourceToSize(getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName),DensityUtil.toPx(54),DensityUtil.toPx(54),options);
		spriteBitmap3 = bms.scaleBitmapDp(spriteBitmap3, 54, 54, true);
		customView.sprites[guiElementIndices[3]].setBitmap(1, spriteBitmap3);
		customView.sprites[guiElementIndices[3]].resetFrameSize(1);
		customView.sprites[guiElementIndices[3]].setActive(1, false);
		// Placed 3 dp from the top and right edges, e.g. screen 1080 and button 162 px gives x =
		// 1080 - 162 - 3dp.
		customView.setSpriteSize(guiElementIndices[3],(StartScreen.screenWidth-spriteBitmap3.getWidth()-DensityUtil.toPx(3)),DensityUtil.toPx(3));
		customView.sprites[guiElementIndices[3]].setDrawEnabled(true);
		customView.sprites[guiElementIndices[3]].setDrawAll(true);
		// The sorter slots cover the dragon layer and the GUI ids 3-12 chosen in setupLayers.
		customView.spriteSorter.setCount(20);
		// The animator posts its steps to viewHandler, which applies them on the main thread.
		frameAnimator = new RaceEngine(this,viewHandler);
		frameAnimator.initialize();
		frameAnimator.frameInterval = 20;
		// Each registerFrame must be followed by the matching statFrameViews assignment at the
		// next index; registration order is the index ViewPositionHandler uses.
		frameAnimator.registerFrame("vitalityframe",40,3000);
		statFrameViews[0] = findViewById(R.id.vitalityframe);
		frameAnimator.registerFrame("strengthframe",40,3000);
		statFrameViews[1] = findViewById(R.id.strengthframe);
		frameAnimator.registerFrame("wisdomframe",40,3000);
		statFrameViews[2] = findViewById(R.id.wisdomframe);
		frameAnimator.registerFrame("intelligenceframe",40,3000);
		statFrameViews[3] = findViewById(R.id.intelligenceframe);
		frameAnimator.registerFrame("willframe",40,3000);
		statFrameViews[4] = findViewById(R.id.willframe);	
		frameAnimator.registerFrame("perceptionframe",40,3000);
		statFrameViews[5] = findViewById(R.id.perceptionframe);
		frameAnimator.registerFrame("agilityframe",40,3000);
		statFrameViews[6] = findViewById(R.id.agilityframe);
		frameAnimator.registerFrame("enduranceframe",40,3000);
		statFrameViews[7] = findViewById(R.id.enduranceframe);
		frameAnimator.registerFrame("speedframe",40,3000);
		statFrameViews[8] = findViewById(R.id.speedframe);	
		frameAnimator.registerFrame("muscularityframe",40,3000);
		statFrameViews[9] = findViewById(R.id.muscularityframe);
		frameAnimator.registerFrame("disciplineframe",40,3000);
		statFrameViews[10] = findViewById(R.id.disciplineframe);
		frameAnimator.registerFrame("knowledgeframe",40,3000);
		statFrameViews[11] = findViewById(R.id.knowledgeframe);
		frameAnimator.registerFrame("logicframe",40,3000);
		statFrameViews[12] = findViewById(R.id.logicframe);	
		frameAnimator.registerFrame("insightframe",40,3000);
		statFrameViews[13] = findViewById(R.id.insightframe);
		frameAnimator.registerFrame("inspirationframe",40,3000);
		statFrameViews[14] = findViewById(R.id.inspirationframe);
		frameAnimator.registerFrame("imaginationframe",40,3000);
		statFrameViews[15] = findViewById(R.id.imaginationframe);
		frameAnimator.registerFrame("empathyframe",40,3000);
		statFrameViews[16] = findViewById(R.id.empathyframe);	
		frameAnimator.registerFrame("mindfullnessframe",40,3000);
		statFrameViews[17] = findViewById(R.id.mindfullnessframe);
		// The info panel is registered as a view rather than a frame and takes slot 18.
		frameAnimator.registerView("statinfoframe",120,0.0f);
		statFrameViews[18] = findViewById(R.id.statinfoframe);			
		// Starts hidden above the top edge by its own measured height, which is known only after
		// layout.
		findViewById(R.id.statinfoframe).setY(-(statFrameViews[18].getHeight()));
		((ImageView) findViewById(R.id.statinfobackground)).setImageResource(R.drawable.gui_scroll);
		((ImageView) findViewById(R.id.statinfoexit)).setImageResource(R.drawable.button_closescroll);
		((ImageView) findViewById(R.id.statinfoparent)).setImageResource(R.drawable.returnbutton);
		// Read after every registration so the arrays cover all 19 registered views.
		viewTypes = frameAnimator.getViewTypes();
		viewCount = frameAnimator.getViewCount();
        // Sprites and sorter are reset before resuming so the popup starts from its hidden state.
        customView.spriteSorter.resetAll();
		customView.resetAllSprites();
        if (statsConnection != null) statsConnection.resume();
        if (frameAnimator != null) frameAnimator.start();
        if (battleConnection != null) battleConnection.resume();
		if (customView != null) customView.resume();
		// String.valueOf makes a missing "parent" extra read as "null", so only a launch from
		// CreateSkin skips queueing the first challenge poll; getExtras() itself must not be null.
		if (!String.valueOf(getIntent().getExtras().getString("parent")).equals("CreateSkin")) {
			battleConnection.resetRequest("Request");
			battleConnection.stop();
			battleConnection.queueRequest();
		}
	    // Both connections are flagged only after all setup, so their results cannot reach
	    // handlers that use unbuilt sprites.
	    statsConnection.flagRequest();
		frameAnimator.start();
	    battleConnection.flagRequest();
	    customView.enableDrawing();
	    // From here on touches are processed.
	    viewsReady = true;					
	}
	Log.v("On window Focus","true");
}


@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
}

/**
 * The back key does nothing; the activity is not finished by it.
 */
@Override
public void onBackPressed() {
}

/**
 * Assigns the dragon to layer 2 and the ten GUI elements to sprite ids 3-12, so slot 0 of
 * guiElementIndices is id 3 and slot 9 is id 12.
 */
private void setupLayers() {
	dragonZpos = 2;
	for (int index = 3; index < 13; index++) {
		guiElementIndices[index - 3] = index;
	}
	customView.setDragonZpos(dragonZpos);
	customView.setGuiElementsZpos(guiElementIndices);
}

/**
 * One listener type for stat rows, plus/minus and info buttons, frame headers and the info panel;
 * being an inner class, every instance shares the activity's touch state, so one gesture is
 * tracked at a time.
 */
public class TouchHandler implements View.OnTouchListener {
	@Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
		// Until setup is complete and the screen is resumed, every event is swallowed without
		// action.
		if (viewsReady && activeResumed) {
		    // TOUCH DOWN
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !touchInProgress) {		
				// A second press is ignored while one is in progress or input is locked.
				Log.v("TOUCH DOWN", "TOUCH DOWN");
				touchInProgress = true;
				tapValid = true;
                currentRawX = motionEvent.getRawX();
                currentRawY = motionEvent.getRawY();
				downRawX = currentRawX;
				downRawY = currentRawY;
				touchDownTime = (int) System.currentTimeMillis();
				// Views tagged "statinfo", "stat" or "mainstat" keep their image; any other
				// non-null tag must be a number, since it is parsed as an int.
				if (view.getTag() != null && !view.getTag().toString().equals("statinfo") && !view.getTag().toString().equals("stat") && !view.getTag().toString().equals("mainstat")) {
					final int viewId = Integer.parseInt((String) view.getTag());
					switch (viewId) {
		    		// -1 marks a minus button and 1 a plus button; they show their pressed image
		    		// until release.
		    		case -1:
		    			((ImageView) view).setImageResource(R.drawable.sub_pressed);
		    			break;
		    		case 1:
		    			((ImageView) view).setImageResource(R.drawable.add_pressed);
		    			break;
		    		default:
		    			break;
					}							
				}
		        return true;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && !touchMoveIgnored) {
				tapValid = true;
				Log.v("TOUCH MOVE", "TOUCH MOVE");
		        return true;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP && !touchUpIgnored) {
				Log.v("TOUCH UP", "TOUCH UP");
				tapValid = true;
				touchUpTime = (int) System.currentTimeMillis();
				float eventRawX;
		        float eventRawY;
                eventRawX = motionEvent.getRawX();
                eventRawY = motionEvent.getRawY();

				// challenge popup
				if (customView.sprites[guiElementIndices[0]].hitsFrame(1,(int)eventRawX,(int)eventRawY,false) && touchUpTime - touchDownTime < 150 && Math.abs(eventRawX - downRawX) < 25 && Math.abs(eventRawY - downRawY) < 25) {
					// Popup regions: left 40% of width and top 26% of height edits the wager, left
					// 40% and bottom 30% accepts, right 40% and bottom 30% declines; the
					// horizontal test uses the press point and the vertical test the release
					// point.
					if ((downRawX < (customView.sprites[guiElementIndices[0]].getX() + Math.round(customView.sprites[guiElementIndices[0]].getScaledWidth(1, 1) * 0.4f))) && (eventRawY < (customView.sprites[guiElementIndices[0]].getY() + Math.round(customView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.26f)))) {
						// change the battle point wager
						int clienthash = battleConnection.clientVersion;
						// Wager range is 0 to 3 + counterM.getInt(1); pressing right of the
						// label's centre adds 1, left subtracts 1, and a step outside the range is
						// undone, e.g. limit 5 and wager 5 plus one gives 6, plays the limit
						// sound, shows the warning and returns to 5.
						SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
						int maxLimit = 3+StartScreen.counterM.getInt(1);
						if (downRawX > customView.sprites[guiElementIndices[1]].getX() + (customView.sprites[guiElementIndices[1]].getWidth2() / 2)) {
							clienthash = clienthash + 1;
							if (clienthash > maxLimit) {
								soundEffects.play(soundEffects.limitSound,0.9f);
								customView.sprites[guiElementIndices[0]].setText(2,"This is your dragons current limit.",Color.WHITE,22,StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
							}
							if(clienthash <= maxLimit && clienthash >= 0) {
								soundEffects.play(soundEffects.soundIncrease,0.4f);
							} else { 
								clienthash = clienthash - 1;
							}
						} else {
							clienthash = clienthash - 1;
							if(clienthash <= maxLimit && clienthash >= 0) {
								soundEffects.play(soundEffects.soundDecrease,0.6f);
							} else {
								clienthash = clienthash + 1;
							}
						}
						battleConnection.clientVersion = clienthash;
						customView.sprites[guiElementIndices[1]].setText(0,String.valueOf(battleConnection.clientVersion),Color.WHITE,26,StartScreen.fontSemibold, 0.5f, 0, 0);
					} else if (downRawX < (customView.sprites[guiElementIndices[0]].getX() + Math.round(customView.sprites[guiElementIndices[0]].getScaledWidth(1,1) * 0.4f))
							   && eventRawY > (customView.sprites[guiElementIndices[0]].getY() + Math.round(customView.sprites[guiElementIndices[0]].getScaledHeight(1,1) * 0.70f))) {
						Log.v("Pressed:", "accept");
						SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
						int fightpoints = storedPref.getInt("battlepoints", 0);
						int clienthash = battleConnection.clientVersion;
						if (fightpoints >= clienthash) {
							boolean acceptAllowed = true;
							// a 0 BP battle uses up one charge of fighting spirit
							if (clienthash == 0) {
								// Active effects are stored as a JSON map of float arrays; the
								// default "{}" parses to an empty map, so with nothing stored a 0
								// BP accept is refused.
								HashMap<String, float[]> statsMap = new HashMap<String, float[]>();
								Gson activeEffectsCodec = new Gson();
								Type mapType = new ActiveEffectsType(this).getType();
								String jsonStored = storedPref.getString("activeeffects", "{}");
								statsMap = activeEffectsCodec.fromJson(jsonStored, mapType);						
								if (statsMap.containsKey("XXX") == true) {
									float[] floatArray = statsMap.get("XXX");
									// Index 1 of the checked entry is used as a charge count: it
									// must be at least 1, is reduced by one and saved before the
									// accept is sent.
									if (floatArray[1] >= 1) {
										floatArray[1] = floatArray[1] - 1;
										statsMap.remove("XXX");
										statsMap.put("XXX",floatArray);
										SharedPreferences.Editor infoStore = storedPref.edit();
										infoStore.putString("activeeffects", activeEffectsCodec.toJson(statsMap));
										infoStore.commit();
									} else {
										customView.sprites[guiElementIndices[0]].setText(2,"0 BP requires fighting spirit.",-2023649,22,StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
										acceptAllowed = false;
									}
								} else {
									customView.sprites[guiElementIndices[0]].setText(2,"0 BP requires fighting spirit.",-2023649,22,StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
									acceptAllowed = false;
								}
							}
							// Input stays locked until TriggerHandler handles the response, so the
							// popup cannot be pressed twice.
							if (acceptAllowed) {
								soundEffects.play(soundEffects.acceptSound,0.9f);
								battleConnection.resetRequest("Request");
								battleConnection.addPvpResponse("accept");
								battleConnection.queueRequest();
								setInputLocked(true);
							}
						} else {
							customView.sprites[guiElementIndices[0]].setText(2,"Not enough Battle Points.",-2023649,22,StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
				    	}
					} else if (downRawX > (customView.sprites[guiElementIndices[0]].getX() + Math.round(customView.sprites[guiElementIndices[0]].getScaledWidth(1,1) * 0.6f))
							   && eventRawY > (customView.sprites[guiElementIndices[0]].getY() + Math.round(customView.sprites[guiElementIndices[0]].getScaledHeight(1,1) * 0.70f))) {
						// cancel battle request
						soundEffects.play(soundEffects.soundDecline,0.7f);
						// Decline queues its response without locking input.
						Log.v("Pressed:", "decline");
						battleConnection.resetRequest("Request");
						battleConnection.addPvpResponse("decline");
						battleConnection.queueRequest();
					} 
					// Any tap inside the popup, even outside the three regions, is consumed here.
					tapValid = false;
				}
				// info button
				if (customView.sprites[guiElementIndices[3]].hitsFrame(1,(int)eventRawX,(int)eventRawY,false) && touchUpTime - touchDownTime < 150 && Math.abs(eventRawX - downRawX) < 25 && Math.abs(eventRawY - downRawY) < 25) {
					soundEffects.play(soundEffects.clickSound,0.7f);
					Intent intentAd = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gamesite.example/modes/#stats"));
		            startActivity(intentAd);
				}
				if (tapValid) {
					SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
					// Every view with this listener must have a resource id, because its entry
					// name is used for tree lookups and frame names.
					String viewName = getResources().getResourceEntryName(view.getId());
					if (view.getTag() != null) {
						if (view.getTag().toString().equals("statinfo")) {
							// The same startAnimation call on the info frame is used to show it
							// from an info button and to close it from the exit view, and the
							// attribute rows are disabled while it is shown.
							if (!frameAnimator.isFrameOpen("statinfoframe")) {
								setAttributesEnabled(false);
								showStatInfo(viewName);
								frameAnimator.startAnimation("statinfoframe", 120);
								soundEffects.play(soundEffects.soundOpen,0.7f);
							} else Log.v("views is busy","true");
						} else if (!view.getTag().toString().equals("stat") && !view.getTag().toString().equals("mainstat")) {
							int viewId = Integer.parseInt((String) view.getTag());
							switch (viewId) {
							case -1:
								((ImageView) view).setImageResource(R.drawable.sub_default);
								break;
							case 1:
								((ImageView) view).setImageResource(R.drawable.add_default);
								break;
							default:
								break;
							}
						}
					}
					// normal actions
					if (motionEvent.getX() >= 0 && motionEvent.getX() <= view.getWidth() && motionEvent.getY() >= 0 && motionEvent.getY() <= view.getHeight()) {
						// Reached only when the release lands inside the view's own bounds, so
						// sliding off a button cancels its action.
						switch(view.getId()) {
						// statinfo start
						case R.id.statinfoexit:
							if (!frameAnimator.isFrameOpen("statinfoframe")) {
								setAttributesEnabled(true);
								frameAnimator.startAnimation("statinfoframe", 120);
								soundEffects.play(soundEffects.soundDecline,0.7f);
							}
							else Log.v("views is busy","true");
							break;
						case R.id.statinfoparent:
							if (!frameAnimator.isFrameOpen("statinfoframe")) {
								soundEffects.play(soundEffects.clickSound,0.7f);
								// The parent and sub-stat links follow the tree from currentStat,
								// and showStatInfo lowercases the name it is given.
								showStatInfo(storedPref.getString(currentStat + "parent", "None Found"));
							}
							else Log.v("views is busy","true");
							break;
						case R.id.substat1:
							if (!frameAnimator.isFrameOpen("statinfoframe")) {
								soundEffects.play(soundEffects.clickSound,0.7f);
								showStatInfo(storedPref.getString(currentStat + "sub1", "None Found"));
							}
							else Log.v("views is busy","true");
							break;
						case R.id.substat2:
							if (!frameAnimator.isFrameOpen("statinfoframe")) {
								soundEffects.play(soundEffects.clickSound,0.7f);
								showStatInfo(storedPref.getString(currentStat + "sub2", "None Found"));
							}
							else Log.v("views is busy","true");
							break;
						case R.id.substat3:
							if (!frameAnimator.isFrameOpen("statinfoframe")) {
								soundEffects.play(soundEffects.clickSound,0.7f);
								showStatInfo(storedPref.getString(currentStat + "sub3", "None Found"));
							}
							else Log.v("views is busy","true");
							break;
						default:
							break;
						}
						// statinfo end
						String tempStatString = viewName.substring(0,(viewName.length() - 5));
						// The stat name is the view name minus its last five characters, e.g.
						// "vitalityframe" gives "vitality"; the lookups below gather the stat's
						// children and grandchildren, its parent, the parent's two children and
						// the sibling's two children.
						String sub1 = storedPref.getString(tempStatString + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
						String sub1sub1 = storedPref.getString(sub1 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
						String sub1sub2 = storedPref.getString(sub1 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
						String sub2 = storedPref.getString(tempStatString + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
						String sub2sub1 = storedPref.getString(sub2 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
						String sub2sub2 = storedPref.getString(sub2 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
						String parent = storedPref.getString(tempStatString + "parent", "None Found").toLowerCase(Locale.ENGLISH);
						String parentsub1 = storedPref.getString(parent + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
						String parentsub2 = storedPref.getString(parent + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
						// The sibling is whichever of the parent's two children is not this stat.
						String tempStatString2 = parentsub1.equals(tempStatString) ? parentsub2 : parentsub1;
						String parent2 = storedPref.getString(tempStatString2 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
						String parent2sub2 = storedPref.getString(tempStatString2 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
						// Frame tree expansion applies to "mainstat" (top level) and "stat"
						// (second level) headers; numeric tags change values.
						if (view.getTag() != null && !view.getTag().toString().equals("statinfo")) {
		    				if (view.getTag().toString().equals("mainstat")) {
		    					soundEffects.play(soundEffects.soundDecline,0.5f);
		    					// Proceeds unless both child frames report open; the sound plays
		    					// either way.
		    					if (!frameAnimator.isFrameOpen(sub1 + "frame") || !frameAnimator.isFrameOpen(sub2 + "frame")) {
		    						// A top-level header collapses the other two branches, e.g.
		    						// "physiqueframe" collapses the spirit and intellect frames.
		    						if (viewName.equals("physiqueframe")) {
		    							collapseSpiritFrames(); // spirit
		    							collapseIntellectFrames(); // intellect
		    						} else if (viewName.equals("mindframe")) {
		    							collapseSpiritFrames(); // spirit
		    							collapsePhysicalFrames(); // physical
		    						} else if (viewName.equals("spiritframe")) {
		    							collapseIntellectFrames(); // intellect
		    							collapsePhysicalFrames(); // physical
		    						}	    						
		    						// Both children are shown and all four grandchildren hidden,
		    						// leaving one level expanded below the pressed header.
		    						frameAnimator.showFrame(sub1 + "frame");
		    						frameAnimator.hideFrame(sub1sub1 + "frame");
		    						frameAnimator.hideFrame(sub1sub2 + "frame");
		    						frameAnimator.showFrame(sub2 + "frame");
		    						frameAnimator.hideFrame(sub2sub1 + "frame");
		    						frameAnimator.hideFrame(sub2sub2 + "frame");
		    					}
		    					else Log.v("views is busy","true");
		    				} else if (view.getTag().toString().equals("stat")) {    				
		    					// A second-level header keeps its own branch: the other two
		    					// branches collapse, the stat and its sibling stay shown, the
		    					// sibling's children are hidden and the stat's own children are
		    					// shown.
		    					soundEffects.play(soundEffects.soundDecline,0.5f);
		    					if (!frameAnimator.isFrameOpen(sub1 + "frame") || !frameAnimator.isFrameOpen(sub2 + "frame")) {
		    						if (viewName.equals("vitalityframe") || viewName.equals("strengthframe")) {
		    							collapseSpiritFrames(); // spirit
		    							collapseIntellectFrames(); // intellect
		    						} else if (viewName.equals("wisdomframe") || viewName.equals("intelligenceframe")) {
		    							collapseSpiritFrames(); // spirit
		    							collapsePhysicalFrames(); // physical
		    						} else if (viewName.equals("willframe") || viewName.equals("perceptionframe")) {
		    							collapseIntellectFrames(); // intellect
		    							collapsePhysicalFrames(); // physical
		    						}
		    						frameAnimator.showFrame(parentsub1 + "frame");
		    						frameAnimator.showFrame(parentsub2 + "frame");
		    						frameAnimator.hideFrame(parent2 + "frame");
		    						frameAnimator.hideFrame(parent2sub2 + "frame");
		    						frameAnimator.showFrame(sub1 + "frame");
		    						frameAnimator.showFrame(sub2 + "frame");
		    					}
		    					else Log.v("views is busy","true");
		    				} else { // not stat, mainstat, statinfo	    				
		    					// Only -1 and 1 change values; the tag becomes the modifier passed
		    					// on.
		    					final int viewId = Integer.parseInt((String) view.getTag());
		    					if (viewId == -1 || viewId == 1) {
									applyStatDelta(getResources().getResourceEntryName(view.getId()),Integer.valueOf((String) view.getTag()).intValue());
		    					}
		    				}
						}
					}
				}
				// Clearing it here, at the end of a release, is what allows the next press.
				touchInProgress = false;
			}
			// Events are consumed in every case so no other listener sees them.
			return true;
		}
		return true;
	}
}

/**
 * Locking sets all three flags, which blocks new presses, moves and releases until onResume or a
 * later call clears them.
 */
public void setInputLocked(boolean lockedInput) {
	touchInProgress = lockedInput;
	touchMoveIgnored = lockedInput;
	touchUpIgnored = lockedInput;
}

/**
 * Hides the challenge popup, cancels a running countdown, halts and waits for all workers, then
 * starts the given activity for a result with the text as its "mode" extra.
 */
protected void exitToActivity(Class<?> viewClass, int REQUEST_CODE, String extraText) {
	customView.spriteSorter.startFollow(customView.sprites[guiElementIndices[0]], 0, 2, 40);
	customView.spriteSorter.startWithPace(customView.sprites[guiElementIndices[0]], -(DensityUtil.toPx(10) + customView.sprites[guiElementIndices[0]].getScaledHeight(1,1)), 40);
	customView.spriteSorter.startFollow(customView.sprites[guiElementIndices[1]], 0, 2, 40);
	customView.spriteSorter.startWithPace(customView.sprites[guiElementIndices[1]], -(DensityUtil.toPx(10) + customView.sprites[guiElementIndices[0]].getScaledHeight(1,1)), 40);
	customView.spriteSorter.startFollow(customView.sprites[guiElementIndices[2]], 0, 2, 40);
	customView.spriteSorter.startWithPace(customView.sprites[guiElementIndices[2]], -(DensityUtil.toPx(10) + customView.sprites[guiElementIndices[0]].getScaledHeight(1,1)), 40);
	// A running countdown is zeroed and polling delayed by 2 unless a request is in flight.
	if (customView.delayTimer > 0 && !battleConnection.pendingRequest) {
		customView.delayTimer = 0;
		battleConnection.delayRequests(2, true);
	}
	activeResumed = false;
	frameAnimator.pause();
	statsConnection.halt();
    battleConnection.halt();
	customView.stopRunning();
	// The four waits share one budget of 1000 ms polled in 10 ms steps; e.g. if the battle
	// connection takes 600 ms, the other three share the remaining 400.
	int imax = 1000;
	// Each connection counts as running while either it or its channel reports running.
	while (battleConnection != null && (battleConnection.running || battleConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (statsConnection != null && (statsConnection.running || statsConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (customView != null && customView.threadAlive && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (frameAnimator != null && frameAnimator.busy && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	// redundancy
	frameAnimator.stop();
	// The second round suspends and stops each worker and gets a fresh 1000 ms budget for the two
	// connections.
	statsConnection.suspend();
	battleConnection.suspend();
	customView.pauseLoop();
	imax = 1000;
	while (battleConnection != null && (battleConnection.running || battleConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (statsConnection != null && (statsConnection.running || statsConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	Intent intent = new Intent(CreateStats.this,viewClass);
	intent.putExtra("mode",extraText);
	// Retries are cleared so the next screen's failures start counting from zero.
	if (statsConnection != null) statsConnection.requestRetries = 0;
	if (battleConnection != null) battleConnection.requestRetries = 0;
	startActivityForResult(intent,REQUEST_CODE);
}

/**
 * Resumes every worker that already exists; on the first start they are all null and
 * onWindowFocusChanged creates them, so here only the music and input flags take effect.
 */
@Override
protected void onResume() {
	Log.v("onResume","Called!");
	super.onResume();
	// The battle monitor is restarted from a fresh request on every resume, so a challenge
	// arriving while paused is polled again.
	if (statsConnection != null) statsConnection.resume();
    if (frameAnimator != null) {
		frameAnimator.resume();
		frameAnimator.start();
	}
    if (battleConnection != null) {
		battleConnection.resume();
		battleConnection.resetRequest("Request");
		battleConnection.stop();
		battleConnection.flagRequest();
	}
	if (customView != null) customView.resume();
	// Music depends on StartScreen.openingCreateScreen: an already playing clip is faded to its
	// volume, otherwise it is started.
	if (StartScreen.soundManager != null) {
		if (StartScreen.openingCreateScreen) {
			if (StartScreen.soundManager.isPlayingClip("music","battle_normal")) StartScreen.soundManager.fadeVolume("music", 3,0.7f,false);
			else StartScreen.soundManager.play("music","battle_normal", 3,0.7f,false,0);		
		} else {
			if (StartScreen.soundManager.isPlayingClip("music","cave")) StartScreen.soundManager.fadeVolume("music", 3,0.3f,false);
			else StartScreen.soundManager.play("music","cave", 3,0.3f,false,0);
		}
	}
	// Input locks from an earlier accept are cleared here, so returning to the screen always
	// allows touches.
	touchInProgress = false;
	touchUpIgnored = false;
	touchMoveIgnored = false;
	// Set last, so touches and first-focus setup wait until everything above has resumed.
	activeResumed = true;
}

/**
 * Stops touch handling first, then halts and waits for the workers, suspends them, fades the music
 * out and collapses the stat rows.
 */
@Override
protected void onPause() {
	// Clearing this first makes touches and the first-focus setup stop at once.
	activeResumed = false;
	if (statsConnection != null) statsConnection.halt();
	if (battleConnection != null) battleConnection.halt();
	if (frameAnimator != null) frameAnimator.pause();
	if (customView != null) customView.stopRunning();
	// check while running.
	int imax = 500;
	// The first round waits on the stats connection, the custom view thread and the animator,
	// sharing a 500 ms budget polled every 10 ms.
	while (statsConnection != null && (statsConnection.running || statsConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (customView != null && customView.threadAlive && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (frameAnimator != null && frameAnimator.busy && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	// Second round: suspend, stop and pause every worker, then give the stats connection a fresh
	// 500 ms.
	if (statsConnection != null) statsConnection.suspend();
	if (battleConnection != null) battleConnection.suspend();
	if (frameAnimator != null) frameAnimator.stop();
	if (customView != null) customView.pauseLoop();
	// The canvas is cleared only while the view is visible.
	if (customView != null && customView.getVisibility() == View.VISIBLE) customView.clearCanvas();
	imax = 500;
	while (statsConnection != null && (statsConnection.running || statsConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	// Both branches fade the music to 0 over the same time.
	if (StartScreen.openingCreateScreen) {
		if (StartScreen.soundManager != null) StartScreen.soundManager.fadeVolume("music", 3,0.0f,false);
	} else {
		if (StartScreen.soundManager != null) StartScreen.soundManager.fadeVolume("music", 3,0.0f,false);
	}
	// Runs before super.onPause so the rows are already collapsed when the screen returns.
	hideEmptyStatRows();
	super.onPause();
}

/**
 * Enables or disables every row of attributeframe and each of its children, including
 * focusability; every row must be a RelativeLayout.
 */
public void setAttributesEnabled(boolean setEnabled) {
	// linear layout, attributeFrame containing all the stats.
	LinearLayout mainLinear = (LinearLayout) findViewById(R.id.attributeframe);
	int attributeFrameViews = mainLinear.getChildCount();
	for (int i = 0; i < attributeFrameViews; i++) {
		View temp = mainLinear.getChildAt(i);
		// The cast fails for any row that is not a RelativeLayout.
		RelativeLayout temp2 = (RelativeLayout)temp;
		int relativeLayoutChildren = temp2.getChildCount();
		for (int n = 0; n < relativeLayoutChildren; n++) {
			View temp3 = temp2.getChildAt(n);
			temp3.setEnabled(setEnabled);
			temp3.setFocusable(setEnabled);
		}
		temp.setEnabled(setEnabled);
		temp.setFocusable(setEnabled);
	}
}

/**
 * Sets height 0 on every row of attributeframe tagged "stat", whatever its values; every row must
 * have a tag, since equals is called on it.
 */
void hideEmptyStatRows() {
	LinearLayout mainLinear = (LinearLayout) findViewById(R.id.attributeframe);
	int attributeFrameViews = mainLinear.getChildCount();
	for (int i = 0; i < attributeFrameViews; i++) {
		View temp = mainLinear.getChildAt(i);
		if (temp.getTag().equals("stat")) {
			RelativeLayout temp2 = (RelativeLayout)temp;
			ViewGroup.LayoutParams lp = temp2.getLayoutParams();
			// Height 0 collapses the row while keeping it in the layout; frameAnimator's size
			// animation for type-2 views can change it again.
			lp.height = 0;
			temp2.setLayoutParams(lp);
		}
	}
}

/**
 * Records the new orientation in the static flag; orientations other than portrait and landscape
 * leave it unchanged.
 */
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		landscape = false;
	} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		landscape = true;		
	}
}

/**
 * Builds the layout, fonts and listeners, zeroes the session stat store and shows the stored base
 * values; workers and sprites are left to onWindowFocusChanged.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    // After a restore in landscape the app-level state is initialised again before any view uses
    // it.
    if (savedInstanceState != null && landscape) {
        AppInitializer.initialize(this, true);
    }
	setContentView(R.layout.activity_create_stats);
	customView = (FullCustomView) findViewById(R.id.CreateStatsCustomView);
	((TextView) findViewById(R.id.statname)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.statinfo)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.substat1)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.substat2)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.substat3)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.distribute)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.agility)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.discipline)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.empathy)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.endurance)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.imagination)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.insight)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.inspiration)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.intelligence)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.knowledge)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.logic)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.mind)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.mindfullness)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.muscularity)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.perception)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.physique)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.speed)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.spirit)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.strength)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.vitality)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.will)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.wisdom)).setTypeface(StartScreen.fontPrimitive);
	((TextView) findViewById(R.id.pool)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.poolvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.agilityvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.disciplinevalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.empathyvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.endurancevalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.imaginationvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.insightvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.inspirationvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.intelligencevalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.knowledgevalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.logicvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.mindvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.mindfullnessvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.muscularityvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.perceptionvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.physiquevalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.speedvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.spiritvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.strengthvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.vitalityvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.willvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.wisdomvalue)).setTypeface(StartScreen.fontBold);
	((TextView) findViewById(R.id.physiquebonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.strengthbonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.vitalitybonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.mindbonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.intelligencebonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.wisdombonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.spiritbonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.willbonus)).setTypeface(StartScreen.fontSemibold);
	((TextView) findViewById(R.id.perceptionbonus)).setTypeface(StartScreen.fontSemibold);
	// The info scroll and its parent button are offset by screen fractions, e.g. a 1080 px screen
	// gives x 345.6 and 259.2.
	findViewById(R.id.scrollviewroot).setX(StartScreen.screenWidth * 0.32f);
	((ImageView)findViewById(R.id.statinfoparent)).setX(StartScreen.screenWidth * 0.24f);
	// blank stat array
	SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	// The "Stats" store holds only this session's changes: it is cleared, each of the 21 stats
	// listed under "statlist1".."statlist21" is set to 0, and the pool starts at StoredInfo's
	// "statpoints" (3 when missing).
	SharedPreferences statsPref = getSharedPreferences("Stats", Context.MODE_PRIVATE);
	SharedPreferences.Editor statsPrefEditor = statsPref.edit();
	statsPrefEditor.clear();
	for (int i = 1; i < 22; i++) {
		String statNameStored = storedPref.getString("statlist" + String.valueOf(i),"0");
		statsPrefEditor.putFloat(String.valueOf(statNameStored),0);
	}
	statsPrefEditor.putFloat("pool", storedPref.getFloat("statpoints",3));
	statsPrefEditor.commit();
	// show the stored stat values
	for (int i = 1; i < 22; i++) {
		// Each listed stat name needs a matching "<name>value" TextView; getIdentifier returns 0
		// for a missing one and findViewById then returns null.
		String statNameStored = storedPref.getString("statlist" + String.valueOf(i),"not found");
		TextView statValue = (TextView) findViewById(getResources().getIdentifier(statNameStored + "value", "id", getPackageName()));
		statValue.setText(Float.toString(storedPref.getFloat(statNameStored, 0)));
	}
	// Scroll changes and the confirm and back buttons are handled by their own listener classes,
	// each given this activity.
	findViewById(R.id.scrollviewroot).getViewTreeObserver().addOnScrollChangedListener(new CreateStatsScrollListener(this));
	ImageView confirmSkinButton = (ImageView) findViewById(R.id.button_confirm);
	confirmSkinButton.setOnTouchListener(new CreateStatsDoneTouchListener(this,confirmSkinButton));
	ImageView backSkinButton = (ImageView) findViewById(R.id.button_back);
	backSkinButton.setOnTouchListener(new CreateStatsTouchListener(this,backSkinButton));
	
	// Inside each row, children whose entry names are longer than five characters and start with
	// "info" or "button" get a TouchHandler; the length check makes substring(0,6) valid.
	LinearLayout mainLinear = (LinearLayout) findViewById(R.id.attributeframe);
	int attributeFrameViews = mainLinear.getChildCount();
	for (int i = 0; i < attributeFrameViews; i++) {
		View temp = mainLinear.getChildAt(i);
		RelativeLayout temp2 = (RelativeLayout)temp;
		int relativeLayoutChildren = temp2.getChildCount();
		for (int n = 0; n < relativeLayoutChildren; n++) {
			// A new listener per child; they all share the activity's touch fields anyway.
			View.OnTouchListener onTouch = new TouchHandler();
			View temp3 = temp2.getChildAt(n);
			String viewName = getResources().getResourceEntryName(temp3.getId());
			if (viewName.length() > 5) {
				if (viewName.substring(0,4).equals("info")) temp3.setOnTouchListener(onTouch);
				if (viewName.substring(0,6).equals("button")) temp3.setOnTouchListener(onTouch);
			}
		}
	}

	// One listener shared by the top- and second-level headers, the info panel views and the
	// overframe.
	View.OnTouchListener onTouch = new TouchHandler();
	
	findViewById(R.id.physiqueframe).setOnTouchListener(onTouch);
	findViewById(R.id.mindframe).setOnTouchListener(onTouch);
	findViewById(R.id.spiritframe).setOnTouchListener(onTouch);
	findViewById(R.id.vitalityframe).setOnTouchListener(onTouch);
	findViewById(R.id.strengthframe).setOnTouchListener(onTouch);
	findViewById(R.id.wisdomframe).setOnTouchListener(onTouch);
	findViewById(R.id.intelligenceframe).setOnTouchListener(onTouch);
	findViewById(R.id.willframe).setOnTouchListener(onTouch);
	findViewById(R.id.perceptionframe).setOnTouchListener(onTouch);
	findViewById(R.id.statinfoexit).setOnTouchListener(onTouch);
	findViewById(R.id.statinfoparent).setOnTouchListener(onTouch);
	findViewById(R.id.substat1).setOnTouchListener(onTouch);
	findViewById(R.id.substat2).setOnTouchListener(onTouch);
	findViewById(R.id.substat3).setOnTouchListener(onTouch);
	findViewById(R.id.overframe).setOnTouchListener(onTouch);
	if (savedInstanceState != null && landscape) {
		viewsReady = false;
    }
}

/**
 * Fills the info panel for a stat: an "info"-prefixed view name gives the stat after the prefix
 * and a capitalised title, e.g. "infovitality" gives key "vitality" and title "Vitality"; any
 * other name is lowercased for lookup and shown as given. The text must be at least four
 * characters long, and stringArrayCache must hold "<stat>info".
 */
public void showStatInfo(String statClicked) {
	SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	String clickedStat = statClicked;
	String outClickedStat = statClicked;
	if (statClicked.substring(0,4).equals("info")) {
		clickedStat = statClicked.substring(4);
		outClickedStat = Character.toUpperCase(statClicked.charAt(4)) + statClicked.substring(5);
	} else clickedStat = statClicked.toLowerCase(Locale.ENGLISH);
	((TextView) findViewById(R.id.statname)).setText(outClickedStat);
	((TextView) findViewById(R.id.statinfo)).setText(StartScreen.stringArrayCache.get(clickedStat + "info")[0]);
	((TextView) findViewById(R.id.substat1)).setText(storedPref.getString(clickedStat + "sub1", "None Found"));
	((TextView) findViewById(R.id.substat2)).setText(storedPref.getString(clickedStat + "sub2", "None Found"));
	// "dragon powers" alone has a third sub-stat link, its description is shrunk to size 0 and the
	// parent link is hidden.
	if (clickedStat.equals("dragon powers")) {
		((TextView) findViewById(R.id.substat3)).setText(storedPref.getString(clickedStat + "sub3", "None Found"));
		// The third link is enabled only for that stat; for every other stat it is disabled.
		findViewById(R.id.substat3).setEnabled(true);
		((TextView) findViewById(R.id.statinfo)).setTextSize(0);
	} else {
		((TextView) findViewById(R.id.substat3)).setText(storedPref.getString("", ""));
		findViewById(R.id.substat3).setEnabled(false);
		((TextView) findViewById(R.id.statinfo)).setTextSize(18);
	}
	// An empty first sub-stat marks a stat without children, so both sub links are disabled.
	if("".equals(storedPref.getString(clickedStat + "sub1", "None Found"))) {
		findViewById(R.id.substat1).setEnabled(false);
		findViewById(R.id.substat2).setEnabled(false);
	} else {
		findViewById(R.id.substat1).setEnabled(true);
		findViewById(R.id.substat2).setEnabled(true);
	}
	((ScrollView) findViewById(R.id.scrollviewroot)).scrollTo(0,0);
	// Recorded so the parent and sub links can follow the tree from here.
	currentStat = clickedStat;
	if (currentStat.equals("dragon powers")) ((ImageView)findViewById(R.id.statinfoparent)).setVisibility(View.INVISIBLE);
	else ((ImageView)findViewById(R.id.statinfoparent)).setVisibility(View.VISIBLE);	
}

/**
 * Applies one plus or minus step according to the stat's type. Each distributePoints call takes
 * modifier/4 from the pool, so a "quarter" step costs 0.25 (one call), "half" costs 0.5 (two
 * calls, one per child) and "whole" costs 1.0 (four calls, one per grandchild). Increases need
 * that much pool; decreases need every stat that will lose a whole point to hold at least 1 of
 * this session's points.
 */
void propagateStatChange(String stat, int modifier) {
	SharedPreferences statsPref = getSharedPreferences("Stats", Context.MODE_PRIVATE);
	SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	// A missing type reads as "notype found", which matches none of the three types, so the step
	// does nothing.
	statType = storedPref.getString(stat + "type", "NoType Found").toLowerCase(Locale.ENGLISH);
	subStat1 = storedPref.getString(stat + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
	subStat1Sub1 = storedPref.getString(subStat1 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
	subStat1Sub2 = storedPref.getString(subStat1 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
	subStat2 = storedPref.getString(stat + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
	subStat2Sub1 = storedPref.getString(subStat2 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
	subStat2Sub2 = storedPref.getString(subStat2 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
	parentOfStat = storedPref.getString(stat + "parent", "None Found").toLowerCase(Locale.ENGLISH);
	// Only the quarter case uses the grandparent; the half and whole cases use the children and
	// grandchildren.
	grandParentOfStat = storedPref.getString(parentOfStat + "parent", "None Found").toLowerCase(Locale.ENGLISH);	
	// allowed
	if ((statsPref.getFloat(stat.toString(), 0) >= 1 && modifier < 0) || modifier > 0)
	{
		// sounds
		if (modifier < 0) {
			// The decrease sound plays whenever a decrease passes the first check, before the type
			// is known.
			soundEffects.play(soundEffects.soundDecrease,0.7f);
		}
		Log.v("Reduce Check okay","true");
		Log.v("changedstat = ", stat.toString());
		// Quarter step on stat S: S changes by 1, its parent by 0.5, its grandparent by 0.25, and
		// the pool by 0.25 the other way.
		if (statType.equals("quarter") && ((statsPref.getFloat("pool", 0) >= 0.25f && modifier > 0) || modifier < 0)) {
			if (modifier > 0) {
				soundEffects.play(soundEffects.soundIncrease,0.5f);
			}
			distributePoints(stat,parentOfStat,grandParentOfStat,modifier);
		}
	}
	// The half and whole checks are separate from the first condition and do not depend on it.
	if (statType.equals("half") && ((statsPref.getFloat("pool", 0) >= 0.5f && modifier > 0) || modifier < 0) 
		&& ((statsPref.getFloat(subStat1, 0) >= 1 && statsPref.getFloat(subStat2, 0) >= 1 && modifier < 0) || modifier > 0)) {
		if (modifier > 0) {
			soundEffects.play(soundEffects.soundHalf,0.6f);
		}
		// Half step on S: each child changes by 1, S by 0.5 twice (1 in all) and S's parent by
		// 0.25 twice (0.5 in all).
		distributePoints(subStat1,stat,parentOfStat,modifier);
		distributePoints(subStat2,stat,parentOfStat,modifier);
	}
	// Whole step on S: each of the four grandchildren changes by 1, each child by 0.5 twice (1
	// each) and S by 0.25 four times (1 in all).
	if (statType.equals("whole") && ((statsPref.getFloat("pool", 0) >= 1 && modifier > 0) || modifier < 0)
		&& ((statsPref.getFloat(subStat1Sub1, 0) >= 1 && statsPref.getFloat(subStat1Sub2, 0) >= 1 &&
		statsPref.getFloat(subStat2Sub1, 0) >= 1 && statsPref.getFloat(subStat2Sub2, 0) >= 1 && modifier < 0) || modifier > 0 )) {
		if (modifier > 0) {
			soundEffects.play(soundEffects.soundWhole,0.8f);
		}
		distributePoints(subStat1Sub1,subStat1,stat,modifier);
		distributePoints(subStat1Sub2,subStat1,stat,modifier);
		distributePoints(subStat2Sub1,subStat2,stat,modifier);
		distributePoints(subStat2Sub2,subStat2,stat,modifier);
	}
}

void applyStatDelta(String stat, int modifier) {
	// strip the "button_" prefix and the four-character suffix
	String cleanStat = stat.substring(7, (stat.length() - 4));
	// The button's tag supplies the modifier, -1 or 1.
	propagateStatChange(cleanStat,modifier);
}

/**
 * Recomputes the two bonus labels above a changed stat from this session's points: the parent's
 * label shows the whole part of the lower of the stat and its sibling, and the grandparent's label
 * the whole part of the lowest of the stat, its sibling and the two children of the parent's
 * sibling. A value below 1 shows a blank label.
 */
void updateBonusLabels(String updatedStat) {
	SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	SharedPreferences statsPref = getSharedPreferences("Stats", Context.MODE_PRIVATE);
	int bonusValuemax = 0;
	int bonusValuemin = 0;
	float minVal = 0.0f;
	float maxVal = 0.0f;
	// The parent's and grandparent's "<name>bonus" TextViews must exist, since the label lookup
	// has no fallback.
	String parentStat = storedPref.getString(updatedStat + "parent", "None Found").toLowerCase(Locale.ENGLISH);
	parentSub1 = storedPref.getString(parentStat + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
	parentSub2 = storedPref.getString(parentStat + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
	String grandParentStat = storedPref.getString(parentStat + "parent", "None Found").toLowerCase(Locale.ENGLISH);
	grandParentSub1 = storedPref.getString(grandParentStat + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
	grandParentSub2 = storedPref.getString(grandParentStat + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
	// The sibling is whichever of the parent's children is not the changed stat; the same rule
	// picks the parent's sibling from the grandparent's children.
	pairedStat = parentSub1.equals(updatedStat) ? parentSub2 : parentSub1;
	pairedParentStat = grandParentSub1.equals(parentStat) ? grandParentSub2 : grandParentSub1;
	pairedSub1 = storedPref.getString(pairedParentStat + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
	pairedSub2 = storedPref.getString(pairedParentStat + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
	// for parents: whole points of the lower of the stat and its sibling
	if (statsPref.getFloat(updatedStat,0) < statsPref.getFloat(pairedStat,0)) {
		// Worked case: stat 2.75 and sibling 1.5 give minVal 1.5.
		minVal = statsPref.getFloat(updatedStat,0);
	} else {
		minVal = statsPref.getFloat(pairedStat,0);
	}
	// Subtracting the fractional remainder keeps the whole part, so 1.5 becomes 1 and the label
	// reads "1 x BONUS!".
	bonusValuemin = (int) (minVal - (minVal % 1));
	if (bonusValuemin >= 1) {
		TextView bonusLabelParent = (TextView) findViewById(getResources().getIdentifier(parentStat + "bonus","id",getPackageName()));
		bonusLabelParent.setText(Integer.toString(bonusValuemin) + " x BONUS!");
	} else {
		TextView bonusLabelParent = (TextView) findViewById(getResources().getIdentifier(parentStat + "bonus","id",getPackageName()));
		bonusLabelParent.setText(" ");
	}
	// for grandparents: lowest of the stat, its sibling and the other branch's substats
	bonusStats[0] = "NONE";
	// Slots 1-4 are the four stats compared for the grandparent bonus; slot 0 is not read.
	bonusStats[1] = updatedStat;
	bonusStats[2] = pairedStat;
	bonusStats[3] = pairedSub1;
	bonusStats[4] = pairedSub2;
	minVal = statsPref.getFloat(String.valueOf(bonusStats[1]),0);
	// Starting at slot 1 compares the first stat with itself, which leaves minVal unchanged; e.g.
	// 3, 2.5, 4 and 1.75 give 1.75 and so "1 x BONUS!".
	for (int n = 1; n < 5; n++) {
		maxVal = statsPref.getFloat(String.valueOf(bonusStats[n]),0);
		if (maxVal < minVal) {
			minVal = maxVal;
		}
	}
	bonusValuemax = (int) (minVal - (minVal % 1));
	if (bonusValuemax >= 1) {
		TextView bonusLabelGrandParent = (TextView) findViewById(getResources().getIdentifier(grandParentStat + "bonus","id",getPackageName()));
		bonusLabelGrandParent.setText(Integer.toString(bonusValuemax) + " x BONUS!");
	} else {
		TextView bonusLabelGrandParent = (TextView) findViewById(getResources().getIdentifier(grandParentStat + "bonus","id",getPackageName()));
		bonusLabelGrandParent.setText(" ");
	}
}

/**
 * Moves one step through a chain of three stats: the first argument changes by the full modifier,
 * the second by half, the third by a quarter, and the pool by a quarter the other way; e.g.
 * modifier 1 with pool 3 leaves pool 2.75. Each stat's TextView then shows its session change plus
 * its stored base, coloured when the change is above 0, and the bonus labels are refreshed. All
 * three names need a "<name>value" TextView.
 */
void distributePoints(String targetStat, String subStat1, String subStat2, int modifier) {
    Log.v("modifier = ", String.valueOf(modifier));
	SharedPreferences statsPref = getSharedPreferences("Stats", Context.MODE_PRIVATE);
	SharedPreferences.Editor statsPrefEditor = statsPref.edit();
	SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	// change target stat
	float halfModifier = (modifier/2.0f);
	// Float division, so a modifier of -1 gives -0.5 and -0.25.
	float quarterModifier = (modifier/4.0f);		
	// The pool moves opposite to the stats; every call on the same pool, from one press or
	// several, reduces it by the same quarter.
	statsPrefEditor.putFloat("pool",(statsPref.getFloat("pool", 0) - quarterModifier));
	// changed stat removed or gained the whole number being distributed
	statsPrefEditor.putFloat(targetStat, (statsPref.getFloat(targetStat, 0) + modifier));		
	// Despite their names, the second and third arguments are the half and quarter receivers,
	// which callers pass as parent and grandparent or as child and stat.
	statsPrefEditor.putFloat(subStat1, (statsPref.getFloat(subStat1, 0) + halfModifier));
	statsPrefEditor.putFloat(subStat2, (statsPref.getFloat(subStat2, 0) + quarterModifier));		
	// Committed before the values are read back below, so the labels show the new values.
	statsPrefEditor.commit();
	Log.v("Modifier",String.valueOf(quarterModifier));
	int tempInt = getResources().getIdentifier(targetStat + "value", "id", getPackageName());
	TextView statValue1 = (TextView) findViewById(tempInt);
	// Displayed value = session change + stored base, e.g. 1.5 changed on top of a base of 4 shows
	// 5.5.
	statValue1.setText(Float.toString(statsPref.getFloat(targetStat, 0) + storedPref.getFloat(targetStat, 0)));
	// Each position in the chain has its own highlight colour while its session change is
	// positive.
	if (statsPref.getFloat(targetStat, 0) > 0) ((TextView) findViewById(tempInt)).setTextColor(this.getResources().getColor(R.color.feathergold));
	else ((TextView) findViewById(tempInt)).setTextColor(this.getResources().getColor(R.color.basecolor));
	tempInt = getResources().getIdentifier(subStat1 + "value", "id", getPackageName());
	TextView statValue2 = (TextView) findViewById(tempInt);
	statValue2.setText(Float.toString(statsPref.getFloat(subStat1, 0) + storedPref.getFloat(subStat1, 0)));
	if (statsPref.getFloat(subStat1, 0) > 0) ((TextView) findViewById(tempInt)).setTextColor(this.getResources().getColor(R.color.lightgoldold));
	else ((TextView) findViewById(tempInt)).setTextColor(this.getResources().getColor(R.color.basecolor));
	tempInt = getResources().getIdentifier(subStat2 + "value", "id", getPackageName());
	TextView statValue3 = (TextView) findViewById(tempInt);
	statValue3.setText(Float.toString(statsPref.getFloat(subStat2, 0) + storedPref.getFloat(subStat2, 0)));
	if (statsPref.getFloat(subStat2, 0) > 0) ((TextView) findViewById(tempInt)).setTextColor(this.getResources().getColor(R.color.gold));
	else ((TextView) findViewById(tempInt)).setTextColor(this.getResources().getColor(R.color.basecolor));		
	// The pool label is refreshed after every call, so a multi-call step updates it several times.
	tempInt = getResources().getIdentifier("poolvalue", "id", getPackageName());
	TextView statValue3b = (TextView) findViewById(tempInt);
	statValue3b.setText(Float.toString(statsPref.getFloat("pool", 0)));
	// Bonus labels follow the stat that received the full point.
	updateBonusLabels(targetStat);
}

/**
 * Adds this session's changes onto the stored base of all 21 listed stats and stores the remaining
 * pool as the new "statpoints"; in this activity it is called once the server has accepted the
 * upload.
 */
private void commitStatChanges() {
	SharedPreferences statsPref = getSharedPreferences("Stats", Context.MODE_PRIVATE);
	SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	SharedPreferences.Editor infoStore = storedPref.edit();
	// add the distributed points to the stored stats
	for (int i = 1; i < 22; i++) {
		// Names missing from the list read as "not found" and get their own entry.
		String statName = storedPref.getString("statlist" + String.valueOf(i),"not found");
		infoStore.putFloat(statName, statsPref.getFloat(statName, 0) + storedPref.getFloat(statName, 0));
	}
	// The unspent pool carries over to the next visit, where onCreate reads it back as the
	// starting pool.
	infoStore.putFloat("statpoints", statsPref.getFloat("pool", 0));
	infoStore.commit();
}

/**
 * Stops and waits for all workers, removes queued messages, releases the views and finishes with
 * the given signal under "result" and RESULT_OK.
 */
protected void finishWithResult(String signal) {
	// Clearing it first blocks touches while the workers are shut down.
	activeResumed = false;
	if (customView != null) customView.stopRunning();
    if (battleConnection != null) battleConnection.halt();
	if (frameAnimator != null) {
		frameAnimator.release();
		frameAnimator.pause();
	}
    if (statsConnection != null) statsConnection.halt();
	// One 1000 ms budget shared by all four waits, polled in 10 ms steps.
	int imax = 1000;
	while (battleConnection != null && (battleConnection.running || battleConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (statsConnection != null && (statsConnection.running || statsConnection.channel.running) && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (customView != null && customView.threadAlive && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	while (frameAnimator != null && frameAnimator.busy && imax > 0) {
		SystemClock.sleep(10);
		imax = imax - 10;
	}
	// redundancy
	battleHandler.removeMessages(1);
	// Only messages with what 1 are removed from each handler; messages with any other what code
	// stay queued.
	timerHandler.removeMessages(1);
	downloadHandler.removeMessages(1);
	viewHandler.removeMessages(1);
	if (frameAnimator != null) frameAnimator.stop();
	// stopAndPause here is the connections' final stop, where exitToActivity only suspends them.
	if (statsConnection != null) statsConnection.stopAndPause();
    if (battleConnection != null) battleConnection.stopAndPause();
	if (customView != null) customView.pauseLoop();
	// Clears viewsReady, which blocks touch handling, and nulls the animator and custom view after
	// their last use above.
	resetViews();
    Intent intentExit = new Intent();
    intentExit.putExtra("result", signal);
    // The caller reads the signal from the "result" extra.
    setResult(RESULT_OK, intentExit);
	finish();
}

/**
 * Called only after every worker has been stopped.
 */
private void resetViews() {
	viewsReady = false;
	frameAnimator = null;
	customView = null;
}

/**
 * Hides the six frames the touch handler treats as the physical branch.
 */
void collapsePhysicalFrames() {
	frameAnimator.hideFrame("vitalityframe");
	frameAnimator.hideFrame("agilityframe");
	frameAnimator.hideFrame("enduranceframe");		
	frameAnimator.hideFrame("strengthframe");
	frameAnimator.hideFrame("speedframe");
	frameAnimator.hideFrame("muscularityframe");
}

/**
 * Hides the six frames the touch handler treats as the spirit branch.
 */
void collapseSpiritFrames() {
	frameAnimator.hideFrame("willframe");
	frameAnimator.hideFrame("inspirationframe");
	frameAnimator.hideFrame("imaginationframe");		
	frameAnimator.hideFrame("perceptionframe");
	frameAnimator.hideFrame("empathyframe");
	frameAnimator.hideFrame("mindfullnessframe");
}

/**
 * Hides the six frames the touch handler treats as the intellect branch.
 */
void collapseIntellectFrames() {
	frameAnimator.hideFrame("wisdomframe");
	frameAnimator.hideFrame("knowledgeframe");
	frameAnimator.hideFrame("disciplineframe");		
	frameAnimator.hideFrame("intelligenceframe");
	frameAnimator.hideFrame("logicframe");
	frameAnimator.hideFrame("insightframe");
}

/**
 * Builds the final totals and either finishes at once (when launched from CreateSkin) or uploads
 * them; when uploading, the screen stays locked until DownloadHandler finishes or unlocks it.
 */
protected void loadStatValues() {
	// Clearing it blocks all touch handling while the upload is out; a server failure only unlocks
	// input, so the flag comes back through onResume.
	activeResumed = false;
	SharedPreferences statsPref = getSharedPreferences("Stats", Context.MODE_PRIVATE);
	SharedPreferences storedPref = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	for(int i = 1; i < 22; i++) {
		String allStatNames = storedPref.getString("statlist" + String.valueOf(i),"not found");
		float storedStat = statsPref.getFloat(allStatNames, 0);
		float storedBonusStat = storedPref.getFloat(allStatNames, 0);
		// offset by one for accurate position
		statValues[i-1] = storedStat + storedBonusStat;
		// Each total is also copied into the app-wide dragonStats array at the same index.
		StartScreen.dragonStats[i-1] = statValues[i-1];
	}
	String parentChecker = String.valueOf(getIntent().getExtras().getString("parent"));
	// Launched from CreateSkin, the screen finishes without contacting the server and without
	// committing the session changes to StoredInfo.
	if(parentChecker.equals("CreateSkin")) {
		finishWithResult("dragon_created");
	} else {
		// The upload is built from scratch with all 21 totals and queued on the stats connection;
		// its result arrives in DownloadHandler.
		statsConnection.resetRequest("Request");
		statsConnection.addStats(statValues);
		statsConnection.queueRequest();
	}
}

}
