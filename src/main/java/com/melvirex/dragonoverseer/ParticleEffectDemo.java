/*
 * Shows the saved list of active effects as stacked sprite rows on a custom view, lets the user
 * drag the list, and tapping a row shows a popup. A short tap on a flagged row either keeps the
 * entry or removes it, depending on which half of the row is tapped. onCreate inflates the layout
 * and attaches the touch listener, and onResume opens the touch gates and sets resumed. The next
 * focus change then calls setupScreen, reads the effects map from shared preferences through Gson
 * and builds one DragonInfo per entry. The touch listener, the two weak-reference handlers fed by
 * the worker objects, and the pause and shutdown paths all share this activity's fields. The
 * static loaded flag decides whether a focus change loads again.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class ParticleEffectDemo extends Activity {


	/**
	 * Handles raw events from the headframe view. DOWN picks the row under the finger, MOVE
	 * scrolls the visible rows, and UP handles taps on a flagged row and on the close button. It
	 * returns true for every event, including the ones it ignores.
	 */
	public class ParticleTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Every event pauses the delivering thread for 50 ms before it is looked at; an
				// interruption is only printed.
				Thread.sleep(50);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Nothing is handled until onWindowFocusChanged has finished loading the rows, or
			// while resumed is false after onPause or shutdown.
			if ((loaded) && (resumed)) {
				// touchInput acts as a gate: it is set here so a second DOWN before the next UP is
				// ignored, and it is cleared at the end of UP and by setTouchEnabled(false) and
				// onResume.
				if ((event.getAction() == MotionEvent.ACTION_DOWN) && (!touchInput)) {
					touchInput = true;
					canSelect = true;
					boolean touched = false;
					touchX = event.getRawX();
					touchY = event.getRawY();
					// Both press and release times are truncated to int the same way, so their
					// difference stays correct even when the truncated values wrap, as long as the
					// gap is under about 24 days.
					pressTime = (int)System.currentTimeMillis();
					if (canSelect) {
						// The first row in slot order that is drawn and contains the raw point
						// wins. dragonInfos[i] matches effectZIndices[i] because loading gives
						// slot i the rank effectZIndices[i].
						for (int i = 0; i < activeCount; i++) {
							if ((view.sprites[effectZIndices[i]].isDrawing()) && (view.sprites[effectZIndices[i]].containsPoint(Math.round(touchX), Math.round(touchY)))) {
								canSelect = false;
								selectedEffect = dragonInfos[i];
								touched = true;
								break;
							}
						}
						if (touched) {
							// The popup's x is the first row's x minus 1.05 times the popup width,
							// and its y is 100. For example, a row at x 400 with a popup 200 wide
							// gives 400 - 210 = 190.
							view.setSpriteSize(popupIndices[0], view.sprites[effectZIndices[0]].getX() - Math.round(view.sprites[popupIndices[0]].getWidth2() * 1.05f), 100);
							showEffectInfo();
							// MOVE and UP only act when this press landed on a row.
							dragAccepted = true;
						}
					}
				} else if ((event.getAction() == MotionEvent.ACTION_MOVE) && (!touchMove)) {
					if (dragAccepted) {
						// touchY moves only in the free-scroll branch, so while the list is
						// clamped the offset stays measured from the last free position.
						final int diffY = Math.round(event.getRawY() - touchY);
						// If no row is visible, minSlot and maxSlot both stay 0.
						int minSlot = 0;
						int topViewPos = 50;
						int maxSlot = 0;
						// This is the icon-to-background offset of row 0. It is reused for every
						// row so icons keep the same place inside their row after a snap.
						int dist = (view.sprites[effectImageIndices[0]].getY() - view.sprites[effectZIndices[0]].getY());

						//Find the top of the list
						for (int i = 0; i < activeCount; i++) {
							if (dragonInfos[i].isVisible()) {
								minSlot = i;
								break;
							}
						}

						//Find the bottom of the list
						for (int i = (activeCount - 1); i >= 0; i--) {
							if (dragonInfos[i].isVisible()) {
								maxSlot = i;
								break;
							}
						}
						//Dragging down past the top of the list: snap the list to the top
						if ((view.sprites[effectZIndices[minSlot]].getY() + diffY > 25) && (diffY >= 0)) {
							// The snap restacks the visible rows from y = 50 downward, each row
							// placed one height below the last. Row heights of 120 and 140 give
							// tops of 50 and 170.
							for (int i = 0; i < activeCount; i++) {
								if (dragonInfos[i].isVisible()) {
									view.sprites[effectZIndices[i]].setPosition(view.sprites[effectZIndices[i]].getX(), topViewPos);
									view.sprites[effectImageIndices[i]].setPosition(view.sprites[effectImageIndices[i]].getX(), topViewPos + dist);
									// spriteSorter keeps its own position copy, which the accept
									// and deny animations read back as their start point, so it is
									// updated together with the sprite.
									view.spriteSorter.setPositionY(effectZIndices[i], topViewPos);
									view.spriteSorter.setPositionY(effectImageIndices[i], topViewPos + dist);
									topViewPos += view.sprites[effectZIndices[i]].getHeight2();
								}
							}
							//Dragging up past the bottom of the list: snap the list to the bottom
						} else if ((view.sprites[effectZIndices[maxSlot]].getY() + view.sprites[effectZIndices[maxSlot]].getHeight2() + diffY < StartScreen.screenHeight - 100) && (diffY < 0)) {
							int botViewPos = 0;
							// The anchor is the lower of the last row's current bottom and
							// screenHeight - 100. On a 1000 px screen with the last bottom at 950,
							// the anchor is 900, and a 120 px last row gets top 780.
							if (view.sprites[effectZIndices[maxSlot]].getY() + view.sprites[effectZIndices[maxSlot]].getHeight2() < StartScreen.screenHeight - 100) {
								botViewPos = view.sprites[effectZIndices[maxSlot]].getY() + view.sprites[effectZIndices[maxSlot]].getHeight2();
							} else {
								botViewPos = StartScreen.screenHeight - 100;
							}
							// The loop walks upward from the last slot, subtracting each visible
							// row's height before placing it, so the rows end exactly at the
							// anchor.
							for (int i = (activeCount - 1); i >= 0; i--) {
								if (dragonInfos[i].isVisible()) {
									botViewPos -= view.sprites[effectZIndices[i]].getHeight2();
									view.sprites[effectZIndices[i]].setPosition(view.sprites[effectZIndices[i]].getX(), botViewPos);
									view.sprites[effectImageIndices[i]].setPosition(view.sprites[effectImageIndices[i]].getX(), botViewPos + dist);
									view.spriteSorter.setPositionY(effectZIndices[i], botViewPos);
									view.spriteSorter.setPositionY(effectImageIndices[i], botViewPos + dist);
								}
							}
						} else {
							// Free scroll moves every visible row and its icon by diffY in both
							// position stores. Re-reading the raw point afterwards makes the next
							// MOVE relative to here.
							for (int i = 0; i < activeCount; i++) {
								if (dragonInfos[i].isVisible()) {
									view.sprites[effectZIndices[i]].setPosition(view.sprites[effectZIndices[i]].getX(), view.sprites[effectZIndices[i]].getY() + diffY);
									view.sprites[effectImageIndices[i]].setPosition(view.sprites[effectImageIndices[i]].getX(), view.sprites[effectImageIndices[i]].getY() + diffY);
									view.spriteSorter.setPositionY(effectZIndices[i], view.spriteSorter.getPositionY(effectZIndices[i]) + diffY);
									view.spriteSorter.setPositionY(effectImageIndices[i], view.spriteSorter.getPositionY(effectImageIndices[i]) + diffY);
								}
							}
							touchY = event.getRawY();
							touchX = event.getRawX();
						}
					}
				} else if ((event.getAction() == MotionEvent.ACTION_UP) && (!touchRelease)) {
					releaseTime = (int)System.currentTimeMillis();
					float currentX = event.getRawX();
					float currentY = event.getRawY();

					if (dragAccepted) {
						// A tap counts only if it lasts under 150 ms and the selected row is
						// flagged; a press at 1000 released at 1120 counts. selectedEffect is
						// always set here because dragAccepted is true only after a hit in this
						// press.
						if (((releaseTime - pressTime) < 150) && (selectedEffect.isFlagged())) {
							//Only taps on the lower part of the selected entry count
							if (currentY > view.sprites[selectedEffect.getRank()].getY() + Math.round((view.sprites[selectedEffect.getRank()].getHeight2() * .66f))) {
								int minSlot = 0;
								int maxSlot = 0;
								//Find the top of the list
								for (int i = 0; i < activeCount; i++) {
									if (dragonInfos[i].isVisible()) {
										minSlot = i;
										break;
									}
								}
								//Find the bottom of the list
								for (int i = (activeCount - 1); i >= 0; i--) {
									if (dragonInfos[i].isVisible()) {
										maxSlot = i;
										break;
									}
								}

								// Taps left of the row's horizontal midpoint take the branch
								// logged "Accept", and others take "Deny". A row at x 100 and 600
								// wide splits at 400.
								if (currentX < view.sprites[selectedEffect.getRank()].getX() + Math.round(view.sprites[selectedEffect.getRank()].getWidth2() * .5f)) {
									Log.v("Accept", "true");
									for (int i = 0; i < activeCount && !(String.valueOf(dragonInfos[i].getKey()).equals(selectedEffect.getKey())); i++) {
										dragonInfos[i].isFlagged();
									}
									// The key without its first character is the id used both in
									// acceptedIds, as "#id", and as the effects map key.
									acceptedIds += "#" + selectedEffect.getKey().substring(1);
									effects.remove(selectedEffect.getKey().substring(1));
									// The entry is stored again with level, value and weight in
									// slots 0 to 2; slot 3 is left at 0.
									float[] tempData = new float[4];
									tempData[0] = selectedEffect.getLevel();
									tempData[1] = selectedEffect.getValue();
									tempData[2] = selectedEffect.getWeight();
									effects.put(selectedEffect.getKey().substring(1), tempData);
									selectedEffect.setFlagged(false);
									// The height is read before the label changes so that the
									// change in height can be applied to the neighbouring rows.
									int oldHeight = view.sprites[selectedEffect.getRank()].getHeight2();
									view.setSpriteLabel(selectedEffect.getRank(), "effect_background");
									// This is the expected bottom of the last visible row once the
									// selected row takes its new height.
									int botViewPos = view.sprites[effectZIndices[maxSlot]].getY() + view.sprites[effectZIndices[maxSlot]].getHeight2() - (oldHeight - view.sprites[selectedEffect.getRank()].getHeight2());
									// If that bottom is still below the top of gui sprite 3, or
									// the first row starts below 0, the rows after the selected
									// slot get a start point moved up by the height change.
									// Otherwise, rows up to and including the selected slot move
									// down by the same amount. Going from 200 to 150 moves them by
									// 50.
									if (botViewPos > view.sprites[guiZIndices[3]].getY() || view.sprites[effectZIndices[minSlot]].getY() > 0) {
										int posY = selectedEffect.getSlot() + 1;
										for (int i = posY; i < activeCount; i++) {
											if (dragonInfos[i].isVisible()){
												view.spriteSorter.startAtPoint(view.sprites[effectZIndices[i]], view.spriteSorter.getPositionX(effectZIndices[i]), view.spriteSorter.getPositionY(effectZIndices[i]) - (oldHeight - view.sprites[selectedEffect.getRank()].getHeight2()));
												view.spriteSorter.startAtPoint(view.sprites[effectImageIndices[i]], view.spriteSorter.getPositionX(effectImageIndices[i]), view.spriteSorter.getPositionY(effectImageIndices[i]) - (oldHeight - view.sprites[selectedEffect.getRank()].getHeight2()));
											}
										}
									} else {
										for (int i = 0; i <= selectedEffect.getSlot(); i++) {
											if (dragonInfos[i].isVisible()) {
												view.spriteSorter.startAtPoint(view.sprites[effectZIndices[i]], view.spriteSorter.getPositionX(effectZIndices[i]), view.spriteSorter.getPositionY(effectZIndices[i]) + (oldHeight - view.sprites[selectedEffect.getRank()].getHeight2()));
												view.spriteSorter.startAtPoint(view.sprites[effectImageIndices[i]], view.spriteSorter.getPositionX(effectImageIndices[i]), view.spriteSorter.getPositionY(effectImageIndices[i]) + (oldHeight - view.sprites[selectedEffect.getRank()].getHeight2()));
											}
										}
									}
								}else{
									Log.v("Deny","true");
									// After this the row is hidden, marked off-screen and
									// invisible, so the hit test (isDrawing) and the layout loops
									// (isVisible) both skip it.
									selectedEffect.setFlagged(false);
									view.spriteSorter.stop(selectedEffect.getRank());
									view.spriteSorter.stop(selectedEffect.getCount());
									view.sprites[selectedEffect.getRank()].setDrawEnabled(false);
									view.sprites[selectedEffect.getCount()].setDrawEnabled(false);
									view.spriteSorter.setOnScreen(selectedEffect.getRank(), false);
									view.spriteSorter.setOnScreen(selectedEffect.getCount(), false);
									selectedEffect.setVisible(false);
									// Same rule as the accept branch, except the rows shift by the
									// full height of the removed row.
									int botViewPos = view.sprites[effectZIndices[maxSlot]].getY() + view.sprites[effectZIndices[maxSlot]].getHeight2() - view.sprites[selectedEffect.getRank()].getHeight2();
									if (botViewPos > view.sprites[guiZIndices[3]].getY() || view.sprites[effectZIndices[minSlot]].getY() > 0) {
										int posY = selectedEffect.getSlot() + 1;
										for (int i = posY; i < activeCount; i++) {
											if (dragonInfos[i].isVisible()){
												view.spriteSorter.startAtPoint(view.sprites[effectZIndices[i]], view.spriteSorter.getPositionX(effectZIndices[i]), view.spriteSorter.getPositionY(effectZIndices[i]) - view.sprites[selectedEffect.getRank()].getHeight2());
												view.spriteSorter.startAtPoint(view.sprites[effectImageIndices[i]], view.spriteSorter.getPositionX(effectImageIndices[i]), view.spriteSorter.getPositionY(effectImageIndices[i]) - view.sprites[selectedEffect.getRank()].getHeight2());
											}
										}
									} else {
										for (int i = 0; i <= selectedEffect.getSlot(); i++) {
											if (dragonInfos[i].isVisible()) {
												view.spriteSorter.startAtPoint(view.sprites[effectZIndices[i]], view.spriteSorter.getPositionX(effectZIndices[i]), view.spriteSorter.getPositionY(effectZIndices[i]) + view.sprites[selectedEffect.getRank()].getHeight2());
												view.spriteSorter.startAtPoint(view.sprites[effectImageIndices[i]], view.spriteSorter.getPositionX(effectImageIndices[i]), view.spriteSorter.getPositionY(effectImageIndices[i]) + view.sprites[selectedEffect.getRank()].getHeight2());
											}
										}
									}
								}
							}
						}
					}
					// Only a release inside the view's own bounds counts. The close action runs
					// only when the release lands on the drawn close button.
					if ((event.getX() >= 0) && (event.getX() <= v.getWidth()) && (event.getY() >= 0) && (event.getY() <= v.getHeight())) {
						if (view.sprites[closeButtonIndex].containsPoint(Math.round(currentX), Math.round(currentY))) {
							shutdown();
						}
					}

					// These are cleared after every UP, even when no row was hit, so the next DOWN
					// is accepted again; touchMove and touchRelease are left unchanged.
					dragging = false;
					dragAccepted = false;
					touchInput = false;

				}
			}
			return true;
		}
	}

	/**
	 * Both handlers are built with the activity, so they bind to the looper of the thread that
	 * constructs it, which for a framework-started activity is the main thread.
	 */
	public ParticleEffectDemo() {
		handler = new TriggerHandler(this);
		positionHandler = new PositionHandler(this);
	}

	/**
	 * Static, so its value outlives instances: onConfigurationChanged writes it and onCreate reads
	 * it on recreation.
	 */
	static boolean landscape = true;
	/**
	 * Static and shared by every instance. It is true once the rows are built, and onCreate and
	 * reset clear it so the next focus change loads again.
	 */
	public static boolean loaded;
	public boolean enabled = false;
	private final PositionHandler positionHandler;
	private final TriggerHandler handler;

	FullCustomView view = null;
	ColorMatrixColorFilter colorFilter;
	RaceEngine audioPlayer;
	ActivityScheduler trigger;

	String prompt = "Choose";

	boolean forwardPlaying = false;
	/**
	 * These three start true, which keeps DOWN, MOVE and UP closed until onResume or
	 * setTouchEnabled(false) clears them.
	 */
	boolean touchInput = true;
	boolean touchMove = true;
	boolean touchRelease = true;
	boolean canSelect = true;

	int pressTime;
	int releaseTime;

	boolean finished = false;
	boolean sceneReady = false;
	boolean destroyed = false;

	boolean dragging = false;
	boolean dragAccepted;

	boolean resumed = false;

	int zBase;

	int backgroundZ;
	int dragonZ;
	int closeButtonIndex;

	int[] guiZIndices = new int[20];
	int[] food1ZIndices = new int[20];
	/**
	 * Twenty row slots, matching dragonInfos; activeCount is capped to this size.
	 */
	int[] effectZIndices = new int[20];
	int[] effectImageIndices = new int[20];
	int[] popupIndices = new int[10];
	int[][]framesIndices = new int[5][8];
	int[][] itemTable = new int[99][12];

	int maxRows = 4;
	int maxLength = 42;
	int tick = 0;
	int hover = 0;
	int frame = 0;
	int checkTicks = 0;

	float touchX = 0.0f;
	float touchY = 0.0f;

	int timer = 0;
	int imageIndex = 0;
	int scrollIndex = 0;

	int speed = 2;
	int page = 0;
	int pageCount = 0;

	/**
	 * Maps an entry id to float[] {level, duration, modifier}. It is replaced by the parsed
	 * preferences on load and rewritten when a row is accepted.
	 */
	HashMap<String, float[]> effects = new HashMap<>();

	/**
	 * The number of rows loaded, at most 20.
	 */
	int activeCount;
	int number = 0;

	boolean[] slotVisible = new boolean[20];
	boolean[] slotSelected = new boolean[20];
	int[] effectLevels = new int[20];
	int[] effectDurations = new int[20];
	int[] iconSlots = new int[20];
	int[] dragStartYs = new int[20];

	int[] guiIndices = new int[20];
	int frameIndex = 0;

	/**
	 * Slot i holds the entry drawn with effectZIndices[i] as its background and
	 * effectImageIndices[i] as its icon.
	 */
	DragonInfo[] dragonInfos = new DragonInfo[20];
	DragonInfo selectedEffect;

	View[] dragonViews = new View[20];
	View[] errorViews = new View[10];

	String storedEffects = "";
	/**
	 * Gains "#id" for each accepted row.
	 */
	String acceptedIds = "";

	/**
	 * Holds the activity weakly, so a message still queued after the activity is gone is dropped.
	 * Trigger 1 hides the error popup and its view, and triggers 2 to 4 do nothing.
	 */
	private static class TriggerHandler extends Handler {
		private final WeakReference<ParticleEffectDemo> mActivityReference;

		public TriggerHandler(final ParticleEffectDemo activity) {
			mActivityReference = new WeakReference<ParticleEffectDemo>(activity);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			ParticleEffectDemo activity = mActivityReference.get();
			if (activity == null) return;
			Bundle inputBundle = inputMessage.getData();
			// Bundle.getInt returns 0 for a missing key, so a message without "trigger" matches no
			// branch.
			int currentTrigger = inputBundle.getInt("trigger");

			if (currentTrigger == 1) {
				activity.hideErrorPopup();
				activity.errorViews[0].setVisibility(View.INVISIBLE);
			} else if ((currentTrigger == 2) || (currentTrigger == 3)) {

			} else if (currentTrigger == 4) {

			}
		}
	}

	/**
	 * Receives positions in tenths of a pixel for two views. When one view has moved wholly past
	 * the left edge, it is placed 5 px before the right edge of the other view and audioPlayer
	 * gets that x.
	 */
	private static class PositionHandler extends Handler {
		private final WeakReference<ParticleEffectDemo> mActivityReference;

		public PositionHandler(final ParticleEffectDemo activity) {
			mActivityReference = new WeakReference<ParticleEffectDemo>(activity);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			ParticleEffectDemo ps = mActivityReference.get();
			if (ps == null) return;

			Bundle inputBundle = inputMessage.getData();
			int[] tempX = inputBundle.getIntArray("CurrentViewPosX");
			int[] tempY = inputBundle.getIntArray("CurrentViewPosY");
			// Only indices 0 and 1 are read, so both arrays need at least two entries; null views
			// are skipped.
			for (int i = 0; i < 2; i++) {
				if (ps.dragonViews[i] != null) {
					ps.dragonViews[i].setX((float)tempX[i] / 10.0f);
					ps.dragonViews[i].setY((float)tempY[i] / 10.0f);
					if (i == 1) {
						// Example: tempX[1] = -3100 gives -310 px, which is past a 300 px width.
						// With tempX[0] = 500 and view 0 300 px wide, view 1 goes to 50 + 300 - 5
						// = 345.
						if (((float)tempX[1] / 10.0f) < ps.dragonViews[1].getWidth() * -1) {
							float leadPos = (float)tempX[0] / 10.0f;
							float trailPos = ps.dragonViews[0].getWidth() + leadPos - 5;
							ps.dragonViews[1].setX(trailPos);
							ps.audioPlayer.setPosition(1, trailPos, 0);
						}
					} else if (i == 0) {
						if (((float)tempX[0] / 10.0f) < ps.dragonViews[0].getWidth() * -1) {
							float leadPos = (float)tempX[1] / 10.0f;
							float trailPos = ps.dragonViews[1].getWidth() + leadPos - 5;
							ps.dragonViews[0].setX(trailPos);
							ps.audioPlayer.setPosition(0, trailPos, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * popupIndices[8] is the error popup, and frame 4 holds its border pieces.
	 */
	private void hideErrorPopup() {
		view.sprites[popupIndices[8]].setDrawEnabled(false);
		hideFrame(4);
	}

	/**
	 * Hides the eight border pieces of the given popup frame, 0 to 4.
	 */
	private void hideFrame(int frameNum) {
		for (int i = 0; i < 8; i++) {
			view.sprites[framesIndices[frameNum][i]].setDrawEnabled(false);
		}
	}

	/**
	 * Centres each corner piece on a corner of the target sprite and stretches the edges between
	 * them. A 300x100 sprite at (100,200) with 20 px corners gives a top-left at (90,190), a top
	 * edge at (110,190) 280 wide, a right edge at (390,210) 80 tall and a bottom-left at (90,290).
	 * Corner 0's size is used for every stretch, so the pieces are expected to share one size.
	 */
	private void layoutFrame(int elementName, int frameNum) {
		AnimatedSprite tempSprite = view.sprites[elementName];
		int x = tempSprite.getX() - (view.sprites[framesIndices[frameNum][0]].getWidth2() / 2);
		int y = tempSprite.getY() - (view.sprites[framesIndices[frameNum][0]].getHeight2() / 2);
		int horizontalScale = tempSprite.getWidth2() - view.sprites[framesIndices[frameNum][0]].getWidth2();
		int verticalScale = tempSprite.getHeight2() - view.sprites[framesIndices[frameNum][0]].getHeight2();
		//Top left
		view.sprites[framesIndices[frameNum][0]].setPosition(x, y);
		view.sprites[framesIndices[frameNum][0]].setDrawEnabled(true);
		//Top Right
		view.sprites[framesIndices[frameNum][2]].setPosition(x + tempSprite.getWidth2(), y);
		view.sprites[framesIndices[frameNum][2]].setDrawEnabled(true);
		//Bottom Right
		view.sprites[framesIndices[frameNum][4]].setPosition(x + tempSprite.getWidth2(), y + tempSprite.getHeight2());
		view.sprites[framesIndices[frameNum][4]].setDrawEnabled(true);
		//Bottom Left
		view.sprites[framesIndices[frameNum][6]].setPosition(x, y + tempSprite.getHeight2());
		view.sprites[framesIndices[frameNum][6]].setDrawEnabled(true);
		//Top
		view.sprites[framesIndices[frameNum][1]].setPosition(x + view.sprites[framesIndices[frameNum][0]].getWidth2(), y);
		view.sprites[framesIndices[frameNum][1]].setAllSize(horizontalScale, view.sprites[framesIndices[frameNum][1]].getHeight2());
		view.sprites[framesIndices[frameNum][1]].setDrawEnabled(true);
		//Right
		view.sprites[framesIndices[frameNum][3]].setPosition(x + tempSprite.getWidth2() + view.sprites[framesIndices[frameNum][2]].getWidth2() - view.sprites[framesIndices[frameNum][3]].getWidth2(), y + view.sprites[framesIndices[frameNum][0]].getHeight2());
		view.sprites[framesIndices[frameNum][3]].setAllSize(view.sprites[framesIndices[frameNum][3]].getWidth2(), verticalScale);
		view.sprites[framesIndices[frameNum][3]].setDrawEnabled(true);
		//Bottom
		view.sprites[framesIndices[frameNum][5]].setPosition(x + view.sprites[framesIndices[frameNum][0]].getWidth2(), y + tempSprite.getHeight2() + view.sprites[framesIndices[frameNum][4]].getHeight2() - view.sprites[framesIndices[frameNum][5]].getHeight2());
		view.sprites[framesIndices[frameNum][5]].setAllSize(horizontalScale, view.sprites[framesIndices[frameNum][5]].getHeight2());
		view.sprites[framesIndices[frameNum][5]].setDrawEnabled(true);
		//Left
		view.sprites[framesIndices[frameNum][7]].setPosition(x, y + view.sprites[framesIndices[frameNum][0]].getHeight2());
		view.sprites[framesIndices[frameNum][7]].setAllSize(view.sprites[framesIndices[frameNum][7]].getWidth2(), verticalScale);
		view.sprites[framesIndices[frameNum][7]].setDrawEnabled(true);
	}

	/**
	 * Clearing the static loaded flag lets a later focus change build the screen again.
	 */
	private void reset() {
		loaded = false;
		audioPlayer = null;
		view = null;
		scrollIndex = 0;
	}

	/**
	 * Gives out consecutive sprite ids: gui 3-12, food 13-32, effect backgrounds 33-52, icons
	 * 53-72, close button 73, and popups 0-3 at 74, 83, 92 and 101, each followed by its 8 frame
	 * pieces. After that come popupIndices[5..9] at 110-114, then popup 4 at 115 with frames
	 * 116-123. 124 is one past the last id. Ids 1 and 2 sit below foregroundStart.
	 */
	private void initZIndices() {
		zBase = 124;
		int currentId = 3;
		backgroundZ = 1;
		dragonZ = 2;
		view.foregroundStart = currentId;
		for (int i = currentId; i < (currentId + 10); i++) {
			guiZIndices[i - currentId] = i;
		}
		currentId += 10;
		for (int i = currentId; i < (currentId + 20); i++) {
			food1ZIndices[i - currentId] = i;
		}
		currentId += 20;
		for (int i = currentId; i < (currentId + 20); i++) {
			effectZIndices[i - currentId] = i;
		}
		currentId += 20;
		for (int i = currentId; i < (currentId + 20); i++) {
			effectImageIndices[i - currentId] = i;
		}

		currentId += 20;
		closeButtonIndex = currentId;
		currentId += 1;
		popupIndices[0] = currentId;
		for (int i = (currentId + 1); i < ((currentId + 1) + 8); i++) {
			framesIndices[0][i - (currentId + 1)] = i;
		}
		currentId += 9;

		popupIndices[1] = currentId;
		for (int i = (currentId + 1); i < ((currentId + 1) + 8); i++) {
			framesIndices[1][i - (currentId + 1)] = i;
		}
		currentId += 9;

		popupIndices[2] = currentId;
		for (int i = (currentId + 1); i < ((currentId + 1) + 8); i++) {
			framesIndices[2][i - (currentId + 1)] = i;
		}
		currentId += 9;

		popupIndices[3] = currentId;
		for (int i = (currentId + 1); i < ((currentId + 1) + 8); i++) {
			framesIndices[3][i - (currentId + 1)] = i;
		}
		currentId += 9;

		// currentId is 110 here, so i runs from 110 to 114 and i - 105 fills indices 5 to 9.
		for (int i = (currentId); i < (currentId + 5); i++) {
			popupIndices[i - (currentId - 5)] = i;
		}
		currentId += 5;

		popupIndices[4] = currentId;
		for (int i = (currentId + 1); i < ((currentId + 1) + 8); i++) {
			framesIndices[4][i - (currentId + 1)] = i;
		}

		// Only the dragon, gui, food, effect and background ids are passed to the view; the icon,
		// close-button and popup ids are not.
		view.setDragonZpos(dragonZ);
		view.setGuiElementsZpos(guiZIndices);
		view.setFoodsZpos(food1ZIndices);
		view.setEffectsZpos(effectZIndices);
		view.setBackgroundZpos(backgroundZ);
	}

	/**
	 * Runs only while loaded is false, and it must run before the rows are filled. Ids come first
	 * because every sprite call below uses them, and every row, icon, popup and frame is created
	 * hidden.
	 */
	public void setupScreen() {
		if (!(loaded)) {
			initZIndices();
			view.setBaseFPS(50);

			getSharedPreferences("StoredInfo", 0);

			trigger = new ActivityScheduler(this, handler);
			trigger.start();

			audioPlayer = new RaceEngine(this, positionHandler);
			audioPlayer.start();
			audioPlayer.initialize();
			// TriggerHandler needs this view for trigger 1.
			errorViews[0] = findViewById(R.id.errorMessage);

			// These values are read only after audioPlayer has been started and initialized above.
			guiIndices = audioPlayer.getViewTypes();
			frameIndex = audioPlayer.getViewCount();

			view.createTextSprite(closeButtonIndex, "button_close", 1, 1);
			view.setSpriteOffset(closeButtonIndex, 35, 35);
			//Place the close button in the top right corner
			view.sprites[closeButtonIndex].setPosition(StartScreen.screenWidth - view.sprites[closeButtonIndex].getWidth2() - Math.round((StartScreen.screenDensityDpi / 160f) * 7), Math.round((StartScreen.screenDensityDpi / 160f) * 7));
			view.sprites[closeButtonIndex].setDrawEnabled(true);

			int effectBGID = getResources().getIdentifier("effect_background", "drawable", StartScreen.packageName);
			BitmapFactory.decodeResource(getResources(), effectBGID);
			// Creates all 20 row backgrounds up front, so later rows only need text, a label and
			// position changes.
			for (int i = 0; i < effectZIndices.length; i++) {
				view.createTextSprite(effectZIndices[i], "effect_background", 1, 5);
				view.sprites[effectZIndices[i]].setDrawEnabled(false);
				view.sprites[effectZIndices[i]].setPositionDp(250, 20);
				view.setSpriteTextStyle(effectZIndices[i], "Effect Name", Color.WHITE, 32, StartScreen.fontSemibold, 1.0f, 1.4f, 0.25f);
				view.setSpriteTextStyle(effectZIndices[i], "Effect Description", Color.WHITE, 32, StartScreen.fontSemibold, 1.0f, 1.4f, 0.25f);
			}

			effectBGID = getResources().getIdentifier("effect_swiftness", "drawable", StartScreen.packageName);
			BitmapFactory.decodeResource(getResources(), effectBGID);

			for (int i = 0; i < effectImageIndices.length; i++) {
				view.createTextSprite(effectImageIndices[i], "effect_swiftness", 1, 1);
				view.sprites[effectImageIndices[i]].setPositionDp(250, 20);
				view.setSpriteItem(1, effectImageIndices[i]);
				view.setSpriteFrame(effectImageIndices[i], 1);
				view.sprites[effectImageIndices[i]].setDrawEnabled(false);
			}

			// Popups 0 and 3 start at zero size and hidden; showEffectInfo fills and shows them.
			view.createTextSprite(popupIndices[0], "popup_background_black", 1, 5);
			view.setSpriteSize(popupIndices[0], 0, 0);
			view.setSpriteOffset(popupIndices[0], 150, 200);
			view.setSpriteAlpha(popupIndices[0], 165);
			view.sprites[popupIndices[0]].setDrawEnabled(false);

			view.createTextSprite(popupIndices[3], "popup_background_black", 1, 5);
			view.setSpriteSize(popupIndices[3], 0, 0);
			view.setSpriteOffset(popupIndices[3], 150, 200);
			view.setSpriteAlpha(popupIndices[3], 165);
			view.sprites[popupIndices[3]].setDrawEnabled(false);

			// Pieces 0 to 7 are created in the order layoutFrame uses: top-left, top, top-right,
			// right, bottom-right, bottom, bottom-left and left.
			for (int i = 0; i < 5; i++) {
				view.createTextSprite(framesIndices[i][0], "silverframe_corner_left_upper", 1, 1);
				view.sprites[framesIndices[i][0]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][0]].setDrawEnabled(false);
				view.createTextSprite(framesIndices[i][1], "silverframe_horizontal", 1, 1);
				view.sprites[framesIndices[i][1]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][1]].setDrawEnabled(false);
				view.createTextSprite(framesIndices[i][2], "silverframe_corner_right_upper", 1, 1);
				view.sprites[framesIndices[i][2]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][2]].setDrawEnabled(false);
				view.createTextSprite(framesIndices[i][3], "silverframe_vertical_right", 1, 1);
				view.sprites[framesIndices[i][3]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][3]].setDrawEnabled(false);
				view.createTextSprite(framesIndices[i][4], "silverframe_corner_right_lower", 1, 1);
				view.sprites[framesIndices[i][4]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][4]].setDrawEnabled(false);
				view.createTextSprite(framesIndices[i][5], "silverframe_horizontal_lower", 1, 1);
				view.sprites[framesIndices[i][5]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][5]].setDrawEnabled(false);
				view.createTextSprite(framesIndices[i][6], "silverframe_corner_left_lower", 1, 1);
				view.sprites[framesIndices[i][6]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][6]].setDrawEnabled(false);
				view.createTextSprite(framesIndices[i][7], "silverframe_vertical", 1, 1);
				view.sprites[framesIndices[i][7]].setAllSizeDp(20, 20);
				view.sprites[framesIndices[i][7]].setDrawEnabled(false);
			}

			colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200f);

			// The error popup that hideErrorPopup hides.
			view.createTextSprite(popupIndices[8], "popup_background_black", 1, 5);
			view.setSpriteSize(popupIndices[8], 0, 0);
			view.setSpriteOffset(popupIndices[8], 120, 80);
			view.setSpriteAlpha(popupIndices[8], 165);
			view.sprites[popupIndices[8]].setDrawEnabled(false);
			view.setSpriteTextStyle(popupIndices[8], "Error!", -4968444, 30, StartScreen.fontSemibold, 0.0f, 1.4f, 0.0f);

			view.spriteSorter.resetAll();

			// Five animations are set up and only the first is made active.
			view.setAnimationCount(5, 50);
			view.animations[0].setActive(true);
			view.animations[0].setConfig(EffectType.fireBurst);

			view.resetAllSprites();

			view.resume();

			if (trigger != null) {
				trigger.restart();
			}
			if (audioPlayer != null) {
				audioPlayer.resume();
			}

			audioPlayer.start();
			audioPlayer.start();

			trigger.arm();

			// Drawing is enabled last, after every sprite exists.
			view.enableDrawing();
		}
	}

	/**
	 * Passing false opens all three gates, because the listener acts on DOWN, MOVE and UP only
	 * while the matching field is false.
	 */
	public void setTouchEnabled(boolean enable) {
		touchInput = enable;
		touchRelease = enable;
		touchMove = enable;
	}

	int activeCountLog;
	/**
	 * Runs on a release over the close button. It clears resumed so the listener stops, pauses the
	 * workers, waits for them, drops queued messages, releases audio, finishes the activity and
	 * calls reset.
	 */
	protected void shutdown() {
		resumed = false;
		if (audioPlayer != null) {
			audioPlayer.stopAnimations();
			audioPlayer.pause();
		}
		if (view != null) {
			view.resume();
			view.stopRunning();
		}
		if (trigger != null) {
			trigger.pause();
		}
		//Give the worker threads up to one second to stop
		int maxLoopCount = 1000;
		// The three waits share one 1000 ms budget in 10 ms steps. If the view takes 600 ms, the
		// trigger and audio waits get 400 ms between them.
		while (view != null) {
			if ((view.threadAlive) && (maxLoopCount > 0)) {
				maxLoopCount -= 10;
				SystemClock.sleep(10);
			} else {
				break;
			}
		}
		while (trigger != null) {
			if ((trigger.running) && (maxLoopCount > 0)) {
				maxLoopCount -= 10;
				SystemClock.sleep(10);
			} else {
				break;
			}
		}

		while (audioPlayer != null) {
			if ((audioPlayer.busy) && (maxLoopCount > 0)) {
				maxLoopCount -= 10;
				SystemClock.sleep(10);
			} else {
				break;
			}
		}

		// Only messages whose what is 1 are removed from each queue.
		handler.removeMessages(1);
		positionHandler.removeMessages(1);

		if (audioPlayer != null) {
			audioPlayer.release();
		}
		if (trigger != null) {
			trigger.pause();
		}
		if (view != null) {
			view.pauseLoop();
		}

		finish();
		// reset runs after finish and clears the static loaded flag, so a new instance will load
		// again.
		reset();
	}

	/**
	 * Fills popup 0 from selectedEffect and frames it. resetHeight runs before layoutFrame because
	 * the frame uses the popup's height. Popup 3 is hidden, then shown only for a flagged entry
	 * whose id is in effects.
	 */
	public void showEffectInfo() {
		view.sprites[popupIndices[0]].clearText();
		view.sprites[popupIndices[0]].setText(0, selectedEffect.getName(), Color.WHITE, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
		view.sprites[popupIndices[0]].setText(1, selectedEffect.getLevelLabel(), Color.WHITE, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
		view.sprites[popupIndices[0]].setText(2, selectedEffect.getInfo(), Color.WHITE, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
		view.sprites[popupIndices[0]].resetHeight();
		view.sprites[popupIndices[0]].setDrawEnabled(true);
		layoutFrame(popupIndices[0], 0);
		view.sprites[popupIndices[3]].setDrawEnabled(false);
		hideFrame(3);
		if (selectedEffect.isFlagged()) {
			// Popup 3 goes 16 dp below popup 0's bottom; at 480 dpi that gap is 48 px.
			view.setSpriteSize(popupIndices[3], view.sprites[popupIndices[0]].getX(), view.sprites[popupIndices[0]].getY() + view.sprites[popupIndices[0]].getHeight2() + Math.round((StartScreen.screenDensityDpi / 160f) * 16));
			if (effects.containsKey(selectedEffect.getKey().substring(1))) {
				float[] tempEffectVars = effects.get(selectedEffect.getKey().substring(1));
				// The casts truncate, so a stored 2.7 shows as 2.
				int currentLevel = (int)tempEffectVars[0];
				int currentDuration = (int)tempEffectVars[1];
				view.sprites[popupIndices[3]].clearText();
				view.sprites[popupIndices[3]].setText(0, "(Currently Active)", -7675410, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
				view.sprites[popupIndices[3]].setText(1, "" + selectedEffect.getName(), Color.WHITE, 30, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
				view.sprites[popupIndices[3]].setText(2, "Level: " + currentLevel, Color.WHITE, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
				view.sprites[popupIndices[3]].setText(3, "Duration: " + currentDuration, Color.WHITE, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
				view.sprites[popupIndices[3]].resetHeight();
				view.sprites[popupIndices[3]].setDrawEnabled(true);
				layoutFrame(popupIndices[3], 3);
			}
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Loads once per load cycle: it needs onResume to have run and loaded to still be false.
		if ((resumed) && !(loaded)) {
			setupScreen();

			SharedPreferences manager = getSharedPreferences("StoredInfo", 0);

			float[] tempArray = new float[4];

			Gson jsonParser = new Gson();
			Type type = new ParticleDataLoader(this).getType();
			// A missing value is parsed from "{}", which gives no entries.
			String savedData = manager.getString("activeeffects", "{}");
			effects = jsonParser.fromJson(savedData, type);

			// The count is capped at 20, the number of row slots.
			activeCount = Math.min(effects.size(), dragonInfos.length);
			activeCountLog = activeCount;

			Log.v("Number of Active Effects:", String.valueOf(activeCountLog));

			for (int i = 0; i < effectZIndices.length; i++) {
				// These starting spots are replaced for loaded rows by the stacking loop after the
				// fill.
				view.sprites[effectZIndices[i]].setPosition(Math.round(StartScreen.screenWidth / 2.0f) - view.sprites[effectZIndices[i]].getWidth2() / 2, Math.round(StartScreen.screenDensityDpi / 160) * 100);
				view.sprites[effectImageIndices[i]].setPosition(Math.round(StartScreen.screenWidth / 2.0f) - view.sprites[effectZIndices[i]].getWidth2() / 2 + StartScreen.screenDensityDpi / 160 * 5, Math.round(StartScreen.screenDensityDpi / 160) * 105);
			}
			String currentKey = "000";
			int startCount = 101;
			// startCount moves past each key found, so each key is used once and slots fill in
			// ascending numeric key order.
			for (int nextActive = 0; nextActive < activeCount; nextActive++) {
				//Effects are stored under the keys 101 to 999
				for (int i = startCount; i < 1000; i++) {
					if (effects.containsKey(String.valueOf(i))) {
						startCount = i + 1;
						currentKey = String.valueOf(i);
						tempArray = effects.get(currentKey);
						break;
					}
				}
				// The array layout is {level, duration, modifier}, the same order an accepted row
				// writes back.
				int effectLevel = (int)tempArray[0];
				float effectDuration = tempArray[1];
				float levelModifier = tempArray[2];

				dragonInfos[nextActive] = new DragonInfo(this, currentKey);
				dragonInfos[nextActive].setLevel(effectLevel);
				// rank is the row's background sprite, count is its icon and slot is its list
				// position; the touch listener uses all three to reach sprites.
				dragonInfos[nextActive].setRank(effectZIndices[nextActive]);
				dragonInfos[nextActive].setCount(effectImageIndices[nextActive]);
				dragonInfos[nextActive].setSlot(nextActive);
				dragonInfos[nextActive].setFlagged(false);
				dragonInfos[nextActive].setValue(effectDuration);
				dragonInfos[nextActive].setWeight(levelModifier);
				// Entries whose id appears after "#" in storedEffects load flagged, with the
				// replace background and a desaturated icon.
				if (storedEffects.contains("#" + dragonInfos[nextActive].getKey().substring(1))) {
					Log.v("!!!!", " sd");
					dragonInfos[nextActive].setFlagged(true);
					view.setSpriteLabel(effectZIndices[nextActive], "effect_background_replace");
					colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255f);
					view.sprites[effectImageIndices[nextActive]].setColorFilterAll(colorFilter);
				} else {
					view.setSpriteLabel(effectZIndices[nextActive], "effect_background");
				}

				String name = manager.getString("e" + currentKey + "name", "Name Not Found");

				// The description is built from preference strings keyed "e" + key + suffix. A
				// modifier of 5.0 gives "+5", 2.5 gives "+2.5" and -3 gives "-3".
				String desc = manager.getString("e" + currentKey + "stat1type", "Null") + ": ";
				if (levelModifier > 0) {
					desc += "+";
				}
				if (levelModifier - Math.round(levelModifier) == 0) {
					desc += String.valueOf(Math.round(levelModifier));
				} else {
					desc += levelModifier;
				}
				desc += manager.getString("e" + currentKey + "stat1modtype", "") + " ";
				Float duration = manager.getFloat("e" + currentKey + "dur", 0);
				// The duration is added only when the stored "dur" value is above 0, and it shows
				// at least 1, so 0.4 prints as 1.
				if (duration > 0) {
					desc += "Duration: ";
					desc += Math.max(1, (int)effectDuration);
					desc += " " + manager.getString("e" + currentKey + "durtype", "");
				}

				view.sprites[effectZIndices[nextActive]].setText(0, name, Color.WHITE, 30, StartScreen.fontSemibold, .5f, 1.4f, .32f);
				view.sprites[effectZIndices[nextActive]].setText(1, desc, Color.WHITE, 28, StartScreen.fontSemibold, .5f, 1.4f, .32f);
				view.sprites[effectZIndices[nextActive]].setDrawEnabled(true);
				int foodID = getResources().getIdentifier(manager.getString("e" + currentKey + "image", "effects_swiftness"), "drawable", StartScreen.packageName);

				new ImageLoader().loadBitmap(foodID, false, true, 1f, 1f, "PC", true);

				view.sprites[effectImageIndices[nextActive]].setImage(manager.getString("e" + currentKey + "image", "effects_swiftness"));
				view.sprites[effectImageIndices[nextActive]].setDrawEnabled(true);

				if (nextActive == (effectZIndices.length - 1)) {
					//No more space
					break;
				}
			}

			// Each row's top is 50 plus the heights of all earlier rows, so heights of 120 give
			// tops of 50, 170 and 290; icons sit 5 density units lower.
			for (int i = 0; i < activeCount; i++) {
				int positionIndex = 50;
				for (int j = 0; j < i; j++) {
					positionIndex += view.sprites[effectZIndices[j]].getHeight2();
				}
				view.sprites[effectZIndices[i]].setPosition(view.sprites[effectZIndices[i]].getX(), positionIndex);
				view.sprites[effectImageIndices[i]].setPosition(view.sprites[effectImageIndices[i]].getX(), positionIndex + StartScreen.screenDensityDpi / 160 * 5);
			}
			// This opens the touch gates, and loaded is set after it, so no touch is handled until
			// every row is placed.
			setTouchEnabled(false);
			loaded = true;
		}
	}

	@Override
	public void onBackPressed() {
		//Back navigation is disabled on this screen
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Stops the workers with a shared 500 ms wait, then shuts them down and clears the canvas.
	 * loaded is left set, so coming back does not load again.
	 */
	@Override
	protected void onPause() {
		resumed = false;
		touchInput = false;
		if (trigger != null) {
			trigger.pause();
		}
		if (audioPlayer != null) {
			audioPlayer.pause();
		}
		if (view != null) {
			view.stopRunning();
		}
		int maxLoopCount = 500;
		while (view != null) {
			if ((view.threadAlive) && (maxLoopCount > 0)) {
				maxLoopCount -= 10;
				SystemClock.sleep(10);
			} else {
				break;
			}
		}
		while (trigger != null) {
			if ((trigger.running) && (maxLoopCount > 0)) {
				maxLoopCount -= 10;
				SystemClock.sleep(10);
			} else {
				break;
			}
		}

		while (audioPlayer != null) {
			if ((audioPlayer.busy) && (maxLoopCount > 0)) {
				maxLoopCount -= 10;
				SystemClock.sleep(10);
			} else {
				break;
			}
		}

		if (trigger != null) {
			trigger.shutdown();
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		if (view != null) {
			view.stopRenderLoop();
		}
		if (view != null) {
			if (view.getVisibility() == View.VISIBLE) {
				view.clearCanvas();
			}
		}

		super.onPause();
	}

	/**
	 * Restarts whatever workers exist, opens the touch gates and sets resumed, which lets a
	 * pending focus change run the load.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("onResume", "Called!");
		if (trigger != null) {
			trigger.restart();
		}
		if (view != null) {
			view.resume();
		}
		if (audioPlayer != null) {
			audioPlayer.resume();
		}
		touchInput = false;
		touchRelease = false;
		touchMove = false;
		resumed = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Orientations other than portrait and landscape leave the flag as it was.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_default, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * On recreation, AppInitializer runs only when the static landscape flag is set. The touch
	 * listener goes on the headframe view, not on the custom view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {

			if (landscape) {
				AppInitializer.initialize(this, true);
			}
		}

		setContentView(R.layout.activity_particle_effect_demo);
		view = (FullCustomView) findViewById(R.id.ParticleEffectsDemoCustomView);
		findViewById(R.id.headframe).setOnTouchListener(new ParticleTouchListener());

		// When loaded is still set from an earlier instance, it is cleared so this new instance's
		// view gets set up again.
		if (loaded) {
			// Clearing the static flag makes this instance's first focus change after onResume set
			// up its own view.
			loaded = false;
		}
	}

}
