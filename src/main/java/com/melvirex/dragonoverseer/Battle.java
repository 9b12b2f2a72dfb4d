/*
 * Runs one battle screen, from the opponent search or battle download through the turn exchange to
 * the result. onWindowFocusChanged starts the sound player, two ServerConnection threads and an
 * ActivityScheduler, then queues the first request for the intent's mode. ResponseHandler copies
 * the server's tables and stats into this activity and its BattleCustomView, then calls
 * setupBattleScreen once. From then on the touch listener picks skills and targets and sends
 * turns, ResponseHandler splits each returned turn into per-dragon strings for the view, and
 * BattleEventHandler plays them back, runs the turn timer and shows the result, all through this
 * activity's shared fields.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity that runs a battle.
 *
 * Battle screen activity. The handlers below reach it only through a WeakReference, so messages
 * still queued do not keep it reachable, and they change its fields directly.
 *
 * Runs the arena search, battle download and turn exchange with the server. Responses and timed
 * triggers arrive through the handlers below, and the outcome goes back to the caller through
 * setResult.
 */
public class Battle extends Activity {
	/**
	 * Maps the integer trigger of each timed message to one small UI step. The numbers are the
	 * ones passed to battleEffects.setTrigger and clearTrigger elsewhere in this class: 0 clears
	 * the skill selection, 1 hides the message panel, 2 shows the loading sprite, 3 ends the wait
	 * for a turn and reapplies the enabled-skill filter, 4 only reapplies that filter, and 5
	 * allows hint taps again. Changing a number here means changing every setTrigger and
	 * clearTrigger call that uses it.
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
			// A message can still be delivered after the activity was collected; get() then
			// returns null and the message is dropped with no effect.
			Battle battle = battleRef.get();
			if (battle == null) return;
			// Bundle.getInt returns 0 for a missing key, so a message that carries no trigger
			// entry runs the trigger-0 branch and clears the selection.
			int trigger = msg.getData().getInt("trigger");
			
			if(trigger == 0)
			{
				// Trigger 0 is set for 5 seconds by each UP in the touch listener after a skill or
				// unit was hit, and cleared again by the DOWN of the next such hit, so the info
				// panel closes by itself only when no new hit came in between.
				battle.clearSelection();
			}
			else if(trigger == 1)
			{
				// Trigger 1 is set by showMessage with the caller's delay, so each message panel
				// closes after its own number of seconds, for example 3 for target prompts and 5
				// for the hints.
				battle.hideSkillPanel();
			}
			else if(trigger == 2)
			{
				//Show the loading icon
				if(battle.view != null && battle.view.sprites[battle.activeSlot] != null)
				{
					// Trigger 2 follows each turn or retry request, after StartScreen.requestDelay
					// or at once for retries; every response handler clears it and hides the
					// sprite again, so the loading sprite shows only while an answer is slow. The
					// checks cover a message that arrives before setupBattleScreen has created the
					// sprite.
					battle.view.sprites[battle.activeSlot].setDrawEnabled(true);
				}
			}
			else if(trigger == 3)
			{
				// Trigger 3 comes 2.5 seconds after a turn answer when no more turns are buffered;
				// clearing awaitingResponse lets the skill-bar tap in the touch listener send the
				// next turn again.
				battle.awaitingResponse = false;
				battle.setGrayscale(true);
			}
			else if(trigger == 4)
			{
				// Trigger 4 is set instead of 3 when the played turn ended the battle, so only the
				// filter changes and awaitingResponse stays true; the first result stage in
				// BattleEventHandler cancels both 3 and 4.
				battle.setGrayscale(true);
			}
			else if(trigger == 5)
			{
				// Trigger 5 ends the pause that ResponseHandler starts by setting canAct false on
				// each played turn; its delay shrinks from 2.5 to as little as 0.5 seconds with
				// the turn number and speedLevel. canAct gates only the hint taps in the touch
				// listener.
				battle.canAct = true;
			}
		}
	}

	/**
	 * Static, so the value outlives a recreated activity; onConfigurationChanged writes it and
	 * onCreate reads it to decide whether AppInitializer runs when the activity is restored from a
	 * saved state.
	 */
	static boolean isLandscape = true;
	/**
	 * Created in setupBattleScreen and used again by loadSkills, so loadSkills must run after it
	 * was created.
	 */
	BitmapScaler imageScaler;
	BitmapFactory.Options bitmapOptions;
	RotateAnimation rotateAnimation;
	/**
	 * Created in onWindowFocusChanged; the touch listener, layoutUnitList and BattleEventHandler
	 * play its sounds, and onDestroy releases its pool.
	 */
	SoundPlayer soundPlayer;
	/**
	 * Counted by loadMonsters, one per skillTable row including hidden ones, and copied into
	 * battleMode2 as the number of skill icons.
	 */
	int numSkills;
	int selectedSlot;
	int[][] spriteTable;
	int viewState;
	int buttonBaseId;
	int dragAreaIndex;
	int activePlayerIndex;
	int fireBreathIndex;
	int labelBaseId;
	/**
	 * Sprite id of the loading animation, set to 307 by initSpriteIds; showLoading, trigger 2,
	 * onResume and both network handlers turn it on and off.
	 */
	int activeSlot;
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
	/**
	 * Timer thread created in onWindowFocusChanged with triggerHandler; setTrigger(n, seconds)
	 * schedules TriggerHandler's trigger n and clearTrigger(n) cancels it. onPause shuts it down,
	 * onResume restarts it and shutdown resets it.
	 */
	ActivityScheduler battleEffects;
	DragonServerConnection playerConnection;
	DragonServerConnection enemyConnection;
	boolean isMuted;
	Boolean isLoaded = false;
	boolean isStarted = false;
	boolean awaitingResponse = false;
	boolean isPlayerTurn = false;
	boolean isEnemyTurn = false;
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
	/**
	 * Written by ResponseHandler and by trigger 5 and read by the touch listener; it is the only
	 * volatile field of the class.
	 */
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
	int selectedTarget = 0;
	int dragonId = 0;
	/**
	 * Full length in dp of the health and mana bars. Both bar frames are built from it, and
	 * updateHpBar, updateMpBar and applyDamage scale their fillers against it; for example hp 45
	 * of 100 gives a filler 81 dp long, since 180 * 0.45 rounds to 81.
	 */
	int barMaxWidth = 180;
	int elapsedTime = 0;
	int animationFrame = 0;
	int animationStep = 0;
	float startX = 0f;
	float startY = 0f;
	float lastX = 0f;
	float lastY = 0f;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	GameBoard[] enemyMonsters = new GameBoard[22];
	/**
	 * Unit rows from connection.opponentLists keyed by code; loadSkills turns each row into one
	 * unit-list entry. Every download and turn answer replaces the map, using an empty map when
	 * the server sent none.
	 */
	HashMap<String, String[]> statTable = new HashMap<String, String[]>();
	int selectedMonsterIndex = 0;
	int selectedSkillIndex = 0;
	int selectedTargetIndex = 0;
	int pendingAction = 0;
	String pendingSkillKey = "";
	int actionPoints = 1;
	/**
	 * Ids 183 to 202 filled by initSpriteIds; setupBattleScreen gives the entries their roles: 1
	 * concede, 2 cancel, 3 skill bar, 4 turn timer, 5 result label, 6 done button, 7 result
	 * banner, 8 the undrawn hint area, 9 and 10 the dragon head icons, 11 the log's tap area, 12
	 * the log text, 13 the log frame, 14 the log's top piece, 15 the target button, 16 its
	 * highlighted form and 17 the info button. Most touch tests in the listener read these
	 * indexes.
	 */
	int[] uiElementIds = new int[20];
	/**
	 * Ids 131 to 180 for skill icons; skill k built by loadMonsters draws on colorIndexes[k].
	 * initSpriteIds then sets entry 0 to fireBreathIndex, 205, so the first skill uses that
	 * sprite, which stays fixed left of the scrolling row.
	 */
	int[] colorIndexes = new int[50];
	/**
	 * Ids 264 to 293, one per unit-list entry that loadSkills builds in map order; hideMenu hides
	 * all thirty at once.
	 */
	int[] effectIds = new int[30];
	/**
	 * Panel sprite ids: entry 0 (228) is the skill info panel, entry 3 (255) the unit-list panel
	 * and entry 8 (298) the message panel. Panels 0 to 3 each own the eight border pieces in
	 * frameSpriteIds with the same index, and the message panel uses frameSpriteIds[4].
	 */
	int[] barIndexes = new int[10];
	// Sprite ids of the eight border pieces (corners and edges) of each of the five frames
	int[][] frameSpriteIds = new int[5][8];
	/**
	 * Ids 12 and 13, 14 and 15, and 16 and 17 for this field and the next two; initSpriteIds fills
	 * them and hands the arrays to the view.
	 */
	int[] secondPairIds = new int[2];
	int[] thirdPairIds = new int[2];
	int[] fourthPairIds = new int[2];
	int[] dragPosition = new int[2];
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
	/**
	 * All five handlers are built in the constructor, before onCreate, so they already exist when
	 * onWindowFocusChanged and setupBattleScreen start threads with them; shutdown removes their
	 * queued messages whose what value is 1.
	 */
	private final ResponseHandler primaryHandler;
	private final NetworkHandler animHandler;
	private final BackgroundScrollHandler effectHandler;
	private final TriggerHandler triggerHandler;
	private final BattleEventHandler battleHandler;
    /**
     * Sprite ids of the first and last row of the full unit list, set by layoutUnitList in full
     * mode; the list scroll in the touch listener clamps movement so these rows stay within bonusB
     * and bonusC.
     */
    int actionCount;
    int actionCount2;
    ColorMatrixColorFilter grayFilter;
    /**
     * Built by setupBattleScreen with effectHandler; shutdown and onPause wait on its busy flag,
     * and BackgroundScrollHandler tells it the new x of a background view that wrapped around.
     */
    RaceEngine backgroundScroller;
    GameBoard firstInfo;
    GameBoard secondInfo;
    /**
     * Boxed flag set once onWindowFocusChanged has started the connections, so later focus changes
     * start nothing again; the touch listener ignores input until it is true, and resetBattle
     * clears it.
     */
    Boolean busy = false;
    /**
     * The three flags gate DOWN, MOVE and UP in the touch listener in that order: DOWN needs
     * inputLocked false, MOVE needs ready false and UP needs challengeAccepted false.
     * setInputLocked writes all three, onResume clears them, and each UP clears inputLocked alone.
     */
    boolean inputLocked = false;
    boolean challengeAccepted = false;
    boolean ready = false;
    boolean battleLoaded = false;
    /**
     * Set when a quick slot tap opened the full unit list.
     */
    boolean isConcedeShown = false;
    boolean comboBasic = false;
    boolean comboSpec = false;
    /**
     * Set when a played turn carries _END; afterwards the close button no longer offers concede,
     * the timer stops submitting by itself and BattleEventHandler runs the result stages.
     */
    boolean battleOver = false;
    /**
     * True while the combat log is expanded: a tap on the log area toggles it, the close button
     * sets it false, and the log text drags in MOVE only while it is true. NetworkHandler also
     * sets it after a successful concede update.
     */
    boolean conceded = false;
    /**
     * Set when a DOWN lands on the log's tap area; allows the log text to be dragged until the
     * gesture ends.
     */
    boolean escaping = false;
    /**
     * Cleared by advanceTurn and set by refreshStats; the skill-bar tap and the concede and
     * timeout submits send a turn only while it is true, and the skill-bar tap shows the wait
     * notice instead.
     */
    boolean canRequest = true;
    boolean showEnemyTeamOnly = false;
    boolean sendingRequest = false;
    int battleSpeed = 1;
    int currentPage = 0;
    String[] chosenTargets = new String[8];
    String[] chosenEffects = new String[8];
    String[] infoTexts = new String[10];
    String enemyDragon = "";
    /**
     * Ids 207 to 226 for the two bars: 0 to 2 are the health frame's left end, middle and right
     * end, 3 to 5 the health filler's pieces, 6 to 8 the mana frame, 9 to 11 the mana filler, 12
     * and 13 a brightened health filler, 14 and 15 the brightened mana cost preview, 16 the health
     * number and 17 the mana number.
     */
    int[] barIndexes2;
    BattleCustomView view;
    /**
     * Ids 10 for the player's dragon and 11 for the opponent; the side value 0 or 1 that
     * BattleEventHandler takes from a message indexes this array and extraIds in the same way.
     */
    int[] dragonIds;
    /**
     * Skills built by loadMonsters from skillTable; entry i draws on colorIndexes[i], and entry 0
     * is the skill every played turn selects again.
     */
    GameBoard[] monsterViews = new GameBoard[22];
    /**
     * Unit-list entries built by loadSkills from statTable; an entry's count is the position 0 to
     * 7 it belongs to, and locked chooses which of the two groups of layoutUnitList lists it.
     */
    GameBoard[] enemyUnits = new GameBoard[22];
	BitmapFactory.Options decodeOptions;
	/**
	 * Number of skill icons, copied from numSkills by setupBattleScreen; the DOWN hit loop runs
	 * over every icon, while layoutSlots and the row drag run from 1, since icon 0 sits outside
	 * the scroll window.
	 */
	int battleMode2;
	/**
	 * Opponent appearance from connection.battleInfo: [0][0] is the pattern number with 0 for
	 * none, [0][1] to [0][4] feed the pattern filter and [1][1] to [1][4] the skin filter in
	 * setupBattleScreen.
	 */
	int[][] skinIndices;
	Date startTime;
	/**
	 * The skill or unit entry the last DOWN hit; showSkillInfo and showSkillInfoCompact fill the
	 * info panel from it, and the next UP selects it or takes it as an effect.
	 */
	GameBoard playerPanel;
	/**
	 * The enemyViews entry at the same index as the tapped skill; showSkillInfo compares its
	 * values with playerPanel's to colour two lines.
	 */
	GameBoard currentState;
	boolean isAnimating;
	/**
	 * Set on a DOWN inside the drag area and between arenaLeft and arenaRight; only then can MOVE
	 * scroll the skill row and a DOWN pick icons after the first.
	 */
	boolean arenaDragEnabled;
	/**
	 * connection carries the arena search, download, turn and points requests whose answers reach
	 * ResponseHandler; setupBattleScreen also reads its battleTurnDelay.
	 */
	ServerConnection connection;
	/**
	 * Carries the status checks and the concede update whose answers reach NetworkHandler;
	 * setupBattleScreen queues its first status check.
	 */
	ServerConnection statusMonitor;
	/**
	 * Reset to true on every DOWN; each branch that takes the touch sets it false so the later
	 * branches of the same DOWN leave it alone.
	 */
	boolean finished;
	boolean animating = false;
	boolean attacking = false;
	//flags
	boolean cancelled = false;
	/**
	 * True while a target slot must be tapped for the skill being set up; the UP slot test then
	 * takes the tap as a target instead of opening the unit list.
	 */
	boolean animating2 = false;
	/**
	 * Keeps to one turn request per turn: set after every requestTurn and cleared when
	 * ResponseHandler takes a played turn.
	 */
	boolean requestSent = false;
	boolean confirmPending = false;
	/**
	 * Set when a DOWN lands on the visible info panel; the hint tap then ignores an UP on that
	 * panel.
	 */
	boolean barHit = false;
	int currentTurn = 1;
	/**
	 * Suffix sent with every turn request: empty after a played turn, _decidedFirst after a
	 * requestlater answer, with _waitedForExecution appended for the requestlaterwaitforexecution
	 * answer.
	 */
	String turnFlags = "";
	String lastSkill = "";
	GameBoard selectedSkill = new GameBoard(this, "1101");
	GameBoard currentAction = new GameBoard(this, "1101");
	String pendingLabel = "";
	/**
	 * Downloaded turns not yet played, starting at the next _TURN: marker; advanceTurn cuts one
	 * turn off its front, and BattleEventHandler keeps calling it while a marker remains.
	 */
	String pendingTurns = "";
	/**
	 * Third argument of addArena: the retry and widen taps reset it to 1, and each
	 * opponentchallenged answer raises it by one before searching again.
	 */
	int damageMultiplier = 1;
	/**
	 * Left edge of the scrolling skill row's window, 28.62 percent across the skill bar;
	 * arenaRight is 77 percent across less 5 dp. Icons left of one icon width past either edge are
	 * not drawn.
	 */
	int arenaLeft = 0;
	int arenaRight = 0;
	/**
	 * Filled by setupBattleScreen with monsterViews.clone(), which copies only the references, so
	 * entry i is the same GameBoard object as monsterViews[i] until monsterViews is replaced.
	 */
	GameBoard[] enemyViews = new GameBoard[22];
	HashMap<String, String[]> rewardTable = new HashMap<String, String[]>();
	String battleTag = "";
	int[] damageTextIds;
	int[] extraIds;
	int[] monsterLevel;
	int pendingCount;
    boolean selecting;
    String selectedSkillName = "";
    /**
     * Skill rows from connection.fighterLists keyed by skill code. Index 15 of a row is the mana
     * cost that advanceTurn and ResponseHandler read, loadMonsters copies indexes 0 to 20 into
     * text fields and parses index 21 into cells, and every turn answer replaces the map.
     */
    HashMap<String, String[]> skillTable = new HashMap<>();
	boolean dirty = false;
	RotateAnimation loadingAnimation;
	boolean swapEntry = false;
	boolean battleStarted = false;
	boolean battleFinished = false;
	int battleRound = 0;
	/**
	 * First argument of addArena; the widen tap raises it by one, and a nonefound answer offers a
	 * difference of 2 to this power times 5 percent, for example 20 percent at 2.
	 */
	int healMultiplier = 1;
	/**
	 * The intent extra BattlePoints, sent unchanged with every arena search.
	 */
	int searchTier = 1;
	float elapsed = 0;
	SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    int spriteSlot;
    Date battleDate;
    boolean isFinished;
    boolean isWon;
    int scoreA;
    int scoreB;
    /**
     * Set by the concede tap; the next status monitor answer then sends the concede update instead
     * of being read as a status.
     */
    boolean statusRetryPending = false;
    boolean confirmed = false;
    String pendingName = "";
    /**
     * Top and bottom edges of the full unit list's visible window, set by layoutUnitList; a row is
     * drawn only while it lies wholly inside them.
     */
    int bonusB = 0;
    int bonusC = 0;
    float downX = 0;
    float downY = 0;
    /**
     * Slot index whose unit list was last opened on DOWN; the list scroll moves only entries whose
     * count equals it.
     */
    int lastTappedIndex = 0;
    int baseId;
    int overlayId;
    int selectionId;
    boolean backgroundReady;
    boolean initialized;
    Boolean paused = false;
    boolean musicOn = false;
    boolean vibrationOn = false;
    boolean tutorialShown = false;
    boolean skillMenuOpen = false;
    boolean itemMenuOpen = false;
    boolean targetMenuOpen = false;
    boolean logOpen = false;
    boolean dialogOpen = false;
    /**
     * Set when the points request succeeded or was given up; the second result stage waits for it
     * before showing the banner and the done button.
     */
    boolean pointsSubmitted = false;
    boolean closing = false;
    /**
     * Result stage: 1 shows the result label, then it becomes 2, which shows the banner and done
     * button once points are submitted.
     */
    int resultStage = 1;
    /**
     * player, opponent or draw, from the _VICTORY and _DEFEAT words of the player's section of the
     * last turn.
     */
    String battleResult = "";
    /**
     * levelup, expgained, explost or skilllearned; the second result stage picks the banner frame
     * from it.
     */
    String resultType = "";
    int retryCount = 0;
    String opponentLabel = "";
    String statusText = "";
    /**
     * BackgroundScrollHandler moves entries 0 and 1 and skips an entry that is null.
     */
    View[] backgroundViews;
    /**
     * The result bundle's timetorate becomes true only when this is 5 and a skill was rewarded.
     */
    int rateCounter;
    int arenaRank;
    Date battleStart;
    ColorMatrixColorFilter colorFilter;
    Boolean started = false;
    boolean introShown = false;
    boolean skillInfoOpen = false;
    boolean targetMode = false;
    boolean touchLocked = false;
    boolean soundOn = false;
    /**
     * When true, ResponseHandler requests the next turn by itself 1.5 seconds after a played turn
     * that did not end the battle.
     */
    boolean autoRequestTurns = false;
    boolean timerRunning = false;
    boolean skillChosen = false;
    boolean targetChosen = false;
    boolean firstTurn = true;
    /**
     * Set when the final turn carried _REWARD_SKILL; read for the timetorate result value.
     */
    boolean skillRewarded = false;
    int errorCount = 0;
    /**
     * Values above 5 and above 15 each cut half a second from the pause after a played turn.
     */
    int speedLevel = 1;
    String opponentName = "";
    String playerName = "";
    String dragonName = "";
    float offsetX = 0.0F;
    float offsetY = 0.0F;
    float zoom = 0.0F;
    String opponentInfo = "";
    int[] playerStats;
    int[] opponentStats;
    int[] bonusStats;
    boolean[] unlockedSkills;

	/**
	 * Java requires final fields to be set by the end of construction, so the five handlers are
	 * made here; each keeps only a weak reference to this activity.
	 */
	public Battle() {
		this.primaryHandler = new ResponseHandler(this);
		this.animHandler = new NetworkHandler(this);
		this.effectHandler = new BackgroundScrollHandler(this);
		this.triggerHandler = new TriggerHandler(this);
		this.battleHandler = new BattleEventHandler(this);
	}

	/**
	 * Builds a stat line from keywords in effect: a label for each keyword found, a leading "- "
	 * for weaken or decrease, a single value or a min-max range, and % for percent. For example
	 * min 10, max 20 and damage_percent give "Damage: 10-20%"; min and max 5 with weaken_dodge
	 * give "Dodge: - 5".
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
		// Equal bounds print one number, so a stat with no spread shows 5 rather than 5-5.
		if (min != max) label += String.valueOf(min) + "-" + String.valueOf(max);
		else label += String.valueOf(min);
		if (effect.contains("percent")) label += "%";
		return label;
	}

	/**
	 * Maps a position index, given as a string, to the position names loadSkills reads: 0 to 3 are
	 * the own dragon, barrier and two summons, 4 to 7 the same positions on the enemy side in
	 * mirrored order. The touch listener passes the slot index it matched; any other string gives
	 * dragon_enemy.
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
		// Draws the mana cost preview: sprites 14 and 15 of barIndexes2, a brightened copy of the
		// mana filler's middle and right end, go where the right end covers the current filler's
		// end and the middle grows left from it. The length is barMaxWidth * ratio /
		// view.damageScale; for example ratio 30, damageScale 100 and barMaxWidth 180 give 54 dp,
		// less the end piece. The touch listener passes the selected skill's mana cost.
		if (ratio > 0.1f) {
			// With more than one view page the mana bar is first reset to its base values by
			// refreshMaxMp, so the preview is drawn against them.
			if (view.pageCount > 1) refreshMaxMp();
			int barWidth = Math.round(barMaxWidth * (ratio / view.damageScale));
			view.placeSprite(barIndexes2[15], view.sprites[barIndexes2[11]].getX(), view.sprites[barIndexes2[11]].getY());
			view.sprites[barIndexes2[14]].setAllSizeDp(Math.max(barWidth - DensityUtil.toDp(view.sprites[barIndexes2[15]].getWidth2()), 0), DensityUtil.toDp(view.sprites[barIndexes2[14]].getHeight2()));
			view.placeSprite(barIndexes2[14], view.sprites[barIndexes2[15]].getX() - view.sprites[barIndexes2[14]].getWidth2(), view.sprites[barIndexes2[15]].getY());
			view.sprites[barIndexes2[14]].setDrawEnabled(true);
			view.sprites[barIndexes2[15]].setDrawEnabled(true);
		} else {
			// Ratios of 0.1 or less, including a cost of 0, hide both preview pieces.
			view.sprites[barIndexes2[14]].setDrawEnabled(false);
			view.sprites[barIndexes2[15]].setDrawEnabled(false);
		}
	}

	// Hides every border piece of the given frame
	private void hideSlots(int frame) {
		// Only hides the pieces; they keep position and size until layoutSprite places them again.
		for (int piece = 0; piece < 8; piece++) {
			view.sprites[frameSpriteIds[frame][piece]].setDrawEnabled(false);
		}
	}

	// Places the border pieces of the given frame around the sprite: corners at even indexes, edges at odd ones
	private void layoutSprite(int spriteId, int frame) {
		// Frames the target with eight pieces whose corner size comes from piece 0; the frame
		// starts half a corner outside the target. For example a 200 by 80 target at 100, 50 with
		// 20 px corners gives left 90 and top 40, corners at x 90 and 290 and y 40 and 120, and
		// edges stretched to 180 by 60 between them.
		AnimatedSprite target = view.sprites[spriteId];
		int left = target.getX() - view.sprites[frameSpriteIds[frame][0]].getWidth2() / 2;
		int top = target.getY() - view.sprites[frameSpriteIds[frame][0]].getHeight2() / 2;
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

		// Edges are stretched to the inner size so they meet the corners exactly; pieces 3 and 5
		// are aligned with the outer side of their corners so a thinner edge piece still lines up.
		view.sprites[frameSpriteIds[frame][1]].setPosition(view.sprites[frameSpriteIds[frame][0]].getWidth2() + left, top);
		view.sprites[frameSpriteIds[frame][1]].setAllSize(innerWidth, view.sprites[frameSpriteIds[frame][1]].getHeight2());
		view.sprites[frameSpriteIds[frame][1]].setDrawEnabled(true);

		view.sprites[frameSpriteIds[frame][3]].setPosition(target.getWidth2() + left + view.sprites[frameSpriteIds[frame][2]].getWidth2() - view.sprites[frameSpriteIds[frame][3]].getWidth2(), view.sprites[frameSpriteIds[frame][0]].getHeight2() + top);
		view.sprites[frameSpriteIds[frame][3]].setAllSize(view.sprites[frameSpriteIds[frame][3]].getWidth2(), innerHeight);
		view.sprites[frameSpriteIds[frame][3]].setDrawEnabled(true);

		view.sprites[frameSpriteIds[frame][5]].setPosition(view.sprites[frameSpriteIds[frame][0]].getWidth2() + left, target.getHeight2() + top + view.sprites[frameSpriteIds[frame][4]].getHeight2() - view.sprites[frameSpriteIds[frame][5]].getHeight2());
		view.sprites[frameSpriteIds[frame][5]].setAllSize(innerWidth, view.sprites[frameSpriteIds[frame][5]].getHeight2());
		view.sprites[frameSpriteIds[frame][5]].setDrawEnabled(true);

		view.sprites[frameSpriteIds[frame][7]].setPosition(left, top + view.sprites[frameSpriteIds[frame][0]].getHeight2());
		view.sprites[frameSpriteIds[frame][7]].setAllSize(view.sprites[frameSpriteIds[frame][7]].getWidth2(), innerHeight);
		view.sprites[frameSpriteIds[frame][7]].setDrawEnabled(true);
	}

	// Shows a message either in the framed text sprite or in the errorMessage view, then schedules event 1
	private void showMessage(String text, int x, int y, int textSize, int delay, boolean useSprite, float scale, int color) {
		// The message panel's top left goes to x, y; the frame is laid out after resetHeight,
		// because layoutSprite reads the panel's current size. Trigger 1, set with the caller's
		// delay in both paths, runs hideSkillPanel, which hides this panel and frame 4.
		if (useSprite) {
			view.sprites[barIndexes[8]].setPosition(x, y);
			view.sprites[barIndexes[8]].setText(0, text, color, textSize, StartScreen.fontSemibold, scale, 1.4f, 0.035f);
			view.sprites[barIndexes[8]].resetHeight();
			view.sprites[barIndexes[8]].setCentered(0, true);
			view.sprites[barIndexes[8]].setDrawEnabled(true);
			battleEffects.setTrigger(1, delay);
			layoutSprite(barIndexes[8], 4);
		} else {
			findViewById(R.id.errorMessage).setX(x);
			findViewById(R.id.errorMessage).setY(y);
			((TextView) findViewById(R.id.errorMessage)).setText(text);
			((TextView) findViewById(R.id.errorMessage)).setTextSize(textSize);
			((TextView) findViewById(R.id.errorMessage)).setTextColor(color);
			findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			battleEffects.setTrigger(1, delay);
		}
	}

	/**
	 * Same value text as formatStat without the label; showSkillInfo puts each cell row's own name
	 * in front of it. For example 3, 3 and decrease_percent give "- 3%".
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
		// Fixes the sprite id layout and shares the arrays with the view by reference: 10 to 17
		// dragons and id pairs, 60 to 129 damage texts, 130 the drag area, 131 to 180 skill icons,
		// 182 and 206 the two markers, 183 to 202 GUI elements, 205 the first skill icon, 207 to
		// 226 bars, 227 the close button, 228, 237, 246 and 255 panels each followed by eight
		// frame pieces, 264 to 293 unit entries, 294 to 298 more panels, 299 to 306 frame 4 and
		// 307 the loading sprite.
		dragonIds = new int[2];
		damageTextIds = new int[70];
		barIndexes2 = new int[20];
		extraIds = new int[2];
		view.defaultState = 1;
		viewState = 1;
		dragonIds[0] = 10;
		dragonIds[1] = 11;
		view.spriteIndices = dragonIds;
		secondPairIds[0] = 12;
		secondPairIds[1] = 13;
		view.secondPairIds = secondPairIds;
		thirdPairIds[0] = 14;
		thirdPairIds[1] = 15;
		view.thirdPairIds = thirdPairIds;
		fourthPairIds[0] = 16;
		fourthPairIds[1] = 17;
		view.fourthPairIds = fourthPairIds;
		// Each loop fills its array with consecutive ids, for example damageTextIds[0] is 60 and
		// damageTextIds[69] is 129.
		for (int id = 60; id < 130; id++)
			damageTextIds[id - 60] = id;
		view.tempCells = damageTextIds;
		dragAreaIndex = 130;
		view.listAnchorId = 130;
		for (int id = 131; id < 181; id++)
			colorIndexes[id - 131] = id;
		view.monsterSpriteIds = colorIndexes;
		activePlayerIndex = 182;
		view.monsterAnchorId = 182;
		for (int id = 183; id < 203; id++)
			uiElementIds[id - 183] = id;
		view.guiZpos = uiElementIds;
		fireBreathIndex = 205;
		view.highlightSpriteId = 205;
		// view.monsterSpriteIds is the very array colorIndexes, so this one assignment moves skill
		// 0 onto sprite 205 for both; the touch listener recognises that icon by fireBreathIndex
		// and gives it the second marker.
		view.monsterSpriteIds[0] = colorIndexes[0] = fireBreathIndex;
		labelBaseId = 206;
		view.selectionSpriteId = 206;
		for (int id = 207; id < 227; id++)
			barIndexes2[id - 207] = id;
		view.barSpriteIds = barIndexes2;
		buttonBaseId = 227;
		view.barAnchorId = 227;
		barIndexes[0] = 228;
		for (int id = 229; id < 237; id++) frameSpriteIds[0][id - 229] = id;
		barIndexes[1] = 237;
		for (int id = 238; id < 246; id++) frameSpriteIds[1][id - 238] = id;
		barIndexes[2] = 246;
		for (int id = 247; id < 255; id++) frameSpriteIds[2][id - 247] = id;
		barIndexes[3] = 255;
		for (int id = 256; id < 264; id++) frameSpriteIds[3][id - 256] = id;
		for (int id = 264; id < 294; id++) {
			effectIds[id - 264] = id;
		}
		// Ids 294 to 298 land in barIndexes 4 to 8, so the message panel barIndexes[8] is 298.
		for (int id = 294; id < 299; id++) barIndexes[id - 290] = id;
		for (int id = 299; id < 307; id++) frameSpriteIds[4][id - 299] = id;
		activeSlot = 307;
		view.frameSpriteIds = frameSpriteIds;
		view.panelSpriteIds = barIndexes;
		view.overlaySpriteId = activeSlot;
		view.setStartOfGuiZpos(49);
	}

	/**
	 * Rebuilds the unit-list entries from statTable, one per row in HashMap order, which is
	 * unsorted, so entry k and its sprite effectIds[k] follow that order. A row needs at least 22
	 * values: 0 to 20 become the text fields and 21 holds the cell values. The entry sprites and
	 * imageScaler from setupBattleScreen must already exist.
	 */
	private void loadSkills() {
		GameBoard[] skills = new GameBoard[statTable.size()];
		int index = 0;
		for (Map.Entry<String, String[]> entry : statTable.entrySet()) {
			String key = entry.getKey();
			String[] values = entry.getValue();
			skills[index] = new GameBoard(this, key);
			skills[index].setSelectedIndex(effectIds[index]);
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

			// Cell [row][col] is the col-th value after the marker _VAL plus row + 1 in
			// values[21], so row 0 reads _VAL1 and row 2 reads _VAL3.
			for (int row = 0; row < skills[index].cells.length; row++) {
				for (int col = 0; col < skills[index].cells[row].length; col++) {
					skills[index].cells[row][col] = FieldParser.getFieldValue(values[21], "_VAL" + (row + 1), col);
				}
			}
			// captionText names the position the entry sits on; the word target means the position
			// name is in detailText instead.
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
			// The position name becomes an index 0 to 7 counted from the player's dragon. An own
			// entry on barrier_self gets 0 - 1 = -1 and then 1; an enemy entry on barrier_self
			// gets 7 - 1 = 6, which is that side's barrier seen from the player. A name that
			// matches none gives 0, the player's dragon.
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
			// Own entries end at zero or below and are flipped here; enemy entries already hold 7
			// - k, which is never negative.
			if (offset < 0) offset = Math.abs(offset);
			// layoutUnitList, the unit hit test and the list scroll select entries by this count.
			skills[index].count = offset;

			// The icon named by leftText is scaled to the size of the first skill icon and becomes
			// frame 1 of the entry sprite; getIdentifier returns 0 when no drawable has that name.
			int resId = getResources().getIdentifier(skills[index].leftText, "drawable", StartScreen.packageName);
			Bitmap originalImg = BitmapFactory.decodeResource(getResources(), resId);
			Bitmap scaledImg = imageScaler.scaleBitmapPx(originalImg, view.sprites[colorIndexes[0]].getWidth2(), view.sprites[colorIndexes[0]].getHeight2(), true);
			view.sprites[effectIds[index]].frames[1] = scaledImg;

			// noteText with weaken or damage marks a harmful entry with the negative indicator and
			// locked false, which layoutUnitList lists in the second group; every other entry gets
			// the positive indicator and locked true and goes in the first group.
			if (skills[index].noteText.contains("weaken") || skills[index].noteText.contains("damage")) {
				view.sprites[effectIds[index]].setSpriteTextAt(2, "popup_background_grey");
				view.sprites[effectIds[index]].setSpriteTextAt(3, "skill_indicator_negative");
				skills[index].locked = false;
			} else {
				view.sprites[effectIds[index]].setSpriteTextAt(2, "popup_background_grey");
				view.sprites[effectIds[index]].setSpriteTextAt(3, "skill_indicator_positive");
				skills[index].locked = true;
			}
			index++;
		}
		enemyUnits = skills;
	}

	/**
	 * Rebuilds monsterViews from skillTable and loads each skill's image into its icon. The array
	 * has one slot per row and slots fill from 1 upward in map order, except that the first row
	 * whose key is one of the four listed codes takes slot 0 and counting then resumes. For
	 * example rows A, B and C, with only B listed, give A slot 1, B slot 0 and C slot 2.
	 */
	private void loadMonsters() {
		GameBoard[] monsters = new GameBoard[skillTable.size()];
		numSkills = 0;
		int slot = 1;
		for (Map.Entry<String, String[]> entry : skillTable.entrySet()) {
			String key = entry.getKey();
			String[] values = entry.getValue();
			// The first starter monster takes slot 0; the other monsters keep counting from slot 1
			int resumeSlot;
			// For that first listed key the counter steps back so resumeSlot is the slot this row
			// would have taken, the row goes to 0, and slot = resumeSlot + 1 below continues
			// without a gap. Once monsters[0] is filled, further listed keys count like any other.
			if (!key.equals("1101") && !key.equals("1201") && !key.equals("1301") && !key.equals("1401")
					|| monsters[0] != null) {
				resumeSlot = slot;
			} else {
				slot--;
				resumeSlot = slot;
				slot = 0;
			}
			// monsterViews[i] must pair with colorIndexes[i]: setGrayscale, layoutSlots and the
			// touch listener all read both arrays with the same index.
			monsters[slot] = new GameBoard(this, key);
			monsters[slot].setSelectedIndex(colorIndexes[slot]);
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
			// Value 18 goes to titleText here, where loadSkills puts it in footerText, and it is
			// also read as a number below.
			monsters[slot].titleText = values[18];
			monsters[slot].subtitleText = values[19];
			monsters[slot].detailText = values[20];

			for (int row = 0; row < monsters[slot].cells.length; row++) {
				for (int col = 0; col < monsters[slot].cells[row].length; col++) {
					monsters[slot].cells[row][col] = FieldParser.getFieldValue(values[21], "_VAL" + (row + 1), col);
				}
			}
			view.sprites[colorIndexes[slot]].loadSprite(monsters[slot].leftText);
			// A value 18 of 0 or below hides the skill: visible false keeps it out of layoutSlots
			// and the row drag, and its icon is not drawn. The value must parse as an integer or
			// Integer.valueOf throws NumberFormatException.
			if (Integer.valueOf(values[18]) <= 0) {
				monsters[slot].visible = false;
				view.sprites[colorIndexes[slot]].setDrawEnabled(false);
			}
			slot = resumeSlot + 1;
			// Hidden skills are counted too, so battleMode2 covers every filled slot.
			numSkills++;
		}
		monsterViews = monsters;
	}

//----------------------------------------------------------------------------------------------------------------------

    // сброс данных боя
    private void resetBattle() {
        // Last step of shutdown before finish. Clearing busy would let onWindowFocusChanged start
        // again, and with view null, later code reaches the view only through its null checks, as
        // showLoading, onPause and onResume have.
        busy=false;
        battleLoaded=false;
        backgroundScroller = null;
        view = null;
    }

    // сброс текущего выбора
    private void clearSelection() {
        // Closes the skill info panel barIndexes[0] with its frame 0. enemyDragon is the name the
        // DOWN handler compares with a tapped skill's banner to choose between closing and showing
        // the panel.
        enemyDragon = "";
        view.sprites[barIndexes[0]].setDrawEnabled(false);
        hideSlots(0);
    }

    // перенос целевых значений HP и MP в текущие
    public void refreshStats() {
        // Copies the targets the last answer stored into the shown values and redraws both bars.
        // Setting canRequest is what lets a turn be sent again; advanceTurn clears it right after
        // calling this, and ResponseHandler calls this before it stores the new answer's targets,
        // so the previous targets are the ones shown.
        view.hp = view.hpTarget;
        view.mp = view.mpTarget;
        view.maxHp = view.maxHpTarget;
        view.maxMp = view.maxMpTarget;

        updateHpBar();
        updateMpBar();

        canRequest = true;
    }

    /**
     * Sizes the health filler from hp / maxHp. For example hp 45 of 100 with barMaxWidth 180 gives
     * 81 dp, of which the middle gets 81 less both end caps, 65 dp with 8 dp caps.
     */
    private void updateHpBar() {
        float percent = Math.max(view.hp, 0.0f) / view.maxHp;
        int mappedWidth = Math.round(barMaxWidth * percent);

        // At 0 or below both ends hide; under 5 percent only the left end shows, so a nearly empty
        // bar is one end piece; above that both ends show.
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

        // The middle never goes below 0 width, and the right end is moved to follow the middle's
        // new end.
        view.sprites[barIndexes2[4]].setAllSizeDp(
                Math.max(mappedWidth - DensityUtil.toDp(view.sprites[barIndexes2[3]].getWidth2() * 2), 0),
                DensityUtil.toDp(view.sprites[barIndexes2[4]].getHeight2()));

        view.placeSprite(barIndexes2[5],
                view.sprites[barIndexes2[4]].getX() + view.sprites[barIndexes2[4]].getWidth2(),
                view.sprites[barIndexes2[4]].getY());

        // The number is clamped at 0 and truncated, so hp -3.5 shows 0 and 45.9 shows 45.
        view.sprites[barIndexes2[16]].setText(0, String.valueOf(Math.max((int)view.hp, 0)), Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
    }

    private void updateMpBar() {
        // Same layout for the mana filler without the low-value cases; mp is clamped at 0 for the
        // width but not for the number, so a negative mp prints as a negative integer.
        int mappedWidth = Math.round(barMaxWidth * (Math.max(view.mp, 0.0f) / view.maxMp));

        view.sprites[barIndexes2[10]].setAllSizeDp(
                Math.max(mappedWidth - DensityUtil.toDp(view.sprites[barIndexes2[9]].getWidth2() * 2), 0),
                DensityUtil.toDp(view.sprites[barIndexes2[10]].getHeight2()));

        view.placeSprite(barIndexes2[11],
                view.sprites[barIndexes2[10]].getX() + view.sprites[barIndexes2[10]].getWidth2(),
                view.sprites[barIndexes2[10]].getY());

        view.sprites[barIndexes2[17]].setText(0, String.valueOf((int)view.mp), Color.WHITE, 24, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
    }

    /**
     * Hides the mana cost preview that applyDamage draws; called whenever that cost has been paid
     * or the turn moved on.
     */
    private void hideTargetArrows() {
        view.sprites[barIndexes2[14]].setDrawEnabled(false);
        view.sprites[barIndexes2[15]].setDrawEnabled(false);
    }

    // восстановление базовых значений HP и MP
    public void reloadBaseStats() {
        // Sets the targets from the base values; refreshStats then shows them, redraws both bars
        // and allows requests again.
        view.hpTarget = view.baseHp;
        view.mpTarget = view.baseMp;
        view.maxHpTarget = view.baseMaxHp;
        view.maxMpTarget = view.baseMaxMp;
        refreshStats();
    }

    /**
     * Closes the unit list: all thirty entry sprites, the list panel barIndexes[3] and its border
     * frame 3.
     */
    private void hideMenu() {
        for(int i = 0; i < effectIds.length; i++) {
            view.sprites[effectIds[i]]
                    .setDrawEnabled(false);
        }

        view.sprites[barIndexes[3]].setDrawEnabled(false);
        hideSlots(3);
    }

    /**
     * Run by trigger 1 to close the message panel and its border frame 4.
     */
    private void hideSkillPanel() {
        view.sprites[barIndexes[8]].setDrawEnabled(false);

        hideSlots(4);
    }

    /**
     * Resets target picking: infoTexts holds the target kinds a skill asks for in order,
     * chosenTargets and chosenEffects the picks so far, and currentPage the next kind to pick.
     * Empty strings end each list, since buildTargetsString and the pick loops stop at the first
     * empty entry; onCreate runs this before anything reads them, replacing the nulls the arrays
     * start with.
     */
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

        currentPage = 0;
    }

    /**
     * Locks or unlocks the whole gesture. Each UP clears inputLocked again at its end, so after a
     * lock set during an UP the next DOWN runs while MOVE and UP stay ignored until onResume or
     * setInputLocked(false).
     */
    public void setInputLocked(boolean inputLocked) {
        this.inputLocked = inputLocked;

        this.ready = inputLocked;
        this.challengeAccepted = inputLocked;
    }

    /**
     * true applies a saturation-0 filter to the icons of enabled skills only; false applies a -255
     * saturation filter to every icon. Disabled skills keep the filter they last had, which is why
     * setupBattleScreen calls false and then true: every icon gets the -255 filter first and only
     * the enabled ones are changed back. A new filter object is made on each call.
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

    /**
     * Mana-only form of refreshStats: copies the targets into the shown values and redraws the
     * mana bar, leaving canRequest alone.
     */
    public void refreshMp() {
        view.mp = view.mpTarget;
        view.maxMp = view.maxMpTarget;

        updateMpBar();
    }

    public void refreshMaxMp() {
        // Resets the mana targets to base before showing them.
        view.mpTarget = view.baseMp;
        view.maxMpTarget = view.baseMaxMp;

        refreshMp();
    }

    // Вывод списка юнитов выбранной команды
    public void layoutUnitList(String mode, int teamIndex) {

        // Lays out the unit list for slot teamIndex. Entries whose count equals the slot split
        // into locked ones, listed first, and the rest; allyCount and enemyCount hold the two
        // sizes. simple mode builds a compact preview of at most six rows, full mode shows every
        // row larger inside a scroll window. A slot with no entries shows nothing, and any other
        // mode string does nothing.
        int allyCount = 0, enemyCount = 0;
        for(int i = 0; i < enemyUnits.length; i++) {
            if(enemyUnits[i].count == teamIndex) {
                if(enemyUnits[i].locked) allyCount++;
                else enemyCount++;
            }
        }
        // In simple mode the first group gets up to max(6 - enemyCount, 3) rows and the second the
        // rest of six. With 5 and 4 entries that is 3 and 3: each group's third row becomes a
        // half-height ".." row and the group stops. With 2 and 7 entries both first rows show and
        // the second group's fourth row is the ".." row.
        if(mode.equals("simple")) {
            if (allyCount + enemyCount > 0) {
                int rowWidth; // ширина строк в списке
                // totalHeight first adds up the height the rows below will use, so the panel can
                // be placed with its bottom 10 dp above the player's dragon.
                int totalHeight = view.sprites[barIndexes[3]].getScaledHeight(1, 1) / 2 + DensityUtil.toPx(5) + 0;
                // Rows use 30 percent of the first entry sprite's scaled size, so every entry is
                // laid out at that size.
                Point selected = new Point(Math.round(view.sprites[enemyUnits[0].selectedIndex].getScaledWidth(1, 1) * 0.3f),
                        Math.round(view.sprites[enemyUnits[0].selectedIndex].getScaledHeight(1, 1) * 0.3f));

                int maxAllies = Math.min(allyCount, Math.max( 6- enemyCount, 3));
                int maxEnemies = 6- maxAllies;

                int jj = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].count == teamIndex && enemyUnits[i].locked) {
                        jj++;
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

                // The panel ends 10 dp above the player's dragon and the rows start 10 dp right of
                // the slot's point.
                int yPos = (view.sprites[dragonIds[0]].getY() - totalHeight) - DensityUtil.toPx(10);
                int xPos =(int)(view.slotPoints[teamIndex].x) + DensityUtil.toPx(10);
                rowWidth = selected.x;

                view.sprites[barIndexes[3]].setText(0, "Active:", Color.WHITE, 18, StartScreen.fontSemibold, 0.5f, 1.5f, 0.035f);
                // The title sits two row widths left of the rows, where the icon frames of the
                // rows are drawn.
                view.sprites[barIndexes[3]].setPosition(xPos - rowWidth * 2 - DensityUtil.toPx(5), yPos);
                view.sprites[barIndexes[3]].setDrawEnabled(true);

                int barLength = (int)(view.sprites[barIndexes[3]].getScaledHeight(1, 1) * 0.6);
                int height = DensityUtil.toPx(2);

                yPos += barLength + height;
                jj = 0;

                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].count == teamIndex && enemyUnits[i].locked) {
                        jj++;
                        if (jj == 1) yPos += DensityUtil.toPx(5);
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
                            // Durations over 100 show as ~; showSkillInfo calls the same values
                            // Forever.
                            if (Integer.valueOf(enemyUnits[i].startText) > 100) {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setText(0, "~", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            } else {
                                view.sprites[enemyUnits[i].selectedIndex]
                                        .setText(0, enemyUnits[i].startText, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
                            }

                            view.sprites[enemyUnits[i].selectedIndex].setPosition(xPos, yPos + selected.y / 2);
                            // Frame 1 of an entry is its icon, drawn two row widths left of the
                            // text, and frame 3 a half-size overlay on the icon's lower right
                            // quarter.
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

                // Frame 1 of the panel, the duration icon, goes 5 dp left of the rows at 60
                // percent size, and frame 0 is stretched to reach past it and cover totalHeight
                // before border frame 3 is laid around the panel.
                view.sprites[barIndexes[3]]
                        .setFrameSize(1, (int) (view.sprites[barIndexes[3]].getScaledWidth(1, 1) * 0.6), (int) (view.sprites[barIndexes[3]].getScaledHeight(1, 1) * 0.6));
                view.sprites[barIndexes[3]]
                        .setOffset(1, xPos - view.sprites[barIndexes[3]].getX() - DensityUtil.toPx(5), 0);
                view.sprites[barIndexes[3]]
                        .setFrameSize(0,
                                view.sprites[barIndexes[3]].offsetX[1] + view.sprites[barIndexes[3]].widths[1] + DensityUtil.toPx(5),
                                totalHeight);
                layoutSprite(barIndexes[3], 3);
            }
        }
         else if(mode.equals("full")) {
            // Full mode plays a click, lists every entry at 60 percent size, caps the height at
            // 200 dp and keeps the top no higher than the player's dragon head icon. actionCount
            // and actionCount2 record the top and bottom rows for the scroll clamps.
            if(allyCount + enemyCount > 0) {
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

                // Once the rows need more than 200 dp the panel stops growing; the rows past its
                // end stay hidden until the list is dragged.
                contentHeight = Math.min(contentHeight, DensityUtil.toPx(200));

                int yPos = view.sprites[dragonIds[0]].getY() - contentHeight - DensityUtil.toPx(10);
                yPos = Math.max(yPos, view.sprites[uiElementIds[9]].getY());
                int xPos;
                // Both branches start 10 dp right of the slot point; slots 0 to 3 move one row
                // width further right.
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
                            actionCount = enemyUnits[i].selectedIndex;
                        }
                        // With no second group the last locked row is the bottom one; otherwise
                        // the last unlocked row below sets actionCount2.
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
                                // With no first group the top row is the first unlocked one.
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
                // This reduces to the panel's top plus its height, and with half a row added it is
                // the window's bottom edge; rows outside bonusB to bonusC are hidden now and again
                // at each scroll step.
                bonusC = bonusB + (height - (bonusB - view.sprites[barIndexes[3]].getY()));

                bonusC += selected.y / 2;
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

	/**
	 * Builds every battle sprite, once: attacking is set only at the very end, so a later ok or
	 * accept answer does nothing here. ResponseHandler must first set skinIndices, skillTable,
	 * statTable and the view's health and mana, and onWindowFocusChanged must have made
	 * connection, statusMonitor and battleEffects. Inside, ids come first, then the sprites, then
	 * loadMonsters and loadSkills, which fill sprites made above, then layoutSlots, which needs
	 * arenaLeft and arenaRight.
	 */
	public void setupBattleScreen()
	{
		if(!attacking) //Only build the screen once
		{
			initSpriteIds(); //Set values for indexes
			view.setBaseFPS(40);
			// Battle events from the view go to battleHandler, the BattleEventHandler below.
			view.setHandler(battleHandler);
			SharedPreferences sortInfo = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
			// The background engine gets effectHandler, so its positions arrive at
			// BackgroundScrollHandler.
			backgroundScroller = new RaceEngine(this, effectHandler);
			backgroundScroller.start();
			backgroundScroller.initialize();
			monsterLevel = backgroundScroller.getViewTypes();
			pendingCount = backgroundScroller.getViewCount();
			// The turn timer comes from connection, so connection must be set before this method
			// runs. It is kept in seconds there and in milliseconds here.
			view.timeLeftMs = connection.battleTurnDelay * 1000;
			Log.v("TurnTumer=", String.valueOf(view.timeLeftMs));
			
			imageScaler = new BitmapScaler();
			decodeOptions = new BitmapFactory.Options(); //Create a new options object
			decodeOptions.inJustDecodeBounds = false; //When set to true, returns null
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565; //Less precision but saves memory
			decodeOptions.inDither = false;
			decodeOptions.inScaled = false; //Don't adjust values to fit the device
			decodeOptions.inMutable = false; //Can't alter pixel data
			
			findViewById(R.id.mainframe).setBackgroundResource(getResources().getIdentifier("battle_background", "drawable", StartScreen.packageName));
			
			view.addSprite(buttonBaseId, "button_close", 1, 0); //Create the close button
			view.resizeSprite(buttonBaseId, 60, 54); 
			// Close button at the top right with a 5 dp margin; screenDensityDpi / 160 is px per
			// dp, so 5 dp is 10 px at 320 dpi.
			view.sprites[buttonBaseId].setPosition(StartScreen.screenWidth - view.sprites[buttonBaseId].getWidth2() - Math.round(StartScreen.screenDensityDpi / 160f * 5), Math.round(StartScreen.screenDensityDpi / 160f * 5));
			view.sprites[buttonBaseId].setDrawEnabled(true); //Make the Sprite Visible
			
			int infoId = getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName);
			Bitmap infoBitmap = BitmapFactory.decodeResource(getResources(), infoId, decodeOptions);
			infoBitmap = imageScaler.scaleToSizeRecycling(infoBitmap, 54, 54, true);
			// Info button with frame 0 default and frame 1 pressed, frame 1 kept inactive; it sits
			// left of the close button with a 3 dp gap.
			view.addBitmapSprite(uiElementIds[17], infoBitmap, 2, 0); //Create the info button
			view.sprites[uiElementIds[17]].resetFrameSize(0);
			infoId = getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName);
			infoBitmap = BitmapFactory.decodeResource(getResources(), infoId, decodeOptions);
			infoBitmap = imageScaler.scaleToSizeRecycling(infoBitmap, 54, 54, true);
			view.sprites[uiElementIds[17]].setBitmap(1, infoBitmap);
			view.sprites[uiElementIds[17]].resetFrameSize(1);
			view.sprites[uiElementIds[17]].setActive(1, false);
			view.sprites[uiElementIds[17]].setPosition(StartScreen.screenWidth - view.sprites[buttonBaseId].getWidth2() - view.sprites[uiElementIds[17]].getWidth2() - Math.round(StartScreen.screenDensityDpi / 160f * 3), Math.round(StartScreen.screenDensityDpi / 160f * 5));
			view.sprites[uiElementIds[17]].setDrawEnabled(true);
			view.sprites[uiElementIds[17]].setDrawAll(true);
			
			// Pattern number from the stored settings, 1 when unset and capped at 4; extraIds[0]
			// above 0 later tells the animation handlers that the player's sprite has pattern
			// frames.
			extraIds[0] = Math.min(sortInfo.getInt("patterntype", 1), 4);
			
			//Add the player's skin pattern
			int patternNumber = extraIds[0];
			int battleId = getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_battle", "drawable", StartScreen.packageName);
			Bitmap battleImg = BitmapFactory.decodeResource(getResources(), battleId, decodeOptions);
			battleImg = imageScaler.scaleBitmapDp(battleImg, 2880, 86, true);
			// Each dragon sprite holds ten frames: 0 idle, 2 hurt, 4 projectile, 6 spell and 8
			// death, each followed at the next odd index by its pattern layer. Without a pattern
			// the odd frame gets a zero-size, inactive placeholder so every index keeps its
			// meaning.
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
			view.spriteList.setMode(dragonIds[0], 1); //Assign to step 1 of the sequencer
			view.sprites[dragonIds[0]].setDrawEnabled(true); //Make the Sprite Visible
			view.sprites[dragonIds[0]].resetFrames(0, 1);
			view.sprites[dragonIds[0]].resetFrames(2, 3);
			view.sprites[dragonIds[0]].resetFrames(4, 5);
			view.sprites[dragonIds[0]].resetFrames(6, 7);
			view.sprites[dragonIds[0]].resetFrames(8, 9);
			// The player stands at the left edge, its top a sixth of its height above the screen's
			// middle.
			view.sprites[dragonIds[0]].setPosition(0, StartScreen.screenHeight / 2 - view.sprites[dragonIds[0]].getHeight2() / 6);
			// Skin colour comes from four stored adjustments, each 1 when unset, applied to the
			// even frames; the pattern's own four go on the odd frames.
			grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sortInfo.getInt("skincolorbri", 1), sortInfo.getInt("skincolorcon", 1), sortInfo.getInt("skincolorsat", 1), sortInfo.getInt("skincolorhue", 1));
			view.sprites[dragonIds[0]].setFilterAt(0, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(2, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(4, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(6, grayFilter); //Apply to the main skin
			view.sprites[dragonIds[0]].setFilterAt(8, grayFilter); //Apply to the main skin
			if(patternNumber > 0)
			{
				grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sortInfo.getInt("patterncolorbri", 1), sortInfo.getInt("patterncolorcon", 1), sortInfo.getInt("patterncolorsat", 1), sortInfo.getInt("patterncolorhue", 1));
				view.sprites[dragonIds[0]].setFilterAt(1, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(3, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(5, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(7, grayFilter); //Apply to the pattern sprite
				view.sprites[dragonIds[0]].setFilterAt(9, grayFilter); //Apply to the pattern sprite
			}
			
			float scaleFactor = 1f; //No scaling
			// The tag's npc tier sets the opponent's size and starts the battle music; a tag with
			// none keeps size 1 and starts no music here.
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
			// The opponent uses the same images mirrored, and each one is scaled after mirroring.
			battleImg2 = imageScaler.mirror(battleImg2, true);
			battleImg2 = imageScaler.scaleBitmapDp(battleImg2, 2880, 86, true);
			view.addBitmapSprite(dragonIds[1], battleImg2, 10, 0); //Create the opponent's sprite
			view.sprites[dragonIds[1]].setFrameDelay(view.baseFps, 20);
			view.sprites[dragonIds[1]].setActive(0, true); //Turn it on
			view.sprites[dragonIds[1]].setFrameRange(0, 24);
			view.sprites[dragonIds[1]].resetFrameSize(0);	
			view.sprites[dragonIds[1]].setForward();
			// Recorded so the animation handlers know whether the opponent has pattern frames.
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
			
			// Frames and offsets are scaled together so the action frames stay aligned with the
			// idle ones.
			if(scaleFactor > 1f)
			{
				view.sprites[dragonIds[1]].scaleSizes(scaleFactor, scaleFactor);
				view.sprites[dragonIds[1]].scaleOffsets(scaleFactor, scaleFactor);
			}
			
			view.sprites[dragonIds[1]].setDrawAll(true);
			view.setSpriteDepth(dragonIds[1], 20);
			view.spriteList.setMode(dragonIds[1], 1); //Assign to step 1 of the sequencer
			view.sprites[dragonIds[1]].setDrawEnabled(true); //Make the Sprite Visible
			view.sprites[dragonIds[1]].resetFrames(0, 1);
			view.sprites[dragonIds[1]].resetFrames(2, 3);
			view.sprites[dragonIds[1]].resetFrames(4, 5);
			view.sprites[dragonIds[1]].resetFrames(6, 7);
			view.sprites[dragonIds[1]].resetFrames(8, 9);
			view.sprites[dragonIds[1]].setModeReverse();
			// Right-aligned, and raised by half its extra height so a larger opponent grows both
			// ways from the same line; for example scale 1.3 and a 100 px height lift it 15 px.
			view.sprites[dragonIds[1]].setPosition(StartScreen.screenWidth - view.sprites[dragonIds[1]].getWidth2(), StartScreen.screenHeight / 2 - view.sprites[dragonIds[0]].getHeight2() / 6 - Math.round((scaleFactor - 1f) * view.sprites[dragonIds[0]].getHeight2() / 2f));
			// Skin filter from row 1 of skinIndices, pattern filter from row 0.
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
			// Concede and cancel sit side by side just above the screen's middle, hidden until the
			// close button is tapped.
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
			// Skill bar: 94 percent of the screen width, 0.1447 of that as height, 10 dp above the
			// bottom. Many touch tests are measured against it; its right fifth is the attack
			// area.
			skillbarBitmap = imageScaler.scaleBitmapPx(skillbarBitmap, Math.round(StartScreen.screenWidth * 0.94f), Math.round(StartScreen.screenWidth * 0.94f * 0.1447f), true);
			view.addBitmapSprite(uiElementIds[3], skillbarBitmap, 1, 1); //Create the skillbar
			view.placeSprite(uiElementIds[3], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[3]].getWidth2() / 2, StartScreen.screenHeight - view.sprites[uiElementIds[3]].getHeight2() - DensityUtil.toPx(10));
			view.sprites[uiElementIds[3]].setDrawEnabled(true);
			
			view.addSprite(dragAreaIndex, "popup_background_black", 1, 0); //Create the drag area
			// Drag area of 80 percent of the bar, centred on it; a DOWN inside it and between
			// arenaLeft and arenaRight starts a row drag.
			view.sprites[dragAreaIndex].setAllSize(Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.80f), Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.80f));
			view.placeSprite(dragAreaIndex, view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() / 2 - view.sprites[dragAreaIndex].getWidth2() / 2, view.sprites[uiElementIds[3]].getY() + view.sprites[uiElementIds[3]].getHeight2() / 2 - view.sprites[dragAreaIndex].getHeight2() / 2);
			view.setSpriteAngle(dragAreaIndex, 165);
			view.sprites[dragAreaIndex].setDrawEnabled(true);
			int buttonId = getResources().getIdentifier("battle_skillbar_targetbutton", "drawable", StartScreen.packageName);
			Bitmap buttonBitmap = BitmapFactory.decodeResource(getResources(), buttonId, decodeOptions); //Set the image ID to it
			// Both target buttons take the bar's height with their aspect kept and sit at the
			// bar's right end; 15 asks for targets and 16 shows while they are being picked.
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
			// Turn timer placed 6.8 percent across and 25 percent down the bar; BattleEventHandler
			// rewrites its text with every message it handles.
			view.placeSprite(uiElementIds[4], view.sprites[uiElementIds[3]].getX() + Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.068f), view.sprites[uiElementIds[3]].getY() + Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.25f));
			view.setSpriteOffset(uiElementIds[4], Math.round(view.sprites[uiElementIds[3]].getScaledHeight(0, 1) * 0.4886f), Math.round(view.sprites[uiElementIds[3]].getScaledHeight(0, 1) * 0.4886f));
			view.setSpriteAngle(uiElementIds[4], 0);
			view.sprites[uiElementIds[4]].setDrawEnabled(true);
			view.addTextArea(uiElementIds[4], "15", -1, 48, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
			view.sprites[uiElementIds[4]].setCentered(0, true);
			
			//Create the victory/defeat/draw labels
			int labelId = getResources().getIdentifier("battle_victory", "drawable", StartScreen.packageName);
			Bitmap labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 200, 63, true);
			// Result label with frames 0 victory, 1 defeat and 2 draw, the indexes
			// BattleEventHandler passes to showVariant.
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
			// Done button; an UP on it while drawn locks input and shuts the activity down.
			view.addBitmapSprite(uiElementIds[6], labelBitmap, 1, 1);
			view.placeSprite(uiElementIds[6], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[6]].getWidth2() / 2, StartScreen.screenHeight / 2 - view.sprites[uiElementIds[6]].getHeight2() / 2 + DensityUtil.toPx(5));
			view.sprites[uiElementIds[6]].setDrawEnabled(false);
			
			labelId = getResources().getIdentifier("battle_expgained", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			labelBitmap = imageScaler.scaleBitmapDp(labelBitmap, 180, 63, true); 
			// Result banner frames: 0 experience gained, 1 experience lost, 2 level up and 3 skill
			// learned.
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
			
			view.placeSprite(uiElementIds[7], StartScreen.screenWidth / 2 - view.sprites[uiElementIds[7]].getWidth2() / 2, view.sprites[uiElementIds[5]].getY() + Math.round(view.sprites[uiElementIds[5]].getHeight2() * 0.7f));
			view.sprites[uiElementIds[7]].setDrawEnabled(false);
			
			labelId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
			labelBitmap = BitmapFactory.decodeResource(getResources(), labelId, decodeOptions);
			// Half-screen area starting at 25 percent of the height; it is never drawn, but an UP
			// inside it shows the next hint.
			view.addBitmapSprite(uiElementIds[8], labelBitmap, 1, 0);
			view.sprites[uiElementIds[8]].setAllSize(StartScreen.screenWidth, (int)(StartScreen.screenHeight * 0.50f));
			view.sprites[uiElementIds[8]].setPosition(0, (int)(StartScreen.screenHeight * 0.25f));
			view.sprites[uiElementIds[8]].setDrawEnabled(false);
			
			//Create the damage display sprites
			for(int k = 0; k < damageTextIds.length; ++k)
			{
				// Seventy damage text sprites, each with an icon frame and four empty text lines,
				// start hidden, fully transparent and suspended.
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
				view.sprites[damageTextIds[k]].suspended = true;
			}
			
			//Health bar frame: left end, middle, right end
			int healthBarLength = barMaxWidth;
			// Health bar frame: 6 dp ends and a middle of barMaxWidth less both ends, for example
			// 180 - 12 = 168 dp.
			int barId = getResources().getIdentifier("battle_healthbar_left", "drawable", StartScreen.packageName);
			Bitmap barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 6, 25, true);
			view.addBitmapSprite(barIndexes2[0], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[0], DensityUtil.toPx(10), DensityUtil.toPx(10));
			view.sprites[barIndexes2[0]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_healthbar", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, healthBarLength - DensityUtil.toDp(view.sprites[barIndexes2[0]].getWidth2() * 2), 25, true);
			view.addBitmapSprite(barIndexes2[1], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[1], view.sprites[barIndexes2[0]].getX() + view.sprites[barIndexes2[0]].getWidth2(), view.sprites[barIndexes2[0]].getY());
			view.sprites[barIndexes2[1]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_healthbar_right", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 6, 25, true);
			view.addBitmapSprite(barIndexes2[2], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[2], view.sprites[barIndexes2[1]].getX() + view.sprites[barIndexes2[1]].getWidth2(), view.sprites[barIndexes2[1]].getY());
			view.sprites[barIndexes2[2]].setDrawEnabled(true);
			
			int fillerLength = Math.round(healthBarLength * (view.hp / view.maxHp));
			// Filler pieces 3 to 5 draw the health itself; updateHpBar below resizes the middle
			// and moves the right end.
			barId = getResources().getIdentifier("battle_healthbar_filler_left", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 8, 25, true);
			view.addBitmapSprite(barIndexes2[3], barBitmap, 1, 0); //Add the player's health bar to the overlay
			view.placeSprite(barIndexes2[3], view.sprites[barIndexes2[0]].getX(), view.sprites[barIndexes2[0]].getY());
			view.sprites[barIndexes2[3]].setDrawEnabled(true);
			barId = getResources().getIdentifier("battle_healthbar_filler", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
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
			// Mana bar 2 dp below the health bar, built the same way from pieces 6 to 11.
			barId = getResources().getIdentifier("battle_manabar_left", "drawable", StartScreen.packageName);
			barBitmap = BitmapFactory.decodeResource(getResources(), barId, decodeOptions);
			barBitmap = imageScaler.scaleBitmapDp(barBitmap, 6, 19, true);
			view.addBitmapSprite(barIndexes2[6], barBitmap, 1, 0); //Add the player's mana bar to the overlay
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
			
			// Brightened copies: 12 and 13 of the health filler, 14 and 15 of the mana filler, all
			// hidden; 14 and 15 are the cost preview that applyDamage shows.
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
			// Number texts 16 and 17 are offset barMaxWidth dp from the bar starts and stay hidden
			// until a tap on either bar toggles both.
			view.placeSprite(barIndexes2[16], view.sprites[barIndexes2[0]].getX(), view.sprites[barIndexes2[0]].getY() + view.sprites[barIndexes2[0]].getHeight2() / 2);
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
			
			// Sizes both fillers from the hp and mp that ResponseHandler set before this method
			// ran.
			updateHpBar();
			updateMpBar();
		
			//Now to place some dragon head icons
			int miniDragonId = getResources().getIdentifier("battle_gui_dragonhead", "drawable", StartScreen.packageName);
			// Dragon head icons at both edges below the mana bar; the left one also limits how
			// high the full unit list can reach.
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
			view.sprites[uiElementIds[10]].setPosition(StartScreen.screenWidth - miniDragonImg.getWidth(), view.sprites[barIndexes2[6]].getY() + view.sprites[barIndexes2[6]].getHeight2() + DensityUtil.toPx(10));
			view.sprites[uiElementIds[10]].setDrawEnabled(true); //Turn it on
			
			view.midY = StartScreen.screenHeight / 2; //Save this axis for center
			
			int logId = getResources().getIdentifier("battle_log_frame_left", "drawable", StartScreen.packageName);
			Bitmap logImg = BitmapFactory.decodeResource(getResources(), logId, decodeOptions);
			logImg = imageScaler.scaleBitmapDp(logImg, 20, 377, true);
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
			// The log frame sits mostly above the screen: its bottom piece starts 0.6 of its own
			// height below the top edge, and opening moves the frame down by midY.
			view.sprites[uiElementIds[13]].setPosition(view.sprites[barIndexes2[2]].getX() + view.sprites[barIndexes2[2]].getWidth2() + DensityUtil.toPx(10), (view.sprites[uiElementIds[13]].offsetY[2] - (int)(view.sprites[uiElementIds[13]].getScaledHeight(2, 1) * 0.60f)) * -1);
			view.sprites[uiElementIds[13]].setDrawAll(true);
			view.sprites[uiElementIds[13]].setDrawEnabled(true);
			
			view.addSprite(uiElementIds[11], "popup_background_black", 2, 0); //Create the text area
			view.setSpriteOffset(uiElementIds[11], view.sprites[uiElementIds[13]].getScaledWidth(2, 1) - view.sprites[uiElementIds[13]].getScaledWidth(1, 1), view.sprites[uiElementIds[13]].getScaledHeight(1, 1) + view.sprites[uiElementIds[13]].getScaledHeight(2, 1) / 2);
			view.placeSprite(uiElementIds[11], view.sprites[uiElementIds[13]].getX() + view.sprites[uiElementIds[13]].getScaledWidth(1, 1) / 2, view.sprites[uiElementIds[13]].getY());
			view.sprites[uiElementIds[11]].setDrawAll(true);
			// Alpha 185 on the log's tap area; UP taps on it open and close the log.
			view.sprites[uiElementIds[11]].setAlphaAt(0, 185);
			view.sprites[uiElementIds[11]].setDrawEnabled(true);
			
			view.addSprite(uiElementIds[12], "popup_background_black", 2, 200); //Create the text area
			view.setSpriteOffset(uiElementIds[12], view.sprites[uiElementIds[11]].getWidth2(), 0);
			view.placeSprite(uiElementIds[12], view.sprites[uiElementIds[13]].getX() + view.sprites[uiElementIds[13]].getScaledWidth(1, 1) / 2, view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2]);
			view.sprites[uiElementIds[12]].setDrawAll(true);
			// Log text with a fully transparent background and every line hidden; the drag in the
			// touch listener shows lines as they enter the frame.
			view.sprites[uiElementIds[12]].setAlphaAt(0, 0);
			view.sprites[uiElementIds[12]].setDrawEnabled(true);
			view.spriteList.setOnScreen(uiElementIds[12], true);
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
			// Top piece frames: 1 the more-text marker, 2 expand and 3 contract; 2 and 3 swap as
			// the log opens and closes.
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
			view.sprites[uiElementIds[14]].setActive(3, false); //Start with contract hidden
			view.sprites[uiElementIds[14]].setPosition(view.sprites[uiElementIds[13]].getX(), 0);
			view.sprites[uiElementIds[14]].setOffsetDirect(1, view.sprites[uiElementIds[14]].getScaledWidth(0, 1) / 2 - view.sprites[uiElementIds[14]].getScaledWidth(1, 1) / 2, Math.round(view.sprites[uiElementIds[14]].getScaledHeight(0, 1) * 0.75f));
			view.sprites[uiElementIds[14]].setOffsetDirect(2, Math.round(view.sprites[uiElementIds[14]].getScaledWidth(0, 1) * 0.83f), Math.round(view.sprites[uiElementIds[14]].getScaledHeight(0, 1) * 0.45f));
			view.sprites[uiElementIds[14]].setOffsetDirect(3, Math.round(view.sprites[uiElementIds[14]].getScaledWidth(0, 1) * 0.83f), Math.round(view.sprites[uiElementIds[14]].getScaledHeight(0, 1) * 0.45f));
			view.sprites[uiElementIds[14]].setDrawAll(true); //Draw all the contents
			view.sprites[uiElementIds[14]].setDrawEnabled(true); //Turn it on
			
			//Combat log positions
			view.logTextOpenY = view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2];
			// The open positions are the closed ones plus midY, half the screen height.
			view.logTextClosedY = view.logTextOpenY - view.midY;
			view.logClosedY = view.sprites[uiElementIds[13]].getY();
			view.logOpenY = view.sprites[uiElementIds[13]].getY() + view.midY;
			
			int iconId = getResources().getIdentifier("skill_marker", "drawable", StartScreen.packageName);
			Bitmap selectedBitmap = BitmapFactory.decodeResource(getResources(), iconId, decodeOptions); //Set the image ID to it
			// Markers are 0.6645 of the bar height and icons 0.4886; moving a marker 18 percent of
			// an icon's width up and left centres it, since (0.6645 - 0.4886) / 2 is about 0.18 of
			// 0.4886.
			selectedBitmap = imageScaler.scaleBitmapPx(selectedBitmap, Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.664496f), Math.round(view.sprites[uiElementIds[3]].getHeight2() * 0.664496f), true);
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
			// All fifty icon sprites start with the same breath icon; loadMonsters loads each
			// skill's own image into its sprite.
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
				// Entry sprites: frame 0 a transparent background, 1 the icon, 2 the separator and
				// 3 the indicator; loadSkills replaces frames 1 to 3 for each entry.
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
			
			// setupTurnOrder first sets turn 1; loadMonsters needs the icon sprites, enemyViews is
			// cloned from its result, and loadSkills needs the entry sprites and imageScaler.
			setupTurnOrder();
			loadMonsters();
			enemyViews = (GameBoard[]) monsterViews.clone();
			loadSkills();
			
			// See setGrayscale: the pair leaves enabled icons with one filter and all others with
			// the other.
			setGrayscale(false);
			setGrayscale(true);
			selectedSkill = monsterViews[0]; //Select the first one
			currentAction = monsterViews[0]; //Select the first one
			
			// Skill info panel, filled and placed by showSkillInfo and showSkillInfoCompact.
			view.addSprite(barIndexes[0], "popup_background_black", 1, 20); //Create the full screen view
			view.placeSprite(barIndexes[0], 0, 0);
			view.resizeSprite(barIndexes[0], 165, 200); 
			view.setSpriteAngle(barIndexes[0], 165);
			view.sprites[barIndexes[0]].setDrawEnabled(false); //Turn it off for now
			
			int durationId = getResources().getIdentifier("valueicon_duration", "drawable", StartScreen.packageName); //Make a timer icon
			Bitmap durationBitmap = BitmapFactory.decodeResource(getResources(), durationId, decodeOptions); //Set the image ID to it
			durationBitmap = imageScaler.scaleBitmapPx(durationBitmap, DensityUtil.toPx(32), DensityUtil.toPx(32), true);
			// Unit list panel; its frame 1 is the duration icon that layoutUnitList places beside
			// the rows.
			view.addSprite(barIndexes[3], "popup_background_black", 2, 10);
			view.placeSprite(barIndexes[3], 0, 0);
			view.resizeSprite(barIndexes[3], 165, 200); 
			view.sprites[barIndexes[3]].setBitmap(1, durationBitmap); 
			view.sprites[barIndexes[3]].setDrawAll(true);
			view.sprites[barIndexes[3]].setAlphaAt(0, 165);
			view.sprites[barIndexes[3]].setDrawEnabled(false);

			
			// Five border frames of eight 20 dp pieces, ordered as layoutSprite expects.
			for(int k = 0; k < 5; ++k)
			{
				view.addSprite(frameSpriteIds[k][0], "silverframe_corner_left_upper", 1, 1);
				view.sprites[frameSpriteIds[k][0]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][0]].setDrawEnabled(false);
				
				view.addSprite(frameSpriteIds[k][1], "silverframe_horizontal", 1, 1);
				view.sprites[frameSpriteIds[k][1]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][1]].setDrawEnabled(false);
				
				view.addSprite(frameSpriteIds[k][2], "silverframe_corner_right_upper", 1, 1);
				view.sprites[frameSpriteIds[k][2]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][2]].setDrawEnabled(false);
				
				view.addSprite(frameSpriteIds[k][3], "silverframe_vertical_right", 1, 1);
				view.sprites[frameSpriteIds[k][3]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][3]].setDrawEnabled(false);
				
				//Lower right
				view.addSprite(frameSpriteIds[k][4], "silverframe_corner_right_lower", 1, 1);
				view.sprites[frameSpriteIds[k][4]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][4]].setDrawEnabled(false);
				
				view.addSprite(frameSpriteIds[k][5], "silverframe_horizontal_lower", 1, 1);
				view.sprites[frameSpriteIds[k][5]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][5]].setDrawEnabled(false);
				
				view.addSprite(frameSpriteIds[k][6], "silverframe_corner_left_lower", 1, 1);
				view.sprites[frameSpriteIds[k][6]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][6]].setDrawEnabled(false);
				
				view.addSprite(frameSpriteIds[k][7], "silverframe_vertical", 1, 1);
				view.sprites[frameSpriteIds[k][7]].setAllSizeDp(20, 20); 
				view.sprites[frameSpriteIds[k][7]].setDrawEnabled(false);
			}
			
			grayFilter = (ColorMatrixColorFilter)ColorFilters.createSaturationFilter(-200f);
			
			view.addSprite(barIndexes[8], "popup_background_black", 1, 5);
			view.placeSprite(barIndexes[8], 0, 0);
			view.resizeSprite(barIndexes[8], 120, 80); 
			view.setSpriteAngle(barIndexes[8], 210);
			view.sprites[barIndexes[8]].setDrawEnabled(false); //Turn it off for now
			// Message panel text; showMessage replaces it before each message.
			view.addTextArea(barIndexes[8], "Error!", 0xffb43004, 30, StartScreen.fontSemibold, 0.0f, 1.4f, 0.0f);
			
			// Loading sprite, hidden until showLoading, trigger 2 or the concede tap turns it on.
			view.addAnimatedSprite(activeSlot, "loading_icon_spritesheet", false, false, 1, 0, 960f, 64f, "DP", true);
			view.linkSprite(15, activeSlot);
			view.setSpriteDepth(activeSlot, 15);
			view.sprites[activeSlot].resetFrameSize(0);
			view.sprites[activeSlot].setPosition(StartScreen.screenWidth / 2 - view.sprites[activeSlot].getWidth2() / 2, StartScreen.screenHeight / 2 - view.sprites[activeSlot].getHeight2() / 2);
			view.sprites[activeSlot].setDrawEnabled(false); //Turn it off for now
			
			battleMode2 = numSkills;
			Log.v("Number of Skills:", String.valueOf(numSkills));
			
			for(int k = 0; k < numSkills; ++k)
			{
				// Icons are centred vertically on the bar; layoutSlots then gives icons 1 onward
				// their x, and icon 0 gets its own fixed x below.
				view.sprites[colorIndexes[k]].setPosition(Math.round(StartScreen.screenWidth * 0.15f), view.sprites[uiElementIds[3]].getY() + Math.round(view.sprites[uiElementIds[3]].getHeight2() / 2 - view.sprites[colorIndexes[k]].getHeight2() / 2));
			}
			
			setInputLocked(false);
			
			//Prepare the drag area based on the size of the skill panel
			arenaLeft = Math.round(view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() * 0.2862f);
			// For example a 1000 px bar at x 30 gives arenaLeft 316 and arenaRight 800 less 5 dp.
			arenaRight = view.sprites[uiElementIds[3]].getX() + Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.7700f) - DensityUtil.toPx(5);
			// Icon 0 sits 16.3 percent across the bar, left of the scroll window, and is always
			// drawn.
			view.sprites[colorIndexes[0]].setPosition(view.sprites[uiElementIds[3]].getX() + Math.round(view.sprites[uiElementIds[3]].getWidth2() * 0.1630f), view.sprites[colorIndexes[0]].getY());
			view.sprites[colorIndexes[0]].setDrawEnabled(true);
			layoutSlots();
				
			view.setGridSize(40, 20);
			view.effectRenderer.setCount(40);
			// Every emitter is made free for the attack patterns at once.
			for(int k = 0; k < view.effects.length; ++k)
			{
				view.effects[k].looping = true;
			}
			
			// First status check on the status monitor; NetworkHandler queues it again after
			// timeouts and errors.
			statusMonitor.resetRequest("Request");
			statusMonitor.prepareStatusCheck();
			statusMonitor.queueRequest();
			
			// Eight target points on one line at 60 percent of the dragons' height: 0 at the
			// player's dragon, 7 at the opponent's and 1 to 6 evenly between. For example x 100
			// and 800 give a step of 100 and points 200 to 700.
			view.slotPoints[0] = new PointF(view.sprites[dragonIds[0]].positionX + view.sprites[dragonIds[0]].getWidth2() / 2f, view.sprites[dragonIds[0]].positionY + (Math.round(view.sprites[dragonIds[0]].getHeight2() * 0.60f)));
			view.slotPoints[7] = new PointF(view.sprites[dragonIds[1]].positionX + view.sprites[dragonIds[0]].getWidth2() / 2f, view.sprites[dragonIds[0]].positionY + (Math.round(view.sprites[dragonIds[0]].getHeight2() * 0.60f)));
			float spanSpace = (float)Math.round((view.slotPoints[7].x - view.slotPoints[0].x) / 7f);

			view.slotPoints[1] = new PointF(view.slotPoints[0].x + spanSpace * 1f, view.slotPoints[0].y);
			view.slotPoints[2] = new PointF(view.slotPoints[0].x + spanSpace * 2f, view.slotPoints[0].y);
			view.slotPoints[3] = new PointF(view.slotPoints[0].x + spanSpace * 3f, view.slotPoints[0].y);
			view.slotPoints[4] = new PointF(view.slotPoints[0].x + spanSpace * 4f, view.slotPoints[0].y);
			view.slotPoints[5] = new PointF(view.slotPoints[0].x + spanSpace * 5f, view.slotPoints[0].y);
			view.slotPoints[6] = new PointF(view.slotPoints[0].x + spanSpace * 6f, view.slotPoints[0].y);
			// Only slots 0 and 7 take taps at first; the touch listener checks slotFlags before
			// opening a list or taking a target.
			for(int k = 0; k < view.slotFlags.length; ++k)
			{
				view.slotFlags[k] = false;
			}
			view.slotFlags[0] = true; //mark slots 0 and 7 as set
			view.slotFlags[7] = true;
			
			view.spriteList.setCount(300);
			view.spriteList.resetAll();
			view.redraw();
			// logCount is kept as a string: this adds 1 to it and logs the Turn 1 header under the
			// new number.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //this code is executed once the layout changes
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape change the flag; any other orientation leaves it as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }

    }

    /**
     * Plays the next buffered turn the way ResponseHandler plays the first turn of an answer:
     * shows the previous targets, steps view.turn, blocks requests, cuts that turn from
     * pendingTurns and hands its two dragon sections and continuous skills to the view. Each turn
     * chunk must contain _CONTINUOUSSKILLS: and two _DRAGONID: sections, or substring throws.
     */
    public void advanceTurn() {
        refreshStats();
        view.turn++;
        canRequest = false;
        // Take this turn's part of the log and split it into actions and continuous skills
        int transitionPoint = pendingTurns.contains("_TURN:"+view.turn) ? pendingTurns.indexOf("_TURN:"+view.turn) : pendingTurns.length();
        // With view.turn now 4, "_TURN:3..._TURN:4..." splits into the turn 3 chunk and the rest
        // starting at _TURN:4; with no marker the whole string is taken and pendingTurns becomes
        // empty.
        String currentAction_String = String.valueOf(pendingTurns.substring(0, transitionPoint));
        pendingTurns = String.valueOf(pendingTurns.substring(transitionPoint));
        int transitionPoint2a = currentAction_String.indexOf("_CONTINUOUSSKILLS:");
        String currentAction_String2 = String.valueOf(currentAction_String.substring(0, transitionPoint2a));
        String currentAction_String3 = String.valueOf(currentAction_String.substring(transitionPoint2a));
        // A chunk without _END gives input back only when no further turn is buffered.
        if (!currentAction_String2.contains("_END")) {
            connection.setPending(false);
            refreshSkillAvailability();
            if (!pendingTurns.contains("_TURN:")) {
                awaitingResponse = false;
                setGrayscale(true);
            }
        } else {
            awaitingResponse = true;
            connection.setPending(false);
        }
        // indexOf("_") from the start of "_DRAGONID:" finds that same underscore, so the first
        // section starts one past it. For "_DRAGONID:12_SKILL:5_DRAGONID:40_SKILL:7" the sections
        // are "DRAGONID:12_SKILL:5" and "_DRAGONID:40_SKILL:7"; the one containing this player's
        // dragon id becomes playerSkill.
        int transitionPoint2b = currentAction_String2.indexOf("_", currentAction_String2.indexOf("_DRAGONID:")) + 1;
        int transitionPoint2c = currentAction_String2.indexOf("_DRAGONID:", transitionPoint2b);
        String leftRightTextSplit1_1 = String.valueOf(currentAction_String2.substring(transitionPoint2b, transitionPoint2c));
        String leftRightTextSplit1_2 = String.valueOf(currentAction_String2.substring(transitionPoint2c));
        if (leftRightTextSplit1_1.contains("DRAGONID:"+dragonId)) {
            view.playerSkill = String.valueOf(leftRightTextSplit1_1);
            view.opponentSkill = String.valueOf(leftRightTextSplit1_2);
        } else {
            view.playerSkill = String.valueOf(leftRightTextSplit1_2);
            view.opponentSkill = String.valueOf(leftRightTextSplit1_1);
        }
        // When the last local request was not for the turn just played, its cost was never taken
        // locally, so the played skill's cost from skillTable index 15 is taken now; requestedTurn
        // 3 with view.turn 4 skips this.
        if (view.requestedTurn != view.turn-1) {
            String action = FieldParser.getFieldValueUnless(view.playerSkill, "_SKILL", 0, "_");
            // An empty skill id costs nothing.
            float frozenMp_atTurnStart = !String.valueOf(action).equals("") ? Float.valueOf(skillTable.get(action)[15]) : 0;
            view.playerMana = view.playerMana - frozenMp_atTurnStart;
            view.playerManaNext = view.playerManaNext - frozenMp_atTurnStart;
            updateMpBar();
            hideTargetArrows();
        }
        int transitionPoint2d = currentAction_String3.indexOf("_", currentAction_String3.indexOf("_DRAGONID:")) + 1;
        int transitionPoint2e = currentAction_String3.indexOf("_DRAGONID:", transitionPoint2d);
        String leftRightTextSplit2_1 = String.valueOf(currentAction_String3.substring(transitionPoint2d, transitionPoint2e));
        String leftRightTextSplit2_2 = String.valueOf(currentAction_String3.substring(transitionPoint2e));
        if (leftRightTextSplit2_1.contains("DRAGONID:"+dragonId)) {
            view.pendingPlayerSkills = String.valueOf(leftRightTextSplit2_1);
            view.pendingOpponentSkills = String.valueOf(leftRightTextSplit2_2);
        } else {
            view.pendingPlayerSkills = String.valueOf(leftRightTextSplit2_2);
            view.pendingOpponentSkills = String.valueOf(leftRightTextSplit2_1);
        }
        // Missing regen counts as 0; playerManaNext is mana plus regen, for example 30 + 5 = 35,
        // and refreshSkillAvailability checks costs against it.
        view.playerManaRegen = FieldParser.getFieldValue(view.playerSkill, "_MANAREG", 0);
        view.opponentManaRegen = FieldParser.getFieldValue(view.opponentSkill, "_MANAREG", 0);
        view.playerManaRegen = view.playerManaRegen.equals("") ? "0" : view.playerManaRegen;
        view.opponentManaRegen = view.opponentManaRegen.equals("") ? "0" :  view.opponentManaRegen;
        view.playerManaNext = view.playerMana + Float.valueOf(view.playerManaRegen);
        // The result words come from the player's section: _VICTORY gives player, _DEFEAT opponent
        // and neither a draw.
        if (currentAction_String2.contains("_END")) {
            battleOver = true;
            battleResult = view.playerSkill.contains("_VICTORY") ? "player" :
                    view.playerSkill.contains("_DEFEAT") ? "opponent" : "draw";
            resultType = view.playerSkill.contains("_LEVELUP") ? "levelup" :
                    view.playerSkill.contains("_VICTORY") ? "expgained" :
                            view.playerSkill.contains("_DEFEAT") ? "explost" : resultType;
            if (currentAction_String2.contains("_REWARD")) {
                view.playerLevelUps = FieldParser.getFieldValue(view.opponentSkill, "_REWARD", 0);
                if (view.opponentSkill.contains("_LEVELUP")) {
                    view.levelUpsSecond = FieldParser.getFieldValue(view.opponentSkill, "_LEVELUP", 0);
                }
                view.playerExpGain = FieldParser.getFieldValue(view.playerSkill, "_REWARD", 0);
                if (view.playerSkill.contains("_LEVELUP")) {
                    view.opponentLevelUps = FieldParser.getFieldValue(view.playerSkill, "_LEVELUP", 0);
                }
            }
        }
        // A concede chunk is not played back.
        if (!currentAction_String2.contains("_CONCEDE")) {
            view.playTurn();
        }
    }

    /**
     * Stops everything and finishes: halts the threads, waits for them, drops queued messages,
     * disconnects, releases, clears state and ends the activity. The back button and the done
     * button call it.
     */
    protected void shutdown() {
        //Clean up here, then destroy and finish.
        StartScreen.soundManager.fadeVolume("music", 5.0f, 0f, false);
        animating = false;
        if (connection != null) {
            connection.halt();
        }
        if (statusMonitor != null) {
            statusMonitor.halt();
        }
        if (backgroundScroller != null) {
            backgroundScroller.stopAnimations();
            backgroundScroller.pause();
        }
        if (view != null) {
            view.pause();
            view.stopThread();
        }
        if (battleEffects != null) {
            battleEffects.pause();
        }
        // All waits together take at most about one second
        int safetyTimer = 1000;
        // The five waits run in order from one shared budget, so a slow status monitor leaves less
        // time for the threads after it.
        if (statusMonitor != null) {
            while (statusMonitor.running && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (connection != null) {
            while (connection.running && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (view != null) {
            while (view.threadAlive && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (battleEffects != null) {
            while (battleEffects.running && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        if (backgroundScroller != null) {
            while (backgroundScroller.busy && safetyTimer > 0) {
                SystemClock.sleep(10);
                safetyTimer -= 10;
            }
        }
        // removeMessages(1) drops only queued messages whose what value is 1.
        primaryHandler.removeMessages(1);
        animHandler.removeMessages(1);
        triggerHandler.removeMessages(1);
        effectHandler.removeMessages(1);
        battleHandler.removeMessages(1);
        if (connection != null) {
            connection.disconnect();
        }
        if (statusMonitor != null) {
            statusMonitor.disconnect();
        }
        if (backgroundScroller != null) {
            backgroundScroller.release();
        }
        if (battleEffects != null) {
            battleEffects.reset();
        }
        if (view != null) {
            view.release();
        }
        resetBattle();
        finish();
    }

    public void refreshSkillAvailability() {
        // A skill is usable once its required turn has come and its manacost is affordable
        for (int i = 0; i < monsterViews.length; i++) {
            // For example helpText 3 at turn 2 disables a skill, and summaryText 20 with
            // playerManaNext 25 allows it once turn 3 is reached. Both strings must parse as
            // numbers.
            if (Integer.valueOf(monsterViews[i].helpText) <= view.turn && Float.valueOf(monsterViews[i].summaryText) <= view.playerManaNext) {
                monsterViews[i].setEnabled(true);
            } else {
                monsterViews[i].setEnabled(false);
            }
        }
    }

    /**
     * Fills and places the skill info panel for playerPanel, comparing it with currentState to
     * colour the main value and the duration. The panel's width and the font sizes depend on the
     * description's length and on how many stat lines the skill has.
     */
    public void showSkillInfo() {
        selectedSkillName = playerPanel.getBannerText();
        float averageValueOfDraftSkill = Float.valueOf(playerPanel.endText);
        float averageValueOfOldSkill = Float.valueOf(currentState.endText);
        // The main value shows as a range around endText spread by the fraction promptText; for
        // example 40 and 0.25 give 30-50.
        int normalMinRange = Math.round(averageValueOfDraftSkill - Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        int normalMaxRange = Math.round(averageValueOfDraftSkill + Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        int soloMutableVariations[] = new int[]{Integer.valueOf(playerPanel.startText), Integer.valueOf(currentState.startText)};
        float characterDataSubValues[] = new float[]{averageValueOfDraftSkill / averageValueOfOldSkill, Float.valueOf(playerPanel.startText) / Float.valueOf(currentState.startText)};
        // Each colour comes from comparing this skill with currentState: a ratio above 1.3,
        // higher, a ratio below 0.7, lower, or equal, tested in that order; equal values give
        // 0xffffffff.
        int fontColors[] = new int[]{
                characterDataSubValues[0] > 1.3F ? 0xFFE5CA36 :
                        averageValueOfDraftSkill > averageValueOfOldSkill ? 0xFF76E973 :
                                characterDataSubValues[0] < .7F ? 0xFFDD1919 :
                                        averageValueOfDraftSkill < averageValueOfOldSkill ? 0xFFC254FB : 0xffffffff,
                characterDataSubValues[1] > 1.3F ? 0xFFE5CA36 :
                        soloMutableVariations[0] > soloMutableVariations[1] ? 0xFF76E973 :
                                characterDataSubValues[1] < .7F ? 0xFFDD1919 :
                                        soloMutableVariations[0] < soloMutableVariations[1] ? 0xFFC254FB : 0xffffffff,
        };
        // The panel grows with the length of the description
        float normalFontScale = Math.min(Math.max((playerPanel.infoText.length()+200)/270f, 1f), 2f);
        // For example a 250 character description gives (250 + 200) / 270 = 1.67 and size 20; up
        // to 124 characters the scale is at most 1.2 and the size 24, and up to 205 characters 22.
        int effortFontSize = normalFontScale > 1.8 ||
                                     normalFontScale > 1.5 ? 20 :
                                     normalFontScale > 1.2 ? 22 : 24;
        // numOfArgsPlayer counts the panel's lines besides banner and description: element, the
        // main value when it is not zero, one per filled cell row, the required turn and the
        // duration.
        int numOfArgsPlayer = ((averageValueOfDraftSkill > 0 ||
                                       averageValueOfDraftSkill < 0) ? 1 : 0) + 1;
        for (int i = 0; i < playerPanel.cells.length && !String.valueOf(playerPanel.cells[i][0]).equals(""); i++) {
            numOfArgsPlayer++;
        }
        numOfArgsPlayer += (Integer.valueOf(playerPanel.helpText) > 0 ? 1 : 0);
        numOfArgsPlayer += (Integer.valueOf(playerPanel.startText) > 1 ? 1 : 0);
        // Fewer lines damp the width growth: with 3 lines a scale of 1.67 becomes 1 + 0.6 * 0.67 =
        // 1.4, so the panel is 231 wide instead of 165.
        normalFontScale = numOfArgsPlayer == 3 ? Math.max(1f+.6f*(normalFontScale-1f), 1f) :
                          numOfArgsPlayer == 2 ? Math.max(1f+.5f*(normalFontScale-1f), 1f) :
                                  numOfArgsPlayer < 2 ? Math.max(1f+.4f*(normalFontScale-1f), 1f) : normalFontScale;
        view.resizeSprite(barIndexes[0],
                Math.round(165*normalFontScale),
                200);
        int normalFontSize = numOfArgsPlayer == 4 ? 22 : numOfArgsPlayer == 5 || numOfArgsPlayer > 5 ? 20 : 24;
        // Keep the description at least two sizes below the other lines
        if (effortFontSize + 2 > normalFontSize) {
            if (normalFontSize + 2 <= 24) {
                normalFontSize = effortFontSize + 2;
            } else {
                effortFontSize = normalFontSize - 2;
            }
        }
        // Text slots: 0 banner, 1 element, 2 description, 3 main value, 4 onward one per cell row,
        // 15 required turn, 16 duration and 17 mana cost.
        view.sprites[barIndexes[0]].clearText();
        view.sprites[barIndexes[0]].setText(0, playerPanel.getBannerText(), 0xFFF7E5A6, 30, StartScreen.fontSemibold, 0.4f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(1, "Element: "+playerPanel.topText, 0xffffffff, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(2, playerPanel.infoText, 0xffffffff, effortFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        if (averageValueOfDraftSkill > 0 || averageValueOfDraftSkill < 0) {
            view.sprites[barIndexes[0]].setText(3, formatStat(normalMinRange, normalMaxRange, playerPanel.noteText), fontColors[0], normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        // Rows stop at the first cell row whose name is empty.
        int loopSize = 0;
        for (int i = 0; i < playerPanel.cells.length && !String.valueOf(playerPanel.cells[i][0]).equals(""); i++) {
            String extraSuffix = "";
            if (!String.valueOf(playerPanel.cells[i][1]).equals("")) {
                float averageValueOfDraftStat = Float.valueOf(playerPanel.cells[i][1]);
                normalMinRange = Math.round(averageValueOfDraftStat - Float.valueOf(playerPanel.cells[i][4]) * averageValueOfDraftStat);
                normalMaxRange = Math.round(averageValueOfDraftStat + Float.valueOf(playerPanel.cells[i][4]) * averageValueOfDraftStat);
            }
            extraSuffix = playerPanel.cells[i][3].contains("percent") ? "%" : extraSuffix;
            view.sprites[barIndexes[0]].setText(loopSize + 4, playerPanel.cells[i][0]+": "+formatRange(normalMinRange, normalMaxRange, playerPanel.cells[i][3])+extraSuffix, 0xffffffff, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
            loopSize++;
        }
        // The required turn shows in 0xFFBB3030 instead of 0xffffffff while view.turn is below it;
        // the mana cost line does the same while playerMana is below the cost.
        if (Integer.valueOf(playerPanel.helpText) > 0) {
            view.sprites[barIndexes[0]].setText(Integer.valueOf(playerPanel.helpText) > view.turn ? 15 : 15, Integer.valueOf(playerPanel.helpText) > view.turn ? "Required turn: "+playerPanel.helpText :
                            "Required turn: "+playerPanel.helpText, Integer.valueOf(playerPanel.helpText) <= view.turn ? 0xffffffff : 0xFFBB3030, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        if (Integer.valueOf(playerPanel.startText) > 1) {
            // Durations above 100 read Forever.
            view.sprites[barIndexes[0]].setText(16, Integer.valueOf(playerPanel.startText) > 100 ? "Duration: Forever" :
                    "Duration: "+playerPanel.startText, Integer.valueOf(playerPanel.startText) > 100 ? 0xffffffff : fontColors[1], normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        view.sprites[barIndexes[0]].setText(17, Float.valueOf(playerPanel.summaryText) <= view.playerMana ? "Manacost: "+Math.round(Float.valueOf(playerPanel.summaryText)) :
                        "Manacost: "+Math.round(Float.valueOf(playerPanel.summaryText)), Float.valueOf(playerPanel.summaryText) <= view.playerMana ? 0xffffffff : 0xFFBB3030, normalFontSize, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].resetHeight();
        view.sprites[barIndexes[0]].setDrawEnabled(true);
        // The panel goes at arenaLeft with its bottom 10 dp above the tapped icon, and border
        // frame 0 is laid around it.
        view.placeSprite(
                barIndexes[0],
                arenaLeft,
                view.sprites[playerPanel.selectedIndex].getY() - Math.round(view.sprites[barIndexes[0]].getHeight2() + DensityUtil.toPx(10)));
        layoutSprite(barIndexes[0], 0);
    }

    /**
     * Same panel for a unit-list entry: fixed size 24, no comparison colours, no cell rows and no
     * mana line, text slots 0 to 5 only.
     */
    public void showSkillInfoCompact() {
        float averageValueOfDraftSkill = Float.valueOf(playerPanel.endText);
        int normalMinRange = Math.round(averageValueOfDraftSkill - Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        int normalMaxRange = Math.round(averageValueOfDraftSkill + Float.valueOf(playerPanel.promptText) * averageValueOfDraftSkill);
        view.sprites[barIndexes[0]].clearText();
        view.sprites[barIndexes[0]].setText(0, playerPanel.getBannerText(), 0xFFF7E5A6, 30, StartScreen.fontSemibold, 0.4f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(1, "Element: "+playerPanel.topText, 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(2, playerPanel.infoText, 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        view.sprites[barIndexes[0]].setText(3, formatStat(normalMinRange, normalMaxRange, playerPanel.noteText), 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        if (Integer.valueOf(playerPanel.helpText) > 0) {
            view.sprites[barIndexes[0]].setText(Integer.valueOf(playerPanel.helpText) > view.turn ? 4 : 4, Integer.valueOf(playerPanel.helpText) > view.turn ? "Required turn: "+playerPanel.helpText :
                    "Required turn: "+playerPanel.helpText, Integer.valueOf(playerPanel.helpText) <= view.turn ? 0xffffffff : 0xFFBB3030, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        if (Integer.valueOf(playerPanel.startText) > 1) {
            view.sprites[barIndexes[0]].setText(5, Integer.valueOf(playerPanel.startText) > 100 ? "Duration: Forever" :
                    "Duration: "+playerPanel.startText, 0xffffffff, 24, StartScreen.fontSemibold, 1f, 1.4f, .035f);
        }
        view.sprites[barIndexes[0]].resetHeight();
        view.sprites[barIndexes[0]].setDrawEnabled(true);
        // The panel goes to the right of the reference sprite for the first four slots, else to its left
        view.placeSprite(
                barIndexes[0],
                playerPanel.columnIndex < 4 ? view.sprites[barIndexes[3]].getX() + view.sprites[barIndexes[3]].getWidth2() + DensityUtil.toPx(20)
                        : view.sprites[barIndexes[3]].getX() - view.sprites[barIndexes[0]].getWidth2() - DensityUtil.toPx(20),
                view.sprites[uiElementIds[9]].getY()
        );
        layoutSprite(barIndexes[0], 0);
    }

    /**
     * Lays the visible icons from 1 onward out from arenaLeft with 8 dp gaps, keeping the view's
     * spriteList x in step, and draws only those between two icon widths left of arenaLeft and one
     * width right of arenaRight. For example 60 px icons from 316 at 1 px per dp go to 316, 384
     * and 452; hidden skills take no space. The active marker then moves onto currentAction's
     * icon.
     */
    public void layoutSlots() {
        int innerOffset = arenaLeft;
        for (int i = 1; i < battleMode2; i++) {
            if (monsterViews[i].getVisible()) {
                view.sprites[colorIndexes[i]].setPosition(innerOffset, view.sprites[colorIndexes[i]].getY());
                view.spriteList.setX(colorIndexes[i], (float) innerOffset);
                innerOffset += view.sprites[colorIndexes[i]].getWidth2() + DensityUtil.toPx(8);
            }
            if (monsterViews[i].getVisible() &&
                view.sprites[colorIndexes[i]].getX() > arenaLeft - view.sprites[colorIndexes[i]].getWidth2() * 2 &&
                view.sprites[colorIndexes[i]].getX() < arenaRight + view.sprites[colorIndexes[i]].getWidth2()) {
                view.sprites[colorIndexes[i]].setDrawEnabled(true);
            } else {
                view.sprites[colorIndexes[i]].setDrawEnabled(false);
            }
        }
        view.sprites[activePlayerIndex].setPosition(
                view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * .18f),
                view.sprites[currentAction.selectedIndex].getY() - Math.round(view.sprites[currentAction.selectedIndex].getHeight2() * .18f)
                );
        view.spriteList.setX(activePlayerIndex, (float) (view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * .18f)));
    }

    /**
     * Joins the picks into the targets argument of a turn request. For example targets
     * dragon_enemy and summon1_self with effect E7 give
     * "_TARGETS:dragon_enemy:summon1_self:_EFFECTS:E7:", and no picks give "_TARGETS:_EFFECTS:".
     */
    public String buildTargetsString() {
        String empty = "";
        empty += "_TARGETS:";
        // String.valueOf turns a null entry into "null", which is not empty; clearTextBuffers
        // replaces the nulls before this runs.
        for (int i = 0; i < chosenTargets.length && !String.valueOf(chosenTargets[i]).equals(""); i++) {
            empty += chosenTargets[i]+":";
        }
        empty += "_EFFECTS:";
        for (int i = 0; i < chosenEffects.length && !String.valueOf(chosenEffects[i]).equals(""); i++) {
            empty += chosenEffects[i]+":";
        }
        return empty;
    }

    /**
     * The back key does nothing; leaving goes through the back button or the done button, which
     * both call shutdown.
     */
    @Override public void onBackPressed() {}

	/**
	 * Sets up the layout, fonts, loading spinner, stored ids and touch listeners; no thread starts
	 * here, that waits for the first window focus.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On a restore in landscape the app's shared state is built first; isLandscape is static,
		// so it carries over from the previous instance.
		if(savedInstanceState != null && isLandscape){
    		AppInitializer.initialize(this,true);
    	}
		setContentView(R.layout.activity_battle);
		
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		view = (BattleCustomView) findViewById(R.id.BattleCustomView);
		// 310 sprites cover the highest id, 307, that initSpriteIds hands out.
		view.setMaxSprites(310);
		((TextView)findViewById(R.id.battle_title)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.battle_state)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.battle_opponent)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.battle_tips)).setTypeface(StartScreen.fontSemibold);
		
		// The spinner turns once a second around its centre, forever, until a response clears it.
		loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    loadingAnimation.setDuration(1000);
	    loadingAnimation.setRepeatCount(Animation.INFINITE);
	    findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
			
		SharedPreferences settings = getSharedPreferences("StoredInfo", 0);
    	
    	// dragonId picks the player's section out of every turn string.
    	dragonId = settings.getInt("dragonid", 0);
    	currentTurn = settings.getInt("level", 1);
    	clearTextBuffers(); 
		// getExtras() must not be null; String.valueOf makes a missing mode "null", which matches
		// no mode in onWindowFocusChanged.
		battleMode = String.valueOf(this.getIntent().getExtras().getString("mode"));
		
    	// getInt gives 0 when BattlePoints is missing.
    	searchTier = this.getIntent().getExtras().getInt("BattlePoints");
    	
    	// A new listener for each view; they share all state through the activity's fields.
    	findViewById(R.id.battle_layout).setOnTouchListener(new BattleTouchListener());
    	findViewById(R.id.battle_button_back).setOnTouchListener(new BattleTouchListener());
    	findViewById(R.id.battle_button_challenge).setOnTouchListener(new BattleTouchListener());
    	findViewById(R.id.battle_button_tryagain).setOnTouchListener(new BattleTouchListener());
    	findViewById(R.id.battle_button_widensearch).setOnTouchListener(new BattleTouchListener());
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
		// The settings item is taken without any action; every other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// soundPlayer exists only after the first window focus.
		if (soundPlayer != null) soundPlayer.pool.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// animating false makes the touch listener ignore input and keeps onWindowFocusChanged
		// from starting anything. The threads are halted, waited for up to 500 ms in total,
		// suspended or stopped, and the two connections get another 500 ms. The handlers also call
		// this before AppRestarter.restartApp.
		animating = false;
		StartScreen.soundManager.fadeVolume("music",1.5f,0f,false);
		int delay = 500;
		
		if(connection != null)connection.halt();
		if(statusMonitor != null)statusMonitor.halt();
		if(battleEffects != null)battleEffects.pause();
		if(backgroundScroller != null)backgroundScroller.pause();
		if(view != null)view.pause();

		//Wait up to 500 ms in total for the threads to end
		if(connection != null){
			while(connection.running && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(statusMonitor != null){
			while(statusMonitor.running && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(view != null){
			while(view.running && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(battleEffects != null){
			while(battleEffects.running && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(backgroundScroller != null){
			while(backgroundScroller.busy && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(connection != null)connection.suspend();
		if(statusMonitor != null)statusMonitor.suspend();
		// The scheduler is shut down here and restarted by onResume.
		if(battleEffects != null)battleEffects.shutdown();
		if(backgroundScroller != null)backgroundScroller.stop();
		if(view != null)view.resumeDrawing2();
		// The view is cleared only while it is visible.
		if(view != null && view.getVisibility() == View.VISIBLE)view.clear();

		delay = 500;
		if(connection != null){
			while(connection.running && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(statusMonitor != null){
			while(statusMonitor.running && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v("onResume","Called!");
		super.onResume();

		if(battleEffects != null)battleEffects.restart();
		if(connection != null)connection.resume();
		if(statusMonitor != null)statusMonitor.resume();
		if(backgroundScroller != null)backgroundScroller.resume();
		if(view != null)view.resume();
		
		if(battleEffects != null)battleEffects.clearTrigger(20);
		if(view != null && view.sprites[activeSlot] != null)view.sprites[activeSlot].setDrawEnabled(false);
		
		inputLocked = false;
		challengeAccepted = false;
		ready = false;
		
		animating = true;
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
    	// No battle state is saved; a recreated activity starts over from the intent's mode.
    	super.onSaveInstanceState(savedInstanceState);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// Runs the start-up once: animating comes from onResume and busy is set at the end, so
		// later focus changes skip it. Creates the sound player, both connections with their
		// handlers and the trigger scheduler, then shows the pre-battle screen for the intent's
		// mode.
		if(animating && !busy){
		      
		    	soundPlayer = new SoundPlayer(this,10);
		    	soundPlayer.load();
		    	soundPlayer.start();

        		// connection answers go to ResponseHandler and statusMonitor answers to
        		// NetworkHandler.
        		connection = new ServerConnection(this,primaryHandler);
        		connection.start();
        		
        		statusMonitor = new ServerConnection(this,animHandler);
        		statusMonitor.start();
        		
        		battleEffects = new ActivityScheduler(this,triggerHandler);
        		battleEffects.start();
        		
        		SharedPreferences settings = getSharedPreferences("StoredInfo", 0);
    			
        		// More than 1 unspent stat point shows a tip on the pre-battle screen.
        		if(settings.getFloat("statpoints", 0) > 1)
        		{
        			findViewById(R.id.battle_tips).setVisibility(View.VISIBLE);
        			((TextView)findViewById(R.id.battle_tips)).setText("Make sure to spend your statpoints before battles!");
        		}
        		
        		findViewById(R.id.BattleCustomView).setVisibility(View.INVISIBLE);
            	
        		//Only the modes that load data send a request to the server
        		findViewById(R.id.battle_button_tryagain).setVisibility(View.GONE);
            	// CHALLENGE only shows the name form and sends nothing yet; ARENA and the three
            	// load modes queue a maturity query with an arena search or a battle download. Any
            	// other mode queues nothing.
            	if(String.valueOf(battleMode).equals("CHALLENGE")){
            		findViewById(R.id.loadingicon).clearAnimation();
            		findViewById(R.id.loadingicon).setVisibility(View.GONE);
    				((TextView)findViewById(R.id.battle_title)).setText("Challenge");
    				((TextView)findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
            		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
            		findViewById(R.id.battle_opponent).setVisibility(View.VISIBLE);
            		findViewById(R.id.battle_insertedopponent).setVisibility(View.VISIBLE);
            		findViewById(R.id.battle_button_challenge).setVisibility(View.VISIBLE);
            		findViewById(R.id.battle_button_tryagain).setVisibility(View.VISIBLE);
            		findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
            	}
            	else if(String.valueOf(battleMode).equals("ARENA")){
            		findViewById(R.id.loadingicon).setVisibility(View.GONE);
            		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
            		findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
            		
            		connection.resetRequest("Request");
        			connection.addMaturityQuery();
        			// Arena search with the current widen level, searchTier and damageMultiplier.
        			connection.addArena(healMultiplier,searchTier,damageMultiplier, "");
        			connection.queueRequest();
            	}
            	else if(String.valueOf(battleMode).equals("LOADBATTLE")){
    				((TextView)findViewById(R.id.battle_title)).setText("Battle");
    				((TextView)findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
            		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
            		((TextView)findViewById(R.id.battle_state)).setText("Loading...");
            		findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
            		
            		connection.resetRequest("Request");
        			connection.addMaturityQuery();
        			connection.downloadBattle();
        			connection.queueRequest();
            	}
            	else if(String.valueOf(battleMode).equals("LOADBATTLECHALLENGE")){
    				((TextView)findViewById(R.id.battle_title)).setText("Friendly Challenge");
    				((TextView)findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
            		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
            		((TextView)findViewById(R.id.battle_state)).setText("Loading Battle...");
            		findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
            		
            		connection.resetRequest("Request");
        			connection.addMaturityQuery();
        			connection.downloadBattle();
        			connection.queueRequest();
            	}else if(String.valueOf(battleMode).equals("LOADNPCBATTLE")){
            		((TextView)findViewById(R.id.battle_title)).setText("World boss encounter");
    				((TextView)findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
	    			((TextView)findViewById(R.id.battle_state)).setText("Loading Battle...");
		    		findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
		    		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
		    		
		    		connection.resetRequest("Request");
        			connection.addMaturityQuery();
        			connection.downloadBattle();
        			connection.queueRequest();
		    	}
			
        		if(connection != null)connection.resume();
				if(statusMonitor != null)statusMonitor.resume();
				
				// Both connections are flagged after their requests were queued and they were
				// resumed.
				connection.flagRequest();
				statusMonitor.flagRequest();
        		busy = true;
		}
	}

    /**
     * One listener handles the battle canvas and the pre-battle buttons. DOWN decides what was hit
     * and opens panels, MOVE scrolls the skill row, the log or a unit list, and UP completes taps:
     * picking skills and targets, sending a turn, the log, concede and the buttons. Per-gesture
     * flags set on DOWN are cleared at the end of UP.
     */
    public class BattleTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event){
            // All input is swallowed until the start-up has run and while the activity is paused.
            // A tap is a gesture under 150 ms that moves less than 5 to 12 dp, depending on the
            // target.
            if(busy && animating) {
                if(event.getAction() == MotionEvent.ACTION_DOWN && !inputLocked){
                    inputLocked = true;
                    finished = true;
                    barHit = false;
                    float downX1 = event.getRawX();
                    float downY1 = event.getRawY();
                    downX = downX1;
                    downY = downY1;
                    lastX = downX1;
                    lastY = downY1;
                    // currentTimeMillis cut to int wraps, but subtracting two such values still
                    // gives the right small difference, so the 150 ms tap test holds.
                    scoreA = (int) System.currentTimeMillis();

                    if(attacking){

                        if(finished){
                            // A DOWN in the drag area within the scroll window arms row dragging;
                            // otherwise a DOWN on the visible info panel is remembered in barHit.
                            if(view.sprites[dragAreaIndex].containsPoint(Math.round(downX1), Math.round(downY1))
                                    && downX1 > arenaLeft && downX1 < arenaRight) arenaDragEnabled = true;
                            else if(view.sprites[barIndexes[0]].containsPoint(Math.round(downX1), Math.round(downY1))
                                    && view.sprites[barIndexes[0]].isDrawing()) barHit = true;
                        }

                        // stays 1 unless a unit was picked, in which case the selection is kept
                        int bodyCase = 1;

                        // Icons after the first count only when this DOWN also armed dragging.
                        // Tapping the skill whose name enemyDragon holds closes the panel; any
                        // other shows its info and sets isAnimating so UP can select it, and
                        // bodyCase 0 keeps the panel open.
                        if(finished)
                            for (int i = 0; i < battleMode2; i++){
                                if (view.sprites[colorIndexes[i]].isDrawing() && view.sprites[colorIndexes[i]].containsPoint(Math.round(downX1), Math.round(downY1))) {
                                    if (i > 0 && !arenaDragEnabled) break;
                                    finished = false;
                                    playerPanel = monsterViews[i];
                                    currentState = enemyViews[i];
                                    if (enemyDragon.equals(playerPanel.getBannerText())) {
                                        clearSelection();
                                        break;
                                    }
                                    else {
                                        battleEffects.clearTrigger(0);
                                        showSkillInfo();
                                        isAnimating = true;
                                        bodyCase = 0;
                                        break;
                                    }

                                }
                            }

                        // A DOWN on the log's tap area allows the log text to be dragged.
                        if(finished && view.sprites[uiElementIds[11]].containsPoint((int)downX1, (int)downY1)) escaping = true;

                        if(finished) {

                            // isWon marks a DOWN on the visible unit list; only then can a row be
                            // hit, which shows its compact info and sets isFinished for the UP.
                            if(view.sprites[barIndexes[3]].isDrawing() && view.sprites[barIndexes[3]].containsPoint(Math.round(downX1), Math.round(downY1))) isWon = true;

                            boolean unitHit = false;
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (view.sprites[enemyUnits[i].selectedIndex].isDrawing() && view.sprites[enemyUnits[i].selectedIndex].hitsFrame(0, Math.round(downX1), Math.round(downY1), true) && isWon) {
                                    finished = false;
                                    playerPanel = enemyUnits[i];
                                    unitHit = true;
                                    break;
                                }
                            }

                            if (unitHit) {
                                battleEffects.clearTrigger(0);
                                showSkillInfoCompact();
                                isFinished = true;
                                bodyCase = 0;
                            }

                            // Away from the list, a DOWN within 50 dp of an enabled slot point
                            // replaces the unit list with the simple preview for that slot.
                            if (!isWon) for (int i = 0; i < view.slotPoints.length; i++)
                                if (Math.abs(downX1 - view.slotPoints[i].x) < DensityUtil.toPx(50) && Math.abs(downY1 - view.slotPoints[i].y) < DensityUtil.toPx(50) && view.slotFlags[i]) {
                                    hideMenu();
                                    layoutUnitList("simple", i);
                                    lastTappedIndex = i;
                                    finished = false;
                                    break;
                                }
                        }
                        // Any DOWN that did not open a skill or unit panel closes the info panel.
                        if(bodyCase != 0) clearSelection();
                    }

                    // Button press images change only while the touch is inside the pressed view;
                    // the empty branch ignores a point outside it.
                    if(event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
                    }
                    else switch (v.getId()) {
                        case R.id.battle_button_back:
                            if(String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")){
                                ImageView imageView = (ImageView)findViewById(R.id.battle_button_back);
                                imageView.setImageResource(R.drawable.back_pressed);
                            }
                            break;
                        case R.id.battle_button_tryagain:
                            if(String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")){
                                ImageView imageView = (ImageView)findViewById(R.id.battle_button_tryagain);
                                imageView.setImageResource(R.drawable.button_retry_pressed);
                            }
                            break;
                        case R.id.battle_button_widensearch:
                            if(String.valueOf(battleMode).equals("ARENA")){
                                ImageView imageView = (ImageView)findViewById(R.id.battle_button_widensearch);
                                imageView.setImageResource(R.drawable.button_expand_pressed);
                            }
                            break;
                        case R.id.battle_button_challenge:
                            if(String.valueOf(battleMode).equals("CHALLENGE")){
                            ImageView imageView = (ImageView)findViewById(R.id.battle_button_challenge);
                            imageView.setImageResource(R.drawable.button_challenge_pressed);}
                            break;
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE && !ready){
                    if(attacking) {
                        if(arenaDragEnabled){

                            // change is the finger's x movement since the last free move of the
                            // row.
                            int change = Math.round(event.getRawX() - lastX);

                            int left_unit = 1;

                            // left_unit and right_unit are the first and last visible icons after
                            // icon 0; both stay 1 when none is visible.
                            for(int i = 1; i < battleMode2; i++) if(monsterViews[i].getVisible()){left_unit = i; break;}

                            int boundaryL = arenaLeft, boundaryR = arenaRight;

                            int right_unit = 1;

                            for(int i = battleMode2-1; i >= 1 ; i--) if(monsterViews[i].getVisible()){right_unit = i; break;}

                            // Dragging right past arenaLeft snaps the row so its first visible
                            // icon sits at arenaLeft.
                            if((view.sprites[colorIndexes[left_unit]].getX() + change > boundaryL && change >= 0)){

                                int position = boundaryL;

                                for(int i = 1; i < battleMode2; i++) if(monsterViews[i].getVisible()){

                                    view.sprites[colorIndexes[i]].setPosition(position, view.sprites[colorIndexes[i]].getY());
                                    view.spriteList.setX(colorIndexes[i], position);

                                    position += view.sprites[colorIndexes[i]].getWidth2() + DensityUtil.toPx(8);

                                }

                            }

                            else if((view.sprites[colorIndexes[right_unit]].getX() + view.sprites[colorIndexes[right_unit]].getWidth2() + change < boundaryR && change < 0)){

                                int position;

                                // Dragging left past arenaRight lays the row out backwards from
                                // its current right end, capped at 100 px from the screen edge, so
                                // the row stops there.
                                if(view.sprites[colorIndexes[right_unit]].getX() + view.sprites[colorIndexes[right_unit]].getWidth2() < StartScreen.screenWidth - 100) position = view.sprites[colorIndexes[right_unit]].getX() + view.sprites[colorIndexes[right_unit]].getWidth2() + DensityUtil.toPx(8);
                                else position = StartScreen.screenWidth - 100;

                                for(int i = battleMode2-1; i >= 1; i--) if(monsterViews[i].getVisible()){

                                    position -= view.sprites[colorIndexes[i]].getWidth2() + DensityUtil.toPx(8);

                                    view.sprites[colorIndexes[i]].setPosition(position, view.sprites[colorIndexes[i]].getY());
                                    view.spriteList.setX(colorIndexes[i], position);

                                }

                            }
                            else {
                                // Otherwise every visible icon moves by change. lastX and lastY
                                // advance only here, so after a snap the next change is measured
                                // from the last free move.
                                for (int i = 1; i < battleMode2; i++) {
                                    if (monsterViews[i].getVisible()) {
                                        view.sprites[colorIndexes[i]].setPosition(view.sprites[colorIndexes[i]].getX() + change, view.sprites[colorIndexes[i]].getY());
                                        view.spriteList.setX(colorIndexes[i], view.spriteList.getPositionX(colorIndexes[i]) + change);
                                    }
                                }

                                lastY = event.getRawY();
                                lastX = event.getRawX();

                            }

                            view.sprites[activePlayerIndex].setPosition(view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * 0.18f), view.sprites[currentAction.selectedIndex].getY() - Math.round(view.sprites[currentAction.selectedIndex].getHeight2()*0.18f));
                            view.spriteList.setX(activePlayerIndex, view.sprites[currentAction.selectedIndex].getX() - Math.round(view.sprites[currentAction.selectedIndex].getWidth2() * 0.18f));

                            for (int i = 0; i < battleMode2; i++) {

                                // Same drawing window as layoutSlots, applied after each step, and
                                // the marker follows the same rule below.
                                if (monsterViews[i].getVisible() && view.sprites[colorIndexes[i]].getX() > boundaryL - view.sprites[colorIndexes[i]].getWidth2()*2 && view.sprites[colorIndexes[i]].getX() < boundaryR + view.sprites[colorIndexes[i]].getWidth2()) {
                                    view.sprites[colorIndexes[i]].setDrawEnabled(true);
                                } else {
                                    view.sprites[colorIndexes[i]].setDrawEnabled(false);
                                }

                            }

                            if (view.sprites[activePlayerIndex].getX() > boundaryL - view.sprites[activePlayerIndex].getWidth2()*2 && view.sprites[activePlayerIndex].getX() + 0 < boundaryR + view.sprites[activePlayerIndex].getWidth2()) {
                                view.sprites[activePlayerIndex].setDrawEnabled(true);
                            } else {
                                view.sprites[activePlayerIndex].setDrawEnabled(false);
                            }

                        }

                        // Log text drags only once the log frame's move has finished and while the
                        // log is open.
                        if (escaping && view.spriteList.isDone(uiElementIds[13])) {
                            if(conceded) {
                                int upperlimit1 = view.sprites[uiElementIds[12]].getY();
                                int maxBoundary1 = view.sprites[uiElementIds[12]].getY() + view.sprites[uiElementIds[12]].textOffsetY;

                                int change = Math.round(event.getRawY() - lastY);

                                int lowerlimit1 = view.sprites[uiElementIds[14]].getY() + view.sprites[uiElementIds[14]].getHeight2();
                                int minBoundary1 = view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2] - DensityUtil.toPx(10);

                                // The text may not move down past the top piece, nor up so far
                                // that its end passes 10 dp above the bottom piece; the more-text
                                // marker on that side hides at each limit.
                                if (upperlimit1 + change >= lowerlimit1 && change > 0) {
                                    change = lowerlimit1 + (upperlimit1 * -1);
                                    view.sprites[uiElementIds[14]].setActive(1, false);
                                } else if (maxBoundary1 + change <= minBoundary1 && change < 0) {
                                    change = minBoundary1 + (maxBoundary1 * -1);
                                    if(upperlimit1 + change > lowerlimit1) change = 0;
                                    view.sprites[uiElementIds[13]].setActive(3, false);
                                }

                                view.sprites[uiElementIds[12]].setPosition(view.sprites[uiElementIds[12]].getX(), view.sprites[uiElementIds[12]].getY() + change);
                                // Each line moves with the drag; lines inside the frame show, and
                                // a line that leaves shows the more-text marker on the side it
                                // left by.
                                for (int row = 0; row < view.sprites[uiElementIds[12]].textLines.length; row++)
                                    for (int col = 0; col < view.sprites[uiElementIds[12]].textLines[0].length; col++) {
                                        if (view.sprites[uiElementIds[12]].textLines[row][col] != "\u2003") {
                                            view.sprites[uiElementIds[12]].textPoints[row][col].y += change;
                                            if (view.sprites[uiElementIds[12]].textPoints[row][col].y >= 0 && view.sprites[uiElementIds[12]].textPoints[row][col].y <= view.sprites[uiElementIds[13]].getY() + view.sprites[uiElementIds[13]].offsetY[2] + view.sprites[uiElementIds[13]].getScaledHeight(2, 1) / 2) {
                                                view.sprites[uiElementIds[12]].lineVisible[row][col] = true;
                                            } else if (view.sprites[uiElementIds[12]].lineVisible[row][col] && change > 0) {
                                                view.sprites[uiElementIds[12]].lineVisible[row][col] = false;
                                                view.sprites[uiElementIds[13]].setActive(3, true);
                                            } else if (view.sprites[uiElementIds[12]].lineVisible[row][col]) {
                                                view.sprites[uiElementIds[12]].lineVisible[row][col] = false;
                                                view.sprites[uiElementIds[14]].setActive(1, true);
                                            }
                                        }
                                    }

                                // The open and closed text positions move too, so opening and
                                // closing keep the scroll.
                                view.logTextClosedY += change;
                                view.logTextOpenY += change;
                                lastY = event.getRawY();
                                lastX = event.getRawX();
                            }
                        }
                        if (isWon) {
                            int change = Math.round(event.getRawY() - lastY);

                            // The first row may not move below bonusB nor the last row's bottom
                            // above bonusC; a list shorter than its window does not move up.
                            if(view.sprites[actionCount].getY() + change > bonusB && change > 0) change = bonusB - view.sprites[actionCount].getY();
                            else if(view.sprites[actionCount2].getY()+ view.sprites[actionCount2].getHeight2() + change < bonusC && change < 0) {
                                change = bonusC - (view.sprites[actionCount2].getY()+ view.sprites[actionCount2].getHeight2());
                                if(view.sprites[actionCount].getY() + change > bonusB) change = 0;
                            }

                            for(int i = 0; i < enemyUnits.length; i++){

                                if(enemyUnits[i].count == lastTappedIndex){
                                    view.sprites[enemyUnits[i].selectedIndex].setPosition(view.sprites[enemyUnits[i].selectedIndex].getX(), view.sprites[enemyUnits[i].selectedIndex].getY() + change);
                                    if(view.sprites[enemyUnits[i].selectedIndex].getY() >= bonusB && view.sprites[enemyUnits[i].selectedIndex].getY() + view.sprites[enemyUnits[i].selectedIndex].getHeight2() <= bonusC) view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(true);
                                    else view.sprites[enemyUnits[i].selectedIndex].setDrawEnabled(false);
                                }
                            }

                            lastY = event.getRawY();
                            lastX = event.getRawX();
                        }
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP && !challengeAccepted){

                    scoreB = (int) System.currentTimeMillis();

                    float downX1 = event.getRawX();
                    float downY1 = event.getRawY();

                    if(attacking){
                        if (isAnimating) {
                            // A quick tap on a skill selects it: a disabled skill only closes the
                            // panel; an enabled one resets target picking, becomes currentAction,
                            // gets its marker and shows its mana cost. A skill whose detailText
                            // asks to choose shows the target button; any other becomes
                            // selectedSkill at once. The info panel closes 5 seconds later either
                            // way.
                            if ((scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(5) && Math.abs(downY1 - downY) < DensityUtil.toPx(5))) {
                                if(!playerPanel.getEnabled()) clearSelection();
                                else {
                                    clearTextBuffers();
                                    animating2 = false;
                                    dirty = false;
                                    view.sprites[uiElementIds[15]].setDrawEnabled(false);
                                    view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                    currentAction = playerPanel;
                                    soundPlayer.play(soundPlayer.selectSound, 0.7f);
                                    // The first skill's icon gets the second marker and every
                                    // other icon the first; the one not used is hidden.
                                    if (playerPanel.selectedIndex == fireBreathIndex) {
                                        view.sprites[labelBaseId].setPosition(view.sprites[playerPanel.selectedIndex].getX() - Math.round(view.sprites[playerPanel.selectedIndex].getWidth2() * 0.18f), view.sprites[playerPanel.selectedIndex].getY() - Math.round(view.sprites[playerPanel.selectedIndex].getHeight2() * 0.18f));
                                        view.sprites[labelBaseId].setDrawEnabled(true);
                                        view.sprites[activePlayerIndex].setDrawEnabled(false);
                                    } else {
                                        view.sprites[activePlayerIndex].setPosition(view.sprites[playerPanel.selectedIndex].getX() - Math.round(view.sprites[playerPanel.selectedIndex].getWidth2() * 0.18f), view.sprites[playerPanel.selectedIndex].getY() - Math.round(view.sprites[playerPanel.selectedIndex].getHeight2() * 0.18f));
                                        view.sprites[activePlayerIndex].setDrawEnabled(true);
                                        view.sprites[labelBaseId].setDrawEnabled(false);
                                    }
                                    applyDamage(Float.valueOf(playerPanel.summaryText));
                                    if(currentAction.detailText.contains("choose")) view.sprites[uiElementIds[15]].setDrawEnabled(true);
                                    else selectedSkill = currentAction;
                                    battleEffects.setTrigger(0, 5.0f);
                                }
                            } else {
                                battleEffects.setTrigger(0, 5.0f);
                            }
                        }

                        if (!isWon) {

                            // stays 1 unless a slot opened the full unit list
                            int bodyCase = 1;
                            if (scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(5) && Math.abs(downY1 - downY) < DensityUtil.toPx(5))
                            for (int i = 0; i < view.slotPoints.length; i++)
                                if ((Math.abs(downX1 - view.slotPoints[i].x) < DensityUtil.toPx(50) && Math.abs(downY1 - view.slotPoints[i].y) < DensityUtil.toPx(50) && view.slotFlags[i])) {
                                    if(animating2){
                                        // A slot tap is taken as a target when it fits the kind
                                        // asked for: dragon 0 or 7, hostile 4 to 7, friendly 0 to
                                        // 3, barrier 1 or 6, summon 2 to 5, any every slot.
                                        if(String.valueOf(infoTexts[currentPage]).equals("dragon") && (i == 0 || i == 7)
                                                || String.valueOf(infoTexts[currentPage]).equals("hostile") && i > 3
                                                || String.valueOf(infoTexts[currentPage]).equals("friendly") && i < 4
                                                || String.valueOf(infoTexts[currentPage]).equals("barrier") && (i == 1 || i == 6)
                                                || String.valueOf(infoTexts[currentPage]).equals("summon") && i > 1 && i < 6
                                                || String.valueOf(infoTexts[currentPage]).equals("any")
                                                ){
                                            soundPlayer.play(soundPlayer.selectSound, 0.7f);
                                            int index = 0;
                                            animating2 = false;
                                            while(!String.valueOf(chosenTargets[index]).equals("")) index++;
                                            chosenTargets[index] = targetName(String.valueOf(i));
                                            view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                            currentPage++;
                                            if(String.valueOf(infoTexts[currentPage]).equals("")){
                                                showMessage("All targets selected!", StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                                view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                                selectedSkill = currentAction;
                                            }
                                            else{
                                                if(String.valueOf(infoTexts[currentPage]).equals("effect")) dirty = true;
                                                else animating2 = true;
                                                showMessage("Select a "+infoTexts[currentPage], StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                            }
                                        }
                                        else {
                                            // A slot of the wrong kind only shows the prompt again
                                            // in another colour.
                                            showMessage("Select a "+infoTexts[currentPage]+" target", StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.rgb(180, 48, 4));
                                        }
                                    }
                                    else {
                                        // With no target pending, a quick slot tap opens the full
                                        // unit list for that slot.
                                        layoutUnitList("full", i);
                                        bodyCase = 0;
                                        isConcedeShown = true;
                                    }
                                    finished = false;
                                    break;
                                }
                            // Any other UP that did not open the full list closes the unit list.
                            if (bodyCase != 0) hideMenu();
                        }
                        else if (isFinished) {
                            battleEffects.setTrigger(0, 5.0f);
                            // A quick unit tap while an effect is asked for stores the unit's code
                            // as the next effect and moves on like a slot pick.
                            if ((scoreB - scoreA < 150 && dirty)) {
                                soundPlayer.play(soundPlayer.selectSound, 0.7f);
                                dirty = false;
                                int index = 0;
                                while(!String.valueOf(chosenEffects[index]).equals("")) index++;
                                chosenEffects[index] = playerPanel.code;
                                currentPage++;
                                if(!String.valueOf(infoTexts[currentPage]).equals("")){
                                    if(String.valueOf(infoTexts[currentPage]).equals("effect")) dirty = true;
                                    else animating2 = true;
                                    showMessage("Select a "+infoTexts[currentPage], StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                }
                                else {
                                    showMessage("All targets selected!", StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
                                    view.sprites[uiElementIds[16]].setDrawEnabled(false);
                                    selectedSkill = currentAction;
                                }
                            }
                        }

                        // A tap on the log's tap area opens or closes the log, moving frame, text
                        // and tap area to the stored open or closed positions and swapping the
                        // expand and contract marks.
                        if (view.sprites[uiElementIds[11]].containsPoint((int)downX1, (int)downY1) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(conceded){
                                conceded = false;
                                view.spriteList.startFollow(view.sprites[uiElementIds[11]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[11]], (float) view.logClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[12]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[12]], (float) view.logTextClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[13]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[13]], (float) view.logClosedY, 100);
                                view.sprites[uiElementIds[14]].setActive(2, true);
                                view.sprites[uiElementIds[14]].setActive(3, false);
                                view.sprites[uiElementIds[14]].setActive(1, true);
                            } else {
                                conceded = true;
                                view.spriteList.startFollow(view.sprites[uiElementIds[11]], 0, 1, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[11]], (float) view.logOpenY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[12]], 0, 1, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[12]], (float) view.logTextOpenY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[13]], 0, 1, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[13]], (float) view.logOpenY, 100);
                                view.sprites[uiElementIds[14]].setActive(2, false);
                                view.sprites[uiElementIds[14]].setActive(3, true);
                            }

                        }
                        // A tap on the middle of either bar toggles both number texts together.
                        if ((view.sprites[barIndexes2[1]].containsPoint((int) event.getRawX(), (int) event.getRawY())
                                || view.sprites[barIndexes2[7]].containsPoint((int) event.getRawX(), (int) event.getRawY()))
                                && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                            if(!view.sprites[barIndexes2[16]].isDrawing()){
                                view.sprites[barIndexes2[16]].setDrawEnabled(true);
                                view.sprites[barIndexes2[17]].setDrawEnabled(true);
                            }
                            else {
                                view.sprites[barIndexes2[16]].setDrawEnabled(false);
                                view.sprites[barIndexes2[17]].setDrawEnabled(false);
                            }
                        }
                        else if ( (!battleOver && view.sprites[buttonBaseId].containsPoint((int) event.getRawX(), (int) event.getRawY())) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                            // The close button closes the log when open and shows concede and
                            // cancel; while the battle is over it is ignored.
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);

                            if(conceded){
                                conceded = false;
                                view.spriteList.startFollow(view.sprites[uiElementIds[11]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[11]], (float) view.logClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[12]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[12]], (float) view.logTextClosedY, 100);
                                view.spriteList.startFollow(view.sprites[uiElementIds[13]], 0, 2, 100);
                                view.spriteList.startWithPace(view.sprites[uiElementIds[13]], (float) view.logClosedY, 100);
                                view.sprites[uiElementIds[14]].setActive(2, true);
                                view.sprites[uiElementIds[14]].setActive(3, false);
                                view.sprites[uiElementIds[14]].setActive(1, true);
                            }
                            view.sprites[uiElementIds[1]].setDrawEnabled(true);
                            view.sprites[uiElementIds[2]].setDrawEnabled(true);

                        } else if (!battleOver && view.sprites[uiElementIds[17]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(10) && Math.abs(downY1 - downY) < DensityUtil.toPx(10)) {

                            // The info button opens the battle modes help page in a browser.
                            soundPlayer.play(soundPlayer.linkSound, 0.7f);

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game-site.example/modes/#battle"));
                            startActivity(browserIntent);

                        } else if (view.sprites[uiElementIds[1]].isDrawing()) {

                            // Concede: input locks, the skill filter changes, the close button
                            // darkens, the markers hide and the loading sprite shows;
                            // statusRetryPending makes the next status monitor answer send the
                            // concede update.
                            if (!battleOver && view.sprites[uiElementIds[1]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {
                                setInputLocked(true);
                                setGrayscale(false);
                                grayFilter = (ColorMatrixColorFilter) ColorFilters.createBrightnessFilter(-255f);
                                view.sprites[buttonBaseId].setFilterAt(0, grayFilter);
                                view.sprites[activePlayerIndex].setDrawEnabled(false);
                                view.sprites[labelBaseId].setDrawEnabled(false);
                                view.sprites[activeSlot].setDrawEnabled(true);
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);
                                statusRetryPending = true;

                                view.sprites[uiElementIds[1]].setDrawEnabled(false);
                                view.sprites[uiElementIds[2]].setDrawEnabled(false);

                            } else if (view.sprites[uiElementIds[2]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                                soundPlayer.play(soundPlayer.clickSound, 0.7f);

                                view.sprites[uiElementIds[1]].setDrawEnabled(false);
                                view.sprites[uiElementIds[2]].setDrawEnabled(false);

                            }
                        } else if (!awaitingResponse && view.sprites[uiElementIds[3]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && downX1 >= Math.round(view.sprites[uiElementIds[3]].getX() + view.sprites[uiElementIds[3]].getWidth2() * 0.8f) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {

                            // With no target button drawn, a tap on the bar's right fifth sends
                            // the turn: the cost is paid locally, requestedTurn and
                            // requestedSkillId let ResponseHandler correct it later, and trigger 2
                            // shows the loading sprite when no answer comes within requestDelay.
                            // The remaining whole seconds go with the request.
                            if (!view.sprites[uiElementIds[15]].isDrawing() && !view.sprites[uiElementIds[16]].isDrawing()) {

                                if(canRequest) {

                                    if(!requestSent){
                                        soundPlayer.play(soundPlayer.attackSound, 0.7f);
                                        awaitingResponse = true;
                                        animating2 = false;
                                        dirty = false;

                                        setGrayscale(false);
                                        view.sprites[activePlayerIndex].setDrawEnabled(false);
                                        view.sprites[labelBaseId].setDrawEnabled(false);
                                        view.playerMana -= Float.valueOf(selectedSkill.summaryText);
                                        view.playerManaNext -= Float.valueOf(selectedSkill.summaryText);
                                        updateMpBar();
                                        hideTargetArrows();
                                        view.requestedTurn = view.turn;
                                        view.requestedSkillId = String.valueOf(selectedSkill.code);

                                        connection.resetRequest("Request");
                                        connection.requestTurn(view.turn, selectedSkill.code, buildTargetsString(), view.timeLeftMs/1000, turnFlags);
                                        connection.queueRequest();
                                        battleEffects.setTrigger(2, StartScreen.requestDelay);

                                        requestSent = true;
                                    }

                                }
                                else showWaitNotice();

                            }

                            else {

                                // With a target button drawn, the same tap starts target picking:
                                // infoTexts fills from detailText's _choose entries, each repeated
                                // by its count, and the first kind is prompted.
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);

                                view.sprites[uiElementIds[15]].setDrawEnabled(false);
                                view.sprites[uiElementIds[16]].setDrawEnabled(true);

                                clearTextBuffers();

                                int index = 0;
                                String bufferstring = String.valueOf(currentAction.detailText);

                                Log.v("Target for skill:", currentAction.detailText);
                                // each "<count>_choose<kind>" entry asks for that many targets of that kind
                                while (bufferstring.contains("_choose")) {
                                    // Each entry gives a count and a kind; for example count 2 and
                                    // kind hostile fill two entries with hostile.
                                    int amount_choose = Integer.valueOf(FieldParser.getFieldValue(bufferstring, "_choose", 0));
                                    String target_choose = String.valueOf(FieldParser.getFieldValue(bufferstring, "_choose", 1));
                                    for (int n = 0; n < amount_choose; n++) {
                                        infoTexts[index] = target_choose;
                                        index++;
                                    }
                                    // The next entry is searched from index 1 so the current one
                                    // is skipped; with none left the loop ends.
                                    if(bufferstring.substring(1).contains("_choose")) bufferstring = bufferstring.substring(bufferstring.indexOf("_choose", 1));
                                    else bufferstring = "";
                                }
                                if(String.valueOf(infoTexts[currentPage]).equals("effect")) dirty = true;
                                else animating2 = true;
                                showMessage("Select a "+infoTexts[currentPage], StartScreen.screenWidth/2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);

                            }

                        } else if (view.sprites[uiElementIds[6]].isDrawing()) {

                            if (view.sprites[uiElementIds[6]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)) {
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);
                                setInputLocked(true);
                                shutdown();
                            }

                        } else if (canAct && view.sprites[uiElementIds[8]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && (!hintOneShown || !hintThreeShown || !hintTwoShown) && scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12) && !(view.sprites[uiElementIds[11]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && (scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12))) && !(barHit && view.sprites[barIndexes[0]].containsPoint((int) event.getRawX(), (int) event.getRawY()) && (scoreB - scoreA < 150 && Math.abs(downX1 - downX) < DensityUtil.toPx(12) && Math.abs(downY1 - downY) < DensityUtil.toPx(12)))){
                            // Hints come in order, one per tap on the hint area, only while canAct
                            // and not for taps on the log area or on the info panel hit at DOWN.
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(!hintOneShown) showHintOne();
                            else if (!hintTwoShown) showHintTwo();
                            else if (!hintThreeShown)
                                showHintThree();
                        }
                    }

                    // Releases restore the pre-battle button images in the two modes that use
                    // them.
                    if(String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")){
                        ((ImageView)findViewById(R.id.battle_button_tryagain)).setImageResource(R.drawable.button_retry);
                        ((ImageView)findViewById(R.id.battle_button_challenge)).setImageResource(R.drawable.button_challenge);
                        ((ImageView)findViewById(R.id.battle_button_widensearch)).setImageResource(R.drawable.button_expand);
                        ((ImageView)findViewById(R.id.battle_button_back)).setImageResource(R.drawable.back_default);
                    }

                    if(event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight())
                    switch (v.getId()) {
                        case R.id.battle_button_back:
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            // The back button ends the activity from the pre-battle screen.
                            shutdown();
                            break;
                        case R.id.battle_button_challenge:
                            if(String.valueOf(battleMode).equals("CHALLENGE")){
                                findViewById(R.id.battle_error).setVisibility(View.GONE);

                                lastSkill = ((TextView)findViewById(R.id.battle_insertedopponent)).getText().toString();

                                // The name must be 3 to 14 letters or digits: a_b fails the
                                // character test and ab the length test.
                                if (lastSkill.matches(".*[^a-zA-Z0-9].*")) {
                                    findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.battle_error)).setText("Username must consist of only a-z and 0-9 characters");
                                } else if(String.valueOf(lastSkill).length() < 3 || String.valueOf(lastSkill).length() > 14) {
                                    findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.battle_error)).setText("Username must be between 3-14 characters");
                                }
                                else {

                                    // A valid name only hides the keyboard, and only while no
                                    // request is pending.
                                    if (!connection.pendingRequest) {
                                        InputMethodManager imm = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(findViewById(R.id.battle_insertedopponent).getWindowToken(), 0);
                                    }
                                }
                            }
                            break;
                        case R.id.battle_button_tryagain:
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(String.valueOf(battleMode).equals("ARENA")){
                                // Retry searches again at the same widen level with
                                // damageMultiplier reset; input locks until setupBattleScreen or
                                // onResume unlocks it.
                                damageMultiplier = 1;
                                findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
                                findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
                                findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
                                findViewById(R.id.battle_error).setVisibility(View.GONE);
                                ((TextView)findViewById(R.id.battle_state)).setText("Searching for worthy opponent...");
                                connection.resetRequest("Request");
                                connection.addArena(healMultiplier, searchTier, damageMultiplier, "");
                                connection.queueRequest();

                                setInputLocked(true);

                            }
                            else if(String.valueOf(battleMode).equals("CHALLENGE")){
                            }
                            break;
                        case R.id.battle_button_widensearch:
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            if(String.valueOf(battleMode).equals("ARENA")){
                                damageMultiplier = 1;
                                findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
                                findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
                                findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
                                findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
                                // Widen raises healMultiplier by one before searching again.
                                healMultiplier++;
                                ((TextView)findViewById(R.id.battle_state)).setText("Searching for opponent...");
                                connection.resetRequest("Request");
                                connection.addArena(healMultiplier, searchTier, damageMultiplier, "");
                                connection.queueRequest();

                                setInputLocked(true);
                            }
                            break;
                    }

                    // The per-gesture flags end with the UP.
                    isAnimating = false;
                    isFinished = false;
                    arenaDragEnabled = false;
                    isWon = false;
                    escaping = false;
                    inputLocked = false;
                }
            }
            else return true;
            return true;
        }
    }

    // Handles battle events: health/mana updates, turn finalization, animations and the turn timer.
    private static class BattleEventHandler extends Handler {
        /**
         * Handles the view's battle events; each message carries a trigger string, a float
         * modifier and a log entry number. The labelled block lets every branch jump to the common
         * tail, which redraws the turn timer from view.timeLeftMs and runs the result stages, so
         * every message updates both.
         */
        private final WeakReference<Battle> battleRef;

        public BattleEventHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            if (battle == null) return;
            Bundle data = message.getData();
            String trigger = data.getString("trigger");
            float modifier = data.getFloat("modifier");
            String logEntryNr = data.getString("logEntryNr");
            // secondsLeft is read before the branches run, and the timer tail uses this same
            // value.
            int secondsLeft = battle.view.timeLeftMs / 1000;
            handled: {
                if (trigger != null) {
                    if (trigger.contains("_UPDATEHEALTH")) {
                        // Health and mana steps add the modifier to the shown value and redraw
                        // that bar.
                        battle.view.hp += modifier;
                        battle.updateHpBar();
                    } else if (trigger.contains("_UPDATEMANA")) {
                        battle.view.playerMana += modifier;
                        battle.updateMpBar();
                    } else {
                        AnimatedSprite panel;
                        // _FINALIZETURN ends a played turn: logs the next turn header, plays the
                        // next buffered turn if any, and keeps waiting while more are buffered.
                        // With none left it submits the current skill only when the timer has run
                        // out, nothing was sent and the battle goes on.
                        if (trigger.contains("_FINALIZETURN")) {
                            battle.view.logCount = String.valueOf(Integer.valueOf(battle.view.logCount).intValue() + 1);
                            battle.view.logMessages.put(String.valueOf(battle.view.logCount), "Turn " + battle.view.turn + ":");
                            battle.view.addLogMessage(battle.view.logCount);
                            if (battle.pendingTurns.contains("_TURN:")) {
                                battle.advanceTurn();
                            }
                            if (battle.pendingTurns.contains("_TURN:")) {
                                battle.waitForOpponent();
                                break handled;
                            }
                            if (secondsLeft > 0 || battle.requestSent || battle.battleOver) {
                                break handled;
                            }
                            battle.view.sprites[battle.activePlayerIndex].setDrawEnabled(false);
                            panel = battle.view.sprites[battle.labelBaseId];
                        } else {
                            // _FINALIZECHOOSESKILL takes the same path below without the timer
                            // test, locking input before submitting.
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
                                    int[] dragonIds = battle.dragonIds;
                                    // For hurt and death the modifier is the side that plays the
                                    // animation, 0 the player and 1 the opponent; for projectile,
                                    // freeze and spell the acting side is the other one, |modifier
                                    // - 1|, so modifier 1 makes the player act.
                                    int side = (int) modifier;
                                    int frame = sprites[dragonIds[side]].getCurrentFrame();
                                    if (frame > -1) {
                                        // Flags go on the idle frames and the action frames from
                                        // the current frame, on the pattern frames only when that
                                        // side has a pattern.
                                        battle.view.sprites[battle.dragonIds[side]].setFrameFlag(0, -1, frame, true);
                                        if (battle.extraIds[side] > 0) {
                                            battle.view.sprites[battle.dragonIds[side]].setFrameFlag(1, -1, frame, true);
                                        }
                                        battle.view.sprites[battle.dragonIds[side]].setFrameFlag(2, -1, frame, true);
                                        if (battle.extraIds[side] > 0) {
                                            battle.view.sprites[battle.dragonIds[side]].setFrameFlag(3, -1, frame, true);
                                        }
                                    }
                                    break handled;
                                }
                                if (trigger.contains("_ANIMATION_PROJECTILE")) {
                                    int attacker = Math.abs((int) modifier - 1);
                                    int frame = battle.view.sprites[battle.dragonIds[attacker]].getCurrentFrame();
                                    if (frame > -1) {
                                        battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(0, -1, frame, true);
                                        if (battle.extraIds[attacker] > 0) {
                                            battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(1, -1, frame, true);
                                        }
                                        battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(4, -1, frame, true);
                                        if (battle.extraIds[attacker] > 0) {
                                            battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(5, -1, frame, true);
                                        }
                                    }
                                    break handled;
                                }
                                AnimatedSprite animated;
                                int animation;
                                if (trigger.contains("_ANIMATION_FREEZE_PROJECTILE")) {
                                    int attacker = Math.abs((int) modifier - 1);
                                    int frame = battle.view.sprites[battle.dragonIds[attacker]].getCurrentFrame();
                                    if (frame <= -1) {
                                        break handled;
                                    }
                                    battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(0, -1, frame, true);
                                    if (battle.extraIds[attacker] > 0) {
                                        battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(1, -1, frame, true);
                                    }
                                    battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(4, -1, frame, true);
                                    if (battle.extraIds[attacker] > 0) {
                                        battle.view.sprites[battle.dragonIds[attacker]].setFrameFlag(5, -1, frame, true);
                                    }
                                    animated = battle.view.sprites[battle.dragonIds[attacker]];
                                    // Freeze runs animation 17 on the attacker after setting the
                                    // projectile flags.
                                    animation = 17;
                                } else {
                                    if (trigger.contains("_ANIMATION_UNFREEZE")) {
                                        // Unfreeze resets fighter |value - 1| and, for values
                                        // above 1, the other one too, skipping dead fighters;
                                        // value 2 resets side 1 and then side 0.
                                        int value = (int) modifier;
                                        // A value above 1 unfreezes both fighters
                                        int both = value > 1 ? 1 : 0;
                                        int first = Math.abs(value - 1);
                                        if (!battle.view.deathFlags[first]) {
                                            battle.view.sprites[battle.dragonIds[first]].resetAnimation();
                                        }
                                        if (both != 0) {
                                            int second = Math.abs(first - 1);
                                            if (!battle.view.deathFlags[second]) {
                                                battle.view.sprites[battle.dragonIds[second]].resetAnimation();
                                            }
                                        }
                                        break handled;
                                    }
                                    if (trigger.contains("_ANIMATION_SPELL")) {
                                        int caster = Math.abs((int) modifier - 1);
                                        int frame = battle.view.sprites[battle.dragonIds[caster]].getCurrentFrame();
                                        if (frame > -1) {
                                            battle.view.sprites[battle.dragonIds[caster]].setFrameFlag(0, -1, frame, true);
                                            if (battle.extraIds[caster] > 0) {
                                                battle.view.sprites[battle.dragonIds[caster]].setFrameFlag(1, -1, frame, true);
                                            }
                                            battle.view.sprites[battle.dragonIds[caster]].setFrameFlag(6, -1, frame, true);
                                            if (battle.extraIds[caster] > 0) {
                                                battle.view.sprites[battle.dragonIds[caster]].setFrameFlag(7, -1, frame, true);
                                            }
                                        }
                                        break handled;
                                    }
                                    // Any other trigger only shows the frozen state, and only when
                                    // it contains _FROZEN.
                                    if (!trigger.contains("_ANIMATION_DEATH")) {
                                        if (trigger.contains("_FROZEN")) {
                                            battle.view.showFrozenState();
                                        }
                                        break handled;
                                    }
                                    AnimatedSprite[] sprites = battle.view.sprites;
                                    int[] dragonIds = battle.dragonIds;
                                    int side = (int) modifier;
                                    int frame = sprites[dragonIds[side]].getCurrentFrame();
                                    if (frame <= -1) {
                                        break handled;
                                    }
                                    battle.view.sprites[battle.dragonIds[side]].setFrameFlag(0, -1, frame, true);
                                    if (battle.extraIds[side] > 0) {
                                        battle.view.sprites[battle.dragonIds[side]].setFrameFlag(1, -1, frame, true);
                                    }
                                    battle.view.sprites[battle.dragonIds[side]].setFrameFlag(8, -1, frame, true);
                                    if (battle.extraIds[side] > 0) {
                                        battle.view.sprites[battle.dragonIds[side]].setFrameFlag(9, -1, frame, true);
                                    }
                                    // Death on side 1 runs animation 1 and on side 0 animation 21.
                                    if (side == 1) {
                                        battle.view.sprites[battle.dragonIds[side]].setAnimation(1);
                                        break handled;
                                    }
                                    animated = battle.view.sprites[battle.dragonIds[side]];
                                    animation = 21;
                                }
                                animated.setAnimation(animation);
                                break handled;
                            }
                            // Same steps as _FINALIZETURN for _FINALIZECHOOSESKILL.
                            battle.view.logCount = String.valueOf(Integer.valueOf(battle.view.logCount).intValue() + 1);
                            battle.view.logMessages.put(String.valueOf(battle.view.logCount), "Turn " + battle.view.turn + ":");
                            battle.view.addLogMessage(battle.view.logCount);
                            if (battle.pendingTurns.contains("_TURN:")) {
                                battle.advanceTurn();
                            }
                            if (battle.pendingTurns.contains("_TURN:")) {
                                battle.waitForOpponent();
                                break handled;
                            }
                            if (battle.requestSent || battle.battleOver) {
                                break handled;
                            }
                            battle.awaitingResponse = true;
                            battle.setGrayscale(false);
                            battle.view.sprites[battle.activePlayerIndex].setDrawEnabled(false);
                            panel = battle.view.sprites[battle.labelBaseId];
                        }
                        // Both paths hide the second marker and submit the selected skill exactly
                        // as the skill-bar tap does.
                        panel.setDrawEnabled(false);
                        // Pay the skill's mana cost and submit the turn
                        battle.view.playerMana -= Float.valueOf(battle.selectedSkill.summaryText);
                        battle.view.playerManaNext -= Float.valueOf(battle.selectedSkill.summaryText);
                        battle.updateMpBar();
                        battle.hideTargetArrows();
                        battle.view.requestedTurn = battle.view.turn;
                        battle.view.requestedSkillId = String.valueOf(battle.selectedSkill.code);
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                        battle.connection.queueRequest();
                        battle.battleEffects.setTrigger(2, StartScreen.requestDelay);
                        battle.requestSent = true;
                    }
                }
            }
            AnimatedSprite timer;
            String text;
            int color;
            // Over 1000 seconds shows the infinity sign; 6 to 10 and 1 to 5 each get their own
            // colour, and anything above 10 the default.
            if (secondsLeft > 1000) {
                timer = battle.view.sprites[battle.uiElementIds[4]];
                text = String.valueOf('\u221e');
                color = -1;
            } else if (secondsLeft <= 10) {
                if (secondsLeft > 5) {
                    timer = battle.view.sprites[battle.uiElementIds[4]];
                    text = String.valueOf(secondsLeft);
                    color = -1989857;
                } else {
                    if (secondsLeft > 0) {
                        timer = battle.view.sprites[battle.uiElementIds[4]];
                        text = String.valueOf(secondsLeft);
                    } else {
                        // Time is up: lock input and submit the current choice
                        if (Integer.valueOf(battle.view.sprites[battle.uiElementIds[4]].textLines[0][0]).intValue() > 0 && !battle.battleOver) {
                            // The timeout submit runs only while the timer still shows a positive
                            // number, so it happens once: afterwards the text is 0.
                            battle.awaitingResponse = true;
                            battle.setGrayscale(false);
                            battle.view.sprites[battle.activePlayerIndex].setDrawEnabled(false);
                            battle.view.sprites[battle.labelBaseId].setDrawEnabled(false);
                            if (battle.canRequest && !battle.requestSent) {
                                battle.view.playerMana -= Float.valueOf(battle.selectedSkill.summaryText);
                                battle.view.playerManaNext -= Float.valueOf(battle.selectedSkill.summaryText);
                                battle.updateMpBar();
                                battle.hideTargetArrows();
                                battle.view.requestedTurn = battle.view.turn;
                                battle.view.requestedSkillId = String.valueOf(battle.selectedSkill.code);
                                battle.connection.resetRequest("Request");
                                battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                                battle.connection.queueRequest();
                                battle.battleEffects.setTrigger(2, StartScreen.requestDelay);
                                battle.requestSent = true;
                            }
                        }
                        timer = battle.view.sprites[battle.uiElementIds[4]];
                        text = "0";
                    }
                    color = -2023649;
                }
            } else {
                timer = battle.view.sprites[battle.uiElementIds[4]];
                text = String.valueOf(secondsLeft);
                color = -1;
            }
            timer.setText(0, text, color, 48, StartScreen.fontSemibold, 0.4F, 1.4F, 0.035F);
            // Results wait until the view reports its effects done and the opponent's turn ended.
            // Stage 1 shows the label with its sound, cancels triggers 3 and 4 so input stays
            // locked and moves to stage 2, which shows the banner and done button once the points
            // are submitted; a draw shows no banner.
            if (battle.battleOver && battle.view.effectsDone && battle.view.opponentTurnEnded) {
                if (battle.resultStage == 1) {
                    SoundPlayer player;
                    int sound;
                    if (battle.battleResult.contains("player")) {
                        battle.view.sprites[battle.uiElementIds[5]].showVariant(0);
                        player = battle.soundPlayer;
                        sound = battle.soundPlayer.victorySound;
                        player.play(sound, 0.7F);
                    } else if (!battle.battleResult.contains("opponent")) {
                        if (battle.battleResult.contains("draw")) {
                            battle.view.sprites[battle.uiElementIds[5]].showVariant(2);
                        }
                    } else {
                        battle.view.sprites[battle.uiElementIds[5]].showVariant(1);
                        player = battle.soundPlayer;
                        sound = battle.soundPlayer.defeatSound;
                        player.play(sound, 0.7F);
                    }
                    battle.view.sprites[battle.uiElementIds[5]].setDrawEnabled(true);
                    battle.battleEffects.clearTrigger(3);
                    battle.battleEffects.clearTrigger(4);
                    battle.setGrayscale(false);
                    if (!battle.battleResult.contains("draw")) {
                        // finishOffline is skipped for a draw.
                        battle.view.finishOffline();
                    }
                    battle.resultStage++;
                } else if (battle.resultStage == 2 && battle.pointsSubmitted) {
                    AnimatedSprite banner;
                    if (battle.battleResult.contains("player")) {
                        if (battle.resultType.contains("levelup")) {
                            battle.view.sprites[battle.uiElementIds[7]].showVariant(2);
                        } else if (!battle.resultType.contains("expgained")) {
                            if (battle.resultType.contains("skilllearned")) {
                                battle.view.sprites[battle.uiElementIds[7]].showVariant(3);
                            }
                        } else {
                            banner = battle.view.sprites[battle.uiElementIds[7]];
                            banner.showVariant(0);
                        }
                    } else if (battle.battleResult.contains("opponent")) {
                        battle.view.sprites[battle.uiElementIds[7]].showVariant(1);
                    } else if (battle.battleResult.contains("draw")) {
                        banner = battle.view.sprites[battle.uiElementIds[5]];
                        banner.showVariant(2);
                    }
                    battle.view.sprites[battle.uiElementIds[6]].setDrawEnabled(true);
                    if (!battle.battleResult.contains("draw")) {
                        battle.view.sprites[battle.uiElementIds[7]].setDrawEnabled(true);
                    }
                }
            }
        }
    }

    // Moves the two background views and wraps each one behind the other once it leaves the screen.
    private static class BackgroundScrollHandler extends Handler {
        /**
         * Positions arrive in tenths of a pixel, so 1234 means 123.4 px. A view that has moved
         * more than its own width past the left edge goes right behind the other one with 5 px
         * overlap, and the engine learns its new x; with 1000 px views at -1001 and -1, view 0
         * goes to 1000 - 1 - 5 = 994.
         */
        private final WeakReference<Battle> battleRef;

        public BackgroundScrollHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            if (battle == null) return;
            Bundle data = message.getData();
            int[] positionsX = data.getIntArray("CurrentViewPosX");
            int[] positionsY = data.getIntArray("CurrentViewPosY");
            for (int i = 0; i < 2; i++) {
                if (battle.backgroundViews[i] != null) {
                    battle.backgroundViews[i].setX(positionsX[i] / 10.0F);
                    battle.backgroundViews[i].setY(positionsY[i] / 10.0F);
                    if (i == 1) {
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
        /**
         * Every answer first hides the loading sprite and cancels trigger 2. Status monitor
         * answers either send the concede update, act on the opponent's concession or repeat the
         * status check; concede update answers mark the local concession and submit a final turn.
         */
        private final WeakReference<Battle> battleRef;

        public NetworkHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            if (battle == null) return;
            String trigger = message.getData().getString("trigger");
            battle.showLoading(false);
            if (battle.battleEffects != null) {
                battle.battleEffects.clearTrigger(2);
            }
            if (battle.view != null && battle.view.sprites[battle.activeSlot] != null) {
                battle.view.sprites[battle.activeSlot].setDrawEnabled(false);
            }
            Log.v("Trigger:", trigger);
            if (trigger.contains("_statusmonitor")) {
                // A pending concede tap takes this answer's place: the concede update goes out at
                // once and the loading sprite shows.
                if (battle.statusRetryPending) {
                    battle.statusRetryPending = false;
                    battle.statusMonitor.setPending(false);
                    battle.statusMonitor.resetRequest("Request");
                    battle.statusMonitor.prepareConcedeUpdate();
                    battle.statusMonitor.queueRequest();
                    battle.battleEffects.setTrigger(2, 0.0F);
                    return;
                }
                if (!trigger.contains("FAIL")) {
                    battle.showLoading(false);
                    String response = battle.statusMonitor.statusMonitorResult;
                    if (!String.valueOf(response).equals("timeout") && !String.valueOf(response).equals("ERROR")) {
                        // The opponent conceded: input locks and the first skill is submitted with
                        // no targets, or the view finishes by itself when no request may be sent.
                        if (String.valueOf(response).equals("concede")) {
                            Log.v("opponent conceded:", String.valueOf(response));
                            battle.awaitingResponse = true;
                            battle.selectedSkill = battle.monsterViews[0];
                            battle.prepareConcedeResult();
                            if (battle.canRequest) {
                                if (!battle.requestSent) {
                                    battle.connection.resetRequest("Request");
                                    battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                                    battle.connection.queueRequest();
                                    battle.battleEffects.setTrigger(2, StartScreen.requestDelay);
                                    battle.requestSent = true;
                                }
                            } else {
                                battle.view.finishOffline();
                            }
                        }
                    } else {
                        // timeout and ERROR repeat the status check after 1.5 seconds.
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
                        battle.battleEffects.setTrigger(2, 0.0F);
                        return;
                    }
                    if (String.valueOf(battle.statusMonitor.authResult).equals("AUTHENTICATION_FAILED") && battle.statusMonitor.requestRetries >= 5) {
                        battle.statusMonitor.setPending(false);
                        battle.onPause();
                        AppRestarter.restartApp(battle);
                        return;
                    }
                    // Client and server failures retry after 1.5 seconds with the loading sprite
                    // shown.
                    if (trigger.contains("FAIL_client") || trigger.contains("FAIL_server")) {
                        battle.statusMonitor.resetRequest("Request");
                        battle.statusMonitor.prepareStatusCheck();
                        battle.statusMonitor.delayRequests(1.5F, true);
                        battle.battleEffects.setTrigger(2, 0.0F);
                        return;
                    }
                }
            } else {
                // Only status monitor and concede update answers are handled here.
                if (!trigger.contains("_updateconcede")) {
                    return;
                }
                if (!trigger.contains("FAIL")) {
                    battle.conceded = true;
                    // Unless connection.downloadDone is set, a concede turn is submitted, or the
                    // view finishes by itself when no request may be sent.
                    if (!battle.connection.downloadDone) {
                        battle.selectedSkill = battle.monsterViews[0];
                        battle.prepareConcedeResult();
                        if (battle.canRequest) {
                            if (!battle.requestSent) {
                                battle.connection.resetRequest("Request");
                                battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                                battle.connection.queueRequest();
                                battle.battleEffects.setTrigger(2, StartScreen.requestDelay);
                                battle.requestSent = true;
                            }
                        } else {
                            battle.view.finishOffline();
                        }
                        battle.awaitingResponse = true;
                    }
                    battle.statusMonitor.setPending(false);
                    battle.showLoading(false);
                    return;
                }
                if (String.valueOf(battle.statusMonitor.authResult).equals("AUTHENTICATION_FAILED") && battle.statusMonitor.requestRetries < 5) {
                    battle.statusMonitor.resetRequest("Request");
                    battle.statusMonitor.prepareConcedeUpdate();
                    battle.statusMonitor.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                    battle.battleEffects.setTrigger(2, 0.0F);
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
                    battle.battleEffects.setTrigger(2, 0.0F);
                    return;
                }
                battle.showLoading(false);
            }
            // Reached after a handled status answer and after a failure kind the branches above
            // did not match.
            battle.statusMonitor.setPending(false);
        }
    }

    private static class IdleHandler extends Handler {
        private final WeakReference<Battle> battleRef;

        public IdleHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }
    }

    // Handles the server responses for arena search, battle download, turns and points
    private static class ResponseHandler extends Handler {
        /**
         * Handles the answers on connection; the trigger text picks the branch: _downloadbattle,
         * _battleturn, _points or _arena, each with FAIL variants. Authentication failures retry
         * while requestRetries is under 5 after requestRetries * 0.45 + 0.2 seconds, 1.1 at 2, and
         * restart the app from 5 on; client failures retry after 1.5 seconds.
         */
        private final WeakReference<Battle> battleRef;

        public ResponseHandler(Battle battle) {
            battleRef = new WeakReference<>(battle);
        }

        @Override
        public void handleMessage(Message message) {
            Battle battle = battleRef.get();
            if (battle == null) return;
            String string = message.getData().getString("trigger");
            boolean timeToRate = false;
            // Every answer first hides the loading sprite and cancels trigger 2, so a retry that
            // wants the sprite shows it again afterwards.
            battle.showLoading(false);
            if (battle.battleEffects != null) {
                battle.battleEffects.clearTrigger(2);
            }
            if (battle.view != null && battle.view.sprites[battle.activeSlot] != null) {
                battle.view.sprites[battle.activeSlot].setDrawEnabled(false);
            }
            // A download answer falls through to the _points test below and returns there, so the
            // final setPending is reached only by points and arena answers.
            boolean isDownload = string.contains("_downloadbattle");
            float skillCost = 0.0F;
            if (isDownload) {
                if (string.contains("FAIL")) {
                    battle.showLoading(false);
                    if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries < 5) {
                        battle.connection.resetRequest("Request");
                        battle.connection.downloadBattle();
                        battle.connection.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                        battle.battleEffects.setTrigger(2, 0.0F);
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
                        battle.battleEffects.setTrigger(2, 0.0F);
                        battle.showLoading(true);
                    }
                } else {
                    battle.showLoading(false);
                    String status = battle.connection.battleResult;
                    // nobattle shows a message and leaves only the back button.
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
                        battle.skinIndices = battle.connection.battleInfo;
                        battle.opponentInfo = battle.connection.mood;
                        battle.skillTable = battle.connection.fighterLists;
                        battle.statTable = battle.connection.opponentLists;
                        if (battle.skillTable == null) {
                            battle.skillTable = new HashMap<>();
                        }
                        if (battle.statTable == null) {
                            battle.statTable = new HashMap<>();
                        }
                        battle.view.playerHealth = battle.connection.stats[0];
                        battle.view.hp = battle.view.playerHealth;
                        battle.view.playerMana = battle.connection.stats[1];
                        battle.view.playerManaNext = battle.view.playerMana;
                        // The bars start full: shown, target and maximum from the same values.
                        battle.view.hpTarget = battle.view.maxHp = battle.view.maxHpTarget = battle.view.hp;
                        battle.view.mp = battle.view.mpTarget = battle.view.maxMp = battle.view.maxMpTarget = battle.view.playerMana;
                        battle.view.opponentHealth = battle.connection.stats[2];
                        battle.view.opponentHpShown = battle.connection.stats[2];
                        battle.view.opponentMana = battle.connection.stats[3];
                        battle.view.opponentManaShown = battle.connection.stats[3];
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
                        battle.setupBattleScreen();
                    }
                    battle.connection.setPending(false);
                }
            }
            if (!string.contains("_arena")) {
                if (string.contains("_battleturn")) {
                    if (!string.contains("FAIL")) {
                        if (!String.valueOf(battle.connection.turnData).contains("requestlater")) {
                            battle.turnFlags = "";
                            battle.canAct = false;
                            // Later turns and higher speed levels play faster
                            float delay = 2.5F;
                            if (battle.view.turn >= 4) {
                                double value = 2.5F;
                                delay = (float) (value - 0.5);
                            }
                            if (battle.view.turn >= 7) {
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
                            battle.battleEffects.setTrigger(5, delay);
                            battle.refreshStats();
                            battle.view.turn++;
                            battle.requestSent = false;
                            battle.firstTurn = false;
                            battle.selectedSkill = battle.monsterViews[0];
                            battle.currentAction = battle.selectedSkill;
                            battle.view.sprites[battle.uiElementIds[15]].setDrawEnabled(false);
                            battle.view.sprites[battle.uiElementIds[16]].setDrawEnabled(false);
                            battle.targetChosen = false;
                            battle.skillChosen = false;
                            battle.view.sprites[battle.activePlayerIndex]
                                    .setPosition(battle.view.sprites[battle.selectedSkill.selectedIndex].getX() - Math.round(battle.view.sprites[battle.selectedSkill.selectedIndex].getWidth2() * 0.18F),
                                    battle.view.sprites[battle.selectedSkill.selectedIndex].getY() - Math.round(battle.view.sprites[battle.selectedSkill.selectedIndex].getHeight2() * 0.18F));
                            battle.view.sprites[battle.activePlayerIndex].setDrawEnabled(true);
                            battle.view.sprites[battle.labelBaseId].setDrawEnabled(false);
                            battle.skillTable = battle.connection.fighterLists;
                            battle.statTable = battle.connection.opponentLists;
                            battle.view.hpTarget = battle.connection.stats[0];
                            battle.view.mpTarget = battle.connection.stats[1];
                            battle.view.opponentHpTarget = battle.connection.stats[2];
                            battle.view.opponentManaTarget = battle.connection.stats[3];
                            if (battle.skillTable == null) {
                                battle.skillTable = new HashMap<>();
                            }
                            if (battle.statTable == null) {
                                battle.statTable = new HashMap<>();
                            }
                            Log.v("DOWNLOADED TURNS: ", battle.connection.turnData);
                            battle.pendingTurns = String.valueOf(battle.connection.turnData);
                            int indexOf;
                            if (battle.pendingTurns.contains("_TURN:" + battle.view.turn)) {
                                indexOf = battle.pendingTurns.indexOf("_TURN:" + battle.view.turn);
                            } else {
                                indexOf = battle.pendingTurns.length();
                            }
                            String turnData = String.valueOf(battle.pendingTurns.substring(0, indexOf));
                            battle.pendingTurns = String.valueOf(battle.pendingTurns.substring(indexOf));
                            String turnResult = turnData.substring(0, turnData.indexOf("_CONTINUOUSSKILLS:"));
                            String continuousSkills = turnData.substring(turnData.indexOf("_CONTINUOUSSKILLS:"));
                            battle.clearTextBuffers();
                            battle.hideTargetArrows();
                            battle.refreshSkillAvailability();
                            if (!battle.connection.turnData.contains("_END") && battle.autoRequestTurns) {
                                battle.connection.resetRequest("Request");
                                battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                                battle.connection.delayRequests(1.5F, true);
                                battle.battleEffects.setTrigger(2, StartScreen.requestDelay + 1.5F);
                                battle.requestSent = true;
                                battle.awaitingResponse = true;
                            } else if (!turnResult.contains("_END")) {
                                battle.connection.setPending(false);
                                if (!battle.pendingTurns.contains("_TURN:")) {
                                    battle.battleEffects.setTrigger(3, 2.5F);
                                }
                            } else {
                                battle.awaitingResponse = true;
                                battle.battleEffects.setTrigger(4, 2.5F);
                                battle.connection.setPending(false);
                            }
                            int timer = battle.connection.turnData.contains("TIMER")
                                    ? Integer.valueOf(FieldParser.getFieldValue(battle.connection.turnData, "TIMER", 0))
                                    .intValue() : 0;
                            // The turn result holds one section per dragon
                            int firstStart = turnResult.indexOf("_", turnResult.indexOf("_DRAGONID:")) + 1;
                            int secondStart = turnResult.indexOf("_DRAGONID:", firstStart);
                            String firstDragon = String.valueOf(turnResult.substring(firstStart, secondStart));
                            String secondDragon = String.valueOf(turnResult.substring(secondStart));
                            if (firstDragon.contains("DRAGONID:" + battle.dragonId)) {
                                battle.view.playerSkill = String.valueOf(firstDragon);
                                battle.view.opponentSkill = String.valueOf(secondDragon);
                            } else {
                                battle.view.playerSkill = String.valueOf(secondDragon);
                                battle.view.opponentSkill = String.valueOf(firstDragon);
                            }
                            String skillId = FieldParser.getFieldValueUnless(battle.view.playerSkill, "_SKILL", 0, "_");
                            if (!String.valueOf(skillId).equals("")) {
                                String[] skill = battle.skillTable.get(skillId);
                                if (skill != null) {
                                    skillCost = Float.valueOf(skill[15]);
                                }
                            }
                            if (battle.view.requestedTurn != battle.view.turn - 1) {
                                battle.view.playerMana -= Float.valueOf(skillCost);
                                battle.view.playerManaNext -= Float.valueOf(skillCost);
                                battle.updateMpBar();
                            } else if (!String.valueOf(battle.view.requestedSkillId).equals(String.valueOf(skillId))) {
                                // The executed skill differs from the one chosen locally: correct the mana
                                battle.view.playerMana -= Float.valueOf(skillCost);
                                battle.view.playerManaNext -= Float.valueOf(skillCost);
                                float floatValue = Float.valueOf(battle.skillTable.get(battle.view.requestedSkillId)[15]);
                                battle.view.playerMana += Float.valueOf(floatValue);
                                battle.view.playerManaNext += Float.valueOf(floatValue);
                                battle.updateMpBar();
                            }
                            if (!battle.pendingTurns.contains("_TURN:") && battle.view.playerSkill.contains("_FROZEN")) {
                                battle.setGrayscale(false);
                            }
                            int firstContinuousStart = continuousSkills.indexOf("_", continuousSkills.indexOf("_DRAGONID:")) + 1;
                            int secondContinuousStart = continuousSkills.indexOf("_DRAGONID:", firstContinuousStart);
                            String firstContinuous = String.valueOf(continuousSkills.substring(firstContinuousStart, secondContinuousStart));
                            String secondContinuous = String.valueOf(continuousSkills.substring(secondContinuousStart));
                            if (firstContinuous.contains("DRAGONID:" + battle.dragonId)) {
                                battle.view.pendingPlayerSkills = String.valueOf(firstContinuous);
                                battle.view.pendingOpponentSkills = String.valueOf(secondContinuous);
                            } else {
                                battle.view.pendingPlayerSkills = String.valueOf(secondContinuous);
                                battle.view.pendingOpponentSkills = String.valueOf(firstContinuous);
                            }
                            battle.view.playerManaRegen = FieldParser.getFieldValue(battle.view.playerSkill, "_MANAREG", 0);
                            battle.view.opponentManaRegen = FieldParser.getFieldValue(battle.view.opponentSkill, "_MANAREG", 0);
                            if (battle.view.playerManaRegen.equals("")) {
                                battle.view.playerManaRegen = "0";
                            }
                            if (battle.view.opponentManaRegen.equals("")) {
                                battle.view.opponentManaRegen = "0";
                            }
                            battle.view.playerManaNext = battle.view.playerMana + Float.valueOf(battle.view.playerManaRegen);
                            if (battle.connection.turnData.contains("_END") || !battle.autoRequestTurns) {
                                battle.endTurnInput();
                            }
                            if (turnResult.contains("_END")) {
                                battle.battleOver = true;
                                battle.connection.resetRequest("Request");
                                battle.connection.requestPoints();
                                battle.connection.delayRequests(1.5F, true);
                                battle.battleEffects.setTrigger(2, StartScreen.requestDelay + 1.5F);
                                battle.battleResult = battle.view.playerSkill.contains("_VICTORY") ? "player"
                                        : battle.view.playerSkill.contains("_DEFEAT") ? "opponent" : "draw";
                                if (battle.view.playerSkill.contains("_REWARD_SKILL")) {
                                    battle.resultType = "skilllearned";
                                    battle.skillRewarded = true;
                                } else {
                                    String result;
                                    if (battle.view.playerSkill.contains("_LEVELUP")) {
                                        result = "levelup";
                                        battle.resultType = result;
                                    } else if (battle.view.playerSkill.contains("_VICTORY")) {
                                        result = "expgained";
                                        battle.resultType = result;
                                    } else if (battle.view.playerSkill.contains("_DEFEAT")) {
                                        result = "explost";
                                        battle.resultType = result;
                                    }
                                }
                                if (turnResult.contains("_REWARD")) {
                                    battle.view.playerLevelUps = FieldParser.getFieldValue(battle.view.opponentSkill, "_REWARD", 0);
                                    if (battle.view.opponentSkill.contains("_LEVELUP")) {
                                        battle.view.levelUpsSecond = FieldParser.getFieldValue(battle.view.opponentSkill, "_LEVELUP", 0);
                                    }
                                    battle.view.playerExpGain = FieldParser.getFieldValue(battle.view.playerSkill, "_REWARD", 0);
                                    if (battle.view.playerSkill.contains("_LEVELUP")) {
                                        battle.view.opponentLevelUps = FieldParser.getFieldValue(battle.view.playerSkill, "_LEVELUP", 0);
                                    }
                                }
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                int result;
                                if (String.valueOf(battle.battleResult).equals("player")) {
                                    if (turnResult.contains("_REWARD_SKILL")) {
                                        bundle.putInt("result", 2);
                                    } else {
                                        result = 4;
                                        bundle.putInt("result", result);
                                    }
                                } else if (!String.valueOf(battle.battleResult).equals("opponent")) {
                                    bundle.putInt("result", 1);
                                } else {
                                    result = 3;
                                    bundle.putInt("result", result);
                                }
                                bundle.putString("reward", battle.view.playerExpGain);
                                bundle.putBoolean("timetorate", battle.rateCounter == 5 && battle.skillRewarded ? true : timeToRate);
                                intent.putExtras(bundle);
                                battle.setResult(-1, intent);
                            } else {
                                battle.view.timeLeftMs = timer;
                            }
                            if (!turnResult.contains("_CONCEDE") && !turnResult.contains("_SRVERROR")) {
                                battle.view.playTurn();
                            }
                            return;
                        }
                        battle.turnFlags = "_decidedFirst";
                        if (String.valueOf(battle.connection.turnData).equals("requestlaterwaitforexecution")) {
                            battle.turnFlags = battle.turnFlags + "_waitedForExecution";
                        }
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                        battle.connection.delayRequests(0.3F, true);
                        battle.battleEffects.setTrigger(2, 2.0F);
                        battle.awaitingResponse = true;
                        return;
                    }
                    battle.awaitingResponse = false;
                    if (String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") && battle.connection.requestRetries < 5) {
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                        battle.connection.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                        battle.battleEffects.setTrigger(2, 0.0F);
                        battle.awaitingResponse = true;
                        return;
                    }
                    if (!String.valueOf(battle.connection.authResult).equals("AUTHENTICATION_FAILED") || battle.connection.requestRetries < 5) {
                        if (!string.contains("FAIL_client") && !string.contains("FAIL_server")) {
                            return;
                        }
                        battle.connection.resetRequest("Request");
                        battle.connection.requestTurn(battle.view.turn, battle.selectedSkill.code, battle.buildTargetsString(), battle.view.timeLeftMs / 1000, battle.turnFlags);
                        battle.connection.delayRequests(1.5F, true);
                        battle.battleEffects.setTrigger(2, 0.0F);
                        battle.awaitingResponse = true;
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
                    battle.battleEffects.setTrigger(2, 0.0F);
                    battle.showLoading(true);
                    return;
                }
                battle.showLoading(false);
                battle.pointsSubmitted = true;
            } else {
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
                        battle.connection.addArena(battle.healMultiplier, battle.searchTier, battle.damageMultiplier, "");
                        battle.connection.delayRequests(battle.connection.requestRetries * 0.45F + 0.2F, true);
                        battle.battleEffects.setTrigger(2, 0.0F);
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
                        battle.connection.addArena(battle.healMultiplier, battle.searchTier, battle.damageMultiplier, "");
                        battle.connection.delayRequests(1.5F, true);
                        battle.battleEffects.setTrigger(2, 0.0F);
                        battle.showLoading(true);
                        return;
                    }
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
                        int difference = (int) Math.pow(2.0, battle.healMultiplier) * 5;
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
                                    battle.damageMultiplier++;
                                    battle.connection.resetRequest("Request");
                                    battle.connection.addArena(battle.healMultiplier, battle.searchTier, battle.damageMultiplier, "");
                                    searchConnection = battle.connection;
                                    searchDelay = 2.5F;
                                    searchConnection.delayRequests(searchDelay, true);
                                } else if (!String.valueOf(arenaStatus).equals("waitforresponse")) {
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
                                        battle.skinIndices = battle.connection.battleInfo;
                                        battle.opponentInfo = battle.connection.mood;
                                        battle.skillTable = battle.connection.fighterLists;
                                        battle.statTable = battle.connection.opponentLists;
                                        if (battle.skillTable == null) {
                                            battle.skillTable = new HashMap<>();
                                        }
                                        if (battle.statTable == null) {
                                            battle.statTable = new HashMap<>();
                                        }
                                        battle.view.playerHealth = battle.connection.stats[0];
                                        battle.view.hp = battle.view.playerHealth;
                                        battle.view.playerMana = battle.connection.stats[1];
                                        battle.view.playerManaNext = battle.view.playerMana;
                                        battle.view.hpTarget = battle.view.maxHp = battle.view.maxHpTarget = battle.view.hp;
                                        battle.view.mp = battle.view.mpTarget = battle.view.maxMp = battle.view.maxMpTarget = battle.view.playerMana;
                                        battle.view.opponentHealth = battle.connection.stats[2];
                                        battle.view.opponentHpShown = battle.connection.stats[2];
                                        battle.view.opponentMana = battle.connection.stats[3];
                                        battle.view.opponentManaShown = battle.connection.stats[3];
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
                                        battle.setupBattleScreen();
                                    }
                                } else {
                                    battle.connection.resetRequest("Request");
                                    battle.connection.addArena(battle.healMultiplier, battle.searchTier, battle.damageMultiplier, "");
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
            battle.connection.setPending(false);
        }
    }

	// The three tips a tap on the middle of the battle screen shows, one after another
	boolean hintOneShown = false, hintTwoShown = false, hintThreeShown = false;

	// The battle starts at turn 1, so skills whose required turn is 1 can be chosen at once
	private void setupTurnOrder() {
		view.turn = 1;
	}

	// Shows or hides the loading sprite, which exists only once the battle screen is built
	private void showLoading(boolean show) {
		if (view != null && view.sprites[activeSlot] != null) {
			view.sprites[activeSlot].setDrawEnabled(show);
		}
	}

	/**
	 * More downloaded turns are buffered after the one just played: input stays locked and the
	 * skills gray until advanceTurn has played the last of them.
	 */
	private void waitForOpponent() {
		awaitingResponse = true;
		setGrayscale(false);
	}

	/**
	 * Input ends while the downloaded turn plays back. Trigger 3 gives it back, or advanceTurn after
	 * the last buffered turn; at the battle's end trigger 4 only colours the skills again.
	 */
	private void endTurnInput() {
		awaitingResponse = true;
		setGrayscale(false);
	}

	// A concession is sent as a turn with the first skill and no targets or effects
	private void prepareConcedeResult() {
		clearTextBuffers();
		view.sprites[uiElementIds[15]].setDrawEnabled(false);
		view.sprites[uiElementIds[16]].setDrawEnabled(false);
	}

	void showHintOne() {
		hintOneShown = true;
		showMessage("Tap a skill to choose it, then the right end of the skill bar to attack", StartScreen.screenWidth / 2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 5, true, 1.0f, Color.WHITE);
	}

	void showHintTwo() {
		hintTwoShown = true;
		showMessage("A skill that needs targets asks for them: tap the dragon or summon to aim at", StartScreen.screenWidth / 2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 5, true, 1.0f, Color.WHITE);
	}

	void showHintThree() {
		hintThreeShown = true;
		showMessage("Tap a dragon or summon to see its active effects", StartScreen.screenWidth / 2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 5, true, 1.0f, Color.WHITE);
	}

	// A turn is still being played back, so no new one can be sent yet
	void showWaitNotice() {
		showMessage("Wait for the turn to finish", StartScreen.screenWidth / 2 - DensityUtil.toPx(40), view.sprites[uiElementIds[7]].getY(), 30, 3, true, 1.0f, Color.WHITE);
	}
}
