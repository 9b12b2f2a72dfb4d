package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class Battle extends Activity {

	BitmapScaler imageScaler;
	BitmapFactory.Options decodeOptions;
	SoundPlayer soundPlayer;
	int numSkills;
	int battleMode2;
	int[][] skinIndices;
	int buttonBaseId;
	int dragAreaIndex;
	int activePlayerIndex;
	int fireBreathIndex;
	int labelBaseId;
	int activeSlot;
	int actionCount;
	Date startTime;
	GameBoard playerPanel;
	GameBoard currentState;
	boolean isAnimating;
	boolean arenaDragEnabled;
	ColorMatrixColorFilter grayFilter;
	RaceEngine backgroundScroller;
	ActivityScheduler battleEffects;
	DragonServerConnection connection;
	DragonServerConnection animThread;
	boolean finished;
	Boolean busy = false;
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
	boolean animating2 = false;
	boolean hasSentRequest = false;
	boolean confirmPending = false;
	/**
	 * Volatile, so a write made on one thread is seen by reads on other threads.
	 */
	volatile boolean canAct = true;
	boolean barHit = false;
	int currentPage = 0;
	int currentTurn = 1;
	String lastMessage = "";
	String battleMode = "DEFAULT";
	String lastSkill = "";
	/**
	 * A placeholder that setupBattleScreen replaces with monsterViews[0].
	 */
	GameBoard activeSide = new GameBoard(this, "1101");
	GameBoard currentAction = new GameBoard(this, "1101");
	String pendingLabel = "";
	String animationTag = "";
	int damageMultiplier = 1;
	int arenaLeft = 0;
	int arenaRight = 0;
	/**
	 * Used as the bar width in dp for both the health and mana bars, and as the offset of their
	 * number text.
	 */
	int barMaxWidth = 180;
	GameBoard[] monsterViews = new GameBoard[22];
	GameBoard[] enemyViews = new GameBoard[22];
	HashMap<String, String[]> rewardTable = new HashMap<String, String[]>();
	GameBoard[] enemyUnits = new GameBoard[22];
	String battleTag = "";
	
	int[] uiElementIds = new int[20];
	int[] colorIndexes = new int[50];
	int[] effectIds = new int[30];
	int[] barIndexes = new int[10];
	int[][] frameIds;
	int[] dragonIds;
	int[] damageTextIds;
	int[] barIndexes2;
	int[] extraIds;
	BattleCustomView view;
	int[] monsterLevel;
	int pendingCount;
	
	private final AnimationHandler battleHandler;

	
	/**
	 * Maps the integer "trigger" in a message's data to a UI action on the battle. It holds the
	 * activity only through a WeakReference, so a queued message does not keep a finished activity
	 * in memory.
	 */
	private static class TriggerHandler extends Handler {
		// WeakReference to the outer class's instance.
		private final WeakReference<Battle> battleRef; 

		public TriggerHandler(Battle battle)
		{
			battleRef = new WeakReference<Battle>(battle);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Battle battle = battleRef.get();
			// Bundle.getInt returns 0 when the key is absent, so a message without "trigger" is
			// handled as trigger 0 and clears the selection. Values other than 0 to 5 do nothing.
			int trigger = msg.getData().getInt("trigger");
			
			if(trigger == 0)
			{
				battle.clearSelection();
			}
			else if(trigger == 1)
			{
				battle.hideSkillPanel();
			}
			else if(trigger == 2)
			{
				//Show the loading icon
				if(battle.view != null && battle.view.sprites[battle.activeSlot] != null)
				{
					// The sprite at activeSlot is the loading icon created hidden at the end of
					// setupBattleScreen. The null checks let this message arrive before that
					// sprite exists.
					battle.view.sprites[battle.activeSlot].setDrawEnabled(true);
				}
			}
			else if(trigger == 3)
			{
				// Trigger 3 also clears awaitingResponse before graying, while trigger 4 only
				// grays.
				battle.awaitingResponse = false;
				battle.setGrayscale(true);
			}
			else if(trigger == 4)
			{
				battle.setGrayscale(true);
			}
			else if(trigger == 5)
			{
				battle.canAct = true;
			}
		}
	}
	
	private final AnimHandler effectHandler;
	
	public void setupBattleScreen()
	{
		// Only build once: attacking starts false and is set true only as the last statement of
		// this block, so a call that stops partway leaves it false and a later call runs the whole
		// build again.
		if(!attacking) //Only build the screen once
		{
			// Must run first, because the sprite indexes used below (buttonBaseId, uiElementIds,
			// dragonIds, barIndexes2, frameIds and the rest) get their values here.
			initSpriteIds(); //Set values for indexes
			view.setBaseFPS(40);
			// battleHandler goes to the view, and effectHandler goes to the ViewManager created
			// next.
			view.setHandler(battleHandler);
			SharedPreferences sortInfo = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
			backgroundScroller = new RaceEngine(this, effectHandler);
			backgroundScroller.start();
			backgroundScroller.initialize();
			monsterLevel = backgroundScroller.getViewTypes();
			pendingCount = backgroundScroller.getViewCount();
			// The turn timer comes from connection, so connection must be set before this method
			// runs.
			view.timeLeftMs = connection.turnTimeout;
			Log.v("TurnTumer=", String.valueOf(view.timeLeftMs));
			
			imageScaler = new BitmapScaler();
			decodeOptions = new BitmapFactory.Options(); //Create a new options object
			decodeOptions.inJustDecodeBounds = false; //When set to true, returns null
			// RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888. The strips below are
			// scaled up to 6264 wide, so this halves their memory.
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565; //Less precision but saves memory
			decodeOptions.inDither = false;
			// With inScaled false the resource decodes at its stored pixel size whatever the
			// density folder, and all sizing happens afterwards through imageScaler.
			decodeOptions.inScaled = false; //Don't adjust values to fit the device
			decodeOptions.inMutable = false; //Can't alter pixel data
			
			findViewById(R.id.mainframe).setBackgroundResource(getResources().getIdentifier("battle_background", "drawable", StartScreen.packageName));
			
			view.addSprite(buttonBaseId, "button_close", 1, 0); //Create the close button
			view.resizeSprite(buttonBaseId, 60, 54); 
			// The margin is screenDensity / 160 * 5. With 320 that is 10 pixels from the top and
			// right edges.
			view.sprites[buttonBaseId].setPosition(StartScreen.screenWidth - view.sprites[buttonBaseId].getWidth2() - Math.round(StartScreen.screenDensityDpi / 160f * 5), Math.round(StartScreen.screenDensityDpi / 160f * 5));
			view.sprites[buttonBaseId].setDrawEnabled(true); //Make the Sprite Visible
			
			int infoId = getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName);
			Bitmap infoBitmap = BitmapFactory.decodeResource(getResources(), infoId, decodeOptions);
			infoBitmap = imageScaler.scaleToSizeRecycling(infoBitmap, 54, 54, true);
			view.addBitmapSprite(uiElementIds[17], infoBitmap, 2, 0); //Create the info button
			view.sprites[uiElementIds[17]].resetFrameSize(0);
			infoId = getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName);
			infoBitmap = BitmapFactory.decodeResource(getResources(), infoId, decodeOptions);
			infoBitmap = imageScaler.scaleToSizeRecycling(infoBitmap, 54, 54, true);
			view.sprites[uiElementIds[17]].setBitmap(1, infoBitmap);
			view.sprites[uiElementIds[17]].resetFrameSize(1);
			view.sprites[uiElementIds[17]].setActive(1, false);
			// Placed from the close button's width, so the close button must be sized and placed
			// first.
			view.sprites[uiElementIds[17]].setPosition(StartScreen.screenWidth - view.sprites[buttonBaseId].getWidth2() - view.sprites[uiElementIds[17]].getWidth2() - Math.round(StartScreen.screenDensityDpi / 160f * 3), Math.round(StartScreen.screenDensityDpi / 160f * 5));
			view.sprites[uiElementIds[17]].setDrawEnabled(true);
			view.sprites[uiElementIds[17]].setDrawAll(true);
			
			// The stored pattern type defaults to 1 when unset and is capped at 4. Zero or below
			// means no pattern. It is kept in extraIds[0], and the opponent's goes in extraIds[1].
			extraIds[0] = Math.min(sortInfo.getInt("patterntype", 1), 4);
			
			//Add the player's skin pattern
			int patternNumber = extraIds[0];
			// The race number is fixed at 1, so both dragons use the same base images. Only the
			// patterns and colour filters differ.
			int battleId = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_battle", "drawable", StartScreen.packageName);
			Bitmap battleImg = BitmapFactory.decodeResource(getResources(), battleId, decodeOptions);
			// 2880 wide over 24 frames gives 120 per frame. The other strips follow the same rule:
			// 1800 / 12 = 150, 6188 / 34 = 182, 6264 / 36 = 174, 4664 / 22 = 212.
			battleImg = imageScaler.scaleBitmapDp(battleImg, 2880, 86, true);
			// Player sprite layers: even indexes 0, 2, 4, 6, 8 hold the battle, hurt, projectile,
			// spell and death strips, and each odd index right after holds the matching pattern
			// strip. The pairs are reset, filtered and offset together below, so both layers of a
			// pair must keep the same size, frame count and offset.
			view.addBitmapSprite(dragonIds[0], battleImg, 10, 0); //Create the player's sprite
			view.sprites[dragonIds[0]].setFrameDelay(view.baseFps, 20);
			view.sprites[dragonIds[0]].setActive(0, true); //Turn it on
			view.sprites[dragonIds[0]].setFrameRange(0, 24);
			view.sprites[dragonIds[0]].resetFrameSize(0);	
			if(patternNumber > 0)
			{
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(patternNumber) + "_battle", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 2880, 86, true);
				view.sprites[dragonIds[0]].setBitmap(1, idealImg);
				view.sprites[dragonIds[0]].setActive(1, true);
				view.sprites[dragonIds[0]].setFrameRange(1, 24);
				view.sprites[dragonIds[0]].resetFrameSize(1);
			}
			else
			{
				// Without a pattern the odd layer still gets a bitmap, sized 0 by 0 and inactive,
				// so the layer index is filled and the paired calls below still have a target.
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[0]].setBitmap(1, idealImg);
				view.sprites[dragonIds[0]].setFrameSizeDp(1, 0, 0);
				view.sprites[dragonIds[0]].setActive(1, false);
			}
			int hurtId = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_hurt", "drawable", StartScreen.packageName);
			Bitmap hurtImg = BitmapFactory.decodeResource(getResources(), hurtId, decodeOptions);
			hurtImg = imageScaler.scaleBitmapDp(hurtImg, 1800, 93, true);
			view.sprites[dragonIds[0]].setBitmap(2, hurtImg);
			view.sprites[dragonIds[0]].setActive(2, false);
			view.sprites[dragonIds[0]].setFrameRange(2, 12);
			view.sprites[dragonIds[0]].resetFrameSize(2);	
			// The larger animations are drawn up and left of the sprite position by these offsets.
			// The pattern layer uses the same offset so it stays over the base.
			view.sprites[dragonIds[0]].setScaledOffset(2, -15, -4);
			if(patternNumber > 0)
			{
				int whichType = patternNumber;
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_hurt", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 1800, 93, true);
				view.sprites[dragonIds[0]].setBitmap(3, idealImg);
				view.sprites[dragonIds[0]].setActive(3, false);
				view.sprites[dragonIds[0]].setFrameRange(3, 12);
				view.sprites[dragonIds[0]].resetFrameSize(3);	
				view.sprites[dragonIds[0]].setScaledOffset(3, -15, -4);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[0]].setBitmap(3, idealImg);
				view.sprites[dragonIds[0]].setFrameSizeDp(3, 0, 0);
				view.sprites[dragonIds[0]].setActive(3, false);
			}
			int projId = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_projectile", "drawable", StartScreen.packageName);
			Bitmap projImg = BitmapFactory.decodeResource(getResources(), projId, decodeOptions);
			projImg = imageScaler.scaleBitmapDp(projImg, 6188, 124, true);
			view.sprites[dragonIds[0]].setBitmap(4, projImg);
			view.sprites[dragonIds[0]].setActive(4, false);
			view.sprites[dragonIds[0]].setFrameRange(4, 34);
			view.sprites[dragonIds[0]].resetFrameSize(4);	
			view.sprites[dragonIds[0]].setScaledOffset(4, -31, -19);
			if(patternNumber > 0)
			{
				int whichType = patternNumber;
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_projectile", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 6188, 124, true);
				view.sprites[dragonIds[0]].setBitmap(5, idealImg);
				view.sprites[dragonIds[0]].setActive(5, false);
				view.sprites[dragonIds[0]].setFrameRange(5, 34);
				view.sprites[dragonIds[0]].resetFrameSize(5);
				view.sprites[dragonIds[0]].setScaledOffset(5, -31, -19);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[0]].setBitmap(5, idealImg);
				view.sprites[dragonIds[0]].setFrameSizeDp(5, 0, 0);
				view.sprites[dragonIds[0]].setActive(5, false);
			}
				
			int spellId = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_spell", "drawable", StartScreen.packageName);
			Bitmap spellImg = BitmapFactory.decodeResource(getResources(), spellId, decodeOptions);
			spellImg = imageScaler.scaleBitmapDp(spellImg, 6264, 139, true);
			view.sprites[dragonIds[0]].setBitmap(6, spellImg);
			view.sprites[dragonIds[0]].setActive(6, false);
			view.sprites[dragonIds[0]].setFrameRange(6, 36);
			view.sprites[dragonIds[0]].resetFrameSize(6);	
			view.sprites[dragonIds[0]].setScaledOffset(6, -27, -27);
			if(patternNumber > 0)
			{
				int whichType = patternNumber;
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_spell", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 6264, 139, true);
				view.sprites[dragonIds[0]].setBitmap(7, idealImg);
				view.sprites[dragonIds[0]].setActive(7, false);
				view.sprites[dragonIds[0]].setFrameRange(7, 36);
				view.sprites[dragonIds[0]].resetFrameSize(7);	
				view.sprites[dragonIds[0]].setScaledOffset(7, -27, -27);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[0]].setBitmap(7, idealImg);
				view.sprites[dragonIds[0]].setFrameSizeDp(7, 0, 0);
				view.sprites[dragonIds[0]].setActive(7, false);
			}
				
			int deathId = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_death", "drawable", StartScreen.packageName);
			Bitmap deathImg = BitmapFactory.decodeResource(getResources(), deathId, decodeOptions);
			deathImg = imageScaler.scaleBitmapDp(deathImg, 4664, 119, true);
			view.sprites[dragonIds[0]].setBitmap(8, deathImg);
			view.sprites[dragonIds[0]].setActive(8, false);
			view.sprites[dragonIds[0]].setFrameRange(8, 22);
			view.sprites[dragonIds[0]].resetFrameSize(8);	
			view.sprites[dragonIds[0]].setScaledOffset(8, -46, -17);
			if(patternNumber > 0)
			{
				int whichType = patternNumber;
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_death", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 4664, 119, true);
				view.sprites[dragonIds[0]].setBitmap(9, idealImg);
				view.sprites[dragonIds[0]].setActive(9, false);
				view.sprites[dragonIds[0]].setFrameRange(9, 22);
				view.sprites[dragonIds[0]].resetFrameSize(9);	
				view.sprites[dragonIds[0]].setScaledOffset(9, -46, -17);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[0]].setBitmap(9, idealImg);
				view.sprites[dragonIds[0]].setFrameSizeDp(9, 0, 0);
				view.sprites[dragonIds[0]].setActive(9, false);
			}
				
			view.sprites[dragonIds[0]].setDrawAll(true);
			view.setSpriteDepth(dragonIds[0], 20);
			view.spriteList.addStep(dragonIds[0], 1); //Assign to step 1 of the sequencer
			view.sprites[dragonIds[0]].setDrawEnabled(true); //Make the Sprite Visible
			// Resets each base/pattern pair together so both layers start on the same frame.
			view.sprites[dragonIds[0]].resetFrames(0, 1);
			view.sprites[dragonIds[0]].resetFrames(2, 3);
			view.sprites[dragonIds[0]].resetFrames(4, 5);
			view.sprites[dragonIds[0]].resetFrames(6, 7);
			view.sprites[dragonIds[0]].resetFrames(8, 9);
			// The player sits at the left edge, its top a sixth of its height above the screen's
			// centre line.
			view.sprites[dragonIds[0]].setPosition(0, StartScreen.screenHeight / 2 - view.sprites[dragonIds[0]].getHeight2() / 6);
			// The player's skin colour comes from the stored brightness, contrast, saturation and
			// hue, each defaulting to 1. It is applied to the even layers only.
			grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sortInfo.getInt("skincolorbri", 1), sortInfo.getInt("skincolorcon", 1), sortInfo.getInt("skincolorsat", 1), sortInfo.getInt("skincolorhue", 1));
			view.sprites[dragonIds[0]].setFilterAt(0, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(2, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(4, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(6, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(8, grayFilter); //Apply to the main skin
			if(patternNumber > 0)
			{
				// Pattern colours go on the odd layers, and only when a pattern exists. Otherwise
				// those layers hold the empty placeholder.
				grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sortInfo.getInt("patterncolorbri", 1), sortInfo.getInt("patterncolorcon", 1), sortInfo.getInt("patterncolorsat", 1), sortInfo.getInt("patterncolorhue", 1));
				view.sprites[dragonIds[0]].setFilterAt(1, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(3, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(5, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(7, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(9, grayFilter); //Apply to the pattern sprite
			}
			
			float scaleFactor = 1f; //No scaling
			// The tag sets the opponent's size and music: common 1, uncommon 1.2, rare 1.3. A tag
			// matching none keeps 1 and starts no music here. "npc_common" is not a substring of
			// "npc_uncommon", so the order of the checks does not matter.
			if(battleTag.contains("npc_common"))
			{
				scaleFactor = 1f;
				StartScreen.soundManager.play("music", "battle_normal", 4f, 0.7f, false, 0);
			}
			else if(battleTag.contains("npc_uncommon"))
			{
				scaleFactor = 1.2f;
				StartScreen.soundManager.play("music", "battle_normal", 4f, 0.7f, false, 0);
			}
			else if(battleTag.contains("npc_rare"))
			{
				scaleFactor = 1.3f;
				StartScreen.soundManager.play("music", "battle_rare", 4f, 0.7f, false, 0);
			}
			

			int battleId2 = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_battle", "drawable", StartScreen.packageName);
			Bitmap battleImg2 = BitmapFactory.decodeResource(getResources(), battleId2, decodeOptions);
			// Opponent images are mirrored before scaling, and every opponent strip, pattern
			// included, goes through the same mirror.
			battleImg2 = imageScaler.mirror(battleImg2, true);
			battleImg2 = imageScaler.scaleBitmapDp(battleImg2, 2880, 86, true);
			view.addBitmapSprite(dragonIds[1], battleImg2, 10, 0); //Create the opponent's sprite
			view.sprites[dragonIds[1]].setFrameDelay(view.baseFps, 20);
			view.sprites[dragonIds[1]].setActive(0, true); //Turn it on
			view.sprites[dragonIds[1]].setFrameRange(0, 24);
			view.sprites[dragonIds[1]].resetFrameSize(0);	
			view.sprites[dragonIds[1]].setForward();
			// skinIndices[0][0] is the opponent's pattern type (0 means none) and [0][1..4] its
			// colour values. [1][1..4] hold the skin colour values. Both follow the order
			// adjustColors takes below: brightness, contrast, saturation, hue.
			extraIds[1] = skinIndices[0][0]; //Record pattern
			//Now to set its skin pattern
			if(skinIndices[0][0] != 0) //Apply a custom skin pattern
			{
				int defeatId = getResources().getIdentifier("skinpattern" + String.valueOf(skinIndices[0][0]) + "_battle", "drawable", StartScreen.packageName);
				Bitmap defeatImg = BitmapFactory.decodeResource(getResources(), defeatId, decodeOptions);
				defeatImg = imageScaler.mirror(defeatImg, true);
				defeatImg = imageScaler.scaleBitmapDp(defeatImg, 2880, 86, true);
				view.sprites[dragonIds[1]].setBitmap(1, defeatImg);
				view.sprites[dragonIds[1]].setActive(1, true);
				view.sprites[dragonIds[1]].setFrameRange(1, 24);
				view.sprites[dragonIds[1]].resetFrameSize(1);
				view.sprites[dragonIds[1]].setDrawAll(true);
			}
			else //Apply the default
			{
				int defeatId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap defeatImg = BitmapFactory.decodeResource(getResources(), defeatId, decodeOptions);
				view.sprites[dragonIds[1]].setBitmap(1, defeatImg);
				view.sprites[dragonIds[1]].setFrameSizeDp(1, 0, 0);
				view.sprites[dragonIds[1]].setActive(1, false);
			}
			int hurtId2 = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_hurt", "drawable", StartScreen.packageName);
			Bitmap hurtImg2 = BitmapFactory.decodeResource(getResources(), hurtId2, decodeOptions);
			hurtImg2 = imageScaler.mirror(hurtImg2, true);
			hurtImg2 = imageScaler.scaleBitmapDp(hurtImg2, 1800, 93, true);
			view.sprites[dragonIds[1]].setBitmap(2, hurtImg2);
			view.sprites[dragonIds[1]].setActive(2, false);
			view.sprites[dragonIds[1]].setFrameRange(2, 12);
			view.sprites[dragonIds[1]].resetFrameSize(2);	
			view.sprites[dragonIds[1]].setScaledOffset(2, -15, -4);
			
			if(skinIndices[0][0] != 0)
			{
				int whichType = skinIndices[0][0];
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_hurt", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.mirror(idealImg, true);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 1800, 93, true);
				view.sprites[dragonIds[1]].setBitmap(3, idealImg);
				view.sprites[dragonIds[1]].setActive(3, false);
				view.sprites[dragonIds[1]].setFrameRange(3, 12);
				view.sprites[dragonIds[1]].resetFrameSize(3);	
				view.sprites[dragonIds[1]].setScaledOffset(3, -15, -4);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[1]].setBitmap(3, idealImg);
				view.sprites[dragonIds[1]].setFrameSizeDp(3, 0, 0);
				view.sprites[dragonIds[1]].setActive(3, false);
			}
			
			int projId2 = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_projectile", "drawable", StartScreen.packageName);
			Bitmap projImg2 = BitmapFactory.decodeResource(getResources(), projId2, decodeOptions);
			projImg2 = imageScaler.mirror(projImg2, true);
			projImg2 = imageScaler.scaleBitmapDp(projImg2, 6188, 124, true);
			view.sprites[dragonIds[1]].setBitmap(4, projImg2);
			view.sprites[dragonIds[1]].setActive(4, false);
			view.sprites[dragonIds[1]].setFrameRange(4, 34);
			view.sprites[dragonIds[1]].resetFrameSize(4);	
			view.sprites[dragonIds[1]].setScaledOffset(4, -31, -19);
			if(skinIndices[0][0] != 0)
			{
				int whichType = skinIndices[0][0];
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_projectile", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.mirror(idealImg, true);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 6188, 124, true);
				view.sprites[dragonIds[1]].setBitmap(5, idealImg);
				view.sprites[dragonIds[1]].setActive(5, false);
				view.sprites[dragonIds[1]].setFrameRange(5, 34);
				view.sprites[dragonIds[1]].resetFrameSize(5);
				view.sprites[dragonIds[1]].setScaledOffset(5, -31, -19);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[1]].setBitmap(5, idealImg);
				view.sprites[dragonIds[1]].setFrameSizeDp(5, 0, 0);
				view.sprites[dragonIds[1]].setActive(5, false);
			}
				
			int spellId2 = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_spell", "drawable", StartScreen.packageName);
			Bitmap spellImg2 = BitmapFactory.decodeResource(getResources(), spellId2, decodeOptions);
			spellImg2 = imageScaler.mirror(spellImg2, true);
			spellImg2 = imageScaler.scaleBitmapDp(spellImg2, 6264, 139, true);
			view.sprites[dragonIds[1]].setBitmap(6, spellImg2);
			view.sprites[dragonIds[1]].setActive(6, false);
			view.sprites[dragonIds[1]].setFrameRange(6, 36);
			view.sprites[dragonIds[1]].resetFrameSize(6);	
			view.sprites[dragonIds[1]].setScaledOffset(6, -27, -27);
			if(skinIndices[0][0] != 0)
			{
				int whichType = skinIndices[0][0];
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_spell", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.mirror(idealImg, true);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 6264, 139, true);
				view.sprites[dragonIds[1]].setBitmap(7, idealImg);
				view.sprites[dragonIds[1]].setActive(7, false);
				view.sprites[dragonIds[1]].setFrameRange(7, 36);
				view.sprites[dragonIds[1]].resetFrameSize(7);
				view.sprites[dragonIds[1]].setScaledOffset(7, -27, -27);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[1]].setBitmap(7, idealImg);
				view.sprites[dragonIds[1]].setFrameSizeDp(7, 0, 0);
				view.sprites[dragonIds[1]].setActive(7, false);
			}
				
			int deathId2 = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_death", "drawable", StartScreen.packageName);
			Bitmap deathImg2 = BitmapFactory.decodeResource(getResources(), deathId2, decodeOptions);
			deathImg2 = imageScaler.mirror(deathImg2, true);
			deathImg2 = imageScaler.scaleBitmapDp(deathImg2, 4664, 119, true);
			view.sprites[dragonIds[1]].setBitmap(8, deathImg2);
			view.sprites[dragonIds[1]].setActive(8, false);
			view.sprites[dragonIds[1]].setFrameRange(8, 22);
			view.sprites[dragonIds[1]].resetFrameSize(8);	
			view.sprites[dragonIds[1]].setScaledOffset(8, -46, -17);
			if(skinIndices[0][0] != 0)
			{
				int whichType = skinIndices[0][0];
				int idealId = getResources().getIdentifier("skinpattern" + String.valueOf(whichType) + "_death", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				idealImg = imageScaler.mirror(idealImg, true);
				idealImg = imageScaler.scaleBitmapDp(idealImg, 4664, 119, true);
				view.sprites[dragonIds[1]].setBitmap(9, idealImg);
				view.sprites[dragonIds[1]].setActive(9, false);
				view.sprites[dragonIds[1]].setFrameRange(9, 22);
				view.sprites[dragonIds[1]].resetFrameSize(9);
				view.sprites[dragonIds[1]].setScaledOffset(9, -46, -17);
			}
			else
			{
				int idealId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				Bitmap idealImg = BitmapFactory.decodeResource(getResources(), idealId, decodeOptions);
				view.sprites[dragonIds[1]].setBitmap(9, idealImg);
				view.sprites[dragonIds[1]].setFrameSizeDp(9, 0, 0);
				view.sprites[dragonIds[1]].setActive(9, false);
			}
			
			// Scaling runs after every layer and offset is set, so sizes and offsets grow
			// together. At 1 it is skipped.
			if(scaleFactor > 1f)
			{
				view.sprites[dragonIds[1]].scaleSizes(scaleFactor, scaleFactor);
				view.sprites[dragonIds[1]].scaleOffsets(scaleFactor, scaleFactor);
			}
			
			view.sprites[dragonIds[1]].setDrawAll(true);
			view.setSpriteDepth(dragonIds[1], 20);
			view.spriteList.addStep(dragonIds[1], 1); //Assign to step 1 of the sequencer
			view.sprites[dragonIds[1]].setDrawEnabled(true); //Make the Sprite Visible
			view.sprites[dragonIds[1]].resetFrames(0, 1);
			view.sprites[dragonIds[1]].resetFrames(2, 3);
			view.sprites[dragonIds[1]].resetFrames(4, 5);
			view.sprites[dragonIds[1]].resetFrames(6, 7);
			view.sprites[dragonIds[1]].resetFrames(8, 9);
			view.sprites[dragonIds[1]].setModeReverse();
			// The opponent is right-aligned using its own, possibly scaled, width. The y position
			// uses the player's height and lifts the opponent by the extra height: a height of 86
			// at 1.2 gives round(0.2 * 86 / 2) = 9.
			view.sprites[dragonIds[1]].setPosition(StartScreen.screenWidth - view.sprites[dragonIds[1]].getWidth2(), StartScreen.screenHeight / 2 - view.sprites[dragonIds[0]].getHeight2() / 6 - Math.round((scaleFactor - 1f) * view.sprites[dragonIds[0]].getHeight2() / 2f));
			// grayFilter is reused as a scratch variable for every filter in this method. After
			// this method it holds the contrast filter set near the end.
			grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(skinIndices[1][1], skinIndices[1][2], skinIndices[1][3], skinIndices[1][4]);
			view.sprites[dragonIds[1]].setFilterAt(0, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[1]].setFilterAt(2, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[1]].setFilterAt(4, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[1]].setFilterAt(6, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[1]].setFilterAt(8, grayFilter); //Apply to the main skin
			if(skinIndices[0][0] != 0)
			{
				grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(skinIndices[0][1], skinIndices[0][2], skinIndices[0][3], skinIndices[0][4]);
				view.sprites[dragonIds[1]].setFilterAt(1, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[1]].setFilterAt(3, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[1]].setFilterAt(5, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[1]].setFilterAt(7, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[1]].setFilterAt(9, grayFilter); //Apply to the pattern sprite
			}
			
			//Create the concede and cancel buttons
			int concedeId = getResources().getIdentifier("pvp_button_concede", "drawable", StartScreen.packageName);
			Bitmap concedeBitmap = BitmapFactory.decodeResource(getResources(), concedeId, decodeOptions);
			concedeBitmap = imageScaler.scaleBitmapDp(concedeBitmap, 169, 56, true);
			view.addBitmapSprite(uiElementIds[1], concedeBitmap, 1, 1); //Create the concede button
			// Concede ends at the horizontal centre and cancel starts 5 dp past it, so the pair
			// sits side by side around the middle.
			view.placeSprite(uiElementIds[1], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[1]].getWidth2(), StartScreen.screenHeight / 2 - view.sprites[uiElementIds[1]].getHeight2());
			view.sprites[uiElementIds[1]].setDrawEnabled(false); //Turn off for now
			int cancelId = getResources().getIdentifier("pvp_button_cancel", "drawable", StartScreen.packageName);
			Bitmap cancelBitmap = BitmapFactory.decodeResource(getResources(), cancelId, decodeOptions);
			cancelBitmap = imageScaler.scaleBitmapDp(cancelBitmap, 169, 56, true);
			view.addBitmapSprite(uiElementIds[2], cancelBitmap, 1, 1); //Create the cancel button
			view.placeSprite(uiElementIds[2], StartScreen.screenWidth / 2 + DensityUtil.toPx(5), StartScreen.screenHeight / 2 - view.sprites[uiElementIds[2]].getHeight2());
			view.sprites[uiElementIds[2]].setDrawEnabled(false); //Turn off for now
			
			int skillbarId = getResources().getIdentifier("battle_skillbar", "drawable", StartScreen.packageName);
			Bitmap skillbarBitmap = BitmapFactory.decodeResource(getResources(), skillbarId, decodeOptions); //Set the image ID to it
			// The skill bar is 94% of the screen width, with a height of 0.1447 of that. On a
			// screen 1080 wide that gives 1015 by 147.
			skillbarBitmap = imageScaler.scaleBitmapPx(skillbarBitmap, Math.round(StartScreen.screenWidth * 0.94f), Math.round(StartScreen.screenWidth * 0.94f * 0.1447f), true);
			view.addBitmapSprite(uiElementIds[3], skillbarBitmap, 1, 1); //Create the skillbar
			// Centred, 10 dp above the bottom. Many sprites below take their position and size
			// from this bar, so it must be placed before them.
			view.placeSprite(uiElementIds[3], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[3]].getWidth2() / 2, StartScreen.screenHeight - view.sprites[uiElementIds[3]].getHeight2() - DensityUtil.toPx(10));
			view.sprites[uiElementIds[3]].setDrawEnabled(true);
			
			view.addSprite(dragAreaIndex, "popup_background_black", 1, 0); //Create the drag area
			// The drag area is 80% of the skill bar in each direction, centred on it.
			view.sprites[dragAreaIndex].setAllSize(Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.80f), Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.80f));
			view.placeSprite(dragAreaIndex, view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() / 2 - view.sprites[dragAreaIndex].getWidth2() / 2, view.sprites[uiElementIds[3]].getY() + view.sprites[uiElementIds[3]].getHeight2() / 2 - view.sprites[dragAreaIndex].getHeight2() / 2);
			view.setSpriteAngle(dragAreaIndex, 165);
			view.sprites[dragAreaIndex].setDrawEnabled(true);
			int buttonId = getResources().getIdentifier("battle_skillbar_targetbutton", "drawable", StartScreen.packageName);
			Bitmap buttonBitmap = BitmapFactory.decodeResource(getResources(), buttonId, decodeOptions); //Set the image ID to it
			// Scaled so the button's height equals the bar's height, then right-aligned on the
			// bar. The highlighted version below is sized and placed the same way, so the two swap
			// in place.
			float scaleValue = (float)view.sprites[uiElementIds[3]].getHeight2() / buttonBitmap.getHeight();
			buttonBitmap = imageScaler.scale(buttonBitmap, scaleValue, scaleValue, true);
			view.addBitmapSprite(uiElementIds[15], buttonBitmap, 1, 1); //Create the target button
			view.placeSprite(uiElementIds[15], view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() - view.sprites[uiElementIds[15]].getWidth2(), view.sprites[uiElementIds[3]].getY());
			view.sprites[uiElementIds[15]].setDrawEnabled(false); //Hidden for now
			buttonId = getResources().getIdentifier("battle_skillbar_targetbutton_highlight", "drawable", StartScreen.packageName);
			buttonBitmap = BitmapFactory.decodeResource(getResources(), buttonId, decodeOptions); //Set the image ID to it
			scaleValue = (float)view.sprites[uiElementIds[3]].getHeight2() / buttonBitmap.getHeight();
			buttonBitmap = imageScaler.scale(buttonBitmap, scaleValue, scaleValue, true);
			view.addBitmapSprite(uiElementIds[16], buttonBitmap, 1, 1); //Create the highlighted button
			view.placeSprite(uiElementIds[16], view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() - view.sprites[uiElementIds[16]].getWidth2(), view.sprites[uiElementIds[3]].getY());
			view.sprites[uiElementIds[16]].setDrawEnabled(false); //Hidden for now
			
			view.addSprite(uiElementIds[4], "popup_background_black", 1, 5); //Create the timer for the skillbars
			view.placeSprite(uiElementIds[4], view.sprites[uiElementIds[3]].getX() + Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.068f), view.sprites[uiElementIds[3]].getY() + Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.25f));
			// The timer offset is 0.4886 of the bar's frame height in both directions. The same
			// ratio sizes the skill icons below.
			view.setSpriteOffset(uiElementIds[4], Math.round(view.sprites[uiElementIds[3]].getScaledHeight(0, 1) * 0.4886f), Math.round(view.sprites[uiElementIds[3]].getScaledHeight(0, 1) * 0.4886f));
			view.setSpriteAngle(uiElementIds[4], 0);
			view.sprites[uiElementIds[4]].setDrawEnabled(true);
			view.addTextArea(uiElementIds[4], "15", -1, 48, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
			view.sprites[uiElementIds[4]].setCentered(0, true);
			
			//Create the victory/defeat/draw labels
			int labelId = getResources().getIdentifier("battle_victory", "drawable", StartScreen.packageName);
			Bitmap labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 200, 63, true);
			// Label layers are 0 victory, 1 defeat and 2 draw, in the order the bitmaps are set
			// below.
			view.addBitmapSprite(uiElementIds[5], labelBitmap, 3, 1); //Create the label as an animated sprite
			labelId = getResources().getIdentifier("battle_defeat", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 200, 63, true);
			view.sprites[uiElementIds[5]].setBitmap(1, labelBitmap);
			labelId = getResources().getIdentifier("battle_draw", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 200, 63, true);
			view.sprites[uiElementIds[5]].setBitmap(2, labelBitmap);
			view.placeSprite(uiElementIds[5], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[5]].getWidth2() / 2, StartScreen.screenHeight / 6);
			view.sprites[uiElementIds[5]].setDrawEnabled(false);
			
			labelId = getResources().getIdentifier("done_special", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 120, 54, true);
			view.addBitmapSprite(uiElementIds[6], labelBitmap, 1, 1);
			view.placeSprite(uiElementIds[6], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[6]].getWidth2() / 2, StartScreen.screenHeight / 2 - view.sprites[uiElementIds[6]].getHeight2() / 2 + DensityUtil.toPx(5));
			view.sprites[uiElementIds[6]].setDrawEnabled(false);
			
			labelId = getResources().getIdentifier("battle_expgained", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 180, 63, true); 
			// Layers are 0 exp gained, 1 exp lost, 2 level up and 3 skill learned.
			view.addBitmapSprite(uiElementIds[7], labelBitmap, 4, 1); //Create the label as an animated sprite
			labelId = getResources().getIdentifier("battle_explost", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 180, 63, true);
			view.sprites[uiElementIds[7]].setBitmap(1, labelBitmap);
			labelId = getResources().getIdentifier("battle_levelup", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 180, 63, true);
			view.sprites[uiElementIds[7]].setBitmap(2, labelBitmap);
			labelId = getResources().getIdentifier("battle_skilllearned", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 200, 63, true);
			view.sprites[uiElementIds[7]].setBitmap(3, labelBitmap);
			
			// Placed below the result label by 70% of its height, so the result label must be
			// placed first.
			view.placeSprite(uiElementIds[7], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[7]].getWidth2() / 2, view.sprites[uiElementIds[5]].getY() + Math.round(view.sprites[uiElementIds[5]].getHeight2() * 0.7f));
			view.sprites[uiElementIds[7]].setDrawEnabled(false);
			
			labelId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			view.addBitmapSprite(uiElementIds[8], labelBitmap, 1, 0);
			// A full-width band half the screen tall, starting a quarter of the way down. On a
			// screen 1920 tall it is 960 high at y 480.
			view.sprites[uiElementIds[8]].setAllSize(StartScreen.screenWidth, (int)(StartScreen.screenHeight * 0.50f));
			view.sprites[uiElementIds[8]].setPosition(0, (int)(StartScreen.screenHeight * 0.25f));
			view.sprites[uiElementIds[8]].setDrawEnabled(false);
			
			//Create the damage display sprites
			for(int k = 0; k < damageTextIds.length; ++k)
			{
				// Each damage sprite gets an icon layer and four empty text blocks. The main frame
				// is hidden and the sprite starts invisible and paused.
				view.addSprite(damageTextIds[k], "popup_background_black", 2, 5);
				view.placeSprite(damageTextIds[k], 300, 300);
				view.resizeSprite(damageTextIds[k], 150, 200); 
				view.sprites[damageTextIds[k]].addSprite(1, "valueicon_dodge_increase", false, false, 32f, 32f, "DP", true);
				view.sprites[damageTextIds[k]].setDrawAll(true);
				view.sprites[damageTextIds[k]].setActive(0, false); //Hide the main frame
				view.sprites[damageTextIds[k]].addTextLine("", 0xFFFFFFFF, 32, StartScreen.fontSemibold, 0.5f, 1.3f, 0f); 
				view.sprites[damageTextIds[k]].addTextLine("", 0xFFFFFFFF, 32, StartScreen.fontSemibold, 0.5f, 1.3f, 0f); 
				view.sprites[damageTextIds[k]].addTextLine("", 0xFFFFFFFF, 32, StartScreen.fontSemibold, 0.5f, 1.3f, 0f); 
				view.sprites[damageTextIds[k]].addTextLine("", 0xFFFFFFFF, 32, StartScreen.fontSemibold, 0.5f, 1.3f, 0f); 
				view.sprites[damageTextIds[k]].resetHeight();
				view.sprites[damageTextIds[k]].setAlpha2(0);
				view.sprites[damageTextIds[k]].setDrawEnabled(false);
				view.sprites[damageTextIds[k]].paused = true;
			}
			
			//Health bar frame: left end, middle, right end
			int healthBarLength = barMaxWidth;
			int barId = getResources().getIdentifier("battle_healthbar_left", "drawable", StartScreen.packageName);
			Bitmap barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 6, 25, true);
			view.addBitmapSprite(barIndexes2[0], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[0], DensityUtil.toPx(10), DensityUtil.toPx(10));
			view.sprites[barIndexes2[0]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_healthbar", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			// The middle piece is the bar width minus both end caps, converted back from pixels,
			// so left, middle and right add up to barMaxWidth. With caps 6 wide that is 180 - 2 *
			// 6 = 168.
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, healthBarLength - DensityUtil.toDp(view.sprites[barIndexes2[0]].getWidth2() * 2), 25, true);
			view.addBitmapSprite(barIndexes2[1], barBitmap, 1, 0); //Add the player's health bar to the overlay
			// Each piece is placed at the previous one's x plus its width, so the pieces must be
			// created left to right.
			view.placeSprite(barIndexes2[1], view.sprites[barIndexes2[0]].getX() + view.sprites[barIndexes2[0]].getWidth2(), view.sprites[barIndexes2[0]].getY());
			view.sprites[barIndexes2[1]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_healthbar_right", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 6, 25, true);
			view.addBitmapSprite(barIndexes2[2], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[2], view.sprites[barIndexes2[1]].getX() + view.sprites[barIndexes2[1]].getWidth2(), view.sprites[barIndexes2[1]].getY());
			view.sprites[barIndexes2[2]].setDrawEnabled(true);
			
			int fillerLength = Math.round(healthBarLength * (view.hp / view.maxHp));
			barId = getResources().getIdentifier("battle_healthbar_filler_left", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 8, 25, true);
			view.addBitmapSprite(barIndexes2[3], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[3], view.sprites[barIndexes2[0]].getX(), view.sprites[barIndexes2[0]].getY());
			view.sprites[barIndexes2[3]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_healthbar_filler", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			// The filler middle is created 1 wide, and its width is not set here.
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 1, 25, true);
			view.addBitmapSprite(barIndexes2[4], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[4], view.sprites[barIndexes2[3]].getX() + view.sprites[barIndexes2[3]].getWidth2(), view.sprites[barIndexes2[3]].getY());
			view.sprites[barIndexes2[4]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_healthbar_filler_right", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 8, 25, true);
			view.addBitmapSprite(barIndexes2[5], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[5], view.sprites[barIndexes2[4]].getX() + view.sprites[barIndexes2[4]].getWidth2(), view.sprites[barIndexes2[4]].getY());
			view.sprites[barIndexes2[5]].setDrawEnabled(true);
			
			int manaLength = barMaxWidth;
			barId = getResources().getIdentifier("battle_manabar_left", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 6, 19, true);
			view.addBitmapSprite(barIndexes2[6], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			// The mana bar starts 2 dp below the health bar's left cap, at the same left margin.
			view.placeSprite(barIndexes2[6], DensityUtil.toPx(10), view.sprites[barIndexes2[0]].getY() + view.sprites[barIndexes2[0]].getHeight2() + DensityUtil.toPx(2));
			view.sprites[barIndexes2[6]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_manabar", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, manaLength - DensityUtil.toDp(view.sprites[barIndexes2[6]].getWidth2() * 2), 19, true);
			view.addBitmapSprite(barIndexes2[7], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			view.placeSprite(barIndexes2[7], view.sprites[barIndexes2[6]].getX() + view.sprites[barIndexes2[6]].getWidth2(), view.sprites[barIndexes2[6]].getY());
			view.sprites[barIndexes2[7]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_manabar_right", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 6, 19, true);
			view.addBitmapSprite(barIndexes2[8], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			view.placeSprite(barIndexes2[8], view.sprites[barIndexes2[7]].getX() + view.sprites[barIndexes2[7]].getWidth2(), view.sprites[barIndexes2[7]].getY());
			view.sprites[barIndexes2[8]].setDrawEnabled(true);
			
			int manaFillerLength = Math.round(manaLength * (view.mp / view.maxMp));
			barId = getResources().getIdentifier("battle_manabar_filler_left", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 8, 19, true);
			view.addBitmapSprite(barIndexes2[9], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			view.placeSprite(barIndexes2[9], view.sprites[barIndexes2[6]].getX(), view.sprites[barIndexes2[6]].getY());
			view.sprites[barIndexes2[9]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_manabar_filler", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 1, 19, true);
			view.addBitmapSprite(barIndexes2[10], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			view.placeSprite(barIndexes2[10], view.sprites[barIndexes2[9]].getX() + view.sprites[barIndexes2[9]].getWidth2(), view.sprites[barIndexes2[9]].getY());
			view.sprites[barIndexes2[10]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_manabar_filler_right", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 8, 19, true);
			view.addBitmapSprite(barIndexes2[11], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			view.placeSprite(barIndexes2[11], view.sprites[barIndexes2[10]].getX() + view.sprites[barIndexes2[10]].getWidth2(), view.sprites[barIndexes2[10]].getY());
			view.sprites[barIndexes2[11]].setDrawEnabled(true);
			
			// Hidden copies of the filler middle and right cap, with a brightness filter, placed
			// at the same spots as the regular fillers.
			grayFilter = (ColorMatrixColorFilter)ColorFilters.createBrightnessFilter(100f);
			barId = getResources().getIdentifier("battle_healthbar_filler", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 1, 25, true);
			view.addBitmapSprite(barIndexes2[12], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[12], view.sprites[barIndexes2[3]].getX() + view.sprites[barIndexes2[3]].getWidth2(), view.sprites[barIndexes2[3]].getY());
			view.sprites[barIndexes2[12]].setColorFilterAll(grayFilter);
			view.sprites[barIndexes2[12]].setDrawEnabled(false); //Turn off for now
			barId = getResources().getIdentifier("battle_healthbar_filler_right", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 8, 25, true);
			view.addBitmapSprite(barIndexes2[13], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[13], view.sprites[barIndexes2[12]].getX() + view.sprites[barIndexes2[12]].getWidth2(), view.sprites[barIndexes2[12]].getY());
			view.sprites[barIndexes2[13]].setColorFilterAll(grayFilter);
			view.sprites[barIndexes2[13]].setDrawEnabled(false); //Turn off for now
			
			
			barId = getResources().getIdentifier("battle_manabar_filler", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 1, 19, true);
			view.addBitmapSprite(barIndexes2[14], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			view.placeSprite(barIndexes2[14], view.sprites[barIndexes2[9]].getX() + view.sprites[barIndexes2[9]].getWidth2(), view.sprites[barIndexes2[9]].getY());
			view.sprites[barIndexes2[14]].setColorFilterAll(grayFilter);
			view.sprites[barIndexes2[14]].setDrawEnabled(false); //Turn off for now
			barId = getResources().getIdentifier("battle_manabar_filler_right", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 8, 19, true);
			view.addBitmapSprite(barIndexes2[15], barBitmap, 1, 0); //Add the player's mana bar to the overlay
			view.placeSprite(barIndexes2[15], view.sprites[barIndexes2[14]].getX() + view.sprites[barIndexes2[14]].getWidth2(), view.sprites[barIndexes2[14]].getY());
			view.sprites[barIndexes2[15]].setColorFilterAll(grayFilter);
			view.sprites[barIndexes2[15]].setDrawEnabled(false); //Turn off for now
			//Create text areas for displaying the numbers
			view.addSprite(barIndexes2[16], "popup_background_black", 1, 2); //Create the health text area
			view.placeSprite(barIndexes2[16], view.sprites[barIndexes2[0]].getX(), view.sprites[barIndexes2[0]].getY() + view.sprites[barIndexes2[0]].getHeight2() / 2);
			// The text is offset by barMaxWidth in dp from the bar's left end, at the bar's
			// mid-height.
			view.setSpriteOffset(barIndexes2[16], DensityUtil.toPx(barMaxWidth), 0);
			view.setSpriteAngle(barIndexes2[16], 0);
			view.sprites[barIndexes2[16]].addTextLine(String.valueOf((int)view.hp), -1, 24, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f); //Create the text
			view.sprites[barIndexes2[16]].setCentered(0, true);
			view.sprites[barIndexes2[16]].setDrawEnabled(false);
			view.addSprite(barIndexes2[17], "popup_background_black", 1, 2); //Create the mana text area
			view.placeSprite(barIndexes2[17], view.sprites[barIndexes2[6]].getX(), view.sprites[barIndexes2[6]].getY() + view.sprites[barIndexes2[6]].getHeight2() / 2);
			view.setSpriteOffset(barIndexes2[17], DensityUtil.toPx(barMaxWidth), 0);
			view.setSpriteAngle(barIndexes2[17], 0);
			view.sprites[barIndexes2[17]].addTextLine(String.valueOf((int)view.mp), -1, 24, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f); //Create the text
			view.sprites[barIndexes2[17]].setCentered(0, true);
			view.sprites[barIndexes2[17]].setDrawEnabled(false);
			
			// Every bar piece and text area exists by now, and the update calls work on them.
			updateHpBar();
			updateMpBar();
		
			//Now to place some dragon head icons
			int miniDragonId = getResources().getIdentifier("battle_gui_dragonhead", "drawable", StartScreen.packageName);
			Bitmap miniDragonImg = BitmapFactory.decodeResource(getResources(), miniDragonId, decodeOptions); //Set the image ID to it
			miniDragonImg = imageScaler.scaleBitmapDp(miniDragonImg, 50, 50, true);
			view.addBitmapSprite(uiElementIds[9], miniDragonImg, 1, 1); //Create a sprite from it
			view.sprites[uiElementIds[9]].setPosition(0, view.sprites[barIndexes2[6]].getY() + view.sprites[barIndexes2[6]].getHeight2() + DensityUtil.toPx(10));
			view.sprites[uiElementIds[9]].setDrawEnabled(true); //Turn it on
			miniDragonId = getResources().getIdentifier("battle_gui_dragonhead", "drawable", StartScreen.packageName);
			miniDragonImg = BitmapFactory.decodeResource(getResources(), miniDragonId, decodeOptions); //Set the image ID to it
			miniDragonImg = imageScaler.scaleBitmapDp(miniDragonImg, 50, 50, true);
			miniDragonImg = imageScaler.mirror(miniDragonImg, true);
			view.addBitmapSprite(uiElementIds[10], miniDragonImg, 1, 1); //Create a sprite from it
			// The opponent's head is mirrored and right-aligned using its bitmap width. Both heads
			// sit 10 dp below the mana bar.
			view.sprites[uiElementIds[10]].setPosition(StartScreen.screenWidth - miniDragonImg.getWidth(), view.sprites[barIndexes2[6]].getY() + view.sprites[barIndexes2[6]].getHeight2() + DensityUtil.toPx(10));
			view.sprites[uiElementIds[10]].setDrawEnabled(true); //Turn it on
			
			view.midY = StartScreen.screenHeight / 2; //Save this axis for center
			
			int logId = getResources().getIdentifier("battle_log_frame_left", "drawable", StartScreen.packageName);
			Bitmap logImg = BitmapFactory.decodeResource(getResources(), logId, decodeOptions);
			logImg = imageScaler.scaleBitmapDp(logImg, 20, 377, true);
			// Log frame layers are 0 left side, 1 right side, 2 bottom and 3 the "more text"
			// marker. The offsets below read frame sizes, so every layer must be loaded first.
			view.addBitmapSprite(uiElementIds[13], logImg, 4, 0); //Add the base frame to the view
			logId = getResources().getIdentifier("battle_log_frame_right", "drawable", StartScreen.packageName);
			logImg = BitmapFactory.decodeResource(getResources(), logId, decodeOptions);
			logImg = imageScaler.scaleBitmapDp(logImg, 20, 377, true);
			view.sprites[uiElementIds[13]].setBitmap(1, logImg);
			logId = getResources().getIdentifier("battle_log_frame_bottom", "drawable", StartScreen.packageName);
			logImg = BitmapFactory.decodeResource(getResources(), logId, decodeOptions);
			logImg = imageScaler.scaleBitmapDp(logImg, 230, 31, true);
			view.sprites[uiElementIds[13]].setBitmap(2, logImg);
			logId = getResources().getIdentifier("battle_log_moretext", "drawable", StartScreen.packageName);
			logImg = BitmapFactory.decodeResource(getResources(), logId, decodeOptions);
			logImg = imageScaler.scaleBitmapDp(logImg, 13, 3, true);
			view.sprites[uiElementIds[13]].setBitmap(3, logImg);
			view.sprites[uiElementIds[13]].setOffsetDirect(2, 0, view.sprites[uiElementIds[13]].getScaledHeight(0, 1) - DensityUtil.toPx(10));
			view.sprites[uiElementIds[13]].setOffsetDirect(3, view.sprites[uiElementIds[13]].getScaledWidth(2, 1) / 2 - view.sprites[uiElementIds[13]].getScaledWidth(3, 1) / 2, view.sprites[uiElementIds[13]].getScaledHeight(0, 1) + DensityUtil.toPx(1));
			view.sprites[uiElementIds[13]].setOffsetDirect(1, view.sprites[uiElementIds[13]].getScaledWidth(2, 1) - view.sprites[uiElementIds[13]].getScaledWidth(1, 1), 0);
			// The negative y pushes the frame above the top of the screen, leaving only its lower
			// part visible. With offsetY[2] at 300 and a bottom height of 31, y = -(300 - 18) =
			// -282.
			view.sprites[uiElementIds[13]].setPosition(view.sprites[barIndexes2[2]].getX() + view.sprites[barIndexes2[2]].getWidth2() + DensityUtil.toPx(10), (view.sprites[uiElementIds[13]].offsetY[2] - (int)(view.sprites[uiElementIds[13]].getScaledHeight(2, 1) * 0.60f)) * -1);
			view.sprites[uiElementIds[13]].setDrawAll(true);
			view.sprites[uiElementIds[13]].setDrawEnabled(true);
			
			view.addSprite(uiElementIds[11], "popup_background_black", 2, 0); //Create the text area
			view.setSpriteOffset(uiElementIds[11], view.sprites[uiElementIds[13]].getScaledWidth(2, 1) - view.sprites[uiElementIds[13]].getScaledWidth(1, 1), view.sprites[uiElementIds[13]].getScaledHeight(1, 1) + view.sprites[uiElementIds[13]].getScaledHeight(2, 1) / 2);
			view.placeSprite(uiElementIds[11], view.sprites[uiElementIds[13]].getX() + view.sprites[uiElementIds[13]].getScaledWidth(1, 1) / 2, view.sprites[uiElementIds[13]].getY());
			view.sprites[uiElementIds[11]].setDrawAll(true);
			view.sprites[uiElementIds[11]].setAlphaAt(0, 185);
			view.sprites[uiElementIds[11]].setDrawEnabled(true);
			
			view.addSprite(uiElementIds[12], "popup_background_black", 2, 200); //Create the text area
			view.setSpriteOffset(uiElementIds[12], view.sprites[uiElementIds[11]].getWidth2(), 0);
			view.placeSprite(uiElementIds[12], view.sprites[uiElementIds[13]].getX() + view.sprites[uiElementIds[13]].getScaledWidth(1, 1) / 2, view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2]);
			view.sprites[uiElementIds[12]].setDrawAll(true);
			view.sprites[uiElementIds[12]].setAlphaAt(0, 0);
			view.sprites[uiElementIds[12]].setDrawEnabled(true);
			view.spriteList.setEnabledFor(uiElementIds[12], true);
			// Hides every text cell. The inner bound comes from row 0, so every row is assumed to
			// be the same length.
			for (int k = 0; k < view.sprites[uiElementIds[12]].lineVisible.length; ++k)
			{
				for(int j = 0; j < view.sprites[uiElementIds[12]].lineVisible[0].length; ++j)
				{
					view.sprites[uiElementIds[12]].lineVisible[k][j] = false; //Turn off all the text
				}
			}
			int logId2 = getResources().getIdentifier("battle_log_frame_top", "drawable", StartScreen.packageName);
			Bitmap logImg2 = BitmapFactory.decodeResource(getResources(), logId2, decodeOptions);
			logImg2 = imageScaler.scaleBitmapDp(logImg2, 230, 33, true);
			view.addBitmapSprite(uiElementIds[14], logImg2, 4, 0); //Add the base frame to the view
			logId2 = getResources().getIdentifier("battle_log_moretext", "drawable", StartScreen.packageName);
			logImg2 = BitmapFactory.decodeResource(getResources(), logId2, decodeOptions);
			logImg2 = imageScaler.scaleBitmapDp(logImg2, 13, 3, true);
			view.sprites[uiElementIds[14]].setBitmap(1, logImg2);
			logId2 = getResources().getIdentifier("battle_log_expand", "drawable", StartScreen.packageName);
			logImg2 = BitmapFactory.decodeResource(getResources(), logId2, decodeOptions);
			logImg2 = imageScaler.scaleBitmapDp(logImg2, 10, 10, true);
			view.sprites[uiElementIds[14]].setBitmap(2, logImg2);
			logId2 = getResources().getIdentifier("battle_log_contract", "drawable", StartScreen.packageName);
			logImg2 = BitmapFactory.decodeResource(getResources(), logId2, decodeOptions);
			logImg2 = imageScaler.scaleBitmapDp(logImg2, 10, 10, true);
			view.sprites[uiElementIds[14]].setBitmap(3, logImg2);
			// Expand (layer 2) and contract (layer 3) share one offset, so they swap in place.
			view.sprites[uiElementIds[14]].setActive(3, false); //Start with contract hidden
			view.sprites[uiElementIds[14]].setPosition(view.sprites[uiElementIds[13]].getX(), 0);
			view.sprites[uiElementIds[14]].setOffsetDirect(1, view.sprites[uiElementIds[14]].getScaledWidth(0, 1) / 2 - view.sprites[uiElementIds[14]].getScaledWidth(1, 1) / 2, Math.round(view.sprites[uiElementIds[14]].getScaledHeight(0, 1) * 0.75f));
			view.sprites[uiElementIds[14]].setOffsetDirect(2, Math.round(view.sprites[uiElementIds[14]].getScaledWidth(0, 1) * 0.83f), Math.round(view.sprites[uiElementIds[14]].getScaledHeight(0, 1) * 0.45f));
			view.sprites[uiElementIds[14]].setOffsetDirect(3, Math.round(view.sprites[uiElementIds[14]].getScaledWidth(0, 1) * 0.83f), Math.round(view.sprites[uiElementIds[14]].getScaledHeight(0, 1) * 0.45f));
			view.sprites[uiElementIds[14]].setDrawAll(true); //Draw all the contents
			view.sprites[uiElementIds[14]].setDrawEnabled(true); //Turn it on
			
			//Combat log positions
			view.logTextOpenY = view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2];
			view.logTextClosedY = view.logTextOpenY - view.midY;
			view.logClosedY = view.sprites[uiElementIds[13]].getY();
			view.logOpenY = view.sprites[uiElementIds[13]].getY() + view.midY;
			
			int iconId = getResources().getIdentifier("skill_marker", "drawable", StartScreen.packageName);
			Bitmap selectedBitmap = BitmapFactory.decodeResource(getResources(), iconId, decodeOptions); //Set the image ID to it
			selectedBitmap = imageScaler.scaleBitmapPx(selectedBitmap, Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.664496f), Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.664496f), true);
			// The active marker and the label marker share one bitmap, and both start hidden.
			view.addBitmapSprite(activePlayerIndex, selectedBitmap, 1, 1); //Make active skill marker
			view.sprites[activePlayerIndex].setPositionDp(250, 250);
			view.linkSprite(1, activePlayerIndex);
			view.setSpriteDepth(activePlayerIndex, 1);
			view.sprites[activePlayerIndex].setDrawEnabled(false); //Turn it off until needed
			view.addBitmapSprite(labelBaseId, selectedBitmap, 1, 1);
			view.sprites[labelBaseId].setPositionDp(250, 250);
			view.linkSprite(1, labelBaseId);
			view.setSpriteDepth(labelBaseId, 1);
			view.sprites[labelBaseId].setDrawEnabled(false); //Turn it off until needed
			iconId = getResources().getIdentifier("skill_breathoffire", "drawable", StartScreen.packageName);
			selectedBitmap = BitmapFactory.decodeResource(getResources(), iconId, decodeOptions); //Set the image ID to it
			selectedBitmap = imageScaler.scaleBitmapPx(selectedBitmap, Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.4886f), Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.4886f), true);
			// Every colorIndexes entry shares the breath-of-fire icon bitmap. The numSkills loop
			// below indexes this array, so numSkills must not exceed its 50 entries.
			for(int k = 0; k < colorIndexes.length; ++k)
			{
				view.addBitmapSprite(colorIndexes[k], selectedBitmap, 1, 1); //Create the main skill icon
				view.sprites[colorIndexes[k]].setPositionDp(250, 250);
				view.linkSprite(1, colorIndexes[k]);
				view.setSpriteDepth(colorIndexes[k], 1);
				view.sprites[colorIndexes[k]].setDrawEnabled(false); //Turn it off until needed
			}

			view.addBitmapSprite(fireBreathIndex, selectedBitmap, 1, 1); //Create the main skill icon
			view.sprites[fireBreathIndex].setPositionDp(250, 250);
			view.linkSprite(1, fireBreathIndex);
			view.setSpriteDepth(fireBreathIndex, 1);
			view.sprites[fireBreathIndex].setDrawEnabled(false); //Turn it off until needed
			
			for(int k = 0; k < effectIds.length; ++k)
			{
				view.addSprite(effectIds[k], "popup_background_black", 4, 1); //Load the popup background
				view.sprites[effectIds[k]].setPositionDp(250, 250);
				view.sprites[effectIds[k]].setAllSizeDp(200, 100);
				view.sprites[effectIds[k]].setBitmap(1, selectedBitmap);
				view.sprites[effectIds[k]].setAlphaAt(0, 0);
				view.sprites[effectIds[k]].setSpriteText(2, "battle_skilllist_separator_green");
				view.sprites[effectIds[k]].setSpriteText(3, "skill_indicator_positive");
				view.sprites[effectIds[k]].setDrawAll(true);
				view.sprites[effectIds[k]].setDrawEnabled(false);
			}
			
			setupTurnOrder();
			setupActionState();
			// clone on an array copies the slots, not the GameBoard objects, so both arrays refer
			// to the same boards. It is taken after setupActionState and before setupTargets.
			enemyViews = (GameBoard[]) monsterViews.clone();
			setupTargets();
			
			// Calling with false first means the true call always follows a cleared state.
			setGrayscale(false);
			setGrayscale(true);
			// Replaces the "1101" placeholders made at field initialisation. monsterViews[0] must
			// have been set by the setup calls above.
			activeSide = monsterViews[0]; //Select the first one
			currentAction = monsterViews[0]; //Select the first one
			
			view.addSprite(barIndexes[0], "popup_background_black", 1, 20); //Create the full screen view
			view.placeSprite(barIndexes[0], 0, 0);
			view.resizeSprite(barIndexes[0], 165, 200); 
			view.setSpriteAngle(barIndexes[0], 165);
			view.sprites[barIndexes[0]].setDrawEnabled(false); //Turn it off for now
			
			int durationId = getResources().getIdentifier("valueicon_duration", "drawable", StartScreen.packageName); //Make a timer icon
			Bitmap durationBitmap = BitmapFactory.decodeResource(getResources(), durationId, decodeOptions); //Set the image ID to it
			durationBitmap = imageScaler.scaleBitmapPx(durationBitmap, DensityUtil.toPx(32), DensityUtil.toPx(32), true);
			view.addSprite(barIndexes[3], "popup_background_black", 2, 10);
			view.placeSprite(barIndexes[3], 0, 0);
			view.resizeSprite(barIndexes[3], 165, 200); 
			view.sprites[barIndexes[3]].setBitmap(1, durationBitmap); 
			view.sprites[barIndexes[3]].setDrawAll(true);
			view.sprites[barIndexes[3]].setAlphaAt(0, 165);
			view.sprites[barIndexes[3]].setDrawEnabled(false);

			
			// Five frames of eight pieces each, going clockwise from the upper-left corner.
			// frameIds needs at least 5 rows of 8.
			for(int k = 0; k < 5; ++k)
			{
				view.addSprite(frameIds[k][0], "silverframe_corner_left_upper", 1, 1);
				view.sprites[frameIds[k][0]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][0]].setDrawEnabled(false);
				
				view.addSprite(frameIds[k][1], "silverframe_horizontal", 1, 1);
				view.sprites[frameIds[k][1]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][1]].setDrawEnabled(false);
				
				view.addSprite(frameIds[k][2], "silverframe_corner_right_upper", 1, 1);
				view.sprites[frameIds[k][2]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][2]].setDrawEnabled(false);
				
				view.addSprite(frameIds[k][3], "silverframe_vertical_right", 1, 1);
				view.sprites[frameIds[k][3]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][3]].setDrawEnabled(false);
				
				//Lower right
				view.addSprite(frameIds[k][4], "silverframe_corner_right_lower", 1, 1);
				view.sprites[frameIds[k][4]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][4]].setDrawEnabled(false);
				
				view.addSprite(frameIds[k][5], "silverframe_horizontal_lower", 1, 1);
				view.sprites[frameIds[k][5]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][5]].setDrawEnabled(false);
				
				view.addSprite(frameIds[k][6], "silverframe_corner_left_lower", 1, 1);
				view.sprites[frameIds[k][6]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][6]].setDrawEnabled(false);
				
				view.addSprite(frameIds[k][7], "silverframe_vertical", 1, 1);
				view.sprites[frameIds[k][7]].setAllSizeDp(20, 20); 
				view.sprites[frameIds[k][7]].setDrawEnabled(false);
			}
			
			grayFilter = (ColorMatrixColorFilter)ColorFilters.createSaturationFilter(-200f);
			
			view.addSprite(barIndexes[8], "popup_background_black", 1, 5);
			view.placeSprite(barIndexes[8], 0, 0);
			view.resizeSprite(barIndexes[8], 120, 80); 
			view.setSpriteAngle(barIndexes[8], 210);
			view.sprites[barIndexes[8]].setDrawEnabled(false); //Turn it off for now
			view.addTextArea(barIndexes[8], "Error!", 0xffb43004, 30, StartScreen.fontSemibold, 0.0f, 1.4f, 0.0f);
			
			// The loading icon is centred and hidden. Trigger 2 in TriggerHandler shows it.
			view.addAnimatedSprite(activeSlot, "loading_icon_spritesheet", false, false, 1, 0, 960f, 64f, "DP", true);
			view.linkSprite(15, activeSlot);
			view.setSpriteDepth(activeSlot, 15);
			view.sprites[activeSlot].resetFrameSize(0);
			view.sprites[activeSlot].setPosition(StartScreen.screenWidth / 2 - view.sprites[activeSlot].getWidth2() / 2, StartScreen.screenHeight / 2 - view.sprites[activeSlot].getHeight2() / 2);
			view.sprites[activeSlot].setDrawEnabled(false); //Turn it off for now
			
			// battleMode2 holds a copy of numSkills taken here.
			battleMode2 = numSkills;
			Log.v("Number of Skills:", String.valueOf(numSkills));
			
			// Every skill icon starts at 15% of the screen width, centred vertically on the skill
			// bar.
			for(int k = 0; k < numSkills; ++k)
			{
				view.sprites[colorIndexes[k]].setPosition(Math.round(StartScreen.screenWidth * 0.15f), view.sprites[uiElementIds[3]].getY() + Math.round(view.sprites[uiElementIds[3]].getHeight2() / 2 - view.sprites[colorIndexes[k]].getHeight2() / 2));
			}
			
			setInputLocked(false);
			
			//Prepare the drag area based on the size of the skill panel
			arenaLeft = Math.round(view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() * 0.2862f);
			arenaRight = view.sprites[uiElementIds[3]].getX() + Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.7700f) - DensityUtil.toPx(5);
			// The first icon is moved to 16.3% of the bar width, and it is the only one made
			// visible here.
			view.sprites[colorIndexes[0]].setPosition(view.sprites[uiElementIds[3]].getX() + Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.1630f), view.sprites[colorIndexes[0]].getY());
			view.sprites[colorIndexes[0]].setDrawEnabled(true);
			layoutSlots();
				
			view.setGridSize(40, 20);
			view.effectRenderer.setCount(40);
			// Every timer is switched on at once.
			for(int k = 0; k < view.timers.length; ++k)
			{
				view.timers[k].active = true;
			}
			
			// The request is reset and prepared before the server is woken, in this order.
			animThread.resetCommand("Request");
			animThread.addStatusMonitorKey();
			animThread.wakeServer();
			
			// Slot 0 is at the player's horizontal centre, 60% of its height down. Slot 7 is the
			// matching point on the opponent's side.
			view.slotPoints[0] = new PointF(view.sprites[dragonIds[0]].positionX + view.sprites[dragonIds[0]].getWidth2() / 2f, view.sprites[dragonIds[0]].positionY + (Math.round(view.sprites[dragonIds[0]].getHeight2() * 0.60f)));
			view.slotPoints[7] = new PointF(view.sprites[dragonIds[1]].positionX + view.sprites[dragonIds[0]].getWidth2() / 2f, view.sprites[dragonIds[0]].positionY + (Math.round(view.sprites[dragonIds[0]].getHeight2() * 0.60f)));
			// The six inner slots split the gap evenly, rounded to whole pixels. A 700-pixel gap
			// gives 100 between slots.
			float spanSpace = (float)Math.round((view.slotPoints[7].x - view.slotPoints[0].x) / 7f);

			view.slotPoints[1] = new PointF(view.slotPoints[0].x + spanSpace * 1f, view.slotPoints[0].y);
			view.slotPoints[2] = new PointF(view.slotPoints[0].x + spanSpace * 2f, view.slotPoints[0].y);
			view.slotPoints[3] = new PointF(view.slotPoints[0].x + spanSpace * 3f, view.slotPoints[0].y);
			view.slotPoints[4] = new PointF(view.slotPoints[0].x + spanSpace * 4f, view.slotPoints[0].y);
			view.slotPoints[5] = new PointF(view.slotPoints[0].x + spanSpace * 5f, view.slotPoints[0].y);
			view.slotPoints[6] = new PointF(view.slotPoints[0].x + spanSpace * 6f, view.slotPoints[0].y);
			// All flags are cleared first so that only the two anchor slots count as set.
			for(int k = 0; k < view.slotFlags.length; ++k)
			{
				view.slotFlags[k] = false;
			}
			view.slotFlags[0] = true; //mark slots 0 and 7 as set
			view.slotFlags[7] = true;
			
			view.spriteList.setDelay(300);
			view.spriteList.start();
			view.redraw();
			// turnLabel must hold a number, since Integer.valueOf throws NumberFormatException
			// otherwise. The title is stored under the new label.
			view.logCount = String.valueOf(Integer.valueOf(view.logCount) + 1);
			view.logMessages.put(String.valueOf(view.logCount), "Turn " + view.turn + ":");
			view.addLogMessage(view.logCount);
			if(battleEffects != null)
			{
				battleEffects.restart();
			}
			if(backgroundScroller != null)
			{
				backgroundScroller.resume();
			}
			backgroundScroller.start();
			backgroundScroller.start();
			battleEffects.arm();
			view.rebuild();
			
			attacking = true; //set after setting view
		}
	}
}
