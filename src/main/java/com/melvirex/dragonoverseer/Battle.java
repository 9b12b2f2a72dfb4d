package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that runs a battle.
 */
public class Battle extends Activity {
	// Reacts to the "trigger" value sent with each message
	private static class TriggerHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep a finished activity from being
		 * collected.
		 */
		private final WeakReference<Battle> battleRef;

		public TriggerHandler(Battle battle) {
			battleRef = new WeakReference<Battle>(battle);
		}

		@Override
		public void handleMessage(Message msg) {
			Battle battle = battleRef.get();
			// Bundle.getInt returns 0 when the key is missing, so a message without "trigger"
			// clears the selection.
			int trigger = msg.getData().getInt("trigger");
			if (Integer.valueOf(trigger) == 0) {
				battle.clearSelection();
			} else if (Integer.valueOf(trigger) == 1) {
				battle.hideSkillPanel();
			} else if (Integer.valueOf(trigger) == 2) {
				// The overlay is shown only once the view exists and its overlay sprite has been
				// created.
				if (battle.view != null && battle.view.sprites[battle.overlaySpriteId] != null) {
					battle.view.sprites[battle.overlaySpriteId].setDrawEnabled(true);
				}
			} else if (Integer.valueOf(trigger) == 3) {
				battle.awaitingResponse = false;
				battle.setGrayscale(true);
			} else if (Integer.valueOf(trigger) == 4) {
				battle.setGrayscale(true);
			} else if (Integer.valueOf(trigger) == 5) {
				battle.canAct = true;
			}
		}
	}

	static boolean isLandscape = true;
	BitmapScaler bitmapScaler;
	BitmapFactory.Options bitmapOptions;
	RotateAnimation rotateAnimation;
	SoundPlayer soundPlayer;
	int monsterCount;
	int selectedSlot;
	int[][] spriteTable;
	int viewState;
	int barAnchorId;
	int listAnchorId;
	int monsterAnchorId;
	int highlightSpriteId;
	int selectionSpriteId;
	int overlaySpriteId;
	int screenWidth;
	int screenHeight;
	Date startDate;
	GameBoard selectedEntry;
	GameBoard targetEntry;
	boolean isTouching;
	boolean isDragging;
	boolean isScrolling;
	boolean isZooming;
	int touchX;
	int touchY;
	ColorMatrixColorFilter grayscaleFilter;
	BattleAnimator battleAnimator;
	ActivityScheduler scheduler;
	DragonServerConnection playerConnection;
	DragonServerConnection enemyConnection;
	boolean isMuted;
	Boolean isLoaded = false;
	boolean isStarted = false;
	boolean awaitingResponse = false;
	boolean isPlayerTurn = false;
	boolean isEnemyTurn = false;
	boolean isAnimating = false;
	boolean isCasting = false;
	boolean isTargeting = false;
	boolean isDefending = false;
	boolean isFleeing = false;
	boolean isVictory = false;
	boolean isDefeat = false;
	boolean isTutorial = false;
	boolean isDuel = false;
	boolean isChallenge = false;
	boolean isFirstTurn = true;
	boolean isSkillPanelOpen = false;
	boolean isLogOpen = false;
	volatile boolean canAct = true;
	boolean isWaiting = false;
	int turnNumber = 1;
	boolean isReplay = false;
	String battleLog = "";
	String lastAction = "";
	int playerScore = 0;
	int enemyScore = 0;
	int roundNumber = 1;
	String opponentId = "";
	String battleMode = "DEFAULT";
	String rewardText = "";
	GameBoard playerMonster = new GameBoard(this, "1101");
	GameBoard enemyMonster = new GameBoard(this, "1101");
	String[] playerSlots = new String[8];
	String[] enemySlots = new String[8];
	String[] logLines = new String[10];
	String selectedKey = "";
	String targetKey = "";
	String skillKey = "";
	int playerLevel = 1;
	int enemyLevel = 1;
	int difficulty = 1;
	int selectedSkill = 0;
	int selectedTarget = 0;
	int dragonId = 0;
	int barLength = 180;
	int elapsedTime = 0;
	int animationFrame = 0;
	int animationStep = 0;
	float startX = 0f;
	float startY = 0f;
	float lastX = 0f;
	float lastY = 0f;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	HashMap<String, String[]> monsterData = new HashMap<String, String[]>();
	GameBoard[] monsters = new GameBoard[22];
	GameBoard[] enemyMonsters = new GameBoard[22];
	HashMap<String, String[]> skillData = new HashMap<String, String[]>();
	GameBoard[] skills = new GameBoard[22];
	int selectedMonsterIndex = 0;
	int selectedSkillIndex = 0;
	int selectedTargetIndex = 0;
	int pendingAction = 0;
	String pendingSkillKey = "";
	int actionPoints = 1;
	int[] iconSpriteIds = new int[20];
	int[] monsterSpriteIds = new int[50];
	int[] skillSpriteIds = new int[30];
	int[] panelSpriteIds = new int[10];
	// Sprite ids of the eight border pieces (corners and edges) of each of the five frames
	int[][] frameSpriteIds = new int[5][8];
	int[] firstPairIds = new int[2];
	int[] secondPairIds = new int[2];
	int[] thirdPairIds = new int[2];
	int[] fourthPairIds = new int[2];
	int[] effectSpriteIds = new int[70];
	int[] barSpriteIds = new int[20];
	int[] dragPosition = new int[2];
	BattleCustomView view = null;
	boolean[] slotActive = new boolean[20];
	boolean[] slotVisible = new boolean[20];
	int[] slotX = new int[20];
	int[] slotY = new int[20];
	int[] slotWidth = new int[20];
	int[] slotHeight = new int[20];
	int[] slotState = new int[20];
	int slotCount = 0;
	View[] slotViews = new View[20];
	View[] menuViews = new View[10];
	private final DownloadHandler downloadHandler;
	private final SecondaryHandler secondaryHandler;
	private final AnimHandler animHandler;
	private final TriggerHandler triggerHandler;
	private final AnimationHandler animationHandler;

	/**
	 * The handlers are built here because they take this activity and the fields holding them are
	 * final.
	 */
	public Battle() {
		this.downloadHandler = new DownloadHandler(this);
		this.secondaryHandler = new SecondaryHandler(this);
		this.animHandler = new AnimHandler(this);
		this.triggerHandler = new TriggerHandler(this);
		this.animationHandler = new AnimationHandler(this);
	}

	/**
	 * Every keyword found by substring adds its label, in this order, so one effect string can
	 * carry several labels. For example, 5, 10 and "damage_percent" give "Damage: 5-10%", and 3, 3
	 * and "weaken" give "- 3".
	 */
	private String formatStat(int min, int max, String effect) {
		String label = "";
		if (effect.contains("damage")) label += "Damage: ";
		if (effect.contains("healing")) label += "Healing: ";
		if (effect.contains("lifedrain")) label += "Lifedrain: ";
		if (effect.contains("manadrain")) label += "Manadrain: ";
		if (effect.contains("dragonscale")) label += "Dragonscale: ";
		if (effect.contains("dodge")) label += "Dodge: ";
		if (effect.contains("dragonforce")) label += "Dragonforce: ";
		if (effect.contains("opportunism")) label += "opportunism: ";
		if (effect.contains("mentalendurance")) label += "mentalendurance: ";
		if (effect.contains("willpower")) label += "willpower: ";
		if (effect.contains("magicpersistence")) label += "magicpersistence: ";
		if (effect.contains("health_max")) label += "Max Health: ";
		if (effect.contains("health")) label += "Health: ";
		if (effect.contains("mana_max")) label += "Max Mana: ";
		if (effect.contains("mana")) label += "Mana: ";
		if (effect.contains("weaken") || effect.contains("decrease")) label += "- ";
		if (min != max) label += String.valueOf(min) + "-" + String.valueOf(max);
		else label += String.valueOf(min);
		if (effect.contains("percent")) label += "%";
		return label;
	}

	/**
	 * Maps "0" to "7" to the board positions from the own dragon to the enemy dragon; any other
	 * value falls back to "dragon_enemy". Position n matches offset n in loadSkills.
	 */
	private String targetName(String index) {
		if (index.equals("0")) return "dragon_self";
		if (index.equals("1")) return "barrier_self";
		if (index.equals("2")) return "summon1_self";
		if (index.equals("3")) return "summon2_self";
		if (index.equals("4")) return "summon2_enemy";
		if (index.equals("5")) return "summon1_enemy";
		if (index.equals("6")) return "barrier_enemy";
		if (index.equals("7")) return "dragon_enemy";
		return "dragon_enemy";
	}

	// Shows the bar scaled to the given value, or hides it for values up to 0.1
	private void applyDamage(float ratio) {
		if (ratio > 0.1f) {
			if (view.pageCount > 1) refreshMaxMp();
			// The bar is full length when ratio equals view.damageScale; with barLength 180, ratio
			// 0.5 and damageScale 1.0 it is 90 wide.
			int barWidth = Math.round(barLength * (ratio / view.damageScale));
			// The end piece 15 sits at the anchor sprite 11, and the body piece 14 is placed to
			// its left, so the bar grows leftward from the anchor.
			view.placeSprite(barSpriteIds[15], view.sprites[barSpriteIds[11]].getX(), view.sprites[barSpriteIds[11]].getY());
			// The body gets the bar width minus the end piece's width, both in dp, and never goes
			// below 0.
			view.sprites[barSpriteIds[14]].setAllSizeDp(Math.max(barWidth - DensityUtil.toDp(view.sprites[barSpriteIds[15]].getWidth2()), 0), DensityUtil.toDp(view.sprites[barSpriteIds[14]].getHeight2()));
			view.placeSprite(barSpriteIds[14], view.sprites[barSpriteIds[15]].getX() - view.sprites[barSpriteIds[14]].getWidth2(), view.sprites[barSpriteIds[15]].getY());
			view.sprites[barSpriteIds[14]].setDrawEnabled(true);
			view.sprites[barSpriteIds[15]].setDrawEnabled(true);
		} else {
			view.sprites[barSpriteIds[14]].setDrawEnabled(false);
			view.sprites[barSpriteIds[15]].setDrawEnabled(false);
		}
	}

	// Hides every border piece of the given frame
	private void hideSlots(int frame) {
		for (int piece = 0; piece < 8; piece++) {
			view.sprites[frameSpriteIds[frame][piece]].setDrawEnabled(false);
		}
	}

	// Places the border pieces of the given frame around the sprite: corners at even indexes, edges at odd ones
	private void layoutSprite(int spriteId, int frame) {
		AnimatedSprite target = view.sprites[spriteId];
		// The frame straddles the target's edges, offset by half the size of corner 0. A target at
		// x 100 and 200 wide with 20-wide corners gives left 90, the top-right corner at 290, and
		// a top edge from 110 that is 180 long.
		int left = target.getX() - view.sprites[frameSpriteIds[frame][0]].getWidth2() / 2;
		int top = target.getY() - view.sprites[frameSpriteIds[frame][0]].getHeight2() / 2;
		// The edge lengths use corner 0's size for every corner, so all four corners are expected
		// to share it.
		int innerWidth = target.getWidth2() - view.sprites[frameSpriteIds[frame][0]].getWidth2();
		int innerHeight = target.getHeight2() - view.sprites[frameSpriteIds[frame][0]].getHeight2();

		view.sprites[frameSpriteIds[frame][0]].setPosition(left, top);
		view.sprites[frameSpriteIds[frame][0]].setDrawEnabled(true);
		view.sprites[frameSpriteIds[frame][2]].setPosition(target.getWidth2() + left, top);
		view.sprites[frameSpriteIds[frame][2]].setDrawEnabled(true);
		view.sprites[frameSpriteIds[frame][4]].setPosition(target.getWidth2() + left, target.getHeight2() + top);
		view.sprites[frameSpriteIds[frame][4]].setDrawEnabled(true);
		view.sprites[frameSpriteIds[frame][6]].setPosition(left, target.getHeight2() + top);
		view.sprites[frameSpriteIds[frame][6]].setDrawEnabled(true);

		view.sprites[frameSpriteIds[frame][1]].setPosition(view.sprites[frameSpriteIds[frame][0]].getWidth2() + left, top);
		view.sprites[frameSpriteIds[frame][1]].setAllSize(innerWidth, view.sprites[frameSpriteIds[frame][1]].getHeight2());
		view.sprites[frameSpriteIds[frame][1]].setDrawEnabled(true);

		// The right edge is aligned to the outer side of corner 2 even if it is thinner than the
		// corner.
		view.sprites[frameSpriteIds[frame][3]].setPosition(target.getWidth2() + left + view.sprites[frameSpriteIds[frame][2]].getWidth2() - view.sprites[frameSpriteIds[frame][3]].getWidth2(), view.sprites[frameSpriteIds[frame][0]].getHeight2() + top);
		view.sprites[frameSpriteIds[frame][3]].setAllSize(view.sprites[frameSpriteIds[frame][3]].getWidth2(), innerHeight);
		view.sprites[frameSpriteIds[frame][3]].setDrawEnabled(true);

		// The bottom edge is aligned to the outer side of corner 4 in the same way.
		view.sprites[frameSpriteIds[frame][5]].setPosition(view.sprites[frameSpriteIds[frame][0]].getWidth2() + left, target.getHeight2() + top + view.sprites[frameSpriteIds[frame][4]].getHeight2() - view.sprites[frameSpriteIds[frame][5]].getHeight2());
		view.sprites[frameSpriteIds[frame][5]].setAllSize(innerWidth, view.sprites[frameSpriteIds[frame][5]].getHeight2());
		view.sprites[frameSpriteIds[frame][5]].setDrawEnabled(true);

		view.sprites[frameSpriteIds[frame][7]].setPosition(left, top + view.sprites[frameSpriteIds[frame][0]].getHeight2());
		view.sprites[frameSpriteIds[frame][7]].setAllSize(view.sprites[frameSpriteIds[frame][7]].getWidth2(), innerHeight);
		view.sprites[frameSpriteIds[frame][7]].setDrawEnabled(true);
	}

	// Shows a message either in the framed text sprite or in the errorMessage view, then schedules event 1
	private void showMessage(String text, int x, int y, int textSize, int delay, boolean useSprite, float scale, int color) {
		if (useSprite) {
			view.sprites[panelSpriteIds[8]].setPosition(x, y);
			view.sprites[panelSpriteIds[8]].setText(0, text, color, textSize, StartScreen.fontSemibold, scale, 1.4f, 0.035f);
			// The height must be updated after the text is set and before layoutSprite, which
			// sizes the frame from the sprite's height.
			view.sprites[panelSpriteIds[8]].resetHeight();
			view.sprites[panelSpriteIds[8]].setCentered(0, true);
			view.sprites[panelSpriteIds[8]].setDrawEnabled(true);
			// Both branches schedule event 1 after the same delay.
			scheduler.setTrigger(1, delay);
			layoutSprite(panelSpriteIds[8], 4);
		} else {
			findViewById(R.id.errorMessage).setX(x);
			findViewById(R.id.errorMessage).setY(y);
			((TextView) findViewById(R.id.errorMessage)).setText(text);
			((TextView) findViewById(R.id.errorMessage)).setTextSize(textSize);
			((TextView) findViewById(R.id.errorMessage)).setTextColor(color);
			findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			scheduler.setTrigger(1, delay);
		}
	}

	/**
	 * This has the same sign, range and percent rules as formatStat, without the labels.
	 */
	private String formatRange(int min, int max, String effect) {
		String label = "";
		if (effect.contains("weaken") || effect.contains("decrease")) label += "- ";
		if (min != max) label += String.valueOf(min) + "-" + String.valueOf(max);
		else label += String.valueOf(min);
		if (effect.contains("percent")) label += "%";
		return label;
	}

	// Assigns the sprite ids used by the battle screen and hands them to the view
	private void initSpriteIds() {
		view.defaultState = 1;
		viewState = 1;
		firstPairIds[0] = 10;
		firstPairIds[1] = 11;
		view.firstPairIds = firstPairIds;
		secondPairIds[0] = 12;
		secondPairIds[1] = 13;
		view.secondPairIds = secondPairIds;
		thirdPairIds[0] = 14;
		thirdPairIds[1] = 15;
		view.thirdPairIds = thirdPairIds;
		fourthPairIds[0] = 16;
		fourthPairIds[1] = 17;
		view.fourthPairIds = fourthPairIds;
		// Sprite id layout: effects 60-129, list anchor 130, monsters 131-180, monster anchor 182,
		// icons 183-202, highlight 205, selection 206, bars 207-226, bar anchor 227, panels 0-3 at
		// 228, 237, 246 and 255 with frames 0-3 in the eight ids after each, skills 264-293,
		// panels 4-8 at 294-298, frame 4 at 299-306 and overlay 307. Each loop bound equals its
		// array's length.
		for (int id = 60; id < 130; id++)
			effectSpriteIds[id - 60] = id;
		view.effectSpriteIds = effectSpriteIds;
		listAnchorId = 130;
		view.listAnchorId = 130;
		for (int id = 131; id < 181; id++)
			monsterSpriteIds[id - 131] = id;
		view.monsterSpriteIds = monsterSpriteIds;
		monsterAnchorId = 182;
		view.monsterAnchorId = 182;
		for (int id = 183; id < 203; id++)
			iconSpriteIds[id - 183] = id;
		view.iconSpriteIds = iconSpriteIds;
		highlightSpriteId = 205;
		view.highlightSpriteId = 205;
		// The view holds the same array, so monster slot 0 is drawn by the highlight sprite, not
		// by id 131.
		view.monsterSpriteIds[0] = monsterSpriteIds[0] = highlightSpriteId;
		selectionSpriteId = 206;
		view.selectionSpriteId = 206;
		for (int id = 207; id < 227; id++)
			barSpriteIds[id - 207] = id;
		view.barSpriteIds = barSpriteIds;
		barAnchorId = 227;
		view.barAnchorId = 227;
		panelSpriteIds[0] = 228;
		for (int id = 229; id < 237; id++) frameSpriteIds[0][id - 229] = id;
		panelSpriteIds[1] = 237;
		for (int id = 238; id < 246; id++) frameSpriteIds[1][id - 238] = id;
		panelSpriteIds[2] = 246;
		for (int id = 247; id < 255; id++) frameSpriteIds[2][id - 247] = id;
		panelSpriteIds[3] = 255;
		for (int id = 256; id < 264; id++) frameSpriteIds[3][id - 256] = id;
		for (int id = 264; id < 294; id++) {
			skillSpriteIds[id - 264] = id;
		}
		// id - 290 fills panel indexes 4 to 8; panel 8 is the framed message sprite used by
		// showMessage with frame 4.
		for (int id = 294; id < 299; id++) panelSpriteIds[id - 290] = id;
		for (int id = 299; id < 307; id++) frameSpriteIds[4][id - 299] = id;
		overlaySpriteId = 307;
		view.frameSpriteIds = frameSpriteIds;
		view.panelSpriteIds = panelSpriteIds;
		view.overlaySpriteId = overlaySpriteId;
		view.setStartOfGuiZpos(49);
	}

	private void loadSkills() {
		// Skills follow HashMap iteration order, not key order. More than 30 entries would run
		// past skillSpriteIds.
		skills = new GameBoard[skillData.size()];
		int index = 0;
		for (Map.Entry<String, String[]> entry : skillData.entrySet()) {
			String key = entry.getKey();
			String[] values = entry.getValue();
			skills[index] = new GameBoard(this, key);
			skills[index].setSelectedIndex(skillSpriteIds[index]);
			skills[index].setPendingIndex(index);
			skills[index].setEnabled(true);
			skills[index].bannerText = values[0];
			skills[index].leftText = values[1];
			skills[index].rightText = values[2];
			skills[index].topText = values[3];
			skills[index].bottomText = values[4];
			skills[index].startText = values[5];
			skills[index].endText = values[6];
			skills[index].promptText = values[7];
			skills[index].messageText = values[8];
			skills[index].statusText = values[9];
			skills[index].captionText = values[10];
			skills[index].noteText = values[11];
			skills[index].tipText = values[12];
			skills[index].warningText = values[13];
			skills[index].infoText = values[14];
			skills[index].summaryText = values[15];
			skills[index].helpText = values[16];
			skills[index].hintText = values[17];
			skills[index].footerText = values[18];
			skills[index].subtitleText = values[19];
			skills[index].detailText = values[20];

			for (int row = 0; row < skills[index].cells.length; row++) {
				for (int col = 0; col < skills[index].cells[row].length; col++) {
					// Row r of the cells takes column c of the "_VAL(r+1)" argument in values[21].
					skills[index].cells[row][col] = FieldParser.getFieldValue(values[21], "_VAL" + (row + 1), col);
				}
			}
			String position = String.valueOf(skills[index].captionText);

			Log.v("Skillpos: ", position);
			int offset = 7;
			if (position.equals("target")) {
				position = String.valueOf(skills[index].detailText);
			}
			// Positions count from the own side when the skill belongs to the own dragon, else from the enemy side
			if (Integer.valueOf(skills[index].footerText).equals(dragonId)) {
				offset = 0;
			}
			if (position.equals("dragon_self")) {
				offset += 0;
			} else if (position.equals("barrier_self")) {
				offset += -1;
			} else if (position.equals("summon1_self")) {
				offset += -2;
			} else if (position.equals("summon2_self")) {
				offset += -3;
			} else if (position.equals("summon2_enemy")) {
				offset += -4;
			} else if (position.equals("summon1_enemy")) {
				offset += -5;
			} else if (position.equals("barrier_enemy")) {
				offset += -6;
			} else if (position.equals("dragon_enemy")) {
				offset += -7;
			} else {
				offset = 0;
			}
			// An own skill ends at position n (summon2_enemy gives 0 - 4, so 4). An enemy skill is
			// mirrored (summon2_enemy gives 7 - 4 = 3). An unknown position gives 0.
			if (offset < 0) offset = Math.abs(offset);
			skills[index].count = offset;

			int resId = getResources().getIdentifier(skills[index].leftText, "drawable", StartScreen.packageName);
			Bitmap originalImg = BitmapFactory.decodeResource(getResources(), resId);
			// Skill icons are scaled to the size of monster slot 0's sprite.
			Bitmap scaledImg = bitmapScaler.scaleBitmapPx(originalImg, view.sprites[monsterSpriteIds[0]].getWidth2(), view.sprites[monsterSpriteIds[0]].getHeight2(), true);
			view.sprites[skillSpriteIds[index]].frames[1] = scaledImg;

			// Damage and weaken skills get the negative indicator and stay unlocked; all others
			// are locked.
			if (skills[index].noteText.contains("weaken") || skills[index].noteText.contains("damage")) {
				view.sprites[skillSpriteIds[index]].setSpriteTextAt(2, "popup_background_grey");
				view.sprites[skillSpriteIds[index]].setSpriteTextAt(3, "skill_indicator_negative");
				skills[index].locked = false;
			} else {
				view.sprites[skillSpriteIds[index]].setSpriteTextAt(2, "popup_background_grey");
				view.sprites[skillSpriteIds[index]].setSpriteTextAt(3, "skill_indicator_positive");
				skills[index].locked = true;
			}
			index++;
		}
	}

	/**
	 * Monsters follow HashMap iteration order, and each slot's sprite is monsterSpriteIds[slot].
	 */
	private void loadMonsters() {
		monsters = new GameBoard[monsterData.size()];
		monsterCount = 0;
		int slot = 1;
		for (Map.Entry<String, String[]> entry : monsterData.entrySet()) {
			String key = entry.getKey();
			String[] values = entry.getValue();
			// The first starter monster takes slot 0; the other monsters keep counting from slot 1
			int resumeSlot;
			// Only the first starter key goes to slot 0. A later starter is placed like any other
			// monster.
			if (!key.equals("1101") && !key.equals("1201") && !key.equals("1301") && !key.equals("1401")
					|| monsters[0] != null) {
				resumeSlot = slot;
			} else {
				// resumeSlot becomes one below the pending slot, so slot = resumeSlot + 1 hands
				// that same slot to the next monster. With entries A, 1101, B: A goes to 1, 1101
				// goes to 0, and B goes to 2.
				slot--;
				resumeSlot = slot;
				slot = 0;
			}
			monsters[slot] = new GameBoard(this, key);
			monsters[slot].setSelectedIndex(monsterSpriteIds[slot]);
			monsters[slot].setPendingIndex(slot);
			monsters[slot].setEnabled(true);
			monsters[slot].bannerText = values[0];
			monsters[slot].leftText = values[1];
			monsters[slot].rightText = values[2];
			monsters[slot].topText = values[3];
			monsters[slot].bottomText = values[4];
			monsters[slot].startText = values[5];
			monsters[slot].endText = values[6];
			monsters[slot].promptText = values[7];
			monsters[slot].messageText = values[8];
			monsters[slot].statusText = values[9];
			monsters[slot].captionText = values[10];
			monsters[slot].noteText = values[11];
			monsters[slot].tipText = values[12];
			monsters[slot].warningText = values[13];
			monsters[slot].infoText = values[14];
			monsters[slot].summaryText = values[15];
			monsters[slot].helpText = values[16];
			monsters[slot].hintText = values[17];
			monsters[slot].titleText = values[18];
			monsters[slot].subtitleText = values[19];
			monsters[slot].detailText = values[20];

			for (int row = 0; row < monsters[slot].cells.length; row++) {
				for (int col = 0; col < monsters[slot].cells[row].length; col++) {
					monsters[slot].cells[row][col] = FieldParser.getFieldValue(values[21], "_VAL" + (row + 1), col);
				}
			}
			view.sprites[monsterSpriteIds[slot]].loadSprite(monsters[slot].leftText);
			// A monster whose values[18] is 0 or less is loaded but hidden; the value must be
			// numeric.
			if (Integer.valueOf(values[18]) <= 0) {
				monsters[slot].visible = false;
				view.sprites[monsterSpriteIds[slot]].setDrawEnabled(false);
			}
			slot = resumeSlot + 1;
			monsterCount++;
		}
	}
}
