/*
 * Runs the dragon skin customization screen. The player taps preset swatches or drags across two
 * sliding color palettes, and each choice becomes a color matrix filter on layer 0 (skin) or layer
 * 1 (pattern) of the dragon sprite drawn by FullCustomView. Setup waits for the first window focus
 * after onResume, when views have measured sizes; it then builds sounds, two ServerConnection
 * instances, the RaceEngine that slides the pickers in and out, and the challenge popup sprites.
 * Each connection reports back through its own Handler: serverLink to AppearanceUpdateHandler for
 * saving the appearance, and secondaryLink to PvpTriggerHandler for polling and answering duel
 * challenges, whose countdown ChallengeTimerHandler redraws from the view's delayTimer. The exits
 * in startActivityAfterShutdown, finishWithResult and proceedToNextScreen share one order: stop
 * polling and rendering, wait a bounded time for their threads, tear them down, then open the next
 * activity or finish with a result string.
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
import android.graphics.Typeface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Touch handling, network callbacks and the render loop all read the fields below. The four
 * Handler fields are built with the no-argument constructor while the activity is constructed on
 * the main thread, so their messages run on the main looper alongside touch events.
 */
public class CreateSkin extends Activity{

	//create local variables activity instance
	boolean isLandscape = true;
	/**
	 * Set true only at the very end of the setup in onWindowFocusChanged and cleared by
	 * resetState; touches are ignored while it is false.
	 */
	boolean initialized = false;
	/**
	 * Cleared when a release lands on the challenge popup, so that the same ACTION_UP does not
	 * also act on the swatch or palette under it; set back to true at the start of each touch
	 * phase.
	 */
	boolean touchEnabled = true;

	/**
	 * Each flag gates one touch phase. setTouchLocks sets all three together while an accept
	 * answer is in flight, and PvpTriggerHandler or onResume clears them again.
	 */
	boolean lockTouchDown = false;
	boolean lockTouchUp = false;
	boolean lockTouchMove = false;
	/**
	 * Set just before Battle is launched. When focus returns with it set, onWindowFocusChanged
	 * finishes this screen instead of setting up again, and while it is set touches are ignored
	 * and customView.resume() is skipped.
	 */
	boolean leaving = false;

	/**
	 * Raw screen coordinates of the last ACTION_DOWN. On release the tap test compares them with
	 * the release point, and the popup regions are chosen horizontally by downX.
	 */
	float downX = 0;
	float downY = 0;
	float lastX = 0;
	float lastY = 0;
	/**
	 * Milliseconds truncated to int. The subtraction on release still gives the elapsed time for
	 * short gaps because int arithmetic wraps, and a tap on the popup must last under 150 ms.
	 */
	int touchDownTime;
	int touchUpTime;

	/**
	 * Sprite slots for GUI elements, filled with 3 to 12 by setupGuiLayers. Slot 0 is the
	 * challenge popup, slot 1 the wager number and slot 2 the countdown.
	 */
	int[] guiZPositions = new int[10];

	/**
	 * Each handler is handed to one worker created in onWindowFocusChanged. ServerConnection
	 * messages carry a "trigger" string that selects the branch taken; RaceEngine messages carry
	 * per-view arrays.
	 */
	private final AppearanceUpdateHandler updateHandler = new AppearanceUpdateHandler();
	private final ViewPositionHandler positionHandler = new ViewPositionHandler();
	private final PvpTriggerHandler pvpHandler = new PvpTriggerHandler();
	private final ChallengeTimerHandler timerHandler = new ChallengeTimerHandler();

	//counts down the challenge popup timer
	private final class ChallengeTimerHandler extends Handler {

		/**
		 * Called through FullCustomView, which gets this handler in onWindowFocusChanged, to
		 * redraw the countdown digits. The colour steps from white above 10 s to amber above 5 s
		 * to red, so a delayTimer of 7400 shows 7 in amber. Once the count is below zero, the
		 * three popup sprites slide back above the screen and polling restarts with a game log
		 * request after 2 s, if secondaryLink is idle.
		 */
		public void handleMessage(Message message) {

			Bundle extras = message.getData();
			String trigger = extras.getString("trigger");

			int seconds = customView.delayTimer;

			// Integer division truncates toward zero: 10999 ms shows 10, and -999 ms shows 0.
			seconds = seconds / 1000;

			if (customView.delayTimer < 0){

				customView.delayTimer = 0;

			}

			if (seconds > 10){

				customView.sprites[guiZPositions[2]].setText(0, String.valueOf(seconds),Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

			} else if (seconds > 5){

				customView.sprites[guiZPositions[2]].setText(0, String.valueOf(seconds),0xFFE1A31F, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

			} else {

				customView.sprites[guiZPositions[2]].setText(0, String.valueOf(seconds),0xFFE11F1F, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

			} if (seconds < 0){

				// The target y is 10 dp plus the popup's height above the top edge, the same spot
				// the popup is created at. All three sprites use the popup's height, so they leave
				// together.
				customView.spriteSorter.startFollow(customView.sprites[guiZPositions[0]], 0, 2, 40);
				customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[0]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

				customView.spriteSorter.startFollow(customView.sprites[guiZPositions[1]], 0, 2, 40);
				customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[1]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

				customView.spriteSorter.startFollow(customView.sprites[guiZPositions[2]], 0, 2, 40);
				customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[2]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

				// A new poll starts only when nothing is in flight, so an outstanding request is
				// not reset.
				if (secondaryLink.pendingRequest == false){

					secondaryLink.resetRequest("Request");
					secondaryLink.addGameLog();
					secondaryLink.delayRequests(2.0f,true);
				}
			}

		}
	}

	private final class PvpTriggerHandler extends Handler {

		/**
		 * Dispatches secondaryLink results. "_pvpmonitor" triggers carry the answer to a poll, and
		 * "_pvpresponse" triggers carry the server's reply to an accept or decline. Triggers
		 * containing FAIL go to the retry branches, whose delay 2.0 + 3.0 * (ready ? 0 : 1) is 2 s
		 * while the screen is active and 5 s while it is not.
		 */
		public void handleMessage(Message message) {

			Bundle extras = message.getData();
			String trigger = extras.getString("trigger");
			Log.v("Trigger:", trigger);

			if (trigger.contains("_pvpmonitor")){

				if (trigger.contains("FAIL") == false){

					String receivedMessage = secondaryLink.pvpMonitorResult;

					// String.valueOf turns a null result into "null", which matches none of the
					// branches, so a missing result only clears the pending flag below.
					if (String.valueOf(receivedMessage).contains("timeout") || String.valueOf(receivedMessage).equals("ERROR")){

						secondaryLink.resetRequest("Request");
						secondaryLink.addGameLog();
						secondaryLink.delayRequests((2.0f+(3.0f* (ready? 0.0f:1.0f))),true);

					} else if (String.valueOf(receivedMessage).contains("_CHALLENGED")){

						// A challenge fills the popup from fields of the response, then slides all
						// three sprites down to y 0 at the same pace used to hide them.
						soundPlayer.play(soundPlayer.soundChallenge, 0.7f); //play sound effect

						String string = String.valueOf(secondaryLink.pvpMonitorResult);

						//use response to determine battle parameters

						String challengerName = FieldParser.getFieldValue(string, "_USERNAME", 0);
						String battleLevel = FieldParser.getFieldValue(string, "_DIFFICULTY", 0);
						String battleType = FieldParser.getFieldValue(string, "_TYPE", 0);
						String timerSeconds = FieldParser.getFieldValue(string, "_TIMER", 0);

						// Integer.valueOf throws NumberFormatException if the _TIMER field value
						// is not a decimal integer.
						customView.delayTimer = Integer.valueOf(timerSeconds);

						customView.sprites[guiZPositions[0]].setText(2, "",0xFFE11F1F, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);

						if (String.valueOf(battleType).equals("arena")){

							customView.sprites[guiZPositions[0]].setText(0, "Challenger from the Arena!",Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
							customView.sprites[guiZPositions[0]].setText(1, "Difficulty: "+battleLevel,Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);

						} else if (String.valueOf(battleType).equals("friendly")){

							customView.sprites[guiZPositions[0]].setText(0, challengerName+" challenges you to a duel!",Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);

						}

						customView.sprites[guiZPositions[2]].setText(0, timerSeconds,Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

						customView.spriteSorter.startFollow(customView.sprites[guiZPositions[0]], 0, 1, 40);
						customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[0]], 0.0f, 40);

						customView.spriteSorter.startFollow(customView.sprites[guiZPositions[1]], 0, 1, 40);
						customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[1]], 0.0f, 40);

						customView.spriteSorter.startFollow(customView.sprites[guiZPositions[2]], 0, 1, 40);
						customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[2]], 0.0f, 40);

					}

					// Reached after every non-FAIL monitor result, including the timeout and ERROR
					// branch, so the pending flag is cleared even right after a delayed retry was
					// queued.
					secondaryLink.setPending(false);

				} else {

					// Authentication failures retry while requestRetries is below 5; at 5 or more,
					// only the pending flag is cleared and polling stops. Other client and server
					// failures always retry. A FAIL trigger that matches none of these leaves the
					// request state untouched.
					if (String.valueOf(secondaryLink.authResult).equals("AUTHENTICATION_FAILED") && secondaryLink.requestRetries < 5){

						secondaryLink.resetRequest("Request");
						secondaryLink.addGameLog();
						secondaryLink.delayRequests((2.0f+(3.0f* (ready? 0.0f:1.0f))),true);

					} else if (String.valueOf(secondaryLink.authResult).equals("AUTHENTICATION_FAILED") && secondaryLink.requestRetries >= 5){

						secondaryLink.setPending(false);

					} else if (trigger.contains("FAIL_client")){

						secondaryLink.resetRequest("Request");
						secondaryLink.addGameLog();
						secondaryLink.delayRequests((2.0f+(3.0f* (ready? 0.0f:1.0f))),true);

					} else if (trigger.contains("FAIL_server")){

						secondaryLink.resetRequest("Request");
						secondaryLink.addGameLog();
						secondaryLink.delayRequests((2.0f+(3.0f* (ready? 0.0f:1.0f))),true);

					}
				}

			} else if (trigger.contains("_pvpresponse")){

				if (trigger.contains("FAIL") == false){

					// The popup is hidden for every non-FAIL reply, before the reply text is
					// examined.
					String receivedMessage = String.valueOf(secondaryLink.pvpResponse);

					Log.v("server got response", "true");
					Log.v("server got response", receivedMessage);

					customView.spriteSorter.startFollow(customView.sprites[guiZPositions[0]], 0, 2, 40);
					customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[0]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

					customView.spriteSorter.startFollow(customView.sprites[guiZPositions[1]], 0, 2, 40);
					customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[1]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

					customView.spriteSorter.startFollow(customView.sprites[guiZPositions[2]], 0, 2, 40);
					customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[2]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

					// "creatingbattle" means the battle is not ready yet. The handler asks again
					// with "waitingforbattle" after 1.5 s and returns early, so the touch locks
					// stay on and no game log poll is queued.
					if (String.valueOf(receivedMessage).equals("creatingbattle")){

						secondaryLink.resetRequest("Request");
						secondaryLink.addPvpResponse("waitingforbattle");
						secondaryLink.delayRequests(1.5f,true);

						return;

					} else if (String.valueOf(receivedMessage).equals("created")){

						Log.v("server got response", "battle created");
						// The delay is set before the shutdown. startActivityAfterShutdown halts
						// this link and launches Battle with request code 1 and mode LOADBATTLE,
						// and then execution continues to the reset below.
						secondaryLink.delayRequests(3.0f,true);

						startActivityAfterShutdown(Battle.class, 1, "LOADBATTLE");

					} else if (String.valueOf(receivedMessage).equals("declined")){

						Log.v("server got response", "decline");

					} else if (String.valueOf(receivedMessage).equals("timeout")){

						Log.v("server got response", "timeout!");

					}

					// After "created", "declined", "timeout" or any other text, polling resumes
					// with a game log after 3 s and touches are unlocked.
					secondaryLink.resetRequest("Request");
					secondaryLink.addGameLog();
					secondaryLink.delayRequests(3.0f,true);

					setTouchLocks(false);

				} else {

					// Failures while answering resend the value held in
					// secondaryLink.declineAction, not the original answer. After five
					// authentication failures, touches are unlocked and the link is left idle.
					if (String.valueOf(secondaryLink.authResult).equals("AUTHENTICATION_FAILED") && secondaryLink.requestRetries < 5){

						secondaryLink.resetRequest("Request");
						secondaryLink.addPvpResponse(secondaryLink.declineAction);
						secondaryLink.delayRequests((2.0f+(3.0f* (ready? 0.0f:1.0f))),true);

					} else if (String.valueOf(secondaryLink.authResult).equals("AUTHENTICATION_FAILED") && secondaryLink.requestRetries >= 5){

						setTouchLocks(false);
						secondaryLink.setPending(false);

					} else if (trigger.contains("FAIL_client")){

						secondaryLink.resetRequest("Request");
						secondaryLink.addPvpResponse(secondaryLink.declineAction);
						secondaryLink.delayRequests((2.0f+(3.0f* (ready? 0.0f:1.0f))),true);

					} else if (trigger.contains("FAIL_server")){

						secondaryLink.resetRequest("Request");
						secondaryLink.addPvpResponse(secondaryLink.declineAction);
						secondaryLink.delayRequests((2.0f+(3.0f* (ready? 0.0f:1.0f))),true);

					}
				}

			}

		}
	}

	//applies animated positions and sizes to the sliding color picker views
	private final class ViewPositionHandler extends Handler {

		/**
		 * Applies one RaceEngine animation step. Positions and sizes arrive in tenths of a pixel:
		 * a position of 1234 becomes x 123.4, and a size of 1235 rounds to 124 px. Type 1 views
		 * are moved, type 2 views (which must be RelativeLayouts) are resized, and other types are
		 * skipped. A view is marked not busy only when its ViewSwitches entry is false; while that
		 * entry is true it stays busy.
		 */
		public void handleMessage(Message message) {

			Bundle data = message.getData();
			boolean[] viewBusy = data.getBooleanArray("ViewBusy");
			boolean[] viewSwitches = data.getBooleanArray("ViewSwitches");
			int[] viewPosX = data.getIntArray("CurrentViewPosX");
			int[] viewPosY = data.getIntArray("CurrentViewPosY");
			int[] viewSizesX = data.getIntArray("CurrentViewSizesX");
			int[] viewSizesY = data.getIntArray("CurrentViewSizesY");

			// viewCount and viewTypes come from the animator. movableViews must be indexed in the
			// order the views were registered, and each bundle array must hold at least viewCount
			// entries.
			for (int i = 0; i < viewCount; i++) {

				if (movableViews[i] != null && viewBusy[i]){

					if (viewTypes[i] == 1){

						movableViews[i].setX(viewPosX[i] / 10.0f);
						movableViews[i].setY(viewPosY[i] / 10.0f);

						// continue skips setViewBusy, so the view stays busy for the next step.
						if (viewSwitches[i]){
							continue;
						}

					} else if (viewTypes[i] == 2){

						RelativeLayout layout = (RelativeLayout) movableViews[i];
						ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
						layoutParams.width = Math.round(viewSizesX[i] / 10.0f);
						layoutParams.height = Math.round(viewSizesY[i] / 10.0f);
						layout.setLayoutParams(layoutParams);

						if (viewSwitches[i]){
							continue;
						}

					} else {
						continue;
					}

					animator.setViewBusy(i, false);
				}
			}
		}
	}

	/**
	 * Scratch slots for the most recent drawable id and decoded bitmap. Each load overwrites them,
	 * and the bitmap is then handed to a sprite.
	 */
	int resourceId;
	Bitmap bitmap;
	RaceEngine animator;

	//custom view elements
	FullCustomView customView;

	View[] skinSwatches = new View[7];
	View[] patternSwatches = new View[7];
	View[] patternTypeButtons = new View[4];

	/**
	 * Indexed like the RaceEngine registrations: slot 0 holds the skin picker panel and slot 1 the
	 * pattern picker panel.
	 */
	View[] movableViews = new View[5];

	/**
	 * Presets per swatch, filled by resetColorArrays. Each row holds brightness, contrast,
	 * saturation and hue in the order passed to ColorFilters.createCombinedFilter. Row 5 also
	 * supplies the brightness and contrast used by the custom palettes.
	 */
	int[][] skinColorValues = new int[7][4];
	int[][] patternColorValues = new int[7][4];

	/**
	 * True from onResume until the next onPause or exit. It gates touches and the setup in
	 * onWindowFocusChanged, and while false the network retry delays grow from 2 s to 5 s.
	 */
	boolean ready = false;
	/**
	 * Most recent filter built by a color choice. Its inputs are also copied into the skin and
	 * pattern fields below, which are the values that get saved.
	 */
	ColorMatrixColorFilter colorFilter;
	/**
	 * Shared by every bitmap decode; configured once in onCreate.
	 */
	BitmapFactory.Options options;
	BitmapScaler bitmapScaler;

	int skinPickerWidth = 0;
	int skinPickerHeight = 0;
	int palettePickerWidth = 0;
	int palettePickerHeight = 0;
	/**
	 * Current choice, written out by saveSkinPreferences and proceedToNextScreen.
	 */
	int skinType = 0;
	int skinBrightness = 0;
	int skinContrast = 0;
	int skinSaturation = 0;
	int skinHue = 0;

	int patternType = 0;
	int patternBrightness = 0;
	int patternContrast = 0;
	int patternSaturation = 0;
	int patternHue = 0;
	/**
	 * Row 0 is the pattern and row 1 the skin, each as type, brightness, contrast, saturation and
	 * hue. Sent to the server with setAppearance and attached again on every retry.
	 */
	int[][] activeColorValues = new int[3][5];

	/**
	 * Parks both picker panels off screen, the skin panel just left of x 0 and the pattern panel
	 * at the right screen edge, from where RaceEngine slides them in. The first call caches the
	 * measured sizes, which are 0 until layout has run; hence the call from onWindowFocusChanged.
	 * Both palettes sit 14% of the skin panel's height below its top, and the pattern palette is
	 * shifted by the width difference between panel and palette so that it lines up on the right
	 * side.
	 */
	private void layoutColorPickers(){

		if (skinPickerWidth == 0){

			skinPickerWidth = findViewById(R.id.skincustomcolor).getWidth();
			skinPickerHeight = findViewById(R.id.skincustomcolor).getHeight();

			palettePickerWidth = findViewById(R.id.customcolorpallete).getWidth();
			palettePickerHeight = findViewById(R.id.customcolorpallete).getHeight();

			findViewById(R.id.skincustomcolor).setX(-skinPickerWidth);

			int[] location = new int[2];

			findViewById(R.id.customcolorframe).getLocationOnScreen(location);

			int patternColorPickerX = location[0];
			int patternColorPickerY = location[1];

			findViewById(R.id.custompatterncolorframe).getLocationOnScreen(location);

			int skinColorPickerX = location[0];
			int skinColorPickerY = location[1];

			findViewById(R.id.customcolorpallete).setY((float) (skinPickerHeight*0.14));
			findViewById(R.id.custompatterncolorpallete).setY((float) (skinPickerHeight*0.14));

			findViewById(R.id.custompatterncolorpallete).setX(skinColorPickerX+(skinPickerWidth-palettePickerWidth));
		} else {

			findViewById(R.id.skincustomcolor).setX(-skinPickerWidth);

		}

		findViewById(R.id.patterncustomcolor).setX(StartScreen.screenWidth);

		((ImageView) findViewById(R.id.customcolorpallete)).setImageResource(R.drawable.colorpicker);
		((ImageView) findViewById(R.id.customcolorframe)).setImageResource(R.drawable.colorpickerframe_left);
		((ImageView) findViewById(R.id.custompatterncolorpallete)).setImageResource(R.drawable.colorpicker);
		((ImageView) findViewById(R.id.custompatterncolorframe)).setImageResource(R.drawable.colorpickerframe_right);

	}

	/**
	 * Drops references so that nothing is held after finishWithResult. GUI bitmaps are recycled
	 * first because customView is nulled at the end, so any later use of customView needs a null
	 * check. serverLink, secondaryLink, soundPlayer and guiZPositions are not cleared here.
	 */
	private void resetState(){

		//clear GUI bitmaps
		customView.recycleBitmaps();

		skinSwatches = new View[7];
		patternSwatches = new View[7];
		patternTypeButtons = new View[4];

		movableViews = new View[5];

		skinColorValues = new int[7][4];
		patternColorValues = new int[7][4];

		initialized = false;
		ready = false;
		colorFilter = null;
		skinPickerWidth = 0;
		skinPickerHeight = 0;
		palettePickerWidth = 0;
		palettePickerHeight = 0;
		skinType = 0;
		skinBrightness = 0;
		skinContrast = 0;
		skinSaturation = 0;
		skinHue = 0;

		patternType = 0;
		patternBrightness = 0;
		patternContrast = 0;
		patternSaturation = 0;
		patternHue = 0;

		animator = null;
		// A fresh viewTypes array and a viewCount of 0 make ViewPositionHandler loop over nothing
		// if a late message arrives.
		viewTypes = new int[20];
		viewCount = 0;

		customView = null;

	}

	/**
	 * Puts the dragon at sprite slot 2 and the ten GUI elements at slots 3 to 12 (i - 3 maps slot
	 * 3 to index 0), so the dragon's slot is lower than every GUI slot handed to FullCustomView.
	 */
	private void setupGuiLayers(){

		dragonIndex=2;

		/*set the respective layer values*/
		for (int i = 3; i < 3+10; i++) {

			guiZPositions[i-3]=i;

		}

		customView.setDragonZpos(dragonIndex);
		customView.setGuiElementsZpos(guiZPositions);

	}

	/**
	 * Tints swatches 0 to 5 with their presets. Index 6, the swatch that opens a custom palette,
	 * keeps its plain image.
	 */
	public void updateColorFilters(){

		for (int i = 0; i < 6; i++) {

			((ImageView) skinSwatches[i]).setColorFilter(ColorFilters.createCombinedFilter(skinColorValues[i][0], skinColorValues[i][1], skinColorValues[i][2], skinColorValues[i][3]));
			((ImageView) patternSwatches[i]).setColorFilter(ColorFilters.createCombinedFilter(patternColorValues[i][0], patternColorValues[i][1], patternColorValues[i][2], patternColorValues[i][3]));

		}

	}

	int dragonIndex;

	int[] viewTypes = new int[20];
	int viewCount = 0;
	SoundPlayer soundPlayer;

	ServerConnection serverLink;
	ServerConnection secondaryLink;

	/**
	 * Leaves for another activity while this one stays on the back stack. It hides the popup,
	 * pauses work, waits, detaches, and then calls startActivityForResult with the mode extra.
	 * Each wait polls every 10 ms against one shared budget of 1000 ms per round, so a round
	 * blocks the main thread for about a second at most; the second round gets a fresh budget.
	 * leaving is set so that onWindowFocusChanged finishes this screen once the next activity
	 * returns.
	 */
	protected void startActivityAfterShutdown(Class<?> nextActivity, int nextActivityRequest, String string) {

		customView.spriteSorter.startFollow(customView.sprites[guiZPositions[0]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[0]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

		customView.spriteSorter.startFollow(customView.sprites[guiZPositions[1]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[1]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

		customView.spriteSorter.startFollow(customView.sprites[guiZPositions[2]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[guiZPositions[2]], -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1), 40);

		// A countdown that is still running is zeroed and the next poll is pushed 2 s out, but
		// only when no request is pending.
		if (customView.delayTimer > 0){

			if (secondaryLink.pendingRequest == false){

				customView.delayTimer = 0;
				secondaryLink.delayRequests(2.0f,true);
			}

		}

		ready = false;
		animator.stopAnimations();
		animator.pause();

		secondaryLink.halt();//stop pinging server
		serverLink.halt();//stop pinging server
		customView.stopRunning();//turn off rendering

		int shutDownTime = 1000;

		if (secondaryLink != null){
			while (((secondaryLink.running == true) || (secondaryLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (serverLink != null){
			while (((serverLink.running == true) || (serverLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (customView != null){
			while ((customView.threadAlive == true) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (animator != null){
			while (animator.busy == true && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}

		// The animator is stopped only after its busy flag has cleared or the budget ran out.
		animator.stopAnimations();
		animator.stop();

		secondaryLink.suspend();//unhook it from receiving responses
		serverLink.suspend();//unhook it from receiving responses
		customView.stopRenderLoop();//destroy rendering session

		shutDownTime = 1000;
		if (secondaryLink != null){
			while (((secondaryLink.running == true) || (secondaryLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (serverLink != null){
			while (((serverLink.running == true) || (serverLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		// Bitmaps are recycled only after the render loop has been stopped, because drawing a
		// recycled Bitmap throws.
		customView.recycleBitmaps();

		leaving = true;

		Intent introIntent = new Intent(CreateSkin.this, nextActivity);
		introIntent.putExtra("mode", string);

		//ensure no autoplay on return
		if (serverLink != null){serverLink.requestRetries = 0;}
		if (secondaryLink != null){secondaryLink.requestRetries = 0;}

		CreateSkin.this.startActivityForResult(introIntent, nextActivityRequest);
	}

	/**
	 * Final exit. It stops everything with the same bounded waits, removes queued messages whose
	 * what is 1 from all four handlers, releases the animator and stops the links. It then calls
	 * resetState and finishes with RESULT_OK and the given string in the "result" extra. The
	 * shutdown calls are each guarded by a null check.
	 */
	protected void finishWithResult(String string) {

		ready = false;
		if (animator != null){
			animator.stopAnimations();
			animator.pause();
		}

		if (serverLink != null){serverLink.halt();}//stop pinging server
		if (secondaryLink != null){secondaryLink.halt();}//stop pinging server
		if (customView != null){customView.resume(); customView.stopRunning();}//turn off rendering

		int shutDownTime = 1000;

		if (secondaryLink != null){
			while (((secondaryLink.running == true) || (secondaryLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (serverLink != null){
			while (((serverLink.running == true) || (serverLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (customView != null){
			while ((customView.threadAlive == true) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (animator != null){
			while (animator.busy == true && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}

		pvpHandler.removeMessages(1);
		timerHandler.removeMessages(1);
		updateHandler.removeMessages(1);
		positionHandler.removeMessages(1);

		if (animator != null){animator.release();}

		if (serverLink != null){serverLink.stopAndPause();}
		if (secondaryLink != null){secondaryLink.stopAndPause();}
		if (customView != null){customView.pauseLoop();}

		//ensure everything is cleaned up
		resetState();

		final Intent intent = new Intent();
		intent.putExtra("result", string);
		setResult(RESULT_OK, intent);
		finish();

	}

	/**
	 * Called with true after an accept is queued, so no further gestures are handled until
	 * PvpTriggerHandler receives the reply and calls it with false.
	 */
	public void setTouchLocks(boolean locked) {

		lockTouchDown = locked;
		lockTouchMove = locked;
		lockTouchUp = locked;

	}

	/**
	 * One instance serves each swatch, palette, type button, the overlay frame and the info
	 * button. Every path returns true, so each view consumes its whole gesture and keeps receiving
	 * MOVE and UP events. Nothing happens until setup has finished, while the activity is resumed
	 * and not leaving.
	 */
	public class SkinTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (initialized && ready && leaving == false) {

				Log.v("lockTouchDown:", String.valueOf(lockTouchDown));

				//action down
				if (event.getAction() == MotionEvent.ACTION_DOWN && !lockTouchDown) {

					// Down only records where and when the gesture began.
					touchEnabled = true;

					float touchX = event.getRawX();
					float touchY = event.getRawY();

					downX = touchX;
					downY = touchY;
					lastX = downX;
					lastY = downY;

					touchDownTime = (int) System.currentTimeMillis();

					return true;

					//action move
				} else if (event.getAction() == MotionEvent.ACTION_MOVE && !lockTouchMove) {

					// Moves inside a palette's bounds recolor the dragon live without closing the
					// palette; moves on other views do nothing.
					touchEnabled = true;

					if (!(event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight())) {

						switch (v.getId()) {

						case R.id.custompatterncolorpallete:
							// The drag is handled only while isFrameOpen returns false; otherwise
							// control breaks out to the log line.
							if (!animator.isFrameOpen("patterncustomcolor")) {

								int[] location = new int[2];
								findViewById(R.id.custompatterncolorpallete).getLocationOnScreen(location);

								int patternColorPickerX = location[0];
								int patternColorPickerY = location[1];

								// Hue maps the horizontal offset 0..width onto -185..185 after the
								// shift below, and saturation maps the vertical offset 0..height
								// onto 0..-90. For width 400 and an offset of 100: 100 * 0.925 =
								// 92.5, truncated to 92, and minus 185 gives -93. The bounds check
								// above keeps the offsets inside the view.
								int currentHue = (int) ((event.getRawX()-patternColorPickerX)*(370f/v.getWidth()));
								int currentSatVal = (int) ((event.getRawY()-patternColorPickerY)*(-90f/v.getHeight()));

								currentHue = currentHue-185;

								// Brightness and contrast stay at preset 5; only saturation and
								// hue come from the finger.
								colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorValues[5][0], patternColorValues[5][1], currentSatVal, currentHue);

								patternBrightness = patternColorValues[5][0];
								patternContrast = patternColorValues[5][1];
								patternSaturation = currentSatVal;
								patternHue = currentHue;

								customView.sprites[dragonIndex].setColorFilterAt(1, colorFilter);

								return true;
							}
							break;
						case R.id.customcolorpallete:
							if (!animator.isFrameOpen("skincustomcolor")) {

								int[] location = new int[2];
								findViewById(R.id.customcolorpallete).getLocationOnScreen(location);

								int skinColorPickerX = location[0];
								int skinColorPickerY = location[1];

								int currentHue = (int) ((event.getRawX()-skinColorPickerX)*(370f/v.getWidth()));
								int currentSatVal = (int) ((event.getRawY()-skinColorPickerY)*(-90f/v.getHeight()));

								currentHue = currentHue-185;

								colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorValues[5][0], skinColorValues[5][1], currentSatVal, currentHue);

								skinBrightness = skinColorValues[5][0];
								skinContrast = skinColorValues[5][1];
								skinSaturation = currentSatVal;
								skinHue = currentHue;

								customView.sprites[dragonIndex].setColorFilterAt(0, colorFilter);
								return true;
							}
							break;
						default:
							return true;
						}

						Log.v("View is Busy", "true");

					}

					return true;

					//action up
				} else if (event.getAction() == MotionEvent.ACTION_UP && !lockTouchUp) {

					touchEnabled = true;
					touchUpTime = (int) System.currentTimeMillis();

					// A release counts as a popup tap only if it hits popup frame 1, comes within
					// 150 ms of the down event, and lies within 25 px of the down point on both
					// axes. The regions below are fractions of the popup's scaled size, tested
					// with downX horizontally and the release touchY vertically.
					float touchX = event.getRawX();
					float touchY = event.getRawY();

					/*touch up position zone recognition and potential tap events*/

					if (customView.sprites[guiZPositions[0]].hitsFrame(1, (int) touchX, (int) touchY, false) && (touchUpTime-touchDownTime) < 150 && Math.abs(touchX-downX) < 25.0f && Math.abs(touchY-downY) < 25.0f){

						//adjust the battle point wager
						if (downX < (customView.sprites[guiZPositions[0]].getX() + Math.round(customView.sprites[guiZPositions[0]].getScaledWidth(1,1)*0.4f)) && touchY < customView.sprites[guiZPositions[0]].getY() + Math.round(customView.sprites[guiZPositions[0]].getScaledHeight(1,1)*0.26f)){
							// The wager lives in secondaryLink.clientVersion and may range from 0
							// to counterM.getInt(1) + 3. A tap right of the wager sprite's centre
							// raises it, and a tap left of it lowers it. With a limit of 4 and a
							// wager of 4, a right tap plays limitSound and shows the limit
							// message; a left tap at 0 does nothing.
							int oldsecondaryLinkSetting = secondaryLink.clientVersion;
							getSharedPreferences("StoredInfo", 0);
							int spLimiter = StartScreen.counterM.getInt(1)+3;

							if (downX > (customView.sprites[guiZPositions[1]].getX() + customView.sprites[guiZPositions[1]].getWidth2()/2)){

								if (oldsecondaryLinkSetting+1 <= spLimiter && oldsecondaryLinkSetting+1 >= 0){

									oldsecondaryLinkSetting++;
									soundPlayer.play(soundPlayer.soundIncrease, 0.4f);

								} else if (oldsecondaryLinkSetting+1 > spLimiter){

									soundPlayer.play(soundPlayer.limitSound, 0.9f);

									customView.sprites[guiZPositions[0]].setText(2, "This is your dragons current limit.",Color.WHITE, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);

								}

							} else {

								if (oldsecondaryLinkSetting-1 <= spLimiter && oldsecondaryLinkSetting-1 >= 0){

									oldsecondaryLinkSetting--;
									soundPlayer.play(soundPlayer.soundDecrease, 0.6f);

								}
							}

							// Written back even when unchanged, then redrawn in the wager sprite.
							secondaryLink.clientVersion = oldsecondaryLinkSetting;
							customView.sprites[guiZPositions[1]].setText(0, String.valueOf(secondaryLink.clientVersion),Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

						}

						//accept the challenge
						if (downX < (customView.sprites[guiZPositions[0]].getX() + Math.round(customView.sprites[guiZPositions[0]].getScaledWidth(1,1)*0.4f)) && touchY > (customView.sprites[guiZPositions[0]].getY() + Math.round(customView.sprites[guiZPositions[0]].getScaledHeight(1,1)*0.7f))){

							// Accept region: the left 40% of the popup and its bottom 30%.
							Log.v("Pressed:", "accept");

							// The stored "battlepoints" balance must cover the wager; a shortfall
							// is reported on the red status line.
							int currentSP = getSharedPreferences("StoredInfo", 0).getInt("battlepoints", 0);

							if (currentSP < secondaryLink.clientVersion){

								customView.sprites[guiZPositions[0]].setText(2, "Not enough Battle Points.",0xFFE11F1F, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);

							} else {

								boolean hasItems = true;

								//a zero point wager consumes one fighting spirit
								if (secondaryLink.clientVersion == 0){

									// A zero wager goes through only if the "XXX" entry of the
									// activeeffects JSON map holds at least 1 in element 1. That
									// count is decremented, and the map is serialized again with
									// Gson and committed synchronously before the answer is sent.
									hasItems = false;

									HashMap<String, float[]> inventoryHash = new HashMap<String, float[]>();

									Gson codec = new Gson();
									Type hashType = new SkinFloatArrayMapToken(this).getType();
									// When the preference is missing, its "{}" default parses to
									// an empty map, so the lookup below finds nothing and hasItems
									// stays false.
									inventoryHash = (HashMap<String, float[]>) codec.fromJson(getSharedPreferences("StoredInfo", 0).getString("activeeffects", "{}"), hashType);

									float[] amount = null;

									if (inventoryHash.containsKey("XXX")){

										amount = inventoryHash.get("XXX");

										if (amount[1] >= 1){

											hasItems = true;

											amount[1] = amount[1] - 1;

											inventoryHash.remove("XXX");

											inventoryHash.put("XXX", amount);

											SharedPreferences preferences = getSharedPreferences("StoredInfo", 0);
											SharedPreferences.Editor prefsEditor = preferences.edit();
											String stringHash = codec.toJson(inventoryHash);
											prefsEditor.putString("activeeffects", stringHash);
											prefsEditor.commit();

										}
									}

									if (!hasItems){

										customView.sprites[guiZPositions[0]].setText(2, "0 BP requires fighting spirit.",0xFFE11F1F, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);

									}

								}

								// The answer is sent at once with queueRequest, and all touch
								// phases stay locked until PvpTriggerHandler handles the reply.
								if (hasItems){

									soundPlayer.play(soundPlayer.acceptSound, 0.9f);

									secondaryLink.resetRequest("Request");
									secondaryLink.addPvpResponse("accept");
									secondaryLink.queueRequest();

									setTouchLocks(true);

								}
							}

						}

						//decline the challenge
						if (downX > (customView.sprites[guiZPositions[0]].getX() + Math.round(customView.sprites[guiZPositions[0]].getScaledWidth(1,1)*0.6f)) && touchY > (customView.sprites[guiZPositions[0]].getY() + Math.round(customView.sprites[guiZPositions[0]].getScaledHeight(1,1)*0.7f))){

							// Decline region: the right 40% of the popup and its bottom 30%, so a
							// tap between 40% and 60% of the width hits neither button. Declining
							// does not lock touches.
							soundPlayer.play(soundPlayer.soundDecline, 0.7f);

							Log.v("Pressed:", "decline");

							secondaryLink.resetRequest("Request");
							secondaryLink.addPvpResponse("decline");
							secondaryLink.queueRequest();

						}

						touchEnabled = false;

					}

					// Swatch and palette handling on release runs only when the popup did not take
					// the release.
					if (touchEnabled){

						// The view's resource entry name, such as "patterncolor3", is parsed below
						// to find the swatch index.
						String buttonName = getResources().getResourceEntryName(v.getId());

						if (!(event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight())) {

							switch (v.getId()) {

							// The seventh skin swatch slides the skin picker to x 0 unless it is
							// already open.
							case R.id.skin7:

								if (!animator.isFrameOpen("skincustomcolor")){

									animator.slideTo("skincustomcolor", 0.0f);

								} else {

									Log.v("view is busy", "true");

								}
								break;
							case R.id.patterncolor7:

								if (!animator.isFrameOpen("patterncustomcolor")){

									// Slides the pattern picker in until its right edge meets the
									// right edge of the screen, the same target registered with
									// RaceEngine.
									float shift = StartScreen.screenWidth-(findViewById(R.id.patterncustomcolor).getWidth());

									animator.slideTo("patterncustomcolor", shift);
									animator.showFrame("patterncustomcolor");

								} else {

									Log.v("view is busy", "true");

								}
								break;
							// Deactivates the pattern layer. A patternType of 0 also leaves the
							// layer inactive when the screen is next set up. With no break here,
							// control falls through to the default case.
							case R.id.patterntype1:

								patternType = 0;
								customView.sprites[dragonIndex].setActive(1, false);

							default: break;
							}

							if (v.getTag() != null){

								// Tags from the layout pick the action, and the id suffix picks
								// the index. "patterncolor" is 12 characters, so "patterncolor3"
								// gives 2; "patterntype" is 11, so "patterntype2" gives 1; "skin"
								// is 4, so "skin5" gives 4. A suffix that is not a number throws
								// NumberFormatException.
								if (v.getTag().equals("pc")){

									//numeric part of the pattern color id
									int result = Integer.parseInt(buttonName.substring(12)) - 1;

									// Picking a pattern color also reveals the pattern type row.
									colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorValues[result][0], patternColorValues[result][1], patternColorValues[result][2], patternColorValues[result][3]);

									patternBrightness = patternColorValues[result][0];
									patternContrast = patternColorValues[result][1];
									patternSaturation = patternColorValues[result][2];
									patternHue = patternColorValues[result][3];

									customView.sprites[dragonIndex].setColorFilterAt(1, colorFilter);

									findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);

								}else if (v.getTag().equals("pt")){

									//numeric part of the pattern type id
									int result = Integer.parseInt(buttonName.substring(11)) - 1;

									// Picking a type hides the type row, frees the old pattern
									// bitmap with recycle, and loads "skinpattern" plus the index,
									// so "patterntype2" loads skinpattern1. The layer is inactive
									// during the swap, so the recycled bitmap is not drawn; frame
									// 1 must be non-null here, or recycle throws.
									findViewById(R.id.patterntypepallet).setVisibility(View.GONE);

									customView.sprites[dragonIndex].setActive(1, false);
									customView.sprites[dragonIndex].frames[1].recycle();
									customView.sprites[dragonIndex].frames[1] = null;

									resourceId = getResources().getIdentifier("skinpattern"+result, "drawable", StartScreen.packageName);
									ImageLoader loader = new ImageLoader();
									// Decoded and then scaled with the same 5760 x 171 dp
									// arguments as the race sheet on layer 0.
									bitmap = loader.decodeResourceToSize(resourceId, DensityUtil.toPx(5760), DensityUtil.toPx(171), options);
									bitmap = bitmapScaler.scaleBitmapDp(bitmap, 5760, 171, true);
									customView.sprites[dragonIndex].frames[1] = bitmap;

									customView.sprites[dragonIndex].setActive(1, true);

									patternType = result;

								} else if (v.getTag().equals("sc")){

									//numeric part of the skin color id
									int result = Integer.parseInt(buttonName.substring(4)) - 1;

									colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorValues[result][0], skinColorValues[result][1], skinColorValues[result][2], skinColorValues[result][3]);

									customView.sprites[dragonIndex].setColorFilterAt(0, colorFilter);

									skinBrightness = skinColorValues[result][0];
									skinContrast = skinColorValues[result][1];
									skinSaturation = skinColorValues[result][2];
									skinHue = skinColorValues[result][3];

								}
							}
						}

						// This switch runs for each release, even one outside the view's bounds. A
						// palette release clamps the point into the palette instead.
						switch (v.getId()) {

						case R.id.customcolorpallete:

							if (!animator.isFrameOpen("skincustomcolor")){

								int[] location = new int[2];
								findViewById(R.id.customcolorpallete).getLocationOnScreen(location);

								int skinColorPickerX = location[0];
								int skinColorPickerY = location[1];

								// Clamping keeps the tap inside 0..width and 0..height. A release
								// 50 px right of a 400 px palette counts as x 400, giving hue 370
								// - 185 = 185, and a release below it gives saturation -90.
								float clampedRawTapX = 0;
								float clampedRawTapY = 0;

								if (event.getRawX() > (v.getWidth()+skinColorPickerX)){
									clampedRawTapX = v.getWidth();
								} else if (event.getRawX() < skinColorPickerX){
									clampedRawTapX = 0;
								} else {
									clampedRawTapX = event.getRawX()-skinColorPickerX;
								}

								if (event.getRawY() > (v.getHeight()+skinColorPickerY)){
									clampedRawTapY = v.getHeight();
								} else if (event.getRawY() < skinColorPickerY){
									clampedRawTapY = 0;
								} else {
									clampedRawTapY = event.getRawY()-skinColorPickerY;
								}

								int currentHue = (int) ((float) ((float) (clampedRawTapX)*((float)370f/(float)v.getWidth())));
								int currentSatVal = (int) ((float) ((float) (clampedRawTapY)*((float)-90f/(float)v.getHeight())));

								currentHue = currentHue-185;

								colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorValues[5][0], skinColorValues[5][1], currentSatVal, currentHue);

								customView.sprites[dragonIndex].setColorFilterAt(0, colorFilter);
								// A release on a palette commits the color and closes the picker.
								animator.hideFrame("skincustomcolor");

								Log.v("Hue is:", String.valueOf(currentHue));
								Log.v("Satval is:", String.valueOf(currentSatVal));

								skinBrightness = skinColorValues[5][0];
								skinContrast = skinColorValues[5][1];
								skinSaturation = currentSatVal;
								skinHue = currentHue;

							} else {

								Log.v("View is Busy", "true");

							}break;

						case R.id.custompatterncolorpallete:

							if (!animator.isFrameOpen("patterncustomcolor")){

								int[] location = new int[2];
								findViewById(R.id.custompatterncolorpallete).getLocationOnScreen(location);

								int patternColorPickerX = location[0];
								int patternColorPickerY = location[1];

								float clampedRawTapX = 0;
								float clampedRawTapY = 0;

								if (event.getRawX() > (v.getWidth()+patternColorPickerX)){
									clampedRawTapX = v.getWidth();
								} else if (event.getRawX() < patternColorPickerX){
									clampedRawTapX = 0;
								} else {
									clampedRawTapX = event.getRawX()-patternColorPickerX;
								}

								if (event.getRawY() > (v.getHeight()+patternColorPickerY)){
									clampedRawTapY = v.getHeight();
								} else if (event.getRawY() < patternColorPickerY){
									clampedRawTapY = 0;
								} else {
									clampedRawTapY = event.getRawY()-patternColorPickerY;
								}

								int currentHue = (int) ((float) ((float) (clampedRawTapX)*((float)370f/(float)v.getWidth())));
								int currentSatVal = (int) ((float) ((float) (clampedRawTapY)*((float)-90f/(float)v.getHeight())));

								currentHue = currentHue-185;

								colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorValues[5][0], patternColorValues[5][1], currentSatVal, currentHue);

								customView.sprites[dragonIndex].setColorFilterAt(1, colorFilter);
								animator.hideFrame("patterncustomcolor");

								findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);

								Log.v("Hue is:", String.valueOf(currentHue));
								Log.v("Satval is:", String.valueOf(currentSatVal));

								patternBrightness = patternColorValues[5][0];
								patternContrast = patternColorValues[5][1];
								patternSaturation = currentSatVal;
								patternHue = currentHue;

							} else {

								Log.v("View is Busy", "true");

							} break;

						// Opens the link in a browser with ACTION_VIEW, then falls through to
						// default.
						case R.id.buttoninfo:

							soundPlayer.play(soundPlayer.infoSound, 0.7f);

							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://app.example/modes/#customize"));
							CreateSkin.this.startActivity(intent);

						default: break;

						}
					}

					// Only the down lock is cleared here; the move and up locks stay as they are.
					lockTouchDown = false;

				}
			}
			return true;

		}


	}

	/**
	 * Persists the current choice through serverLink's preference editor and mirrors it into
	 * StartScreen.dragonColors, with row 0 the pattern and row 1 the skin, each as type,
	 * brightness, contrast, saturation and hue. It needs serverLink, so it must run after setup.
	 */
	public void saveSkinPreferences(){

		serverLink.prefsEditor.putInt("patterntype", patternType);
		serverLink.prefsEditor.putInt("patterncolorbri", patternBrightness);
		serverLink.prefsEditor.putInt("patterncolorcon", patternContrast);
		serverLink.prefsEditor.putInt("patterncolorsat", patternSaturation);
		serverLink.prefsEditor.putInt("patterncolorhue", patternHue);

		serverLink.prefsEditor.putInt("skintype", skinType);
		serverLink.prefsEditor.putInt("skincolorbri", skinBrightness);
		serverLink.prefsEditor.putInt("skincolorcon", skinContrast);
		serverLink.prefsEditor.putInt("skincolorsat", skinSaturation);
		serverLink.prefsEditor.putInt("skincolorhue", skinHue);
		serverLink.prefsEditor.commit();

		StartScreen.dragonColors[0][0] = patternType;
		StartScreen.dragonColors[0][1] = patternBrightness;
		StartScreen.dragonColors[0][2] = patternContrast;
		StartScreen.dragonColors[0][3] = patternSaturation;
		StartScreen.dragonColors[0][4] = patternHue;

		StartScreen.dragonColors[1][0] = skinType;
		StartScreen.dragonColors[1][1] = skinBrightness;
		StartScreen.dragonColors[1][2] = skinContrast;
		StartScreen.dragonColors[1][3] = skinSaturation;
		StartScreen.dragonColors[1][4] = skinHue;

	}

	/**
	 * Saves the choice locally first. From HomeDragon, the appearance is sent to the server, and
	 * the screen stays open until AppearanceUpdateHandler finishes it with "dragon_updated". From
	 * any other parent, it shuts down like startActivityAfterShutdown and opens CreateStats with
	 * StartScreen.requestCode, and onActivityResult then finishes this screen on "dragon_created".
	 * The intent must carry extras, or getExtras() returns null.
	 */
	protected void proceedToNextScreen() {

		int shutDownTime = 1000;

		//save our current player preferences
		saveSkinPreferences();

		// String.valueOf maps a missing "parent" extra to "null", which takes the else branch.
		String parentClass =  String.valueOf(getIntent().getExtras().getString("parent"));

		if (parentClass.equals("HomeDragon")){

			activeColorValues[0][0] = patternType;
			activeColorValues[0][1] = patternBrightness;
			activeColorValues[0][2] = patternContrast;
			activeColorValues[0][3] = patternSaturation;
			activeColorValues[0][4] = patternHue;

			activeColorValues[1][0] = skinType;
			activeColorValues[1][1] = skinBrightness;
			activeColorValues[1][2] = skinContrast;
			activeColorValues[1][3] = skinSaturation;
			activeColorValues[1][4] = skinHue;

			serverLink.resetRequest("Request");

			serverLink.setAppearance(activeColorValues);

			serverLink.queueRequest();//request

		} else {

			ready = false;

			secondaryLink.halt();//stop pinging server
			serverLink.halt();//stop pinging server

			customView.stopRunning();//turn off rendering

			animator.stopAnimations();
			animator.pause();

			if (secondaryLink != null){
				while (((secondaryLink.running == true) || (secondaryLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
			}
			if (serverLink != null){
				while (((serverLink.running == true) || (serverLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
			}
			if (customView != null){
				while ((customView.threadAlive == true) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
			}
			if (animator != null){
				while (animator.busy == true && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
			}

			// The update and PvP handlers are cleared before the links detach; positionHandler is
			// cleared only after the animator has stopped.
			updateHandler.removeMessages(1);
			pvpHandler.removeMessages(1);

			serverLink.suspend();//unhook it from receiving responses
			secondaryLink.suspend();//unhook it from receiving responses
			customView.stopRenderLoop();//release rendering session

			animator.stopAnimations();
			animator.stop();

			shutDownTime = 1000;
			if (secondaryLink != null){
				while (((secondaryLink.running == true) || (secondaryLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
			}
			if (serverLink != null){
				while (((serverLink.running == true) || (serverLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
			}
			positionHandler.removeMessages(1);

			Intent introIntent = new Intent(CreateSkin.this, CreateStats.class);
			introIntent.putExtra("parent", "CreateSkin");
			introIntent.putExtra("result", "create_dragon");

			if (serverLink != null){serverLink.requestRetries = 0;}
			if (secondaryLink != null){secondaryLink.requestRetries = 0;}

			CreateSkin.this.startActivityForResult(introIntent, Integer.valueOf(StartScreen.requestCode));

		}
	}

	/**
	 * Fills the seven presets of both swatch rows with identical values. Rows 0 and 6 are all
	 * zero, and row 5 doubles as the base brightness and contrast for both custom palettes.
	 */
	public void resetColorArrays(){

		skinColorValues[0][0] = 0;
		skinColorValues[0][1] = 0;
		skinColorValues[0][2] = 0;
		skinColorValues[0][3] = 0;

		skinColorValues[1][0] = -20;
		skinColorValues[1][1] = -10;
		skinColorValues[1][2] = -30;
		skinColorValues[1][3] = 35;

		skinColorValues[2][0] = 0;
		skinColorValues[2][1] = 0;
		skinColorValues[2][2] = -60;
		skinColorValues[2][3] = 120;

		skinColorValues[3][0] = -25;
		skinColorValues[3][1] = -20;
		skinColorValues[3][2] = -70;
		skinColorValues[3][3] = 158;

		skinColorValues[4][0] = -10;
		skinColorValues[4][1] = 0;
		skinColorValues[4][2] = -55;
		skinColorValues[4][3] = -120;

		skinColorValues[5][0] = -40;
		skinColorValues[5][1] = -60;
		skinColorValues[5][2] = 0;
		skinColorValues[5][3] = -55;

		skinColorValues[6][0] = 0;
		skinColorValues[6][1] = 0;
		skinColorValues[6][2] = 0;
		skinColorValues[6][3] = 0;

		patternColorValues[0][0] = 0;
		patternColorValues[0][1] = 0;
		patternColorValues[0][2] = 0;
		patternColorValues[0][3] = 0;

		patternColorValues[1][0] = -20;
		patternColorValues[1][1] = -10;
		patternColorValues[1][2] = -30;
		patternColorValues[1][3] = 35;

		patternColorValues[2][0] = 0;
		patternColorValues[2][1] = 0;
		patternColorValues[2][2] = -60;
		patternColorValues[2][3] = 120;

		patternColorValues[3][0] = -25;
		patternColorValues[3][1] = -20;
		patternColorValues[3][2] = -70;
		patternColorValues[3][3] = 158;

		patternColorValues[4][0] = -10;
		patternColorValues[4][1] = 0;
		patternColorValues[4][2] = -55;
		patternColorValues[4][3] = -120;

		patternColorValues[5][0] = -40;
		patternColorValues[5][1] = -60;
		patternColorValues[5][2] = 0;
		patternColorValues[5][3] = -55;

		patternColorValues[6][0] = 0;
		patternColorValues[6][1] = 0;
		patternColorValues[6][2] = 0;
		patternColorValues[6][3] = 0;

	}

	private final class AppearanceUpdateHandler extends Handler {
        /**
         * Handles serverLink results for setAppearance. Success finishes the screen with
         * "dragon_updated". Authentication failures retry with a delay that grows by 0.45 s per
         * retry (retry 0 waits 0.2 s, retry 2 waits 1.1 s) while requestRetries is below 5; after
         * that the app is restarted. Client failures retry after 1.5 s, or after 0.5 s when marked
         * broken, and server failures after 1.5 s. Each retry resets the request and attaches
         * activeColorValues again.
         */
        public void handleMessage(Message message) {

        	Bundle extras = message.getData();
			String trigger = extras.getString("trigger");

			if (trigger.contains("_updateappearance")){

				if (trigger.contains("FAIL") == false){

					finishWithResult("dragon_updated");

					// Runs after finishWithResult; resetState does not clear serverLink, so the
					// field can still be reached.
					serverLink.pendingRequest = false;

					return;

				} else {

					if (String.valueOf(serverLink.authResult).equals("AUTHENTICATION_FAILED") && serverLink.requestRetries < 5){

						serverLink.resetRequest("Request");
						serverLink.setAppearance(activeColorValues);
						serverLink.delayRequests(serverLink.requestRetries*0.45f+0.2f,true);

						return;

					} else if (String.valueOf(serverLink.authResult).equals("AUTHENTICATION_FAILED") && serverLink.requestRetries >= 5){

						serverLink.setPending(false);
						// onPause is called directly so that the usual shutdown runs before the
						// restart.
						onPause();
						AppRestarter.restartApp(CreateSkin.this);

						return;

					} else if (trigger.contains("FAIL_client")){

						serverLink.resetRequest("Request");
						serverLink.setAppearance(activeColorValues);
						if (trigger.contains("FAIL_client_broken")){serverLink.delayRequests(0.5f,true);return;}
						serverLink.delayRequests(1.5f,true);

						return;

					} else if (trigger.contains("FAIL_server")){

						serverLink.resetRequest("Request");
						serverLink.setAppearance(activeColorValues);
						serverLink.delayRequests(1.5f,true);

						return;

					}
				}

			}

        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for StartScreen.requestCode are checked here; a "dragon_created" result closes
		// this screen as well and passes the same string on.
		if (resultCode == RESULT_OK && requestCode == StartScreen.requestCode){

			String result = data.getStringExtra("result");

			if (String.valueOf(result).equals("dragon_created")){

				finishWithResult(result);

			}
		}

	}

	//android activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Builds views and listeners only. Network, sound and sprites wait for
		// onWindowFocusChanged, because they need laid-out sizes.
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && isLandscape){

			AppInitializer.initialize(this, true);

		}

		//set content frame
		setContentView(R.layout.activity_create_skin);

		//set local variables
		customView = (FullCustomView)findViewById(R.id.CreateSkinCustomView);
		// These options are shared by every decode. RGB_565 uses 2 bytes per pixel with no alpha
		// channel, and inScaled false turns off density scaling, so bitmapScaler alone sets the
		// final size.
		bitmapScaler = new BitmapScaler();
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		options.inScaled = false;
		options.inMutable = false;

		//layer everything accordingly
		findViewById(R.id.skincustomcolor).bringToFront();
		findViewById(R.id.patterncustomcolor).bringToFront();

		//set headlines to the appropriate typeface
		Typeface pressStart = Typeface.createFromAsset(getAssets(),"font/primitive.ttf");
		((TextView)findViewById(R.id.skincolorheadline)).setTypeface(pressStart);
		((TextView)findViewById(R.id.headline)).setTypeface(pressStart);
		((TextView)findViewById(R.id.skinpatternheadline)).setTypeface(pressStart);

		//retrieve saved shared references
		SharedPreferences sharedPref = getSharedPreferences("StoredInfo", 0);

		//initialize color values
		resetColorArrays();

		//set button listener
		ImageView doneButton = (ImageView)findViewById(R.id.button_confirm);
		// The confirm and back buttons each get a listener class that receives this activity.
		doneButton.setOnTouchListener(new CreateSkinDoneTouchListener(this, doneButton));

		//set button listener
		ImageView backButton = (ImageView)findViewById(R.id.button_back);
		backButton.setOnTouchListener(new CreateSkinTouchListener(this, backButton));

		//set touch listeners for the skin and pattern color swatches
		for (int i = 0; i < skinSwatches.length; i++) {

			// Ids are looked up by name, "skin1" to "skin7" and "patterncolor1" to
			// "patterncolor7"; the suffix parsing in SkinTouchListener relies on these names.
			skinSwatches[i] = findViewById(getResources().getIdentifier("skin"+(i+1), "id", getPackageName()));

			skinSwatches[i].setOnTouchListener(new SkinTouchListener());

			patternSwatches[i] = findViewById(getResources().getIdentifier("patterncolor"+(i+1), "id", getPackageName()));

			patternSwatches[i].setOnTouchListener(new SkinTouchListener());

		}

		for (int i = 0; i < patternTypeButtons.length; i++) {

			patternTypeButtons[i] = findViewById(getResources().getIdentifier("patterntype"+(i+1), "id", getPackageName()));

			patternTypeButtons[i].setOnTouchListener(new SkinTouchListener());

		}

		//set touch listeners for the color picker elements
		findViewById(R.id.custompatterncolorpallete).setOnTouchListener(new SkinTouchListener());
		// The overlay frame also gets a listener. Its id matches no case in either switch, so it
		// mostly just consumes touches.
		findViewById(R.id.customcolorpallete).setOnTouchListener(new SkinTouchListener());

		findViewById(R.id.overframe).setOnTouchListener(new SkinTouchListener());

		findViewById(R.id.buttoninfo).setOnTouchListener(new SkinTouchListener());

		// Runs after resetColorArrays, so the swatches are tinted with the real presets.
		updateColorFilters();

		//force a fresh setup when restored from a saved state
		if (savedInstanceState != null && isLandscape){

			initialized = false;

		}

	}


	@Override
	protected void onResume() {

		// Brings the links back and queues a game log poll with flagRequest. On the first resume
		// these objects are still null, so only the music, the locks and ready change, and ready
		// lets the next focus event run setup. Each music clip is faded if it is already playing,
		// or started otherwise.
		super.onResume();

		if (serverLink != null){serverLink.resume();}//get server messages back
		if (animator != null){animator.resume();animator.start();}
		if (secondaryLink != null){
			secondaryLink.resume();//get server messages back
			secondaryLink.resetRequest("Request");
			secondaryLink.addGameLog();
			secondaryLink.flagRequest();//resume pinging server
		}

		if (!leaving){
			if (customView != null){
				customView.resume();
			}
		}

		if ((StartScreen.soundManager != null)){

			if (StartScreen.openingCreateScreen){
				if (StartScreen.soundManager.isPlayingClip("music", "battle_normal")){
					StartScreen.soundManager.fadeVolume("music", 3.0f, 0.7f, false);
				} else {
					StartScreen.soundManager.play("music", "battle_normal", 3.0f, 0.7f, false, 0);
				}
			} else {
				if (StartScreen.soundManager.isPlayingClip("music", "cave")){
					StartScreen.soundManager.fadeVolume("music", 3.0f, 0.3f, false);
				} else {
					StartScreen.soundManager.play("music", "cave", 3.0f, 0.3f, false, 0);
				}
			}

		}

		// The touch locks are cleared on every resume, so an accept that was still waiting for its
		// reply is unlocked as well.
		lockTouchDown = false;
		lockTouchUp = false;
		lockTouchMove = false;

		ready = true;

	}

	@Override
	protected void onDestroy() {
		// The sound pool is released here, at destruction, not in finishWithResult.
		if (soundPlayer != null) soundPlayer.pool.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// Stops in the same order as the exits, but with a 500 ms budget per round. secondaryLink
		// is halted and suspended but not waited on. The music fades to 0 in both branches.
		ready = false;
		if (serverLink != null){serverLink.halt();}//stop pinging server
		if (secondaryLink != null){secondaryLink.halt();}//stop pinging server
		if (animator != null){animator.stopAnimations();animator.pause();}

		if (customView != null){customView.stopRunning();}//turn off rendering

		int shutDownTime = 500;

		if (serverLink != null){
			while (((serverLink.running == true) || (serverLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (customView != null){
			while ((customView.threadAlive == true) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}
		if (animator != null){
			while (animator.busy == true && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}

		if (serverLink != null){serverLink.suspend();}//unhook it from receiving responses
		if (secondaryLink != null){secondaryLink.suspend();}//unhook it from receiving responses
		if (animator != null){animator.stop();}
		if (customView != null){
			customView.stopRenderLoop();//stop rendering loop
		}


		// The canvas is cleared only while the view is visible.
		if ((customView != null) && (customView.getVisibility() == View.VISIBLE)){
			customView.clearCanvas();
		}

		if (serverLink != null){
			shutDownTime = 500;
			while (((serverLink.running == true) || (serverLink.channel.running == true)) && shutDownTime > 0){SystemClock.sleep(10);shutDownTime = shutDownTime-10;}
		}

		if (StartScreen.openingCreateScreen){
			if (StartScreen.soundManager != null){StartScreen.soundManager.fadeVolume("music", 3.0f, 0.0f, false);}
		} else {
			if (StartScreen.soundManager != null){
				StartScreen.soundManager.fadeVolume("music", 3.0f, 0.0f, false);
			}
		}

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration){

		super.onConfigurationChanged(configuration);

		//determine screen orientation
		switch (configuration.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			isLandscape = false;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			isLandscape = true;
			break;
		case Configuration.ORIENTATION_SQUARE:
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			break;
		default:
			break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

		super.onWindowFocusChanged(hasWindowFocus);

		if (ready){

			if (leaving == true){

				finishWithResult("dragon_updated");

			} else if (!initialized){

				SharedPreferences sharedPref = getSharedPreferences("StoredInfo", 0);//retrieve saved shared references

				layoutColorPickers();

				// Both connections start here, each bound to its handler, and their responses come
				// back through those handlers.
				soundPlayer = new SoundPlayer(this, 10);
				soundPlayer.load();

				serverLink = new ServerConnection(this, updateHandler);
				serverLink.start();

				secondaryLink = new ServerConnection(this, pvpHandler);
				secondaryLink.start();

				setupGuiLayers();

				// FullCustomView posts its countdown updates to timerHandler.
				customView.setBaseFPS(25);
				customView.setHandler(timerHandler);
				customView.setTransparentBackground(true);

				ImageLoader loader = new ImageLoader();

				//challenge popup
				resourceId = getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName);
				// The popup art is decoded to 230 x 130 dp and placed in frame 1 of the popup text
				// sprite.
				bitmap = loader.decodeResourceToSize(resourceId, DensityUtil.toPx(230), DensityUtil.toPx(130), options);
				bitmap = bitmapScaler.scaleBitmapDp(bitmap, 230, 130, true);

				customView.createTextSprite(guiZPositions[0], "popup_background_black", 2, 20);
				customView.sprites[guiZPositions[0]].setBitmap(1, bitmap);
				// Frame 0, the text area, is as wide as the popup and 22% shorter, and the offset
				// below moves it down by that same 22%. For a height of 300 px: round(300 * 0.22)
				// = 66, so the text area is 234 px tall and starts 66 px down.
				customView.sprites[guiZPositions[0]].setFrameSize(0, Math.round(customView.sprites[guiZPositions[0]].getScaledWidth(1,1)), customView.sprites[guiZPositions[0]].getScaledHeight(1,1)-Math.round(customView.sprites[guiZPositions[0]].getScaledHeight(1,1)*0.22f));

				// The values passed are a position: centered horizontally, and 10 dp plus the
				// popup's height above the top edge, the hidden spot the handlers slide back to.
				customView.setSpriteSize(guiZPositions[0], (StartScreen.screenWidth/2)-(customView.sprites[guiZPositions[0]].getScaledWidth(1,1)/2), -DensityUtil.toPx(10)-customView.sprites[guiZPositions[0]].getScaledHeight(1,1));

				customView.sprites[guiZPositions[0]].setOffset(0, 0, Math.round(customView.sprites[guiZPositions[0]].getScaledHeight(1,1)*0.22f));

				customView.sprites[guiZPositions[0]].setDrawAll(true);
				customView.sprites[guiZPositions[0]].setAlphaAt(0, 0);
				customView.sprites[guiZPositions[0]].setAllCentered(true);
				customView.sprites[guiZPositions[0]].setDrawEnabled(true);

				//battle point wager display
				customView.createTextSprite(guiZPositions[1], "popup_background_black", 1, 1);
				// The wager sprite is centered at 17.16% of the popup's width, and the timer
				// starts at 80.94%. Both take the popup's y, so they slide with it.
				customView.setSpritePosition(guiZPositions[1],DensityUtil.toPx(50),DensityUtil.toPx(10));
				customView.setSpriteSize(guiZPositions[1], customView.sprites[guiZPositions[0]].getX()+Math.round(customView.sprites[guiZPositions[0]].getScaledWidth(1,1)*0.1716f)-(customView.sprites[guiZPositions[1]].getWidth2()/2), customView.sprites[guiZPositions[0]].getY());

				customView.sprites[guiZPositions[1]].setOffsetY(0, Math.round(customView.sprites[guiZPositions[0]].getScaledHeight(1,1)*0.1292f));
				customView.sprites[guiZPositions[1]].addTextLine("1",Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
				customView.sprites[guiZPositions[1]].setCentered(0, true);
				customView.sprites[guiZPositions[1]].setDrawAll(true);
				customView.sprites[guiZPositions[1]].setAlphaAt(0, 0);
				customView.sprites[guiZPositions[1]].setDrawEnabled(true);

				//challenge timer display
				customView.createTextSprite(guiZPositions[2], "popup_background_black", 1, 1);
				customView.setSpritePosition(guiZPositions[2],DensityUtil.toPx(50),DensityUtil.toPx(10));
				customView.setSpriteSize(guiZPositions[2], customView.sprites[guiZPositions[0]].getX()+Math.round(customView.sprites[guiZPositions[0]].getScaledWidth(1,1)*0.8094f), customView.sprites[guiZPositions[0]].getY());

				customView.sprites[guiZPositions[2]].setOffsetY(0, Math.round(customView.sprites[guiZPositions[0]].getScaledHeight(1,1)*0.1292f));
				customView.sprites[guiZPositions[2]].addTextLine("10",Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
				customView.sprites[guiZPositions[2]].setDrawAll(true);
				customView.sprites[guiZPositions[2]].setAlphaAt(0, 0);
				customView.sprites[guiZPositions[2]].setDrawEnabled(true);

				customView.spriteSorter.setCount(20);

				// movableViews is filled in registration order, because ViewPositionHandler
				// indexes it by the engine's view index.
				animator = new RaceEngine(this, positionHandler);
				animator.frameInterval = 33;
				animator.initialize();
				animator.registerView("skincustomcolor", 100, 0.0f);
				movableViews[0] = findViewById(R.id.skincustomcolor);
				animator.registerView("patterncustomcolor", 100, StartScreen.screenWidth-findViewById(R.id.patterncustomcolor).getWidth());
				movableViews[1] = findViewById(R.id.patterncustomcolor);

				viewTypes = animator.getViewTypes();
				viewCount = animator.getViewCount();

				int colorProfile;
				int resSelect;

				// From HomeDragon, the saved pattern type and race are loaded; otherwise race 1
				// with no pattern (colorProfile 0).
				if (String.valueOf(getIntent().getExtras().getString("parent")).equals("HomeDragon")){

					Log.v("Normal", "Setting patterns and race to correct numbers");

					colorProfile = sharedPref.getInt("patterntype",1);
					resSelect = sharedPref.getInt("race",1);

				} else {

					colorProfile = 0;
					resSelect = 1;

				}

				//load in textures based on chosen pattern and race
				resourceId = getResources().getIdentifier("dragonrace"+String.valueOf(resSelect), "drawable", StartScreen.packageName);
				bitmap = loader.decodeResourceToSize(resourceId, DensityUtil.toPx(5760), DensityUtil.toPx(171), options);
				bitmap = bitmapScaler.scaleBitmapDp(bitmap, 5760, 171, true);
				customView.setSpriteBitmap(dragonIndex, bitmap, 2, 0);
				customView.sprites[dragonIndex].setActive(0, true);
				customView.sprites[dragonIndex].setFrameRange(0, 24);
				customView.sprites[dragonIndex].resetFrameSize(0);

				// Math.max(1, colorProfile) loads a pattern sheet even for profile 0. Its layer is
				// switched off below, but frame 1 is then non-null for the recycle in a later type
				// choice.
				resourceId = getResources().getIdentifier("skinpattern"+String.valueOf(Math.max(1,colorProfile)), "drawable", StartScreen.packageName);
				bitmap = loader.decodeResourceToSize(resourceId, DensityUtil.toPx(5760), DensityUtil.toPx(171), options);
				bitmap = bitmapScaler.scaleBitmapDp(bitmap, 5760, 171, true);
				customView.sprites[dragonIndex].setBitmap(1, bitmap);
				//show dragon race and pattern based on preferences
				customView.sprites[dragonIndex].setActive(1, true);
				customView.sprites[dragonIndex].setFrameRange(1, 24);
				customView.sprites[dragonIndex].resetFrameSize(1);
				customView.sprites[dragonIndex].setFrameDelay(customView.fps, 25);
				customView.setSpriteSize(dragonIndex, (StartScreen.screenWidth/2)-(customView.sprites[dragonIndex].getWidth2()/2), (StartScreen.screenHeight/2)-(customView.sprites[dragonIndex].getHeight2()/2));
				customView.sprites[dragonIndex].setDrawEnabled(true);
				customView.sprites[dragonIndex].setDrawAll(true);
				customView.sprites[dragonIndex].resetFrames(0, 1);

				if (colorProfile == 0){

					customView.sprites[dragonIndex].setActive(1, false);

				}

				if (String.valueOf(getIntent().getExtras().getString("parent")).equals("HomeDragon")){

					// Missing keys default to 1. For HomeDragon the skin filter is applied in
					// every case, and the pattern filter only when a pattern is set. The values
					// are also copied into the fields and activeColorValues, so confirming without
					// changes sends the same values again.
					colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(sharedPref.getInt("skincolorbri", 1), sharedPref.getInt("skincolorcon", 1), sharedPref.getInt("skincolorsat", 1), sharedPref.getInt("skincolorhue", 1));
					customView.sprites[dragonIndex].setColorFilterAt(0, colorFilter);

					if (colorProfile > 0){

						colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(sharedPref.getInt("patterncolorbri", 1), sharedPref.getInt("patterncolorcon", 1), sharedPref.getInt("patterncolorsat", 1), sharedPref.getInt("patterncolorhue", 1));
						customView.sprites[dragonIndex].setColorFilterAt(1, colorFilter);

					}

					patternType = colorProfile;
					activeColorValues[0][0] = colorProfile;
					activeColorValues[0][1] = patternBrightness = sharedPref.getInt("patterncolorbri", 1);
					activeColorValues[0][2] = patternContrast = sharedPref.getInt("patterncolorcon", 1);
					activeColorValues[0][3] = patternSaturation = sharedPref.getInt("patterncolorsat", 1);
					activeColorValues[0][4] = patternHue = sharedPref.getInt("patterncolorhue", 1);

					skinType = 0;
					activeColorValues[1][0] = 0;
					activeColorValues[1][1] = skinBrightness = sharedPref.getInt("skincolorbri", 1);
					activeColorValues[1][2] = skinContrast = sharedPref.getInt("skincolorcon", 1);
					activeColorValues[1][3] = skinSaturation = sharedPref.getInt("skincolorsat", 1);
					activeColorValues[1][4] = skinHue = sharedPref.getInt("skincolorhue", 1);

				}

				// Sprite animation state is reset once every sprite exists.
				customView.spriteSorter.resetAll();
				customView.resetAllSprites();

				Log.v("Params Set", "true");

				if (serverLink != null){serverLink.resume();}//get server messages back
				if (animator != null){animator.start();}
				if (secondaryLink != null){
					secondaryLink.resume();//get server messages back
				}

				if (!leaving){
					if (customView != null){
						customView.resume();
					}
				}

				String parentClass = String.valueOf(getIntent().getExtras().getString("parent"));

				// Coming from CreateRace, no first game log poll is queued right away; flagRequest
				// is still called below.
				if (!parentClass.equals("CreateRace")){

					secondaryLink.resetRequest("Request");
					secondaryLink.addGameLog();
					secondaryLink.queueRequest();//request

				}

				serverLink.flagRequest();//resume pinging server
				animator.start();
				if (secondaryLink != null){
					secondaryLink.flagRequest();//resume pinging server
				}
				customView.enableDrawing();

				// Set last, so that no touch is handled until every sprite and the animator exist.
				initialized = true;

			}
		}

		Log.v("On window Focus", "true");

	}

	/**
	 * The system back key is ignored. The screen is left through its own button listeners, the
	 * handler results or the battle flow.
	 */
	@Override
	public void onBackPressed() { }


}
