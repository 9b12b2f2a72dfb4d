/*
 * Runs the player-versus-player lobby screen: the player picks a battle-point stake, toggles
 * public and clan challengeability, answers incoming duel challenges before a countdown runs out,
 * and can buy a higher stake limit. Setup waits for the first window focus after resume, which
 * builds two ServerConnection workers, a RaceEngine and the sprite panels drawn by a
 * FullCustomView. Server replies and animation ticks come back as Messages to four weakly
 * referenced Handlers. These update shared fields such as publicChecked, cooldownMinutes and busy,
 * and chain the next request. Leaving the screen, by closing it or by starting a battle, halts
 * every worker and waits on each with bounded sleeps before finishing or launching the next
 * activity.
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

import com.melvirex.dragonoverseer.billing.BillingHelper;
import com.melvirex.dragonoverseer.billing.PurchaseInfo;
import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Acts as the listener for its own BillingHelper. Of the four billing callbacks, only
 * onProductPurchased has a body; it forwards the purchase to the server through
 * challengeConnection.
 */
public class HomePvP extends Activity implements BillingHelper.BillingListener {
	/**
	 * One touch handler type serves every button. onCreate attaches a new instance per view, but
	 * all touch state lives in the outer activity's fields. A press on one view and a release on
	 * another therefore share downX, downY and touchDownTime.
	 */
	public class TouchListener implements View.OnTouchListener {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// The event is consumed but ignored until three things hold: lazy setup in
			// onWindowFocusChanged has set created, the screen is resumed, and no battle has been
			// launched. Returning true keeps the view from passing the event on in every case.
			if (!(created && resumed && !battleStarted)) return true;

			//tap start
			if (event.getAction() == MotionEvent.ACTION_DOWN && !retryPending) {
				// The press point and time recorded here are what the release branch compares
				// against to tell a short tap from a drag.
				busy = true;
				touchActive = true;
				downX = event.getRawX();
				downY = event.getRawY();

				lastX = downX;
				lastY = downY;

				// The millisecond clock is truncated to int. Only the difference touchUpTime -
				// touchDownTime is ever used, and int subtraction still gives the right value for
				// a short interval after truncation.
				touchDownTime = (int) System.currentTimeMillis();

				// A press anywhere outside the open upgrade popup closes it together with its
				// eight frame sprites.
				if (!(customView.sprites[popupIndex[0]].containsPoint(Math.round(downX), Math.round(downY)))) {
					if (customView.sprites[popupIndex[0]].isDrawing()) {
						customView.sprites[popupIndex[0]].setDrawEnabled(false);
						hideButtonGroup(0);
					}
				}

				// Tags are expected to be the strings "-1", "0" or "1"; a non-numeric tag makes
				// parseInt throw. Only the subtract and add images switch to a pressed drawable,
				// and the release branch restores them.
				if (v.getTag() != null) {
					//-1 = decrease, 1 = increase
					int tag = Integer.parseInt((String) v.getTag());
					switch (tag) {
						case -1:
							((ImageView) v).setImageResource(R.drawable.sub_pressed);
							break;
						case 0:
							break;
						case 1:
							((ImageView) v).setImageResource(R.drawable.add_pressed);
							break;

					}
				}

			} else if (event.getAction() == MotionEvent.ACTION_MOVE && !retryPending) {
				//tap move
				touchActive = true;

			} else if (event.getAction() == MotionEvent.ACTION_UP && !retryPending) {
				// touchActive is set on release and cleared again by whichever tap handler below
				// consumed the release.
				touchActive = true;
				touchUpTime = (int) System.currentTimeMillis();

				// Raw coordinates are used so they match downX and downY, which were also taken
				// raw on the press.
				Float x = event.getRawX();
				Float y = event.getRawY();

				// A release inside the visible popup either opens a mail request or starts one of
				// the three purchases.
				if (customView.sprites[popupIndex[0]].isDrawing()) {
					if (customView.sprites[popupIndex[0]].hitsFrame(0, (int) (float) x, (int) (float) y, false)) {
						// When the running package is the ".full" one, a popup tap opens a mail
						// chooser instead of billing. The prefilled body carries the device's
						// ANDROID_ID, or a placeholder text when the platform returns null.
						if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full")) {
							String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
							if (android_id == null) android_id = "[No Device ID found]";

							Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

							String uriText = "mailto:" + Uri.encode("support@studio.example") +
									"?subject=" + Uri.encode("Unlock all premium content") + "&body=" + Uri.encode(
									"You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)" +
											"\n\n" +
											"Enter your order ID: [ENTER ORDER ID HERE AND SEND]" +
											"\n\n" +
											" Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt." +
											"\n\n" +
											"Device ID: " + android_id);
							Uri uri = Uri.parse(uriText);
							emailIntent.setData(uri);

							startActivity(Intent.createChooser(emailIntent, "Send mail..."));

						} else {
							// Each unlock button buys only when four conditions hold: it is
							// active, the release hits it, the press lasted under 250 ms, and the
							// finger moved less than DensityUtil.toPx(25) pixels on each axis.
							// Which buttons are active is set in adjustSpendPoints from the
							// current limit.
							if (billing != null && billing.isInitialized()) {
								if (customView.sprites[popupIndex[0]].isActive(1)
										&& customView.sprites[popupIndex[0]].hitsFrame(1, (int) (float) x, (int) (float) y, true)
										&& touchUpTime - touchDownTime < 250 && (Math.abs(x - downX) < DensityUtil.toPx(25)) && (Math.abs(y - downY) < DensityUtil.toPx(25))) {
									billing.purchase(activity, "upgraded_spending_1");
								} else if (customView.sprites[popupIndex[0]].isActive(2)
										&& customView.sprites[popupIndex[0]].hitsFrame(2, (int) (float) x, (int) (float) y, true)
										&& touchUpTime - touchDownTime < 250 && (Math.abs(x - downX) < DensityUtil.toPx(25)) && (Math.abs(y - downY) < DensityUtil.toPx(25))) {
									billing.purchase(activity, "upgraded_spending_2");
								} else if (customView.sprites[popupIndex[0]].isActive(3)
										&& customView.sprites[popupIndex[0]].hitsFrame(3, (int) (float) x, (int) (float) y, true)
										&& touchUpTime - touchDownTime < 250 && (Math.abs(x - downX) < DensityUtil.toPx(25)) && (Math.abs(y - downY) < DensityUtil.toPx(25))) {
									billing.purchase(activity, "upgraded_spending_3");
								}
							}

						}

						// Marks this release as consumed by the popup.
						touchActive = false;
					}
				}

				// Challenge panel taps need a release inside frame 1 of guiElements[0] and a tap
				// that lasted under 150 ms and moved under 25 raw pixels. Zones are fractions of
				// the panel's scaled size: horizontal from the press point downX, vertical from
				// the release y. Example: a panel at x 100 with width 500 has a left zone ending
				// at 100 + round(200) = 300, and the decline zone starts at 100 + round(300) =
				// 400.
				if (customView.sprites[guiElements[0]].hitsFrame(1, (int) (float) x, (int) (float) y, false)) {
					if (touchUpTime - touchDownTime < 150 && (Math.abs(x - downX) < 25) && (Math.abs(y - downY) < 25)) {

						if (downX < customView.sprites[guiElements[0]].getX() + Math.round(customView.sprites[guiElements[0]].getScaledWidth(1, 1) * 0.4f)) {
							if (y < customView.sprites[guiElements[0]].getY() + Math.round(customView.sprites[guiElements[0]].getScaledHeight(1, 1) * 0.26f)) {
								// pvpConnection.clientVersion holds the stake offered for the
								// current challenge. It is edited here, written back and shown as
								// the text of guiElements[1].
								int pointsAmount = pvpConnection.clientVersion;
								getSharedPreferences("StoredInfo", 0);

								// The cap is StartScreen.counterM.getInt(1) plus 3, the same rule
								// adjustSpendPoints uses. With a stored 0 the stake can range from
								// 0 to 3.
								int maxPoints = StartScreen.counterM.getInt(1) + 3;
								// A press right of the counter sprite's centre increases the
								// stake; a press left of it decreases it.
								if (downX > customView.sprites[guiElements[1]].getX() + customView.sprites[guiElements[1]].getWidth2() / 2) {
									if (pointsAmount + 1 > maxPoints) {
										soundPlayer.play(soundPlayer.limitSound, 0.9f);
										customView.sprites[guiElements[0]].setText(2, "This is your dragons current limit.", Color.WHITE, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
									}

									// This keeps the stake within 0..maxPoints. With maxPoints 3
									// and stake 3, the new value 4 is over the cap, so the stake
									// stays at 3 and only the limit sound and warning text appear.
									if (!(pointsAmount + 1 > maxPoints || pointsAmount + 1 < 0)) {
										pointsAmount += 1;
										soundPlayer.play(soundPlayer.soundIncrease, 0.4f);
									}
								} else {
									if (!(pointsAmount - 1 > maxPoints || pointsAmount - 1 < 0)) {
										pointsAmount -= 1;
										soundPlayer.play(soundPlayer.soundDecrease, 0.6f);
									}
								}
								pvpConnection.clientVersion = pointsAmount;
								customView.sprites[guiElements[1]].setText(0, String.valueOf(pvpConnection.clientVersion), Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
							}
						}
						if (downX < customView.sprites[guiElements[0]].getX() + Math.round(customView.sprites[guiElements[0]].getScaledWidth(1, 1) * 0.4f)) {
							// Accept zone: left 40% of the panel width and below 70% of its
							// height.
							if (y > customView.sprites[guiElements[0]].getY() + Math.round(customView.sprites[guiElements[0]].getScaledHeight(1, 1) * 0.7f)) {
								Log.v("Pressed:", "accept");
								SharedPreferences preferences = getSharedPreferences("StoredInfo", 0);
								int battlePoints = preferences.getInt("battlepoints", 0);


								// Accepting needs the stored "battlepoints" value (0 when absent)
								// to be at least the stake.
								if (battlePoints >= pvpConnection.clientVersion) {
									// A zero stake instead costs one from index 1 of the "XXX"
									// entry in the "activeeffects" JSON. This value is read fresh
									// from preferences, not from the in-memory activeEffects. If
									// the entry is missing, or its index 1 is below 1, only the
									// error line is shown and nothing is sent.
									if (pvpConnection.clientVersion == 0) {
										HashMap<String, float[]> effectMap = new HashMap<String, float[]>();

										Gson codec = new Gson();
										// The Type from HomePvPRowMapType tells Gson the generic
										// target type, so the values come back as float arrays.
										// The default "{}" yields an empty map.
										Type fooType = new HomePvPRowMapType(this).getType();
										effectMap = (HashMap<String, float[]>) codec.fromJson(preferences.getString("activeeffects", "{}"), fooType);

										float[] xValues;

										if (effectMap.containsKey("XXX")) {
											xValues = effectMap.get("XXX");

											//cost 1 charge of fighting spirit
											if (xValues[1] >= 1) {
												xValues[1] -= 1;

												// The array was already changed in place; remove and
												// put store the same object again before the whole
												// map is written back.
												effectMap.remove("XXX");
												effectMap.put("XXX", xValues);

												SharedPreferences.Editor editor = preferences.edit();
												editor.putString("activeeffects", codec.toJson(effectMap));
												// commit writes synchronously, so the deduction is
												// saved before the accept request is queued.
												editor.commit();

												soundPlayer.play(soundPlayer.acceptSound, 0.9f);
												// Every send in this class follows the same three
												// steps: resetRequest("Request"), an add call for
												// the payload, then queueRequest or delayRequests.
												// setBusy(true) lasts until the "_pvpresponse" reply
												// clears it.
												pvpConnection.resetRequest("Request");
												pvpConnection.addPvpResponse("accept");
												pvpConnection.queueRequest();
												setBusy(true);
											} else {
												customView.sprites[guiElements[0]].setText(2, "0 BP requires fighting spirit.", 0xffe11f1f, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
											}
										} else {
											customView.sprites[guiElements[0]].setText(2, "0 BP requires fighting spirit.", 0xffe11f1f, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
										}
									} else {
										soundPlayer.play(soundPlayer.acceptSound, 0.9f);
										pvpConnection.resetRequest("Request");
										pvpConnection.addPvpResponse("accept");
										pvpConnection.queueRequest();
										setBusy(true);
									}
								} else {
									customView.sprites[guiElements[0]].setText(2, "Not enough Battle Points.", 0xffe11f1f, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
								}
							}
						}

						// Decline zone: right 40% of the width and below 70% of the height. No
						// points check is made, and busy is left as it was.
						if (downX > customView.sprites[guiElements[0]].getX() + Math.round(customView.sprites[guiElements[0]].getScaledWidth(1, 1) * 0.6f)) {
							if (y > customView.sprites[guiElements[0]].getY() + Math.round(customView.sprites[guiElements[0]].getScaledHeight(1, 1) * 0.7f)) {
								soundPlayer.play(soundPlayer.clickSound, 0.7f);
								Log.v("Pressed:", "decline");
								pvpConnection.resetRequest("Request");
								pvpConnection.addPvpResponse("decline");
								pvpConnection.queueRequest();
							}
						}

						touchActive = false;
					}
				}


				// Restores the default image for the add and subtract buttons whatever happened
				// above.
				if (v.getTag() != null) {
					int tag2 = Integer.parseInt((String) v.getTag());
					switch (tag2) {
						case -1:
							((ImageView) v).setImageResource(R.drawable.sub_default);
							break;
						case 0:

							break;
						case 1:
							((ImageView) v).setImageResource(R.drawable.add_default);
							break;

					}
				}
				// getX and getY are relative to the view that was pressed. The button action
				// therefore fires only when the finger is lifted inside that view; sliding off
				// cancels it.
				if (event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()) {
					switch (v.getId()) {
						case R.id.buttonarena:
							soundPlayer.play(soundPlayer.battleSound, 0.7f);
							startBattleMode("ARENA");
							break;
						case R.id.buttoninfo:
							soundPlayer.play(soundPlayer.infoSound, 0.7f);
							// Opens the game-modes help page in a browser.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/modes/#pvp"));
							startActivity(browserIntent);
							break;
						case R.id.buttonclose:

							// Desaturates the close button as feedback before closeScreen blocks
							// for up to about a second of waits.
							ColorMatrixColorFilter filter = (ColorMatrixColorFilter) (ColorFilters.createSaturationFilter(-255f));
							((ImageView) findViewById(R.id.buttonclose)).setColorFilter(filter);

							soundPlayer.play(soundPlayer.clickSound, 0.7f);
							closeScreen();
							break;
						// The spend buttons pass group 1, the only group adjustSpendPoints
						// handles.
						case R.id.button_spend_dec:
							adjustSpendPoints(1, -1);
							break;
						case R.id.button_spend_add:
							adjustSpendPoints(1, 1);
							break;
						case R.id.buttonchallenge:
							soundPlayer.play(soundPlayer.battleSound, 0.7f);
							startBattleMode("CHALLENGE");
							break;
						case R.id.buttonchallengeable_public:

							// The public toggle is refused while a challengeConnection request is
							// pending or a cooldown is running; the clan toggle checks only the
							// pending request. The checkbox image flips at once, before the server
							// answers. toggleCount counts local toggles for UpdateHandler.
							if (!challengeConnection.pendingRequest && cooldownMinutes <= 0) {
								soundPlayer.play(soundPlayer.clickSound, 0.7f);
								toggleCount += 1;
								publicChecked = !publicChecked;
								challengeConnection.resetRequest("Request");
								challengeConnection.addChallengeable(publicChecked ? 1 : 0, clanChecked ? 1 : 0);
								challengeConnection.queueRequest();
								if (publicChecked) {
									((ImageView) v).setImageResource(R.drawable.gui_checkbox_checked);
								} else {
									((ImageView) v).setImageResource(R.drawable.gui_checkbox_empty);
								}
							}
							break;
						case R.id.buttonchallengeable_clan:
							if (!challengeConnection.pendingRequest) {
								soundPlayer.play(soundPlayer.clickSound, 0.7f);
								toggleCount += 1;
								clanChecked = !clanChecked;
								challengeConnection.resetRequest("Request");
								challengeConnection.addChallengeable(publicChecked ? 1 : 0, clanChecked ? 1 : 0);
								challengeConnection.queueRequest();
								if (clanChecked) {
									((ImageView) v).setImageResource(R.drawable.gui_checkbox_checked);
								} else {
									((ImageView) v).setImageResource(R.drawable.gui_checkbox_empty);
								}
							}
							break;
					}

				}

			}
			return true;
		}
	}

	/**
	 * Receives frame ticks from customView, registered through setHandler in onWindowFocusChanged,
	 * and redraws the challenge countdown shown in guiElements[2].
	 */
	private static class CountdownHandler extends Handler {
		private final WeakReference<HomePvP> parent;

		public CountdownHandler(HomePvP parent) {
			this.parent = new WeakReference<HomePvP>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			HomePvP host = this.parent.get();
			msg.getData().getString("trigger");

			// Integer division truncates toward zero. For example, 11999 gives 11 (white), 7500
			// gives 7 (amber) and 5999 gives 5 (red). Any value from -999 to 999 gives 0, so the
			// expiry branch below only runs once delayTimer reaches -1000.
			int countdownSeconds = host.customView.delayTimer / 1000;

			if (countdownSeconds > 10) {
				host.customView.sprites[host.guiElements[2]].setText(0,
					String.valueOf(countdownSeconds), Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
			} else if (countdownSeconds > 5) {
				host.customView.sprites[host.guiElements[2]].setText(0,
					String.valueOf(countdownSeconds), 0xffe1a31f, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
			} else {
				host.customView.sprites[host.guiElements[2]].setText(0,
					String.valueOf(countdownSeconds), 0xffe11f1f, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
			}
			if (countdownSeconds < 0) {

				// On expiry, all three panel sprites slide back to -toPx(10) minus the panel
				// height, the same hidden spot above the screen where they were created. Game-log
				// polling resumes after 2 s, unless a pvp request is already pending.
				host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[0]], 0, 2, 40);
				host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[0]], (float) (-DensityUtil.toPx(10) - host.customView.sprites[host.guiElements[0]].getScaledHeight(1, 1)), 40);

				host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[1]], 0, 2, 40);
				host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[1]], (float) (-DensityUtil.toPx(10) - host.customView.sprites[host.guiElements[0]].getScaledHeight(1, 1)), 40);

				host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[2]], 0, 2, 40);
				host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[2]], (float) (-DensityUtil.toPx(10) - host.customView.sprites[host.guiElements[0]].getScaledHeight(1, 1)), 40);

				if (!host.pvpConnection.pendingRequest) {
					host.pvpConnection.resetRequest("Request");
					host.pvpConnection.addGameLog();
					host.pvpConnection.delayRequests(2f, true);
				}
			}

		}

	}

	/**
	 * Handles pvpConnection replies. Each message's "trigger" string names the request and
	 * contains "FAIL" on failure; routing is done by substring tests.
	 */
	private static class ResponseHandler extends Handler {
		private final WeakReference<HomePvP> parent;

		public ResponseHandler(HomePvP parent) {
			this.parent = new WeakReference<HomePvP>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			HomePvP host = this.parent.get();

			String strValue = msg.getData().getString("trigger");
			Log.v("Trigger:", strValue);
			String pvpResponse = "";

			//if the request fails: queue it again
			if (strValue.contains("_pvpmonitor")) {
				if (!strValue.contains("FAIL")) {
					// Success of a game-log poll; pvpMonitorResult holds what the server returned.
					String pvpMonitorResult = host.pvpConnection.pvpMonitorResult;

					// A timeout or ERROR result polls again after 2 s while resumed, or 5 s
					// otherwise. String.valueOf turns a null result into "null", so none of these
					// tests throw.
					if (String.valueOf(pvpMonitorResult).contains("timeout") || String.valueOf(pvpMonitorResult).equals("ERROR")) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addGameLog();
						host.pvpConnection.delayRequests((host.resumed ? 2f : 5f), true);
					} else if (String.valueOf(pvpMonitorResult).contains("_CHALLENGED")) {
						host.soundPlayer.play(host.soundPlayer.soundChallenge, 0.7f);

						String monitorResult = String.valueOf(host.pvpConnection.pvpMonitorResult);
						// Pulls the challenger name, difficulty, challenge type and timer out of
						// the monitor result by field name.
						String challengeUsername = FieldParser.getFieldValue(monitorResult, "_USERNAME", 0);
						String difficulty = FieldParser.getFieldValue(monitorResult, "_DIFFICULTY", 0);
						String challengeType = FieldParser.getFieldValue(monitorResult, "_TYPE", 0);
						String challengeTimerSeconds = FieldParser.getFieldValue(monitorResult, "_TIMER", 0);

						// delayTimer feeds CountdownHandler, which divides it by 1000. The
						// "_TIMER" field must parse as an integer, or Integer.valueOf throws
						// NumberFormatException.
						host.customView.delayTimer = Integer.valueOf(challengeTimerSeconds);

						host.customView.sprites[host.guiElements[0]].setText(2, "", 0xffe11f1f, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
						if (String.valueOf(challengeType).equals("arena")) {
							host.customView.sprites[host.guiElements[0]].setText(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
							host.customView.sprites[host.guiElements[0]].setText(1, "Difficulty: " + difficulty, Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
						} else if (String.valueOf(challengeType).equals("friendly")) {
							host.customView.sprites[host.guiElements[0]].setText(0, challengeUsername + " challenges you to a duel!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
						}
						host.customView.sprites[host.guiElements[2]].setText(0,
							challengeTimerSeconds, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

						// Slides the panel, stake counter and timer down to y 0, from their hidden
						// spot above the screen.
						host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[0]], 0, 1, 40);
						host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[0]], 0.0f, 40);

						host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[1]], 0, 1, 40);
						host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[1]], 0.0f, 40);

						host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[2]], 0, 1, 40);
						host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[2]], 0.0f, 40);

					}
					// For a challenge, or any result that is neither a timeout nor an error, the
					// poll ends without a new request. The next send comes from an accept, a
					// decline or the countdown expiry.
					host.pvpConnection.setPending(false);
				} else {
					// This failure ladder is shared by both handlers. An authentication failure
					// retries while requestRetries is below 5 and then gives up by clearing
					// pending. Client and server failures retry with the resumed-dependent delay.
					// A trigger with any other FAIL text is left as it is.
					if (String.valueOf(host.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && host.pvpConnection.requestRetries < 5) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addGameLog();
						host.pvpConnection.delayRequests((host.resumed ? 2f : 5f), true);
					} else if ((String.valueOf(host.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && host.pvpConnection.requestRetries >= 5)) {
						host.pvpConnection.setPending(false);
					} else if (strValue.contains("FAIL_client")) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addGameLog();
						host.pvpConnection.delayRequests((host.resumed ? 2f : 5f), true);
					} else if (strValue.contains("FAIL_server")) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addGameLog();
						host.pvpConnection.delayRequests((host.resumed ? 2f : 5f), true);
					}
				}
			} else if (strValue.contains("_pvpresponse")) {
				if (!strValue.contains("FAIL")) {
					// Every successful answer ends the challenge prompt, so the panels slide away
					// before the answer is examined.
					pvpResponse = String.valueOf(host.pvpConnection.pvpResponse);
					Log.v("server got response", "true");
					Log.v("server got response", pvpResponse);

					host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[0]], 0, 2, 40);
					host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[0]], (float) (-DensityUtil.toPx(10) - host.customView.sprites[host.guiElements[0]].getScaledHeight(1, 1)), 40);

					host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[1]], 0, 2, 40);
					host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[1]], (float) (-DensityUtil.toPx(10) - host.customView.sprites[host.guiElements[0]].getScaledHeight(1, 1)), 40);

					host.customView.spriteSorter.startFollow(host.customView.sprites[host.guiElements[2]], 0, 2, 40);
					host.customView.spriteSorter.startWithPace(host.customView.sprites[host.guiElements[2]], (float) (-DensityUtil.toPx(10) - host.customView.sprites[host.guiElements[0]].getScaledHeight(1, 1)), 40);

					// "creatingbattle" polls again with "waitingforbattle" after 1.5 s and returns
					// early. busy stays set, and no game-log poll is queued.
					if (String.valueOf(pvpResponse).equals("creatingbattle")) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addPvpResponse("waitingforbattle");
						host.pvpConnection.delayRequests(1.5f, true);
						return;
					} else if (String.valueOf(pvpResponse).equals("created")) {
						Log.v("server got response", "battle created");
						//start battle and join battle server
						host.pvpConnection.delayRequests(3.0f, true);
						host.launchActivity(Battle.class, 1, "LOADBATTLE");

					} else if (String.valueOf(pvpResponse).equals("declined")) {
						Log.v("server got response", "decline");
					} else if (String.valueOf(pvpResponse).equals("timeout")) {
						Log.v("server got response", "timeout!");
					}

					host.pvpConnection.resetRequest("Request");
					host.pvpConnection.addGameLog();
					host.pvpConnection.delayRequests(3f, true);
					host.setBusy(false);
				} else {
					// On failure the answer is resent as pvpConnection.declineAction, not as a
					// fixed string. After 5 authentication failures, busy and pending are both
					// cleared instead.
					if (String.valueOf(host.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && host.pvpConnection.requestRetries < 5) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addPvpResponse(host.pvpConnection.declineAction);
						host.pvpConnection.delayRequests((host.resumed ? 2f : 5f), true);
					} else if (String.valueOf(host.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && host.pvpConnection.requestRetries >= 5) {
						host.setBusy(false);
						host.pvpConnection.setPending(false);
					} else if (strValue.contains("FAIL_client")) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addPvpResponse(host.pvpConnection.declineAction);
						host.pvpConnection.delayRequests((host.resumed ? 2f : 5f), true);
					} else if (strValue.contains("FAIL_server")) {
						host.pvpConnection.resetRequest("Request");
						host.pvpConnection.addPvpResponse(host.pvpConnection.declineAction);
						host.pvpConnection.delayRequests((host.resumed ? 2f : 5f), true);
					}
				}
			}

		}

	}

	/**
	 * Handles challengeConnection replies for the challengeable query, toggle updates and
	 * purchases.
	 */
	private static class UpdateHandler extends Handler {
		private final WeakReference<HomePvP> parent;

		public UpdateHandler(HomePvP parent) {
			this.parent = new WeakReference<HomePvP>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean dataSet = false;
			HomePvP host = this.parent.get();

			String strValue = msg.getData().getString("trigger");
			// retryPending is cleared on every reply and set again only by branches that queue a
			// retry. While it is set, TouchListener ignores presses and releases.
			host.retryPending = false;
			// Order matters: "_updatechallengeable" also contains "_challengeable", so it must be
			// tested before the last branch.
			if (strValue.contains("_updatechallengeable")) {
				if (!strValue.contains("FAIL")) {
					// After more than 5 local toggles, the next request is delayed by 3 s with
					// false passed, and the method returns without clearing pending. Otherwise it
					// falls through to setPending(false) at the end.
					if (host.toggleCount > 5) {
						host.challengeConnection.delayRequests(3.0f, false);
						return;
					}
				} else {
					if (String.valueOf(host.challengeConnection.authResult).equals("AUTHENTICATION_FAILED") && host.challengeConnection.requestRetries < 5) {
						host.challengeConnection.resetRequest("Request");
						host.challengeConnection.addChallengeable(host.publicChecked ? 1 : 0, host.clanChecked ? 1 : 0);
						// The retry delay grows with the retry count: 0.2 + retries × 0.45 s. That
						// is 0.2 s at 0 retries and 1.55 s at 3.
						host.challengeConnection.delayRequests(0.2f + host.challengeConnection.requestRetries * 0.45f, true);
						host.retryPending = true;
						return;
					} else if (String.valueOf(host.challengeConnection.authResult).equals("AUTHENTICATION_FAILED") && host.challengeConnection.requestRetries >= 5) {
						// After 5 authentication failures the activity pauses itself and
						// AppRestarter restarts the app.
						host.challengeConnection.setPending(false);
						host.onPause();
						AppRestarter.restartApp(host);
						return;
					} else if (strValue.contains("FAIL_client")) {
						host.challengeConnection.resetRequest("Request");
						host.challengeConnection.addChallengeable(host.publicChecked ? 1 : 0, host.clanChecked ? 1 : 0);
						// A "FAIL_client_broken" reply retries after 0.5 s; other client failures
						// wait 1.5 s.
						if (strValue.contains("FAIL_client_broken")) {
							host.challengeConnection.delayRequests(0.5f, true);
						} else {
							host.challengeConnection.delayRequests(1.5f, true);
						}
						host.retryPending = true;
						return;
					} else if (!strValue.contains("FAIL_server")) {
						return;
					}
				}
			} else if (strValue.contains("_PURCHASE")) {
				if (!strValue.contains("FAIL")) {
					dataSet = false;
					// Index 1 of each purchaseResults row is its status. One "failed" row resends
					// the whole challengeConnection.purchases list, not just that row.
					for (int i = 0; i < host.challengeConnection.purchaseResults.length; i++) {
						//index 1 = the status of the purchase
						if (String.valueOf(host.challengeConnection.purchaseResults[i][1]).equals("failed")) {
							host.challengeConnection.resetRequest("Request");
							host.challengeConnection.addCommand("PURCHASE");
							host.challengeConnection.addPurchase(host.challengeConnection.purchases);
							host.challengeConnection.delayRequests(0.2f + host.challengeConnection.requestRetries * 0.45f, true);
							dataSet = true;
							host.retryPending = true;
							break;
						}
					}

					if (dataSet) return;

					// All rows were accepted: play the purchase sound, free the connection and
					// close the upgrade popup with its frame.
					host.soundPlayer.play(host.soundPlayer.purchaseSound, 0.8f);

					host.challengeConnection.setPending(false);

					host.customView.sprites[host.popupIndex[0]].setDrawEnabled(false);
					host.hideButtonGroup(0);

					host.retryPending = false;
					return;
				} else {
					if (String.valueOf(host.challengeConnection.authResult).equals("AUTHENTICATION_FAILED") && host.challengeConnection.requestRetries < 5) {
						host.challengeConnection.resetRequest("Request");
						host.challengeConnection.addCommand("PURCHASE");
						host.challengeConnection.addPurchase(host.challengeConnection.purchases);
						host.challengeConnection.delayRequests(0.2f + host.challengeConnection.requestRetries * 0.45f, true);
						host.retryPending = true;
					} else if (String.valueOf(host.challengeConnection.authResult).equals("AUTHENTICATION_FAILED") && host.challengeConnection.requestRetries >= 5) {
						host.challengeConnection.setPending(false);
						host.onPause();
						AppRestarter.restartApp(host);
					} else if (strValue.contains("FAIL_client")) {
						host.challengeConnection.resetRequest("Request");
						host.challengeConnection.addCommand("PURCHASE");
						host.challengeConnection.addPurchase(host.challengeConnection.purchases);

						if (strValue.contains("FAIL_client_broken")) {
							host.challengeConnection.delayRequests(0.5f, true);
						} else {
							host.challengeConnection.delayRequests(1.5f, true);
						}
						host.retryPending = true;
					} else if (strValue.contains("FAIL_server")) {
						// A server failure stops retrying the purchase and frees the connection.
						host.challengeConnection.setPending(false);
						host.retryPending = false;
					}
					return;
				}
			} else if (strValue.contains("_challengeable")) {
				if (!strValue.contains("FAIL")) {
					// The server's challengeable and replenished flags become the public and clan
					// checkbox states.
					host.publicChecked = host.challengeConnection.challengeable;
					host.clanChecked = host.challengeConnection.replenished;

					// Converts the cooldown to minutes with a 15000 bias, then adds 1 for any
					// positive value. For example, 90000 gives round(1.75) = 2, plus 1 is 3; 0
					// gives round(0.25) = 0 and no cooldown.
					host.cooldownMinutes = Math.round((host.challengeConnection.challengeCooldown + 15000) / 60000f);
					if (host.challengeConnection.challengeCooldown > 0) {
						host.cooldownMinutes += 1;
					}

					// When a cooldown runs, the label shows it. The public checkbox is still set
					// enabled again below, so TouchListener's cooldownMinutes test is what blocks
					// the toggle.
					if (host.cooldownMinutes > 0) {
						((TextView) host.findViewById(R.id.buttonchallengeable_public_cooldown)).setText(String.valueOf(host.cooldownMinutes) + "m");
						((ImageView) host.findViewById(R.id.buttonchallengeable_public)).setEnabled(false);
						((ImageView) host.findViewById(R.id.buttonchallengeable_public)).setFocusable(false);
					}

					((ImageView) host.findViewById(R.id.buttonchallengeable_clan)).setEnabled(true);
					((ImageView) host.findViewById(R.id.buttonchallengeable_clan)).setFocusable(true);
					((ImageView) host.findViewById(R.id.buttonchallengeable_clan)).setVisibility(View.VISIBLE);

					((ImageView) host.findViewById(R.id.buttonchallengeable_public)).setEnabled(true);
					((ImageView) host.findViewById(R.id.buttonchallengeable_public)).setFocusable(true);
					((ImageView) host.findViewById(R.id.buttonchallengeable_public)).setVisibility(View.VISIBLE);

					if (host.clanChecked) {
						((ImageView) host.findViewById(R.id.buttonchallengeable_clan)).setImageResource(R.drawable.gui_checkbox_checked);
					} else {
						((ImageView) host.findViewById(R.id.buttonchallengeable_clan)).setImageResource(R.drawable.gui_checkbox_empty);
					}
					if (host.publicChecked) {
						((ImageView) host.findViewById(R.id.buttonchallengeable_public)).setImageResource(R.drawable.gui_checkbox_checked);
					} else {
						((ImageView) host.findViewById(R.id.buttonchallengeable_public)).setImageResource(R.drawable.gui_checkbox_empty);
					}

					host.challengeConnection.setPending(false);

					// pvpConnection's game-log polling starts only after the challengeable state
					// arrives, which chains the two connections at startup.
					host.pvpConnection.resetRequest("Request");
					host.pvpConnection.addGameLog();
					host.pvpConnection.queueRequest();
					return;
				} else {
					if (String.valueOf(host.challengeConnection.authResult).equals("AUTHENTICATION_FAILED") && host.challengeConnection.requestRetries < 5) {
						host.challengeConnection.resetRequest("Request");
						host.challengeConnection.addChallengeableQuery();
						host.challengeConnection.delayRequests(0.2f + host.challengeConnection.requestRetries * 0.45f, true);
						host.retryPending = true;
						return;
					} else if (String.valueOf(host.challengeConnection.authResult).equals("AUTHENTICATION_FAILED") && host.challengeConnection.requestRetries >= 5) {
						host.challengeConnection.setPending(false);
						host.onPause();
						AppRestarter.restartApp(host);
						return;
					} else if (strValue.contains("FAIL_client")) {
						host.challengeConnection.resetRequest("Request");
						host.challengeConnection.addChallengeableQuery();

						if (strValue.contains("FAIL_client_broken")) {
							host.challengeConnection.delayRequests(0.5f, true);
						} else {
							host.challengeConnection.delayRequests(1.5f, true);
						}
						host.retryPending = true;
						return;
					} else if (!strValue.contains("FAIL_server")) {
						return;
					}
				}
			} else {
				return;
			}
			// Reached by a successful "_updatechallengeable" reply with 5 or fewer toggles, and by
			// FAIL_server replies to the two challengeable requests.
			host.challengeConnection.setPending(false);
		}

	}

	/**
	 * Applies RaceEngine animation frames to views on the UI thread. The bundle arrays are indexed
	 * like views and viewTypes, which onWindowFocusChanged copies from the same RaceEngine.
	 */
	private static class ViewStateHandler extends Handler {
		private final WeakReference<HomePvP> parent;

		public ViewStateHandler(HomePvP parent) {
			this.parent = new WeakReference<HomePvP>(parent);

		}

		@Override
		public void handleMessage(Message msg) {
			HomePvP host = this.parent.get();
			Bundle extras = msg.getData();
			boolean[] viewsBusy = extras.getBooleanArray("ViewBusy");
			boolean[] viewsEnded = extras.getBooleanArray("ViewSwitches");

			int[] newX = extras.getIntArray("CurrentViewPosX");
			int[] newY = extras.getIntArray("CurrentViewPosY");

			int[] widthSize = extras.getIntArray("CurrentViewSizesX");
			int[] heightSize = extras.getIntArray("CurrentViewSizesY");

			for (int i = 0; i < host.viewCount; i++) {
				if (host.views[i] != null && viewsBusy[i] == true) {
					if (host.viewTypes[i] == 1) {
						// Positions and sizes arrive in tenths of a pixel. For example, 1234
						// becomes 123.4 px for setX, and round(1234 / 10.0) = 123 for a width.
						host.views[i].setX(newX[i] / 10f);
						host.views[i].setY(newY[i] / 10f);
						// When a view's "ViewSwitches" entry is false, the view is released from
						// busy in the animator once this frame is applied.
						if (!viewsEnded[i]) {
							host.animator.setViewBusy(i, false);
						}
					} else if (host.viewTypes[i] == 2) {
						// Type 2 views must be RelativeLayouts. They are resized through their
						// layout params, and setLayoutParams asks for a new layout pass.
						final RelativeLayout item = (RelativeLayout) host.views[i];
						final ViewGroup.LayoutParams mParams = item.getLayoutParams();
						mParams.width = Math.round(widthSize[i] / 10.0f);
						mParams.height = Math.round(heightSize[i] / 10.0f);
						item.setLayoutParams(mParams);

						if (!viewsEnded[i]) {
							host.animator.setViewBusy(i, false);
						}
					}
				}

			}
		}

	}

	/**
	 * Static, so it survives activity recreation. onConfigurationChanged writes it, and onCreate
	 * reads it to decide whether to reinitialise.
	 */
	static boolean landscape = true;

	/**
	 * Kept so the inner TouchListener can pass the activity to billing.purchase.
	 */
	Activity activity;
	BillingHelper billing;
	int touchDownTime;
	int touchUpTime;

	/**
	 * Loaded once from "activeeffects" in onWindowFocusChanged. startBattleMode changes and saves
	 * it, while the accept path in TouchListener reads the stored JSON again.
	 */
	HashMap<String, float[]> activeEffects = new HashMap<>();

	/**
	 * challengeConnection carries challengeable, toggle and purchase requests, and its replies go
	 * to updateHandler. pvpConnection carries game-log polls and challenge answers, and its
	 * replies go to responseHandler.
	 */
	ServerConnection challengeConnection;
	ServerConnection pvpConnection;

	/**
	 * created becomes true at the end of lazy setup and false again in release. retryPending
	 * blocks touches while a challengeConnection retry is queued.
	 */
	boolean created = false;
	boolean retryPending = false;
	boolean resumed = false;
	/**
	 * The stake for the arena and challenge modes. It starts at 1, adjustSpendPoints keeps it
	 * within 0 and the limit, and it is sent to Battle as "BattlePoints".
	 */
	int spendPoints = 1;
	int toggleCount = 0;
	/**
	 * Once set, TouchListener rejects all touches, and the next focus change closes this screen.
	 */
	boolean battleStarted = false;
	boolean touchActive = true;
	boolean busy = false;

	/**
	 * These mirror busy through setBusy, and onResume clears them.
	 */
	boolean waitingFlag = false;
	boolean pendingFlag = false;

	public RaceEngine animator;
	SoundPlayer soundPlayer;
	int dragonZ;
	float downX = 0;
	float downY = 0;
	float lastX = 0;
	float lastY = 0;
	/**
	 * Sprite slot tables filled by initLayout: guiElements holds 3..12, popupIndex holds 13, and
	 * buttonIds[0] holds 14..21.
	 */
	int[] guiElements = new int[10];
	int[] popupIndex = new int[1];
	int[][] buttonIds = new int[1][8];
	FullCustomView customView = null;

	/**
	 * Replaced by the animator's own array during setup, so ViewStateHandler indexes match.
	 */
	int[] viewTypes = new int[20];
	int viewCount = 0;

	boolean publicChecked = false;
	boolean clanChecked = false;
	/**
	 * Minutes of public-toggle cooldown from the last challengeable reply; a value above 0 blocks
	 * the public checkbox.
	 */
	int cooldownMinutes = 0;

	public HomePvP() {

	}

	/**
	 * Hides the eight frame sprites of a group. Only group 0 exists, since buttonIds has a single
	 * row.
	 */
	private void hideButtonGroup(int buttonGroup) {
		for (int i = 0; i < 8; i++) {
			customView.sprites[buttonIds[buttonGroup][i]].setDrawEnabled(false);
		}
	}

	/**
	 * Changes spendPoints by amount within 0..limit, or opens the upgrade popup when the change
	 * would pass the limit.
	 */
	private void adjustSpendPoints(int pointGroup, int amount) {
		if (pointGroup == 1) {
			getSharedPreferences("StoredInfo", 0);

			int maxPoints = StartScreen.counterM.getInt(1) + 3;

			// Going over the limit builds and shows the upsell popup. The bounds test further down
			// then fails too, so spendPoints does not change.
			if ((spendPoints + amount) > maxPoints) {
				soundPlayer.play(soundPlayer.limitSound, 0.9f);
				customView.sprites[popupIndex[0]].setDrawEnabled(false);
				customView.sprites[popupIndex[0]].setLabel("Buy Gambler");
				customView.sprites[popupIndex[0]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.7f), Math.round(StartScreen.screenHeight * 0.8f));

				int counter = StartScreen.counterM.getInt(1);
				// The limit is counter + 3. So counter < 2 means a limit below 5, < 7 below 10,
				// and < 47 below 50, matching the three tier texts. A tier the player already has
				// stays inactive.
				if (counter < 2) {
					customView.sprites[popupIndex[0]].setActive(1, true);
				} else {
					customView.sprites[popupIndex[0]].setActive(1, false);
				}
				if (counter < 7) {
					customView.sprites[popupIndex[0]].setActive(2, true);
				} else {
					customView.sprites[popupIndex[0]].setActive(2, false);
				}
				if (counter < 47) {
					customView.sprites[popupIndex[0]].setActive(3, true);
				} else {
					customView.sprites[popupIndex[0]].setActive(3, false);
				}

				hideButtonGroup(0);
				// Moves the stored press point off-screen, so tap tests that compare with downX
				// fail until the next press records a new one.
				downX = -100f;

				customView.sprites[popupIndex[0]].clearText();

				customView.sprites[popupIndex[0]].setText(0, "Upgrading Limit", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(1,
					"Your exp reward are multiplied by the number of points of energy you choose to spend before a battle" + "\n" +
						"If you like living on the edge or simply want to increase your dragons rate of growth you have 3 choices which raises your point limit:", Color.WHITE, 24, StartScreen.fontSemibold, 1f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(2, "High Roller", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(3, "Upgrade your limit to 5 AP or BP", Color.WHITE, 24, StartScreen.fontSemibold, 1f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(4, "", Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);
				customView.sprites[popupIndex[0]].setText(5, "Baller", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(6, "Upgrade your limit to 10 AP or BP", Color.WHITE, 24, StartScreen.fontSemibold, 1f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(7, "", Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);
				customView.sprites[popupIndex[0]].setText(8, "Badass", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(9, "Upgrade your limit to 50 AP or BP", Color.WHITE, 24, StartScreen.fontSemibold, 1f, 1.4f, 0.035f);
				customView.sprites[popupIndex[0]].setText(10, "", Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);

				customView.sprites[popupIndex[0]].setCentered(0, true);

				customView.sprites[popupIndex[0]].resetHeight();
				int buttonToTop = customView.sprites[popupIndex[0]].lineOffsets[4] - customView.sprites[popupIndex[0]].lineOffsets[2];
				customView.sprites[popupIndex[0]].setFrameSize(1, Math.round(buttonToTop * 3.014f), buttonToTop);
				customView.sprites[popupIndex[0]].setOffsetDirect(1, customView.sprites[popupIndex[0]].widths[0] - customView.sprites[popupIndex[0]].widths[1] - DensityUtil.toPx(8), customView.sprites[popupIndex[0]].lineOffsets[2]);
				customView.sprites[popupIndex[0]].setFrameSize(2, Math.round(buttonToTop * 3.014f), buttonToTop);
				customView.sprites[popupIndex[0]].setOffsetDirect(2, customView.sprites[popupIndex[0]].widths[0] - customView.sprites[popupIndex[0]].widths[1] - DensityUtil.toPx(8), customView.sprites[popupIndex[0]].lineOffsets[5]);
				customView.sprites[popupIndex[0]].setFrameSize(3, Math.round(buttonToTop * 3.014f), buttonToTop);
				customView.sprites[popupIndex[0]].setOffsetDirect(3, customView.sprites[popupIndex[0]].widths[0] - customView.sprites[popupIndex[0]].widths[1] - DensityUtil.toPx(8), customView.sprites[popupIndex[0]].lineOffsets[8]);

				// The popup is centred on screen only after its size is final, because
				// layoutPopupFrame reads that size to place the frame.
				customView.sprites[popupIndex[0]].setPosition(StartScreen.screenWidth / 2 - customView.sprites[popupIndex[0]].getWidth2() / 2, StartScreen.screenHeight / 2 - customView.sprites[popupIndex[0]].getHeight2() / 2);
				layoutPopupFrame(popupIndex[0], 0);
				customView.sprites[popupIndex[0]].setDrawEnabled(true);

			}

			// The same bounds test as the panel counter. With counter 0 (limit 3), spendPoints 3
			// plus 1 is refused; spendPoints 0 minus 1 gives -1 and is also refused.
			if (!((spendPoints + amount) > maxPoints || (spendPoints + amount) < 0)) {
				spendPoints += amount;

				if (amount > 0) {
					soundPlayer.play(soundPlayer.soundIncrease, 0.4f);
				} else {
					soundPlayer.play(soundPlayer.soundDecrease, 0.6f);
				}

				((TextView) findViewById(R.id.spendpointvalue)).setText(String.valueOf(spendPoints));
			}
		}
	}

	/**
	 * Checks the stored points against spendPoints. A zero stake also consumes one charge from the
	 * in-memory activeEffects and saves it before Battle is launched.
	 */
	private void startBattleMode(String modeName) {
		boolean enoughPoints = hasEnoughBattlePoints();

		if (enoughPoints) {
			if (spendPoints == 0) {
				float[] xValues;

				//cost 1 charge of fighting spirit
				if (activeEffects.containsKey("XXX") && (xValues = activeEffects.get("XXX"))[1] >= 1) {
					xValues[1] -= 1;

					activeEffects.remove("XXX");
					activeEffects.put("XXX", xValues);

					SharedPreferences.Editor editor = getSharedPreferences("StoredInfo", 0).edit();
					editor.putString("activeeffects", new Gson().toJson(activeEffects));
					editor.commit();
				} else {
					findViewById(R.id.homepvp_error).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.homepvp_error)).setText("You need fighting spirit to fight without spending Battlepoints");
					return;
				}
			}
			// Launches Battle with request code 1 and the chosen mode name.
			launchActivity(Battle.class, 1, modeName);
		} else {
			findViewById(R.id.homepvp_error).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.homepvp_error)).setText("You do not have enough Battle Points to spend, All dragonpoints are increased every 3 hours");
		}

	}

	/**
	 * Places the eight frame pieces around sprite frameId, centred on its edges and sized from
	 * piece 0. Example: a frame at (100, 50) of 400×300 with 20×20 pieces puts the top-left corner
	 * at (90, 40). The top and bottom edges are 380 wide starting at x 110, and the side edges are
	 * 280 tall starting at y 60.
	 */
	private void layoutPopupFrame(int frameId, int butonGroup) {
		int offsetPosition = 0;
		int alignX = customView.sprites[frameId].getX() - customView.sprites[buttonIds[butonGroup][offsetPosition]].getWidth2() / 2;
		int alignY = customView.sprites[frameId].getY() - customView.sprites[buttonIds[butonGroup][offsetPosition]].getHeight2() / 2;

		int newWidth = customView.sprites[frameId].getWidth2() - customView.sprites[buttonIds[butonGroup][offsetPosition]].getWidth2();
		int newHeight = customView.sprites[frameId].getHeight2() - customView.sprites[buttonIds[butonGroup][offsetPosition]].getHeight2();

		//left top
		customView.sprites[buttonIds[butonGroup][0]].setPosition(alignX, alignY);
		customView.sprites[buttonIds[butonGroup][0]].setDrawEnabled(true);

		//right top
		customView.sprites[buttonIds[butonGroup][2]].setPosition(alignX + customView.sprites[frameId].getWidth2(), alignY);
		customView.sprites[buttonIds[butonGroup][2]].setDrawEnabled(true);

		//right bottom
		customView.sprites[buttonIds[butonGroup][4]].setPosition(alignX + customView.sprites[frameId].getWidth2(), alignY + customView.sprites[frameId].getHeight2());
		customView.sprites[buttonIds[butonGroup][4]].setDrawEnabled(true);

		//left bottom
		customView.sprites[buttonIds[butonGroup][6]].setPosition(alignX, alignY + customView.sprites[frameId].getHeight2());
		customView.sprites[buttonIds[butonGroup][6]].setDrawEnabled(true);

		//top mid
		customView.sprites[buttonIds[butonGroup][1]].setPosition(alignX + customView.sprites[buttonIds[butonGroup][offsetPosition]].getWidth2(), alignY);
		customView.sprites[buttonIds[butonGroup][1]].setAllSize(newWidth, customView.sprites[buttonIds[butonGroup][1]].getHeight2());
		customView.sprites[buttonIds[butonGroup][1]].setDrawEnabled(true);

		//right mid
		customView.sprites[buttonIds[butonGroup][3]].setPosition(alignX + customView.sprites[frameId].getWidth2() + customView.sprites[buttonIds[butonGroup][2]].getWidth2() - customView.sprites[buttonIds[butonGroup][3]].getWidth2(), alignY + customView.sprites[buttonIds[butonGroup][offsetPosition]].getHeight2());
		customView.sprites[buttonIds[butonGroup][3]].setAllSize(customView.sprites[buttonIds[butonGroup][3]].getWidth2(), newHeight);
		customView.sprites[buttonIds[butonGroup][3]].setDrawEnabled(true);

		//bottom mid
		customView.sprites[buttonIds[butonGroup][5]].setPosition(alignX + customView.sprites[buttonIds[butonGroup][offsetPosition]].getWidth2(), alignY + customView.sprites[frameId].getHeight2() + customView.sprites[buttonIds[butonGroup][4]].getHeight2() - customView.sprites[buttonIds[butonGroup][5]].getHeight2());
		customView.sprites[buttonIds[butonGroup][5]].setAllSize(newWidth, customView.sprites[buttonIds[butonGroup][5]].getHeight2());
		customView.sprites[buttonIds[butonGroup][5]].setDrawEnabled(true);

		//left mid
		customView.sprites[buttonIds[butonGroup][7]].setPosition(alignX, alignY + customView.sprites[buttonIds[butonGroup][offsetPosition]].getHeight2());
		customView.sprites[buttonIds[butonGroup][7]].setAllSize(customView.sprites[buttonIds[butonGroup][7]].getWidth2(), newHeight);
		customView.sprites[buttonIds[butonGroup][7]].setDrawEnabled(true);

	}

	private void release() {
		created = false;

		animator = null;

		customView.recycleBitmaps();
		customView = null;
	}

	/**
	 * Assigns fixed sprite slots. It must run before any createTextSprite call in
	 * onWindowFocusChanged, because those calls use these indexes.
	 */
	private void initLayout() {
		dragonZ = 2;
		int guiStart = 3;
		int popupSpriteOffset = 10;

		for (int i = guiStart; i < guiStart + popupSpriteOffset; i++) {
			guiElements[i - guiStart] = i;
		}

		popupIndex[0] = guiStart + popupSpriteOffset;
		int paddingElements = 8;

		//the frame sprites follow directly after the popup sprite
		for (int i = popupIndex[0] + 1; i < popupIndex[0] + 1 + paddingElements; i++) {
			buttonIds[0][i - popupIndex[0] - 1] = i;
		}

		customView.setDragonZpos(dragonZ);
		customView.setGuiElementsZpos(guiElements);
	}

	/**
	 * The stored "battlepoints" value defaults to 0, so with no saved value only a stake of 0
	 * passes.
	 */
	private boolean hasEnoughBattlePoints() {
		//get battlePoints from disk, then return true or false depending on how much points selected for battle
		SharedPreferences preferences = getSharedPreferences("StoredInfo", 0);
		int battlePoints = preferences.getInt("battlepoints", 0);

		if (battlePoints >= spendPoints) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void onPurchasesRestored() {

	}

	@Override
	public void onBillingError(int arg0, Throwable arg1) {

	}

	@Override
	public void onBillingReady() {

	}

	/**
	 * Stores the purchase, then asks the server to register it.
	 */
	@Override
	public void onProductPurchased(String productId, PurchaseInfo details) {
		FileStore storage = new FileStore();
		// The product id, purchase token, order id and purchase time are saved as a JSON array of
		// four strings in "pendingpurchases.txt" under the product id.
		String purchaseData = new Gson().toJson(new String[]{String.valueOf(details.productId), String.valueOf(details.purchaseToken), String.valueOf(details.orderId), String.valueOf(details.purchaseTime)});
		storage.saveFile(this, String.valueOf(productId), String.valueOf(purchaseData), "pendingpurchases.txt");

		Log.v("productId", String.valueOf(details.productId));
		Log.v("orderId", String.valueOf(details.orderId));
		Log.v("purchaseTime", String.valueOf(details.purchaseTime));

		String[] purchases = {purchaseData};

		//wait up to 3 seconds for a running request to finish
		for (int msTimeout = 3000; challengeConnection.pendingRequest && msTimeout > 0; msTimeout -= 10) {
			SystemClock.sleep(10);
		}
		if (!challengeConnection.pendingRequest) {
			challengeConnection.resetRequest("Request");
			challengeConnection.addCommand("PURCHASE");
			challengeConnection.addPurchase(purchases);
			challengeConnection.queueRequest();
		}
	}

	/**
	 * Sets busy, pendingFlag and waitingFlag together.
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
		pendingFlag = busy;
		waitingFlag = busy;
	}

	/**
	 * Leaves for a battle. It slides the panels away, stops and then suspends each worker with
	 * bounded waits, recycles bitmaps and starts cls for a result.
	 */
	protected void launchActivity(Class<?> cls, int requestCode, String modeName) {
		customView.spriteSorter.startFollow(customView.sprites[guiElements[0]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[guiElements[0]], (float) (-DensityUtil.toPx(10) - customView.sprites[guiElements[0]].getScaledHeight(1, 1)), 40);

		customView.spriteSorter.startFollow(customView.sprites[guiElements[1]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[guiElements[1]], (float) (-DensityUtil.toPx(10) - customView.sprites[guiElements[0]].getScaledHeight(1, 1)), 40);

		customView.spriteSorter.startFollow(customView.sprites[guiElements[2]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[guiElements[2]], (float) (-DensityUtil.toPx(10) - customView.sprites[guiElements[0]].getScaledHeight(1, 1)), 40);

		// Cancels a running challenge countdown and pushes pvp requests back by 2 s, unless a pvp
		// request is in flight.
		if (customView.delayTimer > 0 && !pvpConnection.pendingRequest) {
			customView.delayTimer = 0;
			pvpConnection.delayRequests(2f, true);
		}

		findViewById(R.id.homepvp_error).setVisibility(View.GONE);

		// resumed is cleared first, so ResponseHandler picks its longer background delay and
		// onWindowFocusChanged skips setup.
		resumed = false;

		challengeConnection.halt();
		animator.stopAnimations();
		animator.stop();

		pvpConnection.halt();
		customView.stopRunning();

		// One 1000 ms budget is shared by all four waits. Each wait ends early when its worker
		// stops, and together they block for at most about a second.
		int msTimeout = 1000;
		if (pvpConnection != null) {
			while ((pvpConnection.running || pvpConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}
		if (challengeConnection != null) {
			while ((challengeConnection.running || challengeConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		if (customView != null) {
			while (customView.threadAlive && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		if (animator != null) {
			while (animator.busy && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		// Second phase: suspend the connections, pause the animator and stop the render loop, then
		// wait again with a new 1000 ms budget.
		challengeConnection.suspend();
		animator.stopAnimations();
		animator.pause();

		pvpConnection.suspend();

		customView.stopRenderLoop();

		msTimeout = 1000;
		if (pvpConnection != null) {
			while ((pvpConnection.running || pvpConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}
		if (challengeConnection != null) {
			while ((challengeConnection.running || challengeConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		// battleStarted is set before the launch so that the next focus change closes this screen.
		// With that return path, the bitmaps can be recycled now.
		battleStarted = true;
		customView.recycleBitmaps();

		Intent intent = new Intent(HomePvP.this, cls);
		intent.putExtra("BattlePoints", spendPoints);
		intent.putExtra("mode", modeName);

		// Retry counters start again from 0 for whatever screen uses the connections next.
		if (challengeConnection != null) {
			challengeConnection.requestRetries = 0;
		}
		if (pvpConnection != null) {
			pvpConnection.requestRetries = 0;
		}

		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent trigger) {
	}

	/**
	 * Not calling super keeps the back key from finishing the activity. Leaving happens through
	 * closeScreen or a battle launch.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tracks the orientation in the static landscape flag. Other orientation values leave it
		// as it was.
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				landscape = false;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				landscape = true;
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AppInitializer runs only when saved state is being restored in landscape; a fresh start
		// does no initialisation here.
		if (savedInstanceState == null || !landscape) {
		} else {
			AppInitializer.initialize(this, true);
		}
		setContentView(R.layout.activity_home_pvp);

		// The custom view comes from the layout just set; setContentView must come first or
		// findViewById returns null.
		customView = ((FullCustomView) findViewById(R.id.HomeDefaultCustomView));

		// A new BillingHelper is made on each create with this activity as listener, and onDestroy
		// releases it.
		billing = new BillingHelper(this, null, this);
		billing.initialize();

		activity = this;

		((TextView) findViewById(R.id.Battlepoints)).setTypeface(StartScreen.fontPrimitive);
		((TextView) findViewById(R.id.Challengeable)).setTypeface(StartScreen.fontPrimitive);
		((TextView) findViewById(R.id.buttonchallengeable_public_cooldown)).setTypeface(StartScreen.fontBold);
		((TextView) findViewById(R.id.spendpointvalue)).setTypeface(StartScreen.fontBold);
		((TextView) findViewById(R.id.homepvp_error)).setTypeface(StartScreen.fontSemibold);

		ColorMatrixColorFilter filter = (ColorMatrixColorFilter) (ColorFilters.createSaturationFilter(-255f));
		((ImageView) findViewById(R.id.buttonskills)).setColorFilter(filter);

		RelativeLayout dynamicButtonLayout = (RelativeLayout) findViewById(R.id.dynamicbuttonframe);
		for (int i = 0; i < dynamicButtonLayout.getChildCount(); i++) {
			View v = dynamicButtonLayout.getChildAt(i);
			String viewId = getResources().getResourceEntryName(v.getId());
			// length > 5 makes sure substring(0, 6) has six characters. Each child needs an id,
			// because getResourceEntryName throws Resources.NotFoundException for an unknown one.
			if (viewId.length() > 5 && viewId.substring(0, 6).equals("button")) {
				v.setOnTouchListener(new TouchListener());
			}
		}

		findViewById(R.id.button_spend_add).setOnTouchListener(new TouchListener());
		findViewById(R.id.button_spend_dec).setOnTouchListener(new TouchListener());

		// The head frame gets a listener too, so taps on the challenge panel drawn over it reach
		// TouchListener.
		findViewById(R.id.headframe).setOnTouchListener(new TouchListener());

		((ImageView) findViewById(R.id.buttonchallengeable_public)).setEnabled(false);
		((ImageView) findViewById(R.id.buttonchallengeable_public)).setFocusable(false);
		((ImageView) findViewById(R.id.buttonchallengeable_public)).setVisibility(View.INVISIBLE);

		((ImageView) findViewById(R.id.buttonchallengeable_clan)).setEnabled(false);
		((ImageView) findViewById(R.id.buttonchallengeable_clan)).setFocusable(false);
		((ImageView) findViewById(R.id.buttonchallengeable_clan)).setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.buttonchallengeable_public_cooldown)).setFocusable(false);
		((TextView) findViewById(R.id.buttonchallengeable_public_cooldown)).setEnabled(false);

		// When restoring in landscape, created is cleared so onWindowFocusChanged rebuilds the
		// workers and sprites.
		if (savedInstanceState == null || !landscape) {
		} else {
			created = false;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_default, menu);
		return true;
	}

	/**
	 * Releases the billing helper and the sound pool if setup created them.
	 */
	@Override
	public void onDestroy() {
		if (billing != null)
			billing.release();
		if (soundPlayer != null) soundPlayer.pool.release();
		super.onDestroy();
	}

	/**
	 * Closes the screen for good. It halts every worker, waits with a shared 1000 ms budget, drops
	 * queued handler messages, stops and releases the workers, then finishes and frees the view.
	 */
	protected void closeScreen() {
		resumed = false;
		if (challengeConnection != null) challengeConnection.halt();
		if (animator != null) animator.stop();
		if (pvpConnection != null) pvpConnection.halt();
		if (customView != null) {
			customView.resume();
			customView.stopRunning();
		}

		int msTimeout = 1000;

		if (pvpConnection != null) {
			while ((pvpConnection.running || pvpConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}
		if (challengeConnection != null) {
			while ((challengeConnection.running || challengeConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		if (customView != null) {
			while (customView.threadAlive && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		if (animator != null) {
			while (animator.busy && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		// Removes queued messages whose what is 1 from all four handlers, so none of them runs
		// against the view after release.
		responseHandler.removeMessages(1);
		countdownHandler.removeMessages(1);
		viewStateHandler.removeMessages(1);
		updateHandler.removeMessages(1);

		if (challengeConnection != null) challengeConnection.stopAndPause();
		if (pvpConnection != null) pvpConnection.stopAndPause();

		if (animator != null) animator.release();
		if (customView != null) customView.pauseLoop();

		// finish comes before release. release nulls customView, so the later lifecycle callbacks
		// rely on their null checks.
		finish();
		release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The handlers are built when the activity is constructed, so they exist before
	 * onWindowFocusChanged hands them to the workers. Each holds only a WeakReference to this
	 * activity.
	 */
	private final ResponseHandler responseHandler = new ResponseHandler(this);
	private final UpdateHandler updateHandler = new UpdateHandler(this);
	private final ViewStateHandler viewStateHandler = new ViewStateHandler(this);
	private final CountdownHandler countdownHandler = new CountdownHandler(this);
	/**
	 * Views moved or resized by ViewStateHandler, indexed like the animator's viewTypes.
	 */
	public View[] views = new View[5];

	/**
	 * Only challengeConnection is halted here. pvpConnection keeps running in the background, and
	 * ResponseHandler's retries use the 5 s delay while resumed is false.
	 */
	@Override
	protected void onPause() {
		resumed = false;
		if (challengeConnection != null) challengeConnection.halt();
		if (animator != null) animator.stop();
		if (customView != null) customView.stopRunning();

		// A separate 500 ms budget is shared by the three waits, and a fresh one is used after
		// suspend.
		int msTimeout = 500;
		if (challengeConnection != null) {
			while ((challengeConnection.running || challengeConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		if (customView != null) {
			while (customView.threadAlive && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		if (animator != null) {
			while (animator.busy && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		if (challengeConnection != null) challengeConnection.suspend();
		if (animator != null) animator.pause();
		if (customView != null) customView.stopRenderLoop();

		// The canvas is cleared only when the custom view is visible.
		if (customView != null && customView.getVisibility() == View.VISIBLE) {
			customView.clearCanvas();
		}

		msTimeout = 500;
		if (challengeConnection != null) {
			while ((challengeConnection.running || challengeConnection.channel.active) && msTimeout > 0) {
				SystemClock.sleep(10);
				msTimeout -= 10;
			}
		}

		// Fades the music to volume 0 over 3.0.
		MusicPlayer myReference = StartScreen.soundManager;
		if (myReference != null) {
			myReference.fadeVolume("music", 3.0f, 0.0f, false);
		}

		super.onPause();

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// Resumes existing workers and rebuilds their first requests, but does not queue them.
		// Before setup has run, both connections are still null and are skipped.
		super.onResume();

		Log.v("onResume", "Called!");

		if (animator != null) animator.resume();
		if (challengeConnection != null) {
			challengeConnection.resume();
			challengeConnection.resetRequest("Request");
			challengeConnection.addChallengeableQuery();
		}

		if (pvpConnection != null) {
			pvpConnection.resume();
			pvpConnection.resetRequest("Request");
			pvpConnection.addGameLog();
		}

		// After a battle launch the view is not resumed, because its bitmaps were recycled and the
		// focus change closes the screen.
		if (!battleStarted && customView != null) {
			customView.resume();
		}

		// Starts the "cave" track at 0.3 unless it is already playing, in which case it only fades
		// back up.
		if (!StartScreen.soundManager.isPlayingClip("music", "cave")) {
			StartScreen.soundManager.play("music", "cave", 3.0f, 0.3f, false, 0);
		} else {
			StartScreen.soundManager.fadeVolume("music", 3.0f, 0.3f, false);
		}

		// Flags are cleared and resumed is set last, so touches are accepted only once everything
		// above has run.
		retryPending = false;
		busy = false;
		waitingFlag = false;
		pendingFlag = false;
		resumed = true;

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Does work only while resumed: it closes the screen after a battle, or runs one-time
		// setup if created is false.
		if (resumed) {
			if (battleStarted) {
				closeScreen();
			} else if (!created) {

				Log.v("CREATING ACTIVITY", "true");

				soundPlayer = new SoundPlayer(HomePvP.this, 10);
				soundPlayer.load();
				soundPlayer.start();

				// Each connection gets the handler that routes its replies.
				challengeConnection = new ServerConnection(this, updateHandler);
				challengeConnection.start();

				pvpConnection = new ServerConnection(this, responseHandler);
				pvpConnection.start();

				SharedPreferences preferences = getSharedPreferences("StoredInfo", 0);

				animator = new RaceEngine(this, viewStateHandler);
				animator.start();

				// Copies the animator's view table so ViewStateHandler's indexes line up with
				// views.
				viewTypes = animator.getViewTypes();
				viewCount = animator.getViewCount();

				customView.setBaseFPS(25);
				customView.setHandler(countdownHandler);
				customView.setTransparentBackground(true);

				// Slots are assigned before any sprite is created at those indexes.
				initLayout();

				final BitmapScaler mScaler = new BitmapScaler();
				final ImageLoader mCache = new ImageLoader();

				// RGB_565 stores no alpha and uses half the memory of ARGB_8888. inScaled false
				// skips density scaling while decoding, and BitmapScaler does the sizing
				// afterwards.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = false;
				options.inScaled = false;
				options.inMutable = false;

				Bitmap baseBkg = mCache.decodeResourceToSize(getResources().getIdentifier("gui_challenged",
						"drawable",
					StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), options);

				baseBkg = mScaler.scaleBitmapDp(baseBkg, 230, 130, true);

				customView.createTextSprite(guiElements[0], "popup_background_black", 2, 20);
				customView.sprites[guiElements[0]].setBitmap(1, baseBkg);
				customView.sprites[guiElements[0]].setFrameSize(0,
					Math.round(customView.sprites[guiElements[0]].getScaledWidth(1, 1)),
					customView.sprites[guiElements[0]].getScaledHeight(1, 1) - Math.round(customView.sprites[guiElements[0]].getScaledHeight(1, 1) * 0.22f));

				// The panel is centred horizontally and starts hidden above the top edge, at
				// -toPx(10) minus its scaled height.
				customView.setSpriteSize(guiElements[0], StartScreen.screenWidth / 2 - customView.sprites[guiElements[0]].getScaledWidth(1, 1) / 2, -DensityUtil.toPx(10) - customView.sprites[guiElements[0]].getScaledHeight(1, 1));

				customView.sprites[guiElements[0]].setOffset(0, 0, Math.round(customView.sprites[guiElements[0]].getScaledHeight(1, 1) * 0.22f));
				customView.sprites[guiElements[0]].setDrawAll(true);
				customView.sprites[guiElements[0]].setAlphaAt(0, 0);
				customView.sprites[guiElements[0]].setAllCentered(true);
				customView.sprites[guiElements[0]].setDrawEnabled(true);

				customView.createTextSprite(guiElements[1], "popup_background_black", 1, 1);

				customView.setSpritePosition(guiElements[1], DensityUtil.toPx(50), DensityUtil.toPx(10));

				// The stake counter is centred at 17.16% of the panel width, and the timer starts
				// at 80.94%. For a panel at x 0 with width 500, that gives x ≈ 86 minus half the
				// counter's width, and x = 405 for the timer.
				customView.setSpriteSize(guiElements[1],
					customView.sprites[guiElements[0]].getX() +
						Math.round(customView.sprites[guiElements[0]].getScaledWidth(1, 1) * .1716f) -
						customView.sprites[guiElements[1]].getWidth2() / 2,
					customView.sprites[guiElements[0]].getY());

				customView.sprites[guiElements[1]].setOffsetY(0, Math.round(customView.sprites[guiElements[0]].getScaledHeight(1, 1) * 0.1292f));

				customView.sprites[guiElements[1]].addTextLine("1", Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

				customView.sprites[guiElements[1]].setCentered(0, true);
				customView.sprites[guiElements[1]].setDrawAll(true);
				customView.sprites[guiElements[1]].setAlphaAt(0, 0);
				customView.sprites[guiElements[1]].setDrawEnabled(true);

				customView.createTextSprite(guiElements[2], "popup_background_black", 1, 1);

				customView.setSpritePosition(guiElements[2], DensityUtil.toPx(50), DensityUtil.toPx(10));

				customView.setSpriteSize(guiElements[2],
					customView.sprites[guiElements[0]].getX() +
						Math.round(customView.sprites[guiElements[0]].getScaledWidth(1, 1) * .8094f),
					customView.sprites[guiElements[0]].getY());

				customView.sprites[guiElements[2]].setOffsetY(0, Math.round(customView.sprites[guiElements[0]].getScaledHeight(1, 1) * 0.1292f));

				customView.sprites[guiElements[2]].addTextLine("10", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);

				customView.sprites[guiElements[2]].setDrawAll(true);
				customView.sprites[guiElements[2]].setAlphaAt(0, 0);
				customView.sprites[guiElements[2]].setDrawEnabled(true);

				// The upgrade popup is built hidden; adjustSpendPoints fills and shows it.
				customView.createTextSprite(popupIndex[0], "popup_background_black", 4, 15);

				customView.setSpriteSize(popupIndex[0], 0, 0);
				customView.sprites[popupIndex[0]].setFrameSizeDp(0, Math.round(StartScreen.screenWidth * 0.6f), 120);
				customView.sprites[popupIndex[0]].setAlphaAt(0, 165);

				Bitmap mpBkg = mCache.decodeResourceToSize(getResources().getIdentifier("button_unlock",
						"drawable",
					StartScreen.packageName), DensityUtil.toPx(211), DensityUtil.toPx(70), options);

				mpBkg = mScaler.scaleBitmapDp(mpBkg, 211, 70, true);

				//the three unlock buttons share one bitmap
				customView.sprites[popupIndex[0]].setBitmap(1, mpBkg);
				customView.sprites[popupIndex[0]].setActive(1, false);
				customView.sprites[popupIndex[0]].resetFrameSize(1);

				customView.sprites[popupIndex[0]].setBitmap(2, mpBkg);
				customView.sprites[popupIndex[0]].setActive(2, false);
				customView.sprites[popupIndex[0]].resetFrameSize(2);

				customView.sprites[popupIndex[0]].setBitmap(3, mpBkg);
				customView.sprites[popupIndex[0]].setActive(3, false);
				customView.sprites[popupIndex[0]].resetFrameSize(3);

				customView.sprites[popupIndex[0]].setOffsetDirect(1, (customView.sprites[popupIndex[0]].widths[0] - customView.sprites[popupIndex[0]].widths[1]) / 2, customView.sprites[popupIndex[0]].lineOffsets[2]);

				customView.sprites[popupIndex[0]].setDrawAll(true);
				customView.sprites[popupIndex[0]].setDrawEnabled(false);

				// Builds the eight frame pieces of the single button group, 20 dp each and hidden.
				// layoutPopupFrame later places and stretches them.
				for (int i = 0; i < 1; i++) {
					//top left
					customView.createTextSprite(buttonIds[i][0], "silverframe_corner_left_upper", 1, 1);
					customView.sprites[buttonIds[i][0]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][0]].setDrawEnabled(false);

					//top mid
					customView.createTextSprite(buttonIds[i][1], "silverframe_horizontal", 1, 1);
					customView.sprites[buttonIds[i][1]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][1]].setDrawEnabled(false);

					//top right
					customView.createTextSprite(buttonIds[i][2], "silverframe_corner_right_upper", 1, 1);
					customView.sprites[buttonIds[i][2]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][2]].setDrawEnabled(false);

					//right mid
					customView.createTextSprite(buttonIds[i][3], "silverframe_vertical_right", 1, 1);
					customView.sprites[buttonIds[i][3]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][3]].setDrawEnabled(false);

					//right bottom
					customView.createTextSprite(buttonIds[i][4], "silverframe_corner_right_lower", 1, 1);
					customView.sprites[buttonIds[i][4]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][4]].setDrawEnabled(false);

					//bottom mid
					customView.createTextSprite(buttonIds[i][5], "silverframe_horizontal_lower", 1, 1);
					customView.sprites[buttonIds[i][5]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][5]].setDrawEnabled(false);

					//left bottom
					customView.createTextSprite(buttonIds[i][6], "silverframe_corner_left_lower", 1, 1);
					customView.sprites[buttonIds[i][6]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][6]].setDrawEnabled(false);

					//left mid
					customView.createTextSprite(buttonIds[i][7], "silverframe_vertical", 1, 1);
					customView.sprites[buttonIds[i][7]].setAllSizeDp(20, 20);
					customView.sprites[buttonIds[i][7]].setDrawEnabled(false);

				}

				// The sorter and the sprite state are reset only after every sprite exists.
				customView.spriteSorter.setCount(20);
				customView.spriteSorter.resetAll();

				customView.resetAllSprites();

				Gson codec = new Gson();
				Type fooType = new HomePvPMapType(HomePvP.this).getType();
				// The effects map is loaded with the same "{}" default as the accept path.
				activeEffects = (HashMap<String, float[]>) codec.fromJson(preferences.getString("activeeffects", "{}"), fooType);

				//query the challengeable state
				challengeConnection.resetRequest("Request");
				challengeConnection.addChallengeableQuery();
				challengeConnection.queueRequest();

				if (animator != null) animator.resume();

				if (challengeConnection != null) {
					challengeConnection.resume();
				}

				if (customView != null) {
					customView.resume();
				}

				if (pvpConnection != null) {
					pvpConnection.resume();
				}

				// Both workers are flagged after being resumed, then drawing is enabled.
				challengeConnection.flagRequest();
				pvpConnection.flagRequest();

				animator.start();
				customView.enableDrawing();

				// Set last, so TouchListener accepts touches only once every sprite and worker
				// exists.
				created = true;
			}
		}
		Log.v("On window Focus", "true");
	}

}
