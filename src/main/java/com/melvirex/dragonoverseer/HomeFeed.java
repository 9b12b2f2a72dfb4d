package com.melvirex.dragonoverseer;

import com.google.gson.Gson;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.melvirex.dragonoverseer.billing.BillingHelper;
import com.melvirex.dragonoverseer.billing.PurchaseInfo;
import com.melvirex.dragonoverseer.full.R;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.view.ViewGroup;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import java.util.HashMap;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import java.lang.reflect.Type;
import android.os.Handler;
import android.os.Message;
import com.melvirex.dragonoverseer.billing.BillingHelper.BillingListener;
import java.lang.ref.WeakReference;

// Home screen activity. These members prepare the note editor, change the displayed page number,
// toggle the visibility and focus of layout children, open other screens while winding down the
// background work, and handle a finished purchase.
/**
 * Activity for the feed screen. setupGraphics builds its sprites, the two item grids and the
 * background workers once.
 */
/**
 * The home feed screen. It draws everything through sprites in a custom view and receives billing
 * callbacks.
 */
// Touch handling for the feed screen: pressing, dragging and releasing items, the page and
// effect buttons, and the feeding and note-editing flows.
/**
 * This screen feeds the dragon and shows its active effect panels. Server replies reach it through
 * FeedHandler.
 */
public class HomeFeed extends Activity implements BillingHelper.BillingListener {
	/* General members */
    //Inventory info
	InventoryGrid inventoryGrid;
	InventoryItem effectsPanel;
	Bitmap backgroundBitmap;
	int cursorX;
	int cursorY;
	int cellHeight;
	int cellWidth;
	int selectedSlot;
	boolean dragging;

	RaceEngine countdownTimer;
	SoundPlayer animator;
	int[][] gridCells;

	BitmapFactory.Options decodeOptions;
	BitmapScaler bitmapScaler;

	/* Animation members */
	ImageView backgroundImage;
	FullCustomView customView;
	int frameCount;
	float touchX = 0.0F;
	float touchY = 0.0F;
	float dragDistance = 0.0F;
	float scale = 1.0F;
	int effectCount;

	/* Buttons */
    /**
     * Of buttonSlots, indices 0 to 10 are filled here. choiceSlots, berryViewIds and buffIconIds
     * are all looped over in full, so every entry must name an existing sprite.
     */
	int[] buttonSlots = new int[15];

	/* Command queue */
	ServerConnection backgroundLoader;
	ServerConnection serverRequest;
	ActivityScheduler actionHandler;

	/* Flags */
	static boolean active = true;
    /**
     * The volatile flags are read and written across threads, and volatile keeps each write
     * visible to the other threads without locking.
     */
    /**
     * These flags are volatile so that a write on one thread is visible to the others.
     */
	public volatile boolean running = false;

    /**
     * running2 means "this event is still unclaimed". Each event handler sets it to true, then
     * runs its stages in order, and the first stage that claims the touch clears it so later
     * stages skip. Stage order therefore decides which target wins when sprites overlap.
     */
    // Loop control
	volatile boolean running2 = true;
    /**
     * Set on ACTION_DOWN and cleared at the end of ACTION_UP. While it is true, further
     * ACTION_DOWN events are ignored, which keeps a second finger from restarting a gesture.
     */
	volatile boolean paused = false;
	volatile boolean busy2 = false;
	volatile boolean finished = false;

	boolean initialized = false;
	boolean dirty = false;
    /**
     * Set by a press on a non-empty slot whose item is not flagged. It is cleared when a drag
     * starts or at the end of the release, so a release that still sees it was a press without a
     * drag.
     */
	boolean inTransition = false;
	volatile boolean cancelled = false;

    /**
     * Only debugMode is read by the touch handler. It is one of the two flags that must both be
     * set before any touch is handled.
     */
    /**
     * Run-once flag for setupGraphics. It becomes true once setup has finished, and it is static,
     * so it outlives this activity instance.
     */
	public static boolean debugMode;
	int[] slotIndices = new int[5];
    /**
     * True only while an item sprite is being dragged. It is set once the move threshold is passed
     * and cleared on the drop release.
     */
	boolean hasPendingSelection = false;

    // Feed info
    InventoryGrid feedGrid;
    int gridWidth;
    int gridHeight;
    FeedState feedState;
    ColorMatrixColorFilter grayFilter;
    int dragonIndex;
    int closeButtonId;
    int effectZ;
    int originX;
    int columnCount;
    boolean busy = false;
    /**
     * dimAlpha scales the effect background bitmaps. The value 0.8 gives 240 × 78 dp, since 300 ×
     * 0.8 = 240 and 98 × 0.8 = 78.4, which rounds to 78.
     */
    /**
     * This scales panel sizes and font sizes. For example, a 300 dp panel width becomes 240.
     */
    float dimAlpha = 0.8f;
    /**
     * dragCount is the row of the "Choose Page" list under the finger: 0 is the blank top row, 1
     * to 5 are pages pageListOffset + 1 to pageListOffset + 5, and 6 is the blank bottom row.
     */
    int dragCount = 0;
    /**
     * This is the number of feed slots walked when building feedArgs and when clearing the feed
     * grid. The walk covers two columns per row, so the value must not exceed 2 × feedGrid.rows.
     * The default of 4 covers the 2 × 2 basic slots.
     */
    /**
     * This is overwritten by the "feedslots" value on FEEDDATA. It also sets how many feed grid
     * cells the failure path walks.
     */
    int backgroundVariant = 4;
    int berrySound = 42;
    int[] berryViewIds = new int[20];
    int[] choiceSlots = new int[20];
    /**
     * This array is paired slot by slot with choiceSlots. Both hold sprite indices into
     * customView.sprites.
     */
    int[] buffIconIds = new int[20];
    // 1: slot menu pop up, 2: premium pop up, 5/6: arrows, 8: error pop up
    int[] popupIds = new int[10];
    float hungerPercent;
    float neededScoreP;
    int[][] cellIds;
    int pageCount;
    /**
     * This is a cache of effect backgrounds indexed by rarity column (0–2) and strength band
     * (0–4). Each bitmap is decoded on first use, so the array needs at least 3 × 5 cells.
     */
    Bitmap[][] effectBitmaps;
    int[] gridSize;
    int gridCount;
    View[] errorViews;

	RotateAnimation loadingAnimation;
	com.melvirex.dragonoverseer.billing.BillingHelper adLoader;

	float fadeAlpha;

	boolean hasNotes = false;

    /**
     * offsetX and scrollY hold the press position in raw screen coordinates. Release tests compare
     * against them: within 25 px in choose mode and within 12 dp in feed mode, both with a limit
     * of 150 ms.
     */
	float offsetX = 0;
	float scrollY = 0;

    /**
     * "Choose" lets the user arrange the inventory and feed slots. "Feed" is entered by a valid
     * press of the feed button and left through that button again once the panel has finished
     * sliding.
     */
	String mode = "Choose";
	String feedTitle = "";

	InventoryItem movingItem;
	InventoryItem pendingItem;
	DragonInfo effectItem;
	AnimatedSprite firstSprite;
	Activity activityContext;

	private final FeedHandler dropListener;
	private final CleanupHandler cleanupHandler;
	private final PositionHandler sceneHandler;
	private final PageHandler cancelListener;
	private final TimerHandler closeListener;

    int touchDownTime;
    int touchMoveTime;
    int touchUpTime;
    String[] feedArgs;
    int pageAreaWidth;
    int pageAreaHeight;
    int pageAreaX;
    AnimatedSprite dragonSprite;
    int pageAreaY;
    InventoryItem targetItem;
    int dragSpriteId;
    int pageIndex;
    int effectsTimer;
    int layoutWidth;
    int layoutHeight;
    boolean pendingUpdate = false;
    float dragonProgress = 0.0F;
    float lastTouchY = 0.0F;
    int panelX = 0;
    /**
     * feedText collects "#"-prefixed keys of accepted effects. It is sent as the replace-effects
     * part of UPDATEEFFECTS or UPDATEANDCLOSE and is emptied after UPDATEEFFECTS.
     */
    String feedText = "";
    int noteCount = 0;
    /**
     * The effects array holds up to 20 entries. The first effectCount of them are in use.
     */
    /**
     * The size 20 matches choiceSlots and buffIconIds. The parse loop fills at most that many
     * entries.
     */
    DragonInfo[] effects = new DragonInfo[20];
    /**
     * Number of icon pairs placed so far in the current reveal.
     */
    int activeSlots = 0;
    /**
     * Counts the reveal steps that shifted the shown icons up instead of placing the new ones
     * directly.
     */
    int maxItems = 0;
    /**
     * This is the first page shown in the page list minus one. Release on the blank rows keeps it
     * within 0 to getPageCount() - 5, so with 8 pages the list can show pages 1–5 up to pages 4–8.
     */
    int pageListOffset = 0;
    int lastX = 0;
    /**
     * This counts items removed through "Confirm Drop". It is sent with both FEEDDRAGON and
     * UPDATEANDCLOSE.
     */
    int droppedCount = 0;
    /**
     * True while the "Choose Page" list has the current gesture. The move handler then highlights
     * rows, and the release handler resolves the move or scroll.
     */
    boolean expanded = false;
    volatile boolean effectsOpen = false;
    boolean includeNotes = false;
    boolean animating = false;
    HashMap<String, float[]> activeEffects;
    /**
     * pressedRow and pressedColumn are the grid position of the pressed item. They are used after
     * the release to clear, swap or upgrade that slot, in whichever grid effectsPanel came from.
     */
    int pressedColumn;
    int pressedRow;

	int feedHeight;
	int backgroundId; //background image sprite index

    AnimatedSprite itemTarget;

    public static boolean isGamePaused;

    int inventoryPageOffset = 0; //first shown entry of the scrolling list

    InventoryItem swapItem;

    int lastEffectCount;

    int eggSound = 0;

    /**
     * PositionHandler reads only entries 0 and 1, the two views that take turns scrolling.
     */
    View[] buttonViews;

    public static boolean started;

    InventoryItem extraItem;

    public volatile boolean stopped = false;

    volatile boolean touchDown = false;
    volatile boolean dropping = false;

    boolean menuOpen = false;
    boolean notesOpen = false;

    int touchIndex = 0;
    int tapCount = 0;

    int rowOffset = 0;

    int[][] cellGrid;

	/**
	 * Creates the five handlers. Each holds this activity only through a weak reference.
	 */
	public HomeFeed() {
		this.dropListener = new FeedHandler(this);
		this.cleanupHandler = new CleanupHandler(this);
		this.sceneHandler = new PositionHandler(this);
		this.cancelListener = new PageHandler(this);
		this.closeListener = new TimerHandler(this);
	}

	/**
	 * Swaps the animated home view for the note editor. It fills the four note fields and the item
	 * name and image from effectsPanel, then opens the keyboard on the first note.
	 */
	private void prepareNoteEditor() {
		View layout = findViewById(R.id.headframe);

		// Touch input and rendering are stopped before the animated views are hidden.
		layout.setOnTouchListener(null);
		customView.stopRenderLoop();

		customView.setVisibility(View.INVISIBLE);
		backgroundImage.setVisibility(View.INVISIBLE);
		TextView textView;
		for (int i = 1; i <= 4; i++) {
			textView = findViewById(getResources().getIdentifier("addnote" + String.valueOf(i), "id", getPackageName()));
			// Fields addnote1..addnote4 map to notes 0..3.
			textView.setText(effectsPanel.getNote(i - 1));
		}
		TextView textView1 = findViewById(R.id.itemName);
		textView1.setText(effectsPanel.getName());

		int itemImage = getResources().getIdentifier(effectsPanel.getImage(), "drawable", getPackageName());
		ImageView imageView = findViewById(R.id.itemImage);
		imageView.setImageResource(itemImage);

		View addnotes = findViewById(R.id.addnoteslayout);
		// Only the direct children are changed: enabled, focusable and visible.
		setChildrenState(addnotes, "Relative", false, true, true, false);

		findViewById(R.id.addnote1).requestFocus();

		for (int i = 0; i < buttonSlots.length; i++) {
			// Slots without a sprite are skipped.
			if (customView.sprites[buttonSlots[i]] != null) {
				customView.sprites[buttonSlots[i]].setDrawEnabled(false);
			}
		}

		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	@Override
	public void onPurchasesRestored() {}

	/**
	 * This shows page (current + n) as one or two digit sprites and then loads that page. For
	 * example, page 12 with n = 1 gives tens 1 and units 3.
	 */
	public void showNumber(int n) {
		int tenthDigit = ((inventoryGrid.getCurrentPage() + n) / 10);
		int unitDigit = ((inventoryGrid.getCurrentPage() + n) % 10);

		if (tenthDigit > 0) {
			int resource = getResources().getIdentifier("text_numbers_" + String.valueOf(tenthDigit), "drawable", StartScreen.packageName);
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), resource, decodeOptions);
			backgroundBitmap = bitmapScaler.scale(backgroundBitmap, 1.08f *scale, 1.08f *scale, true);
			customView.getSprite(buttonSlots[6]).replaceFrame(0, backgroundBitmap);

			// Sprite 7's x is set to the horizontal centre of sprite 0, and its y is kept. The
			// tens digit is then placed so its right edge meets that point.
			customView.setSpriteSize(buttonSlots[7], (customView.sprites[buttonSlots[0]].getWidth2() / 2) + customView.sprites[buttonSlots[0]].getX(), customView.sprites[buttonSlots[7]].getY());

			customView.sprites[buttonSlots[6]].setPosition(customView.sprites[buttonSlots[7]].getX() - customView.sprites[buttonSlots[6]].getWidth2(), customView.sprites[buttonSlots[6]].getY());
			customView.sprites[buttonSlots[6]].setDrawEnabled(true);

			resource = getResources().getIdentifier("text_numbers_" + String.valueOf(unitDigit), "drawable", StartScreen.packageName);
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), resource, decodeOptions);
			backgroundBitmap = bitmapScaler.scale(backgroundBitmap, 1.08f *scale, 1.08f *scale, true);
			customView.getSprite(buttonSlots[7]).replaceFrame(0, backgroundBitmap);

			inventoryGrid.loadPage(inventoryGrid.getCurrentPage() + n, buttonSlots[4]);
		} else {

			customView.sprites[buttonSlots[6]].setDrawEnabled(false);

			// With a single digit, the tens sprite is hidden and the units sprite is centred on
			// sprite 0: centre minus half its own width.
			customView.setSpriteSize(buttonSlots[7], (customView.sprites[buttonSlots[0]].getWidth2() / 2) + customView.sprites[buttonSlots[0]].getX() -
							customView.sprites[buttonSlots[7]].getWidth2() / 2, customView.sprites[buttonSlots[7]].getY());

			int resource = getResources().getIdentifier("text_numbers_" + String.valueOf(unitDigit), "drawable", StartScreen.packageName);
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), resource, decodeOptions);
			backgroundBitmap = bitmapScaler.scale(backgroundBitmap, 1.08f *scale, 1.08f *scale, true);
			customView.getSprite(buttonSlots[7]).replaceFrame(0, backgroundBitmap);

			inventoryGrid.loadPage(inventoryGrid.getCurrentPage() + n, buttonSlots[4]);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {

	}
	
	/**
	 * Sets enabled, focusable and visibility on each direct child. When iterateAll is set, it does
	 * the same on each grandchild, one level deep only. hide gives 4 (View.INVISIBLE, which keeps
	 * layout space), and otherwise 0 (View.VISIBLE).
	 */
	public void setChildrenState (View view, String layoutType, boolean iterateAll, boolean enable, boolean addToFlow, boolean hide) {
		int visibility;
		if (hide) {
		  visibility = 4;
		} else {
		  visibility = 0;
		}
	    if (String.valueOf(layoutType).equals("Linear")) {
			LinearLayout layout = (LinearLayout)view;
			for(int i = 0; i < layout.getChildCount(); i++) {
				View childLayout = layout.getChildAt(i);
				if (iterateAll) {
					// With iterateAll, every child must be a LinearLayout, or the cast throws.
					LinearLayout childLayout1 = (LinearLayout)childLayout;
					for (int i1 = 0; i1 < childLayout1.getChildCount(); i1++) {
						View childView = childLayout1.getChildAt(i1);
						childView.setEnabled(enable);
						childView.setFocusable(addToFlow);
						childView.setFocusableInTouchMode(addToFlow);
						childView.setVisibility(visibility);
					}
				}
			childLayout.setEnabled(enable);
			childLayout.setFocusable(addToFlow);
			childLayout.setFocusableInTouchMode(addToFlow);
			childLayout.setVisibility(visibility);
		}
		} else if (String.valueOf(layoutType).equals("Relative")) {
			RelativeLayout layout = (RelativeLayout)view;
			for(int i = 0; i < layout.getChildCount(); i++) {
				View childLayout = layout.getChildAt(i);
				if (iterateAll) {
					// With iterateAll, every child must be a RelativeLayout, or the cast throws.
					RelativeLayout childLayout1 = (RelativeLayout)childLayout;
					for (int i1 = 0; i1 < childLayout1.getChildCount(); i1++) {
						View childView = childLayout1.getChildAt(i1);
						childView.setEnabled(enable);
						childView.setFocusable(addToFlow);
						childView.setFocusableInTouchMode(addToFlow);
						childView.setVisibility(visibility);
					}
				}
			childLayout.setEnabled(enable);
			childLayout.setFocusable(addToFlow);
			childLayout.setFocusableInTouchMode(addToFlow);
			childLayout.setVisibility(visibility);
		}
		} else {
	    	// Any other type, including null (which String.valueOf turns into "null"), only logs
	    	// and changes nothing.
	    	Log.v("Invalid layout type", String.valueOf(layoutType));
		}
	}

	/**
	 * Opens another screen and winds down all background work first. Flags are reset, workers are
	 * halted, then waited on, then suspended or shut down, and after that bitmaps are recycled and
	 * the activity is started.
	 */
	protected void openScreen(Class<?> newClass, int requestCode) {
		Intent intent;
		
		if (actionHandler != null) {
			actionHandler.clearTrigger(20);
		}
		if (customView != null) {
			if (customView.sprites[selectedSlot] != null) {
				customView.sprites[selectedSlot].setDrawEnabled(false);
			}
		}

		cancelled = false;
		inTransition = false;
		paused = false;

		// A pending selection is cleared, and the selected item's sprite is shown again before
		// leaving.
		if (hasPendingSelection) {
			hasPendingSelection = false;

			if (customView != null) {
				customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
			}
		}

		if (serverRequest != null) {
			serverRequest.halt();
		}
		if (actionHandler != null) {
			actionHandler.pause();
		}
		if (countdownTimer != null) {
			countdownTimer.pause();
		}
		if (backgroundLoader != null) {
			backgroundLoader.halt();
		}
		if (customView != null) customView.stopRunning();

		// The 1000 ms budget is shared by all five waits below, not given to each, so a slow
		// earlier worker leaves less time for the later ones. Every wait polls in 10 ms steps and
		// gives up when the budget runs out, so the method goes on even if a worker is still
		// running.
		int maxWaitTime = 1000;
		if (backgroundLoader != null) {
			while ((backgroundLoader.running || backgroundLoader.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (serverRequest != null) {
			while ((serverRequest.running || serverRequest.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (customView != null) {
			while (customView.threadAlive && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (actionHandler != null) {
			while (actionHandler.running && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (countdownTimer != null) {
			while (countdownTimer.busy && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (serverRequest != null) {
			serverRequest.suspend();
		}
		if (actionHandler != null) {
			actionHandler.shutdown();
		}
		if (countdownTimer != null) {
			countdownTimer.stop();
		}
		if (backgroundLoader != null) {
			backgroundLoader.suspend();
		}
		if (customView != null) {
			AnimatedSprite s = customView.sprites[dragSpriteId];
			customView.stopRenderLoop();
		}
		// A fresh 1000 ms budget covers only the two network workers, checked again after they
		// have been suspended and the render loop stopped.
		maxWaitTime = 1000;
		if (backgroundLoader != null) {
			while ((backgroundLoader.running || backgroundLoader.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (serverRequest != null) {
			while ((serverRequest.running || serverRequest.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		super.onPause();

		// Bitmaps are recycled only after the render loop has been asked to stop and the waits
		// above have run.
		customView.recycleBitmaps();

		dirty = true;
		intent = new Intent(HomeFeed.this, newClass);
		intent.putExtra("parent", "HomeDragon");

		// Retry counters start from zero for the next screen.
		if (serverRequest != null) {
			serverRequest.requestRetries = 0;
		}
		if (backgroundLoader != null) {
			backgroundLoader.requestRetries = 0;
		}

		startActivityForResult(intent, requestCode);
	}

	/**
	 * Works like openScreen, but first slides three sprites up, and passes "mode" instead of
	 * "parent" in the intent.
	 */
	protected void openScreenWithMode(Class<?> newClass, int requestCode, String mode) {
		Intent intent;

		if (actionHandler != null) {
			actionHandler.clearTrigger(20);
		}
		if (customView != null) {
			if (customView.sprites[selectedSlot] != null) {
				customView.sprites[selectedSlot].setDrawEnabled(false);
			}
		}

		customView.spriteSorter.startFollow(customView.sprites[slotIndices[0]], 0, 2, 40);
		// Each slide offset is 10 dp plus the scaled height of the sprite at slotIndices[0].
		customView.spriteSorter.startWithPace(customView.sprites[slotIndices[0]], (float) (-DensityUtil.toPx(10) - customView.sprites[slotIndices[0]].getScaledHeight(1, 1)), 40);

		customView.spriteSorter.startFollow(customView.sprites[slotIndices[1]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[slotIndices[1]], (float) (-DensityUtil.toPx(10) - customView.sprites[slotIndices[0]].getScaledHeight(1, 1)), 40);

		customView.spriteSorter.startFollow(customView.sprites[slotIndices[2]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[slotIndices[2]], (float) (-DensityUtil.toPx(10) - customView.sprites[slotIndices[0]].getScaledHeight(1, 1)), 40);

		// A running delay is cancelled only when no request is pending, and requests are then
		// delayed instead.
		if (customView.delayTimer > 0) {
			if (backgroundLoader.pendingRequest == false) {
				customView.delayTimer = 0;
				backgroundLoader.delayRequests(2.0f, true);
			}
		}

		cancelled = false;
		inTransition = false;
		paused = false;

		if (hasPendingSelection) {
			hasPendingSelection = false;

			if (customView != null) {
				customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
			}
		}

		if (serverRequest != null) {
			serverRequest.halt();
		}
		if (actionHandler != null) {
			actionHandler.pause();
		}
		if (countdownTimer != null) {
			countdownTimer.pause();
		}
		if (backgroundLoader != null) {
			backgroundLoader.halt();
		}
		if (customView != null) customView.stopRunning();

		// The 1000 ms budget is shared by all five waits below, so earlier waits can use up the
		// time left for later ones.
		int maxWaitTime = 1000;
		if (backgroundLoader != null) {
			while ((backgroundLoader.running || backgroundLoader.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (serverRequest != null) {
			while ((serverRequest.running || serverRequest.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (customView != null) {
			while (customView.threadAlive && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (actionHandler != null) {
			while (actionHandler.running && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (countdownTimer != null) {
			while (countdownTimer.busy && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (serverRequest != null) {
			serverRequest.suspend();
		}
		if (actionHandler != null) {
			actionHandler.shutdown();
		}
		if (countdownTimer != null) {
			countdownTimer.stop();
		}
		if (backgroundLoader != null) {
			backgroundLoader.suspend();
		}
		if (customView != null) {
			AnimatedSprite s = customView.sprites[dragSpriteId];
			customView.stopRenderLoop();
		}
		// A fresh 1000 ms budget covers only the two network workers, checked again after
		// suspension.
		maxWaitTime = 1000;
		if (backgroundLoader != null) {
			while ((backgroundLoader.running || backgroundLoader.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		if (serverRequest != null) {
			while ((serverRequest.running || serverRequest.channel.running) && maxWaitTime > 0) {
				SystemClock.sleep(10);
				maxWaitTime -= 10;
			}
		}
		super.onPause();

		customView.recycleBitmaps();

		dirty = true;
		intent = new Intent(HomeFeed.this, newClass);
		intent.putExtra("mode", mode);

		if (serverRequest != null) {
			serverRequest.requestRetries = 0;
		}
		if (backgroundLoader != null) {
			backgroundLoader.requestRetries = 0;
		}

		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onProductPurchased(String itemName, PurchaseInfo info) {
		FileStore dataStore = new FileStore();
		// The four fields are passed in a fixed order: product id, token, order id, purchase time.
		String purchaseString = new Gson().toJson(new String[]{
						String.valueOf(info.productId),
						String.valueOf(info.purchaseToken),
						String.valueOf(info.orderId),
						"" + info.purchaseTime
		});
		// The encoded purchase is stored under the item name before any request is sent.
		dataStore.saveFile(this, String.valueOf(itemName), String.valueOf(purchaseString), "pendingpurchases.txt");

		Log.v("productId", String.valueOf(info.productId));
		// The token authorizes the purchase, so it is not written to the log
		Log.v("purchaseToken", "[hidden]");
		Log.v("orderId", String.valueOf(info.orderId));
		Log.v("purchaseTime", String.valueOf(info.purchaseTime));

		String[] itemDetails = new String[]{purchaseString};

		// This waits up to 3000 ms, in 10 ms steps, for the previous request to finish. If it is
		// still pending after that, no PURCHASE request is queued here, and only the file entry
		// written above remains.
		int max = 3000;
		while (serverRequest.pendingRequest  && max > 0) {
			SystemClock.sleep(10);
			max = max - 10;
		}

		if (serverRequest.pendingRequest == false) {
			serverRequest.resetRequest("Request");
			serverRequest.addCommand("PURCHASE");
			serverRequest.addPurchase(itemDetails);

			serverRequest.queueRequest();
		}
		// Trigger 20 is set whether or not the request was queued.
		actionHandler.setTrigger(20, 0.0f);
	}

	/**
	 * Sets paused, finished and busy2 together.
	 */
	public void setLocked(boolean value) {
		paused = value;
		finished = value;
		busy2 = value;
	}

	@Override
	public void onBillingReady() {}

	/**
	 * Assigns every sprite index this screen uses, in draw order: background 1, dragon 2,
	 * buttonSlots 3-17, close button 18, effects button 19, food slots 20-39 (inventory grid
	 * 20-31, feed box from 32; each grid takes consecutive ids), effect panels 40-59 and their
	 * icons 60-79, popups 0, 3, 1 and 2 each followed by their eight frame pieces (gridCells 0, 3,
	 * 1 and 2) at 80-115, the page-list highlight and arrows (popupIds 7, 5, 6) at 116-118, the
	 * error popup (popupIds[8]) with frame 4 at 119-127, the dragged item 128, the loading icon
	 * 129 and the challenge popup (slotIndices) at 130-134 on top. The highest index stays below
	 * the view's 150 sprites.
	 */
	private void initZPositions() {
		gridCells = new int[5][8];
		effectBitmaps = new Bitmap[3][7];
		errorViews = new View[1];
		buttonViews = new View[2];

		backgroundId = 1;
		dragonIndex = 2;
		int id = 3;
		for (int i = 0; i < buttonSlots.length; i++) buttonSlots[i] = id++;
		closeButtonId = id++;
		effectZ = id++;
		for (int i = 0; i < berryViewIds.length; i++) berryViewIds[i] = id++;
		for (int i = 0; i < choiceSlots.length; i++) choiceSlots[i] = id++;
		for (int i = 0; i < buffIconIds.length; i++) buffIconIds[i] = id++;
		int[] framed = {0, 3, 1, 2};
		for (int p : framed) {
			popupIds[p] = id++;
			for (int j = 0; j < 8; j++) gridCells[p][j] = id++;
		}
		popupIds[7] = id++;
		popupIds[5] = id++;
		popupIds[6] = id++;
		popupIds[8] = id++;
		for (int j = 0; j < 8; j++) gridCells[4][j] = id++;
		dragSpriteId = id++;
		selectedSlot = id++;
		for (int i = 0; i < slotIndices.length; i++) slotIndices[i] = id++;
	}

	/**
	 * Lays the inventory grid into the inventory panel (buttonSlots[0]), 5 % in from each side,
	 * below the page title (the top 10 %) and above the page number row (the bottom 20 %).
	 * pageArea* keep that rectangle for the touch handler: a tap above it opens the page menu and
	 * a drop below it changes the page.
	 */
	private void layoutPanel() {
		AnimatedSprite panel = customView.sprites[buttonSlots[0]];
		pageAreaX = panel.getX() + Math.round(panel.getWidth2() * 0.05f);
		pageAreaY = panel.getY() + Math.round(panel.getHeight2() * 0.1f);
		pageAreaWidth = Math.round(panel.getWidth2() * 0.9f);
		pageAreaHeight = Math.round(panel.getHeight2() * 0.7f);
		gridWidth = pageAreaWidth;
		gridHeight = pageAreaHeight;
		inventoryGrid.setLayout(pageAreaX, pageAreaY, gridWidth, gridHeight);
	}

	/**
	 * Lays the feed box grid into the feed window (buttonSlots[1]), 5 % in from each edge.
	 */
	private void layoutBackground() {
		AnimatedSprite window = customView.sprites[buttonSlots[1]];
		feedGrid.setLayout(window.getX() + Math.round(window.getWidth2() * 0.05f), window.getY() + Math.round(window.getHeight2() * 0.05f),
				Math.round(window.getWidth2() * 0.9f), Math.round(window.getHeight2() * 0.9f));
	}

	/**
	 * Places the eight frame pieces of gridCells[frameIndex] around a sprite. Pieces 0, 2, 4 and 6
	 * are the corners clockwise from top left, each centred on a corner of the sprite; 1 and 5 are
	 * the top and bottom edges and 3 and 7 the right and left edges, stretched to the gap between
	 * the corners. Call it after the sprite's final size and position are set.
	 */
	private void positionHandles(int spriteIndex, int frameIndex) {
		AnimatedSprite target = customView.sprites[spriteIndex];
		AnimatedSprite[] piece = new AnimatedSprite[8];
		for (int j = 0; j < 8; j++) piece[j] = customView.sprites[gridCells[frameIndex][j]];
		int x = target.getX() - piece[0].getWidth2() / 2;
		int y = target.getY() - piece[0].getHeight2() / 2;
		int gapX = target.getWidth2() - piece[0].getWidth2();
		int gapY = target.getHeight2() - piece[0].getHeight2();
		piece[0].setPosition(x, y);
		piece[2].setPosition(x + target.getWidth2(), y);
		piece[4].setPosition(x + target.getWidth2(), y + target.getHeight2());
		piece[6].setPosition(x, y + target.getHeight2());
		piece[1].setPosition(x + piece[0].getWidth2(), y);
		piece[1].setAllSize(gapX, piece[1].getHeight2());
		piece[3].setPosition(x + target.getWidth2() + piece[2].getWidth2() - piece[3].getWidth2(), y + piece[0].getHeight2());
		piece[3].setAllSize(piece[3].getWidth2(), gapY);
		piece[5].setPosition(x + piece[0].getWidth2(), y + target.getHeight2() + piece[4].getHeight2() - piece[5].getHeight2());
		piece[5].setAllSize(gapX, piece[5].getHeight2());
		piece[7].setPosition(x, y + piece[0].getHeight2());
		piece[7].setAllSize(piece[7].getWidth2(), gapY);
		for (int j = 0; j < 8; j++) piece[j].setDrawEnabled(true);
	}

	// Hides the eight frame pieces of gridCells[frameIndex].
	private void hideGroup(int frameIndex) {
		for (int j = 0; j < 8; j++) {
			customView.sprites[gridCells[frameIndex][j]].setDrawEnabled(false);
		}
	}

	/**
	 * Hides the item and effect info popups (popupIds 0 and 3) with their frames. Every release
	 * and the start of a drag close them.
	 */
	private void stopAll() {
		customView.sprites[popupIds[0]].setDrawEnabled(false);
		hideGroup(0);
		customView.sprites[popupIds[3]].setDrawEnabled(false);
		hideGroup(3);
	}

	/**
	 * Hides the item and page menus (popupIds 1 and 2) with their frames, and the page-list
	 * highlight and arrows (popupIds 7, 5 and 6). Trigger 2 runs it when a menu was left unused.
	 */
	private void hideFrameButtons() {
		customView.sprites[popupIds[1]].setDrawEnabled(false);
		hideGroup(1);
		customView.sprites[popupIds[2]].setDrawEnabled(false);
		hideGroup(2);
		customView.sprites[popupIds[7]].setDrawEnabled(false);
		customView.sprites[popupIds[5]].setDrawEnabled(false);
		customView.sprites[popupIds[6]].setDrawEnabled(false);
	}

	// Hides the error popup (popupIds[8]) and its frame 4. Trigger 1 runs it once a message's time is up.
	private void hideCloseButton() {
		customView.sprites[popupIds[8]].setDrawEnabled(false);
		hideGroup(4);
	}

	/**
	 * Shows the message at (x, y), either in the framed error popup sprite or in the errorMessage
	 * TextView. Both arm trigger 1 for duration seconds, which hides them again.
	 */
	private void showMessage(String message, int x, int y, int size, int duration, boolean sprite, float spacing) {
		if (sprite) {
			customView.sprites[popupIds[8]].setPosition(x, y);
			customView.sprites[popupIds[8]].setText(0, message, Color.WHITE, size, StartScreen.fontPrimitive, spacing, 1.4f, 0.035f);
			customView.sprites[popupIds[8]].resetHeight();
			customView.sprites[popupIds[8]].setCentered(0, true);
			customView.sprites[popupIds[8]].setDrawEnabled(true);
			positionHandles(popupIds[8], 4);
		} else {
			errorViews[0].setX(x);
			errorViews[0].setY(y);
			((TextView) errorViews[0]).setText(message);
			((TextView) errorViews[0]).setTextSize(size);
			((TextView) errorViews[0]).setTextColor(0xFFB43004);
			errorViews[0].setVisibility(View.VISIBLE);
		}
		actionHandler.setTrigger(1, duration);
	}

	/**
	 * Saves the four note fields as the notes of the pressed item's code ("itemnotes1" holds
	 * "#" + code + ":note1:note2:note3:note4"), reloads them into both grids, marks the notes for
	 * the close request and closes the note editor that prepareNoteEditor opened.
	 */
	private void submitNotes() {
		String note = "";
		for (int i = 1; i <= 4; i++) {
			TextView textView = findViewById(getResources().getIdentifier("addnote" + String.valueOf(i), "id", getPackageName()));
			note += ":" + String.valueOf(textView.getText());
		}
		inventoryGrid.addItemNote(effectsPanel.getCode(), note, getSharedPreferences("StoredInfo", 0));
		inventoryGrid.refreshItems(effectsPanel.getCode());
		feedGrid.refreshItems(effectsPanel.getCode());
		includeNotes = true;
		animator.play(animator.saveSound, 0.7f);

		setChildrenState(findViewById(R.id.addnoteslayout), "Relative", false, true, false, true);
		for (int i = 0; i < buttonSlots.length; i++) {
			if (customView.sprites[buttonSlots[i]] != null) {
				customView.sprites[buttonSlots[i]].setDrawEnabled(true);
			}
		}
		customView.sprites[buttonSlots[5]].setDrawEnabled(false);
		if (inventoryGrid.getCurrentPage() < 10) {
			customView.sprites[buttonSlots[6]].setDrawEnabled(false);
		}
		customView.setVisibility(View.VISIBLE);
		customView.resume();
		backgroundImage.setVisibility(View.VISIBLE);
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(findViewById(R.id.addnote1).getWindowToken(), 0);
		findViewById(R.id.headframe).setOnTouchListener(new HomeTouchListener());
	}

	/**
	 * Closes what Choose mode may have open before the screen is left: the info popups, the
	 * menus and the error popup.
	 */
	private void closeChooser() {
		stopAll();
		hideFrameButtons();
		hideCloseButton();
	}

	/**
	 * debugMode is static, so clearing it here makes the next instance run setupGraphics again.
	 */
	private void releaseResources() {
		debugMode = false;
		countdownTimer = null;
		customView = null;
	}

    /**
     * Runs only while debugMode is false and sets it to true as its last step, so each later call
     * does nothing. Because debugMode is static, this guard applies to the whole process, not to
     * one activity instance. The order matters: SoundPlayer, ServerConnection and
     * RaceEngine are created first, then every sprite, then the grids, and only at the end are the
     * timer, drawing and requests switched on.
     */
    public void setupGraphics() {
        if (!debugMode) {
            Log.v("Start Setup Graphics", "Graphics Start Graphic Creation");
//Preload--------------------------------------------------------------------------------------------------------------------------------------------------------------------
            initZPositions();

            customView.setBaseFPS(50);
            customView.setHandler(closeListener);
            customView.setTransparentBackground(true);
            // The dragon's race, pattern and colors all come from this preferences file.
            SharedPreferences sprefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);

            if (animator == null) {
                animator = new SoundPlayer(this, 10);
                animator.load();
                animator.start();
                animator.start();
            }

            backgroundLoader = new ServerConnection(HomeFeed.this, cancelListener);
            backgroundLoader.start();

            countdownTimer = new RaceEngine(HomeFeed.this, sceneHandler);
            countdownTimer.initialize();
            countdownTimer.start();

            // errorViews must already be allocated with at least one slot.
            errorViews[0] = findViewById(com.melvirex.dragonoverseer.full.R.id.errorMessage);

            // These values are read only after prepare has run on the timer.
            gridSize = countdownTimer.getViewTypes();
            gridCount = countdownTimer.getViewCount();

//Graphics-------------------------------------------------------------------------------------------------------------------------------------------------------------------

            ImageLoader bitmapLoader = new ImageLoader();
            bitmapScaler = new BitmapScaler();
            Bitmap bitmap;
            int myId;
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel and has no alpha channel, so everything decoded
            // with these options loses transparency. With inScaled false, the decoder applies no
            // density scaling, so sizes come only from the explicit targets.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inDither = false;
            decodeOptions.inScaled = false;
            decodeOptions.inMutable = false;

            //Game Effect popup
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), decodeOptions);
            Bitmap guiChallenged = bitmapScaler.scaleBitmapDp(bitmap,230,130,true);

            // slotIndices 0 to 2 form the game effect popup: its background and two counters.
            customView.createTextSprite(slotIndices[0], "popup_background_black", 2, 20);
            customView.sprites[slotIndices[0]].setBitmap(1, guiChallenged);
            // Frame 0 is 22% shorter than frame 1 and is shifted down by the same 22% below. For
            // example a 130 px height gives round(28.6) = 29, so frame 0 is 101 px tall.
            customView.sprites[slotIndices[0]].setFrameSize(0, Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1,1)),
                customView.sprites[slotIndices[0]].getScaledHeight(1,1) - Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.22f));
            // Centered horizontally and placed fully above the top edge, 10 dp plus its own
            // height, so the popup starts off screen. All three popup sprites start at alpha 0.
            customView.setSpriteSize(slotIndices[0], StartScreen.screenWidth/2 - customView.sprites[slotIndices[0]].getScaledWidth(1,1)/2,
                    -DensityUtil.toPx(10) - customView.sprites[slotIndices[0]].getScaledHeight(1,1));
            customView.sprites[slotIndices[0]].setOffset(0,0,Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.22f));
            customView.sprites[slotIndices[0]].setDrawAll(true);
            customView.sprites[slotIndices[0]].setAlphaAt(0, 0);
            customView.sprites[slotIndices[0]].setAllCentered(true);
            customView.sprites[slotIndices[0]].setDrawEnabled(true);

            customView.createTextSprite(slotIndices[1], "popup_background_black", 1, 1);
            customView.setSpritePosition(slotIndices[1],DensityUtil.toPx(50),DensityUtil.toPx(10));
            // The first counter is centered at 17.16% of the popup width. For a 690 px popup,
            // round(118.4) = 118 px from its left edge.
            customView.setSpriteSize(slotIndices[1], customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1,1) * 0.1716f)
                            - customView.sprites[slotIndices[1]].getWidth2()/2, customView.sprites[slotIndices[0]].getY());
            // Both counters drop by 12.92% of the popup height. For 390 px that is round(50.4) =
            // 50.
            customView.sprites[slotIndices[1]].setOffsetY(0, Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.1292f));
            customView.sprites[slotIndices[1]].addTextLine("1",Color.WHITE, 26,StartScreen.fontSemibold,0.5f,0.0f,0.0f);
            customView.sprites[slotIndices[1]].setCentered(0,true);
            customView.sprites[slotIndices[1]].setDrawAll(true);
            customView.sprites[slotIndices[1]].setAlphaAt(0, 0);
            customView.sprites[slotIndices[1]].setDrawEnabled(true);

            customView.createTextSprite(slotIndices[2], "popup_background_black", 1, 1);
            customView.setSpritePosition(slotIndices[2],DensityUtil.toPx(50),DensityUtil.toPx(10));
            // The second counter sits at 80.94% of the popup width. For a 690 px popup that is
            // round(558.49) = 558 px.
            customView.setSpriteSize(slotIndices[2], customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1,1) * 0.8094f),
                    customView.sprites[slotIndices[0]].getY());
            customView.sprites[slotIndices[2]].setOffsetY(0, Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.1292f));
            customView.sprites[slotIndices[2]].addTextLine("10",Color.WHITE, 28,StartScreen.fontSemibold,0.5f,0.0f,0.0f);
            customView.sprites[slotIndices[2]].setDrawAll(true);
            customView.sprites[slotIndices[2]].setAlphaAt(0, 0);
            customView.sprites[slotIndices[2]].setDrawEnabled(true);

            //Load Background
            // Taller screens than 16:9 get a wider background
            float scaleFactor = Math.max(0.0f, (float)StartScreen.screenHeight/StartScreen.screenWidth - 0.5625f) * 2.0f + 1.0f;
            // Truncates twice. 1920 * 1.41 = 2707.2 becomes 2707, times 1.0 stays 2707. 1024 *
            // 1.41 = 1443.84 becomes 1443, times 1.375 = 1984.1 becomes 1984.
            int bgWidth = (int)((int)(StartScreen.screenWidth * 1.41d) * scaleFactor);
            int bgHeight = StartScreen.screenHeight;

            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("home_feed_background", "drawable", StartScreen.packageName), bgWidth, bgHeight, decodeOptions);
            Bitmap feedBackground = bitmapScaler.scaleBitmapPx(bitmap,bgWidth,bgHeight,true);
            customView.setSpriteBitmap(backgroundId, feedBackground, 1, 1);
            customView.sprites[backgroundId].resetFrameSize(0);
            customView.setSpriteSize(backgroundId,0 , 0);
            // The sprite copy of the background is never drawn. The feedbackground ImageView is
            // resized to the same bgWidth x bgHeight below and shows it instead.
            customView.sprites[backgroundId].setDrawEnabled(false);

            backgroundImage = (ImageView)findViewById(com.melvirex.dragonoverseer.full.R.id.feedbackground);
            ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
            params.width = bgWidth;
            params.height = bgHeight;
            backgroundImage.setLayoutParams(params);
            backgroundImage.setVisibility(View.VISIBLE);

            //Dragon
            originX = sprefs.getInt("patterntype",1);
            columnCount = sprefs.getInt("race",1);
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("dragonrace" + String.valueOf(columnCount), "drawable", StartScreen.packageName), DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
            // A 4608 dp strip split into 24 columns gives 192 dp per frame.
            Bitmap imgRun = bitmapScaler.scaleBitmapDp(bitmap,4608,137,true);
            // The dragon sprite has four layers: 0 skin run, 1 pattern run, 2 skin eat, 3 pattern
            // eat. The color filters below address them by these indices.
            customView.setSpriteBitmap(dragonIndex, imgRun, 5, 0);
            customView.sprites[dragonIndex].setFrameDelay(customView.fps,25);
            customView.sprites[dragonIndex].setActive(0,true);
            customView.sprites[dragonIndex].setFrameRange(0,24);
            customView.sprites[dragonIndex].resetFrameSize(0);
            if(originX > 0) {
                bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("skinpattern" + String.valueOf(originX), "drawable", StartScreen.packageName), DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
                Bitmap imgRun2 = bitmapScaler.scaleBitmapDp(bitmap,4608,137,true);
                customView.sprites[dragonIndex].setBitmap(1, imgRun2);
                customView.sprites[dragonIndex].setActive(1, true);
                customView.sprites[dragonIndex].setFrameRange(1, 24);
                customView.sprites[dragonIndex].resetFrameSize(1);
            } else {
                myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

                customView.sprites[dragonIndex].setBitmap(1, BitmapFactory.decodeResource(getResources(),myId,decodeOptions));
                customView.sprites[dragonIndex].setFrameSizeDp(1,0,0);
                customView.sprites[dragonIndex].setActive(1, false);
            }

// Feed Animation
            Log.v("DRAGON Graphics", "Graphics eat-pattern loading...");
            myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

            customView.sprites[dragonIndex].setBitmap(2, BitmapFactory.decodeResource(getResources(),myId,decodeOptions));
            customView.sprites[dragonIndex].setActive(2, false);
            // The eat layers use 42 columns, against 24 for the run layers. They start inactive.
            customView.sprites[dragonIndex].setFrameRange(2, 42);
            customView.sprites[dragonIndex].resetFrameSize(2);
            customView.sprites[dragonIndex].setScaledOffset(2, -22, -5);

            if(originX > 0) {
                myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

                customView.sprites[dragonIndex].setBitmap(3, BitmapFactory.decodeResource(getResources(), myId, decodeOptions));
                customView.sprites[dragonIndex].setActive(3, false);
                customView.sprites[dragonIndex].setFrameRange(3, 42);
                customView.sprites[dragonIndex].resetFrameSize(3);
                customView.sprites[dragonIndex].setScaledOffset(3, -22, -5);
            } else {
                myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

                customView.sprites[dragonIndex].setBitmap(3, BitmapFactory.decodeResource(getResources(), myId, decodeOptions));
                customView.sprites[dragonIndex].setFrameSizeDp(3,0,0);
                customView.sprites[dragonIndex].setActive(3, false);
            }

            customView.setSpriteFrame(dragonIndex, 25);
            // The dragon sits at 39.5% x 37.5% of the background size. For a 2707 x 1080
            // background that is (1069, 405). This ties it to bgWidth rather than to the screen
            // width.
            customView.setSpriteSize(dragonIndex, Math.round(bgWidth * 0.395f), Math.round(bgHeight * 0.375f));
            customView.spriteSorter.setMode(dragonIndex,1);
            customView.sprites[dragonIndex].setDrawEnabled(true);
            customView.sprites[dragonIndex].resetFrames(0, 1);
            customView.sprites[dragonIndex].setDrawAll(true);

            // grayFilter is reused as a scratch variable. Layers 0 and 2 get the skin filter, and
            // layers 1 and 3 get the pattern filter only when a pattern is set. Each preference
            // defaults to 1.
            grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("skincolorbri", 1), sprefs.getInt("skincolorcon", 1), sprefs.getInt("skincolorsat", 1), sprefs.getInt("skincolorhue", 1));
            customView.sprites[dragonIndex].setColorFilterAt(0,grayFilter);

            if(originX > 0) {
                grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("patterncolorbri", 1), sprefs.getInt("patterncolorcon", 1), sprefs.getInt("patterncolorsat", 1), sprefs.getInt("patterncolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(1,grayFilter);
            }
            grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("skincolorbri", 1), sprefs.getInt("skincolorcon", 1), sprefs.getInt("skincolorsat", 1), sprefs.getInt("skincolorhue", 1));
            customView.sprites[dragonIndex].setColorFilterAt(2,grayFilter);

            if(originX > 0) {
                grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("patterncolorbri", 1), sprefs.getInt("patterncolorcon", 1), sprefs.getInt("patterncolorsat", 1), sprefs.getInt("patterncolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(3,grayFilter);
            }

//Load GUI
            //Button Panel
            Log.v ("GUI Graphics", "GUI Creation");
            myId = getResources().getIdentifier("home_feed_inventory_background_normal_xhdpi", "drawable", StartScreen.packageName);
            // Every GUI bitmap below shares this one scale. It maps a 712-unit layout onto 95% of
            // the screen height. For example 1080 * 0.95 / 712 = 1.441.
            scale = StartScreen.screenHeight*0.95f/712.0f;
            Bitmap buttonPanel =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[0],buttonPanel,1,1);
            customView.moveSprite(buttonSlots[0],5,5);
            customView.sprites[buttonSlots[0]].setDrawEnabled(true);

            //Page
            myId = getResources().getIdentifier("home_feed_feedwindow_background_" + backgroundVariant + "_normal_xhdpi", "drawable", StartScreen.packageName);
            Bitmap feedWindow =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[1],feedWindow,1,1);
            customView.moveSprite(buttonSlots[1],225,40);
            customView.sprites[buttonSlots[1]].setDrawEnabled(true);
            panelX = customView.sprites[buttonSlots[1]].getX();

            //Page Button
            myId = getResources().getIdentifier("home_feed_button_feed_default","drawable",StartScreen.packageName);
            Bitmap backImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[3],backImg,2,1);
            customView.sprites[buttonSlots[3]].setActive(0,true);

            // The back image is decoded to the exact size of frame 0, so both frames of this
            // button match.
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("back_default", "drawable", StartScreen.packageName),
                    customView.sprites[buttonSlots[3]].frames[0].getWidth(),
                    customView.sprites[buttonSlots[3]].frames[0].getHeight(), decodeOptions);
            Bitmap scaledBackImg = bitmapScaler.scaleBitmapPx(bitmap,
                    customView.sprites[buttonSlots[3]].frames[0].getWidth(),
                    customView.sprites[buttonSlots[3]].frames[0].getHeight(),true);
            customView.sprites[buttonSlots[3]].setBitmap(1, scaledBackImg);
            customView.sprites[buttonSlots[3]].setActive(1,false);

            customView.sprites[buttonSlots[3]].setDrawAll(true);

            // The button is centered under the feed window, 10 px below its bottom edge.
            customView.setSpriteSize(buttonSlots[3],customView.sprites[buttonSlots[1]].getX()
                    + (customView.sprites[buttonSlots[1]].getWidth2()/2)
                    - (customView.sprites[buttonSlots[3]].getWidth2()/2),
                    customView.sprites[buttonSlots[1]].getY() + customView.sprites[buttonSlots[1]].getHeight2() + 10);

            // Keep the button on screen
            if(customView.sprites[buttonSlots[3]].getY() > StartScreen.screenHeight -
                    customView.sprites[buttonSlots[3]].getHeight2()) {
                customView.sprites[buttonSlots[3]].setPosition(customView.sprites[buttonSlots[3]].getX(),
                        StartScreen.screenHeight -
                        customView.sprites[buttonSlots[3]].getHeight2());
            }
            customView.sprites[buttonSlots[3]].setDrawEnabled(true);

            //Page Text
            customView.createTextSprite(buttonSlots[4],"popup_background_black",1,5);
            customView.sprites[buttonSlots[4]].setPosition(customView.sprites[buttonSlots[0]].getX()
                            + Math.round(customView.sprites[buttonSlots[0]].getWidth2() * 0.141f),
                    customView.sprites[buttonSlots[0]].getY()  +
                            Math.round(customView.sprites[buttonSlots[0]].getHeight2() * 0.03f));

            customView.setSpriteOffset(buttonSlots[4],115,25);
            customView.setSpriteAlpha(buttonSlots[4],0);
            customView.sprites[buttonSlots[4]].setDrawEnabled(true);
            customView.setSpriteTextStyle(buttonSlots[4], "Page 1", Color.WHITE, 32, StartScreen.fontSemibold, 0.0f, 1.4f, 0.035f);
            customView.sprites[buttonSlots[4]].setCentered(0,true);

            myId = getResources().getIdentifier("training_score_button_done", "drawable", StartScreen.packageName);
            Bitmap pageDoneImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[5],pageDoneImg,1,1);
            customView.setSpriteOffset(buttonSlots[5],180,60);
            // The done button takes the page button's position and stays hidden until it replaces
            // that button.
            customView.sprites[buttonSlots[5]].setPosition(customView.sprites[buttonSlots[3]].getX(),customView.sprites[buttonSlots[3]].getY());
            customView.sprites[buttonSlots[5]].setDrawEnabled(false);

            //Page Number
            myId = getResources().getIdentifier("text_numbers_1","drawable",StartScreen.packageName);
            // The page number is drawn 8% larger than the other GUI images.
            Bitmap pageNumberImg = bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale*1.08f,
                    scale*1.08f,"PC",true);
            customView.setSpriteBitmap(buttonSlots[6],pageNumberImg,1,1);
            customView.setSpriteSize(buttonSlots[6], customView.sprites[buttonSlots[0]].getWidth2()/2
                + customView.sprites[buttonSlots[0]].getX() - customView.sprites[buttonSlots[6]].getWidth2()/2,
            customView.sprites[buttonSlots[0]].getY() + Math.round (customView.sprites[buttonSlots[0]].getHeight2() * 0.85f));
            customView.sprites[buttonSlots[6]].setDrawEnabled(false);

            // Slots 6 and 7 share the page number bitmap and position. Only 7 starts visible.
            customView.setSpriteBitmap(buttonSlots[7],pageNumberImg,1,1);
            customView.setSpriteSize(buttonSlots[7], customView.sprites[buttonSlots[0]].getWidth2()/2
                    + customView.sprites[buttonSlots[0]].getX() - customView.sprites[buttonSlots[7]].getWidth2()/2,
                    customView.sprites[buttonSlots[0]].getY() + Math.round (customView.sprites[buttonSlots[0]].getHeight2() * 0.85f));
            customView.sprites[buttonSlots[7]].setDrawEnabled(true);

            //Close
            myId = getResources().getIdentifier("button_close","drawable",StartScreen.packageName);
            Bitmap closeImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(closeButtonId,closeImg,1,1);
            customView.setSpriteOffset(closeButtonId,60, 54);

            // screenDensityDpi / 160 is the dp-to-px factor, so this is a 5 dp margin. At 480 dpi
            // it is 15 px.
            customView.sprites[closeButtonId].setPosition(StartScreen.screenWidth - customView.sprites[closeButtonId].getWidth2() -
                    Math.round(StartScreen.screenDensityDpi/160f * 5f),
                    Math.round(StartScreen.screenDensityDpi/160f * 5f));

            customView.sprites[closeButtonId].setDrawEnabled(true);

            //Info
            myId = getResources().getIdentifier("button_info_default","drawable",StartScreen.packageName);
            Bitmap infoImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                                                                                scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[9],infoImg,1,0);
            customView.setSpriteOffset(buttonSlots[9],54, 54);
            // The info button sits left of the close button with a 3 dp gap. This needs the close
            // sprite to be positioned first.
            customView.sprites[buttonSlots[9]].setPosition(StartScreen.screenWidth -
                    customView.sprites[closeButtonId].getWidth2() -
                    customView.sprites[buttonSlots[9]].getWidth2() -
                    Math.round(StartScreen.screenDensityDpi/160f * 3f),
                    Math.round(StartScreen.screenDensityDpi/160f * 5f));
            customView.sprites[buttonSlots[9]].setDrawEnabled(true);

            //Combo Chart
            myId = getResources().getIdentifier("feed_combochart_" + backgroundVariant,"drawable",StartScreen.packageName);
            Bitmap comboChart =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                        scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[10],comboChart,1,0);
            customView.sprites[buttonSlots[10]].setPosition(customView.sprites[buttonSlots[1]].getX(),customView.sprites[buttonSlots[1]].getY());
            customView.sprites[buttonSlots[10]].setDrawEnabled(true);

            //Effects
            myId = getResources().getIdentifier("button_effects_small","drawable",StartScreen.packageName);
            Bitmap effectsImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                                                                                scale,"PC",true);
            customView.setSpriteBitmap(effectZ,effectsImg,1,1);
            customView.setSpriteOffset(effectZ,100,50);
            // The effects button sits left of both the close and info buttons. Its width reads the
            // sizes already set on those two sprites.
            customView.sprites[effectZ].setPosition(StartScreen.screenWidth - customView.sprites[closeButtonId].getWidth2() -
                    customView.sprites[buttonSlots[9]].getWidth2() -
                    customView.sprites[effectZ].getWidth2() -
                    Math.round(StartScreen.screenDensityDpi/160f * 12f),
                    Math.round(StartScreen.screenDensityDpi/160f * 7f));
            customView.sprites[effectZ].setDrawEnabled(true);

            //Hunger
            myId = getResources().getIdentifier("gui_hunger","drawable",StartScreen.packageName);
            Bitmap hungerBar = bitmapLoader.loadBitmap(myId,false,true,scale,
                    scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[8],hungerBar,1,2);
            customView.sprites[buttonSlots[8]].setAllSizeDp(182,39);
            customView.sprites[buttonSlots[8]].scale *= 2;
            // The hunger bar sits 3 dp left of the effects button on the same row, so that button
            // must be placed first.
            customView.sprites[buttonSlots[8]].setPosition(customView.sprites[effectZ].getX() -
                    (customView.sprites[buttonSlots[8]].getWidth2() + DensityUtil.toPx(3)),
                    customView.sprites[effectZ].getY());

            //Hunger Percent
            customView.setSpriteTextStyle(buttonSlots[8], String.valueOf(hungerPercent) + "%", 0xFFF7E5A6, 34, StartScreen.fontSemibold,2.2f, 0.0f, 0.175f);
            customView.setSpriteTextStyle(buttonSlots[8]," ", 0xFF36D14C, 28, StartScreen.fontSemibold,0.0f, 0.0f, 0.415f);
            customView.sprites[buttonSlots[8]].setDrawEnabled(true);

            //My Box / Feed Box Choice Background
            bitmap = bitmapLoader.decodeResourceToSize(
                getResources().getIdentifier("effect_background_common_1", "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(dimAlpha * 300f)), DensityUtil.toPx(Math.round(dimAlpha * 98f)));
            // dimAlpha doubles as a size factor here. 300 x 98 dp times 0.8 gives 240 x 78 dp,
            // since 78.4 rounds to 78.
            Bitmap choiceBG = bitmapScaler.scaleBitmapDp(bitmap,Math.round(dimAlpha * 300f),Math.round(dimAlpha * 98f),true);
            effectBitmaps[0][0] = choiceBG;

            // All 20 choice sprites share the single bitmap held in effectBitmaps[0][0].
            // effectBitmaps must already have that slot allocated.
            for(int i = 0; i < choiceSlots.length;++i) {
                customView.setSpriteBitmap(choiceSlots[i], effectBitmaps[0][0], 1, 5);
                customView.sprites[choiceSlots[i]].setTextWidthScale(0.8f);
                customView.sprites[choiceSlots[i]].resetFrameSize(0);
                customView.sprites[choiceSlots[i]].setDrawEnabled(false);
                customView.sprites[choiceSlots[i]].setPositionDp(250, 20);

                //Choice Name
                customView.setSpriteTextStyle(choiceSlots[i], "Effect Name", Color.WHITE, 32,StartScreen.fontSemibold, 1.0f, 1.4f, 0.25f);
                //Choice Description
                customView.setSpriteTextStyle(choiceSlots[i], "Effect Description", Color.WHITE, 32, StartScreen.fontSemibold,1.0f, 1.4f, 0.25f);
            }
            // The cell size is taken from the first choice sprite, so choiceSlots must not be
            // empty.
            cellWidth = Math.round(customView.sprites[choiceSlots[0]].getWidth2() * 0.2f);
            cellHeight = Math.round(customView.sprites[choiceSlots[0]].getHeight2() * 0.2f);

            for(int i = 0; i < buffIconIds.length;++i) {
                customView.createTextSprite(buffIconIds[i], "effect_swiftness", 1, 1);
                customView.setSpriteItem(1,buffIconIds[i]);
                // 51 dp times 0.8 = 40.8, which rounds to 41 dp square.
                customView.sprites[buffIconIds[i]].setAllSizeDp(Math.round(dimAlpha * 51f),Math.round(dimAlpha * 51f));
                customView.setSpriteFrame(buffIconIds[i], 1);
                customView.sprites[buffIconIds[i]].setDrawEnabled(false);
            }

            //Feed Choice
            customView.createTextSprite(popupIds[0], "popup_background_black", 1, 10);
            customView.setSpriteSize(popupIds[0],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[0],165,200);
            customView.setSpriteAlpha(popupIds[0],165);
            customView.sprites[popupIds[0]].setDrawEnabled(false);

            //Controls
            customView.createTextSprite(popupIds[1],"popup_background_black",1,10);
            customView.setSpriteSize(popupIds[1],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[1],130,120);
            customView.setSpriteAlpha(popupIds[1],165);
            customView.sprites[popupIds[1]].setDrawEnabled(false);

            customView.setSpriteTextStyle(popupIds[1],"Move to", Color.WHITE,40,StartScreen.fontSemibold,0.4f,1.4f,0.035f);
            customView.setSpriteTextStyle(popupIds[1],"Drop",Color.WHITE,40,StartScreen.fontSemibold,0.8f,1.4f,0.035f);
            customView.setSpriteTextStyle(popupIds[1],"Add note",Color.WHITE,40,StartScreen.fontSemibold,0.8f,1.4f,0.035f);
            customView.setSpriteTextStyle(popupIds[1],"Upgrade",Color.WHITE,40,StartScreen.fontSemibold,0.8f,1.4f,0.035f);

            customView.sprites[popupIds[1]].resetHeight();

            //Premium Choices
            customView.createTextSprite(popupIds[2],"popup_background_black",3,10);
            customView.setSpriteSize(popupIds[2],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.sprites[popupIds[2]].setFrameSizeDp(0,Math.round(StartScreen.screenWidth * 0.6F),120);
            customView.sprites[popupIds[2]].setAlphaAt(0,165);
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("premium_sorting","drawable",StartScreen.packageName),DensityUtil.toPx(320),DensityUtil.toPx(208),decodeOptions);
            Bitmap sorting = bitmapScaler.scaleBitmapDp(bitmap,320,208,true);
            customView.sprites[popupIds[2]].setBitmap(1,sorting);
            customView.sprites[popupIds[2]].setActive(1,false);
            customView.sprites[popupIds[2]].setActive(2,false);
            customView.sprites[popupIds[2]].resetFrameSize(1);

            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("premium_notes","drawable",StartScreen.packageName),DensityUtil.toPx(172),DensityUtil.toPx(208),decodeOptions);
            Bitmap notes = bitmapScaler.scaleBitmapDp(bitmap,172,208,true);
            customView.sprites[popupIds[2]].setBitmap(2,notes);
            customView.sprites[popupIds[2]].setActive(2,false);
            customView.sprites[popupIds[2]].resetFrameSize(2);
            customView.sprites[popupIds[2]].setDrawAll(true);
            customView.sprites[popupIds[2]].setDrawEnabled(false);

            customView.createTextSprite(popupIds[3],"popup_background_black",1,10);
            customView.setSpriteSize(popupIds[3],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[3],165,200);
            customView.setSpriteAlpha(popupIds[3],165);
            customView.sprites[popupIds[3]].setDrawEnabled(false);

            //Silver frames
            for(int i = 0; i < 5; ++i) {
                //Left Upper Corner
                customView.createTextSprite(gridCells[i][0], "silverframe_corner_left_upper", 1, 1);
                customView.sprites[gridCells[i][0]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][0]].setDrawEnabled(false);

                //Upper
                customView.createTextSprite(gridCells[i][1], "silverframe_horizontal", 1, 1);
                customView.sprites[gridCells[i][1]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][1]].setDrawEnabled(false);

                //Right Upper Corner
                customView.createTextSprite(gridCells[i][2], "silverframe_corner_right_upper", 1, 1);
                customView.sprites[gridCells[i][2]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][2]].setDrawEnabled(false);

                //Right
                customView.createTextSprite(gridCells[i][3], "silverframe_vertical_right", 1, 1);
                customView.sprites[gridCells[i][3]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][3]].setDrawEnabled(false);

                //Right Lower Corner
                customView.createTextSprite(gridCells[i][4], "silverframe_corner_right_lower", 1, 1);
                customView.sprites[gridCells[i][4]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][4]].setDrawEnabled(false);

                //Lower
                customView.createTextSprite(gridCells[i][5], "silverframe_horizontal_lower", 1, 1);
                customView.sprites[gridCells[i][5]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][5]].setDrawEnabled(false);

                //Left Lower Corner
                customView.createTextSprite(gridCells[i][6], "silverframe_corner_left_lower", 1, 1);
                customView.sprites[gridCells[i][6]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][6]].setDrawEnabled(false);

                //Left
                customView.createTextSprite(gridCells[i][7], "silverframe_vertical", 1, 1);
                customView.sprites[gridCells[i][7]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][7]].setDrawEnabled(false);
            }
            // grayFilter is reassigned here, after the dragon layers already hold their own
            // filters. A saturation of -200 grays out the two scroll arrows that follow.
            grayFilter = (ColorMatrixColorFilter)ColorFilters.createSaturationFilter(-200.0f);
            //Scroll Up
            customView.createTextSprite(popupIds[5], "arrowup", 1, 1);
            customView.setSpriteOffset(popupIds[5],60,30);
            customView.sprites[popupIds[5]].setDrawEnabled(false);
            customView.setSpriteFilter(grayFilter,popupIds[5]);

            //Scroll Down
            customView.createTextSprite(popupIds[6], "arrowdown", 1, 1);
            customView.setSpriteOffset(popupIds[6],60,30);
            customView.sprites[popupIds[6]].setDrawEnabled(false);
            customView.setSpriteFilter(grayFilter,popupIds[6]);

            customView.createTextSprite(popupIds[7], "popup_background_grey", 1, 5);
            customView.setSpriteOffset(popupIds[7],100,120);
            customView.setSpriteAlpha(popupIds[7],165);
            customView.sprites[popupIds[7]].setDrawEnabled(false);

            //Error
            customView.createTextSprite(popupIds[8], "popup_background_black", 1, 5);
            customView.setSpriteSize(popupIds[8],
                customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[8],120,80);
            customView.setSpriteAlpha(popupIds[8],165);
            customView.sprites[popupIds[8]].setDrawEnabled(false);
            customView.setSpriteTextStyle(popupIds[8], "Error!", 0xFFB43004, 30, StartScreen.fontSemibold, 0.0f, 1.4f, 0.0f);

            // Sorting must follow the creation of all sprites and the priority set on the dragon,
            // or the draw order will not include them.
            customView.spriteSorter.resetAll();

            // The inventory is 4 columns by 3 rows, 12 cells, using berryViewIds[0] to
            // berryViewIds[11]. The feed box below starts at index 12, so the two ranges must not
            // overlap.
            inventoryGrid = new InventoryGrid(HomeFeed.this, "inventory", customView, 4, 3, berryViewIds[0], berryViewIds[11]);
            inventoryGrid.setItemCodes(cellIds);

            // The feed box is backgroundVariant/2 columns by 2 rows and uses berryViewIds[12] to
            // berryViewIds[backgroundVariant + 11]. With 4 that is 2x2 = 4 cells, ids 12 to 15.
            // berryViewIds holds 20 entries, so backgroundVariant must stay at 8 or below.
            feedGrid = new InventoryGrid(HomeFeed.this, "feedbox", customView, backgroundVariant/2, 2, berryViewIds[12], berryViewIds[backgroundVariant + 11]);

            // These layout calls must run before the berry is decoded, because gridWidth and
            // gridHeight size the berry bitmap.
            layoutPanel();
            layoutBackground();

            //Load berry bitmap.
            myId = getResources().getIdentifier("items_food_berries_cloudberries","drawable",StartScreen.packageName);
            // One berry fills one inventory cell, using integer division. For example a grid 800
            // px wide with 4 columns gives 200 px. The rows and columns must not be zero.
            bitmap = bitmapLoader.decodeResourceToSize(myId,gridWidth/inventoryGrid.columns,gridHeight/inventoryGrid.rows, decodeOptions);
            Bitmap berry = bitmapScaler.scaleBitmapPx(bitmap,gridWidth/inventoryGrid.columns,gridHeight/inventoryGrid.rows,true);

            // All 20 berry sprites share one bitmap and start hidden.
            for(int i = 0; i < berryViewIds.length; ++i) {
                customView.setSpriteBitmap(berryViewIds[i],berry,1,1);
                customView.sprites[berryViewIds[i]].setDrawEnabled(false);
            }

            customView.setSpriteBitmap(dragSpriteId, berry, 1, 1);
            customView.sprites[dragSpriteId].setDrawEnabled(false);

            //Loading
            customView.createSprite(selectedSlot,"loading_icon_spritesheet",false,false,1,0,64f*15f,64f,"DP",true);
            customView.setSpriteItem(15,selectedSlot);
            customView.setSpriteFrame(selectedSlot,15);
            customView.sprites[selectedSlot].resetFrameSize(0);
            customView.sprites[selectedSlot].setPosition((StartScreen.screenWidth/2) - customView.sprites[selectedSlot].getWidth2()/2,
                (StartScreen.screenHeight/2) - customView.sprites[selectedSlot].getHeight2()/2);
            customView.sprites[selectedSlot].setDrawEnabled(false);

            inventoryGrid.drawItems();

            // Fraction left after dividing into pages of 12 (4 x 3). For example 42 / 12 = 3.5
            // leaves 0.5, which gives extraPage 1. An exact multiple gives 0, and only a negative
            // count gives -1.
            float pageRemainder = berrySound / 12.0f - (int)(berrySound / 12.0f);
            int extraPage = pageRemainder > 0.0f ? 1 : pageRemainder == 0.0f ? 0 : -1;

            // The page count is computed after the inventory items are drawn.
            inventoryGrid.computePageCount();

            feedGrid.drawItems();

            inventoryGrid.lockExtraSlots();

            // Page 1 is loaded last. Its label is written into the page text sprite,
            // buttonSlots[4].
            inventoryGrid.loadPage(1, buttonSlots[4]);

            View im = findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon);
            im.clearAnimation();
            // The XML loading icon is hidden only after its animation is cleared, once the sprites
            // are ready.
            findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(View.INVISIBLE);

            customView.resetAllSprites();

            if (actionHandler != null) actionHandler.restart();

            if(backgroundLoader != null) {
                backgroundLoader.resume();
            }

            // The request is reset, logged and queued in this order. It is flagged only after
            // drawing is enabled.
            backgroundLoader.resetRequest("Request");
            backgroundLoader.addGameLog();

            backgroundLoader.queueRequest();
//**********************************************************************************************************************************************************************
            countdownTimer.start();
            countdownTimer.resume();
            actionHandler.arm();
            customView.enableDrawing();
            backgroundLoader.flagRequest();

            debugMode = true;
        }
    }

	protected void exitFeed()
	{
		// Show the selected sprite again, which onResume hid.
		if (customView != null && customView.sprites[selectedSlot] != null)
			customView.sprites[selectedSlot].setDrawEnabled(true);
		cancelled = false;
		// String.valueOf turns a null mode into "null", so this comparison never throws.
		if (String.valueOf(mode).equals("Choose")) {
			closeChooser();
		}
		
		// Stop these actions
		if (backgroundLoader != null)
			backgroundLoader.halt();
		if (countdownTimer != null) {
			countdownTimer.stopAnimations();
			countdownTimer.pause();
		}
		if (customView != null)
			customView.stopRunning();
		if (serverRequest != null)
			serverRequest.halt();
		if (actionHandler != null)
			actionHandler.pause();
		
		// Wait up to one second in total for the worker threads to stop
		int syncTime = 1000;
		if (backgroundLoader != null) {
			while ((backgroundLoader.running || backgroundLoader.channel.running) && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		if (serverRequest != null) {
			while ((serverRequest.running || serverRequest.channel.running) && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		if (customView != null) {
			while (customView.threadAlive && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		if (actionHandler != null) {
			while (actionHandler.running && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		if (countdownTimer != null) {
			while (countdownTimer.busy && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		
		// Drop queued message 1 on every handler only after the workers have stopped or the budget
		// ran out, so no pending message runs against the objects released below.
		cancelListener.removeMessages(1);
		closeListener.removeMessages(1);
		dropListener.removeMessages(1);
		sceneHandler.removeMessages(1);
		cleanupHandler.removeMessages(1);
		
		// Release happens only after the waits, so a worker still finishing its last pass is not
		// released while it runs.
		if (countdownTimer != null)
			countdownTimer.release();
		if (serverRequest != null)
			serverRequest.stopAndPause();
		if (actionHandler != null)
			actionHandler.reset();
		if (customView != null)
			customView.pauseLoop();
		if (backgroundLoader != null)
			backgroundLoader.stopAndPause();
		customView.recycleBitmaps();
		releaseResources();
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing helper gets the first chance at each result. Only results it does not handle
		// reach the superclass.
		if (adLoader.handleActivityResult(requestCode, resultCode, data) == false)
			super.onActivityResult(requestCode, resultCode, data);
	}
	 
	@Override
	public void onDestroy() {
		
		if (adLoader != null)
			adLoader.release();
	
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);
	  
	    // The static flag records the last orientation seen. onCreate rebuilds from saved state
	    // only when that was landscape.
	    if (config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
	    	active=false;
	    }
	    else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	active=true;
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
		activityContext = this;
		
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
        // Rebuild shared app state only when the system restores this activity in landscape.
        if (savedInstanceState != null && active) {
        	AppInitializer.initialize(this,true);
        }
		setContentView(R.layout.activity_home_feed);
		
		customView = (FullCustomView)findViewById(R.id.HomeFeedCustomView);
		
		adLoader = new BillingHelper(this, null, this);
		adLoader.initialize();
		
		// The custom view starts hidden until the feed shows it.
		findViewById(R.id.HomeFeedCustomView).setVisibility(View.INVISIBLE);

		((TextView)findViewById(R.id.itemName)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.changePageName)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.addnote1)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.addnote2)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.addnote3)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.addnote4)).setTypeface(StartScreen.fontSemibold);
		
		animator = new SoundPlayer(this, 10);
		animator.load();
		animator.start();
		animator.start();
		
		// One full turn per second about the icon's own centre, repeated forever.
		loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		loadingAnimation.setDuration(1000);
		loadingAnimation.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
		
	    findViewById(R.id.buttonSaveNotes).setOnTouchListener(new HomeTouchListener());
	    findViewById(R.id.buttonSavePageName).setOnTouchListener(new HomeTouchListener());
	    findViewById(R.id.headframe).setOnTouchListener(new HomeTouchListener());
	    
	    findViewById(R.id.errorMessage).setVisibility(View.INVISIBLE);
	    setChildrenState(findViewById(R.id.addnoteslayout), "Relative", false, true, false, true);
	    setChildrenState(findViewById(R.id.changePageNamelayout), "Relative", false, true, false, true);
	    
	    // Attach the touch listener to every direct child whose id starts with "button"
	    RelativeLayout offframe = (RelativeLayout)findViewById(R.id.relativeframefeed);
	    for (int i = 0; i < offframe.getChildCount(); i++) {
		   View comp = offframe.getChildAt(i);
		   String name = getResources().getResourceEntryName(comp.getId());
		   // The length test keeps substring(0,6) in range. Every direct child must have an id, or
		   // getResourceEntryName throws.
		   if (name.length() > 5 && name.substring(0,6).equals("button")) {
			   comp.setOnTouchListener(new HomeTouchListener());
		   }
	   }
	    
		if (savedInstanceState != null && active) {
			Log.v("createdFromSavedSTate", "creatingFromSavedSTate");
			debugMode = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.home_default, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() 
	{
		// Budget of 500 ms shared by the first group of waits; it is reset to 500 before the
		// second wait on the server request.
		int syncTime = 500;
		
		cancelled = false;
		inTransition = false;
		paused = false;
		// A pending selection hid the panel item's sprite, so show it again. effectsPanel must be
		// set whenever this flag is true.
		if (hasPendingSelection) {
			hasPendingSelection = false;
			if (customView != null)
				customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
		}
		
		// Stop these actions
		if (serverRequest != null) {
			serverRequest.halt();
		}
		if (actionHandler != null) {
			actionHandler.pause();
		}
		if (countdownTimer != null) {
			countdownTimer.pause();
		}

		if (customView != null) {
			customView.stopRunning();
		}
		if (serverRequest != null) {
			while ((serverRequest.running || serverRequest.channel.running) && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		if (customView != null) {
			while (customView.threadAlive && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		if (actionHandler != null) {
			while (actionHandler.running && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		if (countdownTimer != null) {
			while (countdownTimer.busy && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}

		// Suspend only after the stop requests and waits above, so each worker is suspended from a
		// stopped state where possible.
		if (serverRequest != null)
			serverRequest.suspend();
		if (actionHandler != null)
			actionHandler.shutdown();
		if (countdownTimer != null)
			countdownTimer.stop();
		if (customView != null)
			customView.stopRenderLoop();
		
		// Clear the canvas if the view is visible
		if (customView != null && customView.getVisibility() == View.VISIBLE) {
			customView.clearCanvas();
		}
		
		// Fresh 500 ms for the server request again, since suspend may leave its channel still
		// running.
		syncTime = 500;
		if (serverRequest != null) {
			while ((serverRequest.running || serverRequest.channel.running) && syncTime > 0) {
				SystemClock.sleep(10);
				syncTime -= 10;
			}
		}
		
		// Fade out the music
		if (StartScreen.soundManager != null) {
			// Fade to silence instead of stopping, so onResume can fade the same clip back in.
			StartScreen.soundManager.fadeVolume("music", 3F, 0F, false);
		}
		
		super.onPause();
	}
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		Log.v("onResume","Called!");

		if (serverRequest != null)
			serverRequest.resume();
		if (actionHandler != null)
			actionHandler.restart();
		// While dirty is set, the view is left stopped on resume.
		if (!dirty && customView != null)
			customView.resume();
		
		if (backgroundLoader != null) {
			backgroundLoader.resume();
			backgroundLoader.resetRequest("Request");
			backgroundLoader.addGameLog();
			backgroundLoader.flagRequest();
		}
		if (countdownTimer != null)
			countdownTimer.resume();
		
		if (actionHandler != null)
			actionHandler.clearTrigger(20);
		// The selected sprite is hidden while the feed runs. exitFeed shows it again before
		// finishing.
		if (customView != null && customView.sprites[selectedSlot] != null)
			customView.sprites[selectedSlot].setDrawEnabled(false);
		
		// Start music
		if (!StartScreen.soundManager.isPlayingClip("music", "cave")) {
			StartScreen.soundManager.play("music", "cave", 3F, 0.3F, false, 0);
		}
		else {
			StartScreen.soundManager.fadeVolume("music", 3F, 0.30F, false);
		}
		
		paused = false;
		busy2 = false;
		finished = false;
		// Set last, after every worker has resumed. onPause and exitFeed clear it first.
		cancelled = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState( outState);
	}
	
	/**
	 * Back does nothing, so the feed is left only through exitFeed.
	 */
	@Override
	public void onBackPressed() 
	{
		// The back button is ignored
	}
	
	public void showEffectPopup()
	{
		customView.sprites[popupIds[0]].clearText();
		customView.sprites[popupIds[0]].setText(0, effectItem.getName(), 0xfff7e5a6, 30, StartScreen.fontSemibold, 0.40F, 1.4F, 0.035F);
		customView.sprites[popupIds[0]].setText(1, effectItem.getLevelLabel(), 0xffffffff, 24, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
		customView.sprites[popupIds[0]].setText(2, effectItem.getInfo(), 0xffffffff, 24, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
		customView.sprites[popupIds[0]].resetHeight();		
		customView.sprites[popupIds[0]].setDrawEnabled(true);
		positionHandles(popupIds[0],0);

		if (effectItem.isFlagged()) {
			// Put the second popup 16 dp below the first. The value is density/160 * 16, so at 320
			// dpi that is 32 px.
			customView.setSpriteSize(popupIds[3], customView.sprites[popupIds[0]].getX(), customView.sprites[popupIds[0]].getY()+customView.sprites[popupIds[0]].getHeight2()+Math.round(StartScreen.screenDensityDpi/160f*16f));
			
			// Active effects are keyed without the first character of the item key.
			if (activeEffects.containsKey(effectItem.getKey().substring(1))) {
				float[] vals = activeEffects.get(effectItem.getKey().substring(1));
				
				int level = (int)vals[0];
				String time = String.valueOf(((int)vals[1]));
				// Durations of 10000 or more count as permanent. Values are truncated to int, so
				// 12.9 shows as 12.
				if ((int)vals[1] >= 10000F) time = "Permanent";
				
				customView.sprites[popupIds[3]].clearText();
				customView.sprites[popupIds[3]].setText(0, "(Currently Active)", 0xff8ae1ee, 30, StartScreen.fontSemibold, 0.40F, 1.4F, 0.035F);
				customView.sprites[popupIds[3]].setText(1, ""+effectItem.getName(), 0xfff7e5a6, 30, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
				customView.sprites[popupIds[3]].setText(2, "Level: "+level, 0xffffffff, 24, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
				customView.sprites[popupIds[3]].setText(3, "Duration: "+time, 0xffffffff, 24, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
				customView.sprites[popupIds[3]].resetHeight();		
				customView.sprites[popupIds[3]].setDrawEnabled(true);
				positionHandles(popupIds[3],3);
			}
		}
	}
	
	public void showItemPopup()
	{
		int rarityColor;
		
		// Any rarity not matched below gets the default colour.
		if (String.valueOf(effectsPanel.getRarity()).equals("Uncommon")) rarityColor = 0xffbde7fe;
		else if (String.valueOf(effectsPanel.getRarity()).equals("Rare")) rarityColor = 0xffffe380;
		else if (String.valueOf(effectsPanel.getRarity()).equals("Rare")) rarityColor = 0xffe9baf7;
		else if (String.valueOf(effectsPanel.getRarity()).equals("Rare")) rarityColor = 0xffffbb92;
		else rarityColor = 0xffd7b77e;
		
		customView.sprites[popupIds[0]].clearText();
		customView.sprites[popupIds[0]].setText(0, effectsPanel.getName()+" "+effectsPanel.getQualityName(), 0xfff7e5a6, 30, StartScreen.fontSemibold, 0.40F, 1.4F, 0.035F);
		customView.sprites[popupIds[0]].setText(1, effectsPanel.getRarity(), rarityColor, 24, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
		customView.sprites[popupIds[0]].setText(2, effectsPanel.getCategory(), 0xffffffff, 24, StartScreen.fontSemibold, 0.50F, 1.4F, 0.035F);
		customView.sprites[popupIds[0]].setText(3, effectsPanel.getInfo(), 0xffffffff, 24, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
		for (int i = 0; i < 4; i++) {
			if (effectsPanel.getNote(i).length() > 0)
				customView.sprites[popupIds[0]].setText(4+i, effectsPanel.getNote(i), 0xff66ff99, 24, StartScreen.fontSemibold, 1.0F, 1.4F, 0.035F);
		}
		customView.sprites[popupIds[0]].resetHeight();				
		customView.sprites[popupIds[0]].setDrawEnabled(true);
		positionHandles(popupIds[0],0);
	}

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Nothing happens on a focus change unless cancelled is set. A rebuild additionally needs
        // dirty.
        if (cancelled) {
            if (dirty) {
                //Reload all sprite bitmaps
                if(actionHandler != null)actionHandler.clearTrigger(20);
                if(customView != null) if (customView.sprites[selectedSlot] != null) customView.sprites[selectedSlot].setDrawEnabled(false);

                SharedPreferences prefs = this.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                ImageLoader bitLoad = new ImageLoader();

                // getIdentifier returns 0 when no drawable has that name in the package.
                int backgroundResource = getResources().
                        getIdentifier("home_feed_background", "drawable", StartScreen.packageName);

                // The background is 1.41 times the screen width. A 1080 px wide screen gives (int)
                // 1522.8 = 1522 px.
                Bitmap artBitmap = bitLoad.decodeResourceToSize(backgroundResource, (int) (StartScreen.screenWidth * 1.41), StartScreen.screenHeight, decodeOptions);
                Bitmap scaledBitmap = bitmapScaler.scaleBitmapPx(artBitmap, (int) (StartScreen.screenWidth * 1.41), StartScreen.screenHeight, true);
                customView.sprites[backgroundId].frames[0] = scaledBitmap;

                int patternIndex = prefs.getInt("patterntype", 1);
                int raceIndex = prefs.getInt("race", 1);

                int dragonResource = getResources().
                        getIdentifier("dragonrace" + String.valueOf(raceIndex),
                                "drawable",
                                StartScreen.packageName);

                artBitmap = bitLoad.decodeResourceToSize(dragonResource, DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 4608, 137, true);
                customView.sprites[dragonIndex].frames[0] = scaledBitmap;

                // A pattern type of 0 means no pattern. Frame 1 then holds the black image, and no
                // pattern colour filter is applied to frames 1 and 3. The preference defaults are
                // 1, so a missing key loads "skinpattern1".
                if (patternIndex > 0) {
                    int patternResource = getResources().
                            getIdentifier("skinpattern" + String.valueOf(patternIndex),
                                    "drawable",
                                    StartScreen.packageName);
                    artBitmap = bitLoad.decodeResourceToSize(patternResource, DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
                    scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 4608, 137, true);
                    customView.sprites[dragonIndex].frames[1] = scaledBitmap;
                } else {
                    int blackResource = getResources().
                            getIdentifier("popup_background_black",
                                    "drawable",
                                    StartScreen.packageName);
                    artBitmap = BitmapFactory.decodeResource(getResources(), blackResource, decodeOptions);
                    customView.sprites[dragonIndex].frames[1] = artBitmap;
                }

                // Frames 2 and 3 start black. Filters follow the frame pairs: 0 and 2 take the
                // skin colour, 1 and 3 the pattern colour.
                customView.sprites[dragonIndex].tag = "";

                //Choosing correct resource from identifier
                int blackResource = getResources().
                        getIdentifier("popup_background_black",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = BitmapFactory.decodeResource(getResources(), blackResource, decodeOptions);

                customView.sprites[dragonIndex].frames[2] = artBitmap;
                customView.sprites[dragonIndex].frames[3] = artBitmap;

                // grayFilter is reused as scratch throughout this method. After a reload it holds
                // whichever filter was created last.
                grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(0, grayFilter);

                if (patternIndex > 0) {
                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("patterncolorbri", 1),
                            prefs.getInt("patterncolorcon", 1),
                            prefs.getInt("patterncolorsat", 1),
                            prefs.getInt("patterncolorhue", 1));
                    customView.sprites[dragonIndex].setColorFilterAt(1, grayFilter);
                }

                grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(2, grayFilter);

                if (patternIndex > 0) {
                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("patterncolorbri", 1),
                            prefs.getInt("patterncolorcon", 1),
                            prefs.getInt("patterncolorsat", 1),
                            prefs.getInt("patterncolorhue", 1));
                    customView.sprites[dragonIndex].setColorFilterAt(3, grayFilter);
                }

                blackResource = getResources().
                        getIdentifier("popup_background_black",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = BitmapFactory.decodeResource(getResources(), blackResource, decodeOptions);
                customView.sprites[slotIndices[0]].frames[0] = artBitmap;
                customView.sprites[slotIndices[1]].frames[0] = artBitmap;
                customView.sprites[slotIndices[2]].frames[0] = artBitmap;
                customView.sprites[buttonSlots[4]].frames[0] = artBitmap;
                customView.sprites[buttonSlots[4]].frames[0] = artBitmap;

                //Choosing correct resource from identifier
                int resource = getResources().
                        getIdentifier("gui_challenged",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.decodeResourceToSize(resource, DensityUtil.toPx(230), DensityUtil.toPx(130), decodeOptions);

                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 230, 130, true);
                customView.sprites[slotIndices[0]].frames[1] = scaledBitmap;

                //Inventory background
                int bgResource = getResources().
                        getIdentifier("home_feed_inventory_background_normal_xhdpi",
                                "drawable",
                                StartScreen.packageName);
                // Inventory and panel art is loaded at the activity's scale factor with the decode
                // options' dither and scaling flags.
                Bitmap background = bitLoad.loadBitmap(bgResource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[0]].frames[0] = background;

                //Feed panel background
                bgResource = getResources().
                        getIdentifier("home_feed_feedwindow_background_" + backgroundVariant + "_normal_xhdpi",
                                "drawable",
                                StartScreen.packageName);
                background = bitLoad.loadBitmap(bgResource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[1]].frames[0] = background;

                //Feed button
                resource = getResources().
                        getIdentifier("home_feed_button_feed_default",
                                "drawable",
                                StartScreen.packageName);

                Bitmap tabBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[3]].frames[0] = tabBitmap;

                // The back art is decoded to the exact pixel size of the feed button's frame 0, so
                // the feed button must be loaded first (at 198/199).
                artBitmap = bitLoad.decodeResourceToSize(
                        getResources().getIdentifier("back_default",
                                "drawable",
                                StartScreen.packageName),
                        customView.sprites[buttonSlots[3]].frames[0].getWidth(),
                        customView.sprites[buttonSlots[3]].frames[0].getHeight(),
                        decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapPx(artBitmap, customView.sprites[buttonSlots[3]].frames[0].getWidth(), customView.sprites[buttonSlots[3]].frames[0].getHeight(), true);
                customView.sprites[buttonSlots[3]].frames[1] = scaledBitmap;

                //Choosing correct resource from identifier
                resource = getResources().
                        getIdentifier("training_score_button_done",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[5]].frames[0] = artBitmap;

                // The current page is drawn as two digit sprites. Page 27 gives tens 2 and ones 7,
                // which load "text_numbers_2" and "text_numbers_7". This split covers pages 0 to
                // 99.
                int tensNumber = inventoryGrid.getCurrentPage() / 10, onesNumber = inventoryGrid.getCurrentPage() % 10;

                resource = getResources().
                        getIdentifier("text_numbers_" + String.valueOf(tensNumber),
                                "drawable",
                                StartScreen.packageName);
                // The digits are drawn 8% larger than the other art.
                Bitmap numberBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale * 1.08f, scale * 1.08f, "PC", true);
                customView.sprites[buttonSlots[6]].frames[0] = numberBitmap;

                resource = getResources().
                        getIdentifier("text_numbers_" + String.valueOf(onesNumber),
                                "drawable",
                                StartScreen.packageName);
                numberBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale * 1.08f, scale * 1.08f, "PC", true);
                customView.sprites[buttonSlots[7]].frames[0] = numberBitmap;

                //Getting the hunger bar
                resource = getResources().
                        getIdentifier("gui_hunger",
                                "drawable",
                                StartScreen.packageName);
                // The hunger bar ignores the decode option's density scaling.
                artBitmap = bitLoad.loadBitmap(resource,
                        decodeOptions.inDither, false, scale, scale, "PC", true);
                customView.sprites[buttonSlots[8]].frames[0] = artBitmap;

                //Getting the info button
                resource = getResources().
                        getIdentifier("button_info_default",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[9]].frames[0] = artBitmap;

                //Getting the combo chart
                resource = getResources().
                        getIdentifier("feed_combochart_" + backgroundVariant,
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[10]].frames[0] = artBitmap;

                //Getting the close button
                resource = getResources().
                        getIdentifier("button_close",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[closeButtonId].frames[0] = artBitmap;

                //Getting the effects panel button
                resource = getResources().
                        getIdentifier("button_effects_small",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[effectZ].frames[0] = artBitmap;

                //Getting the effect panel default background
                resource = getResources().
                        getIdentifier("effect_background_common_1",
                                "drawable",
                                StartScreen.packageName);
                // This default panel is copied into every effect choice slot and then replaced by
                // the cached effectBitmaps[0][0] further down.
                background = bitLoad.loadBitmap(resource, decodeOptions.inDither, true, scale, scale, "PC", true);
                for (int i = 0; i < choiceSlots.length; i++) {
                    customView.sprites[choiceSlots[i]].frames[0] = background;
                }

                //Getting the swiftness icon default
                int iconResource = getResources().
                        getIdentifier("effect_swiftness",
                                "drawable",
                                StartScreen.packageName);
                background = bitLoad.loadBitmap(iconResource, decodeOptions.inDither, true, scale, scale, "PC", true);
                for (int i = 0; i < buffIconIds.length; i++) {
                    customView.sprites[buffIconIds[i]].frames[0] = background;
                }

                // The popup sizes take the feed panel sprite's x and y (buttonSlots[1]), so that
                // sprite's frame must be set before these calls.
                customView.createTextSprite(popupIds[0], "popup_background_black", 1, 10);
                customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[0], 165, 200);
                customView.setSpriteAlpha(popupIds[0], 165);
                customView.sprites[popupIds[0]].setDrawEnabled(false);

                customView.createTextSprite(popupIds[1], "popup_background_black", 1, 10);
                customView.setSpriteSize(popupIds[1], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[1], 130, 120);
                customView.setSpriteAlpha(popupIds[1], 165);
                customView.sprites[popupIds[1]].setDrawEnabled(false);

                customView.setSpriteTextStyle(popupIds[1], "Move to", Color.WHITE, 40, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                customView.setSpriteTextStyle(popupIds[1], "Drop", Color.WHITE, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                customView.setSpriteTextStyle(popupIds[1], "Add note", Color.WHITE, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                customView.setSpriteTextStyle(popupIds[1], "Upgrade", Color.WHITE, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                // Re-measures the height after the four menu lines are added.
                customView.sprites[popupIds[1]].resetHeight();

                customView.createTextSprite(popupIds[2], "popup_background_black", 3, 10);
                customView.setSpriteSize(popupIds[2], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                // Frame 0 of the premium popup is 60% of the screen width and 120 dp high. The two
                // premium images in frames 1 and 2 stay inactive until they are switched on.
                customView.sprites[popupIds[2]].setFrameSizeDp(0, Math.round(StartScreen.screenWidth * 0.6f), 120);
                customView.sprites[popupIds[2]].setAlphaAt(0, 165);

                artBitmap = bitLoad.decodeResourceToSize(getResources().
                        getIdentifier("premium_sorting",
                                "drawable",
                                StartScreen.packageName), DensityUtil.toPx(320), DensityUtil.toPx(208), decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 320, 208, true);
                customView.sprites[popupIds[2]].setBitmap(1, scaledBitmap);
                customView.sprites[popupIds[2]].setActive(1, false);
                customView.sprites[popupIds[2]].setActive(2, false);
                customView.sprites[popupIds[2]].resetFrameSize(1);
                customView.sprites[popupIds[2]].setOffsetDirect(1, ((customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[1]) / 2), customView.sprites[popupIds[2]].lineOffsets[2]);

                artBitmap = bitLoad.decodeResourceToSize(getResources().
                        getIdentifier("premium_notes",
                                "drawable",
                                StartScreen.packageName), DensityUtil.toPx(320), DensityUtil.toPx(208), decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 320, 208, true);
                customView.sprites[popupIds[2]].setBitmap(2, scaledBitmap);
                customView.sprites[popupIds[2]].setActive(2, false);
                customView.sprites[popupIds[2]].resetFrameSize(2);

                customView.sprites[popupIds[2]].setDrawAll(true);
                customView.sprites[popupIds[2]].setDrawEnabled(false);

                customView.createTextSprite(popupIds[3], "popup_background_black", 1, 10);
                customView.setSpriteSize(popupIds[3], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[3], 165, 200);
                customView.setSpriteAlpha(popupIds[3], 165);
                customView.sprites[popupIds[3]].setDrawEnabled(false);

                // Builds the 8 frame pieces for each of 5 frames, clockwise from the upper left
                // corner. Every row of gridCells needs at least 8 entries, and the array needs at
                // least 5 rows.
                for (int i = 0; i < 5; i++) {
                    customView.createTextSprite(gridCells[i][0], "silverframe_corner_left_upper", 1, 1);
                    customView.sprites[gridCells[i][0]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][0]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][1], "silverframe_horizontal", 1, 1);
                    customView.sprites[gridCells[i][1]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][1]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][2], "silverframe_corner_right_upper", 1, 1);
                    customView.sprites[gridCells[i][2]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][2]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][3], "silverframe_vertical_right", 1, 1);
                    customView.sprites[gridCells[i][3]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][3]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][4], "silverframe_corner_right_lower", 1, 1);
                    customView.sprites[gridCells[i][4]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][4]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][5], "silverframe_horizontal_lower", 1, 1);
                    customView.sprites[gridCells[i][5]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][5]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][6], "silverframe_corner_left_lower", 1, 1);
                    customView.sprites[gridCells[i][6]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][6]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][7], "silverframe_vertical", 1, 1);
                    customView.sprites[gridCells[i][7]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][7]].setDrawEnabled(false);
                }

                // A saturation of -200 greys out both arrows. They are created hidden, like every
                // popup here.
                grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200.0F);
                customView.createTextSprite(popupIds[5], "arrowup", 1, 1);
                customView.setSpriteOffset(popupIds[5], 60, 30);
                customView.sprites[popupIds[5]].setDrawEnabled(false);
                customView.setSpriteFilter(grayFilter, popupIds[5]);

                customView.createTextSprite(popupIds[6], "arrowdown", 1, 1);
                customView.setSpriteOffset(popupIds[6], 60, 30);
                customView.sprites[popupIds[6]].setDrawEnabled(false);
                customView.setSpriteFilter(grayFilter, popupIds[6]);

                customView.createTextSprite(popupIds[7], "popup_background_grey", 1, 5);
                customView.setSpriteOffset(popupIds[7], 100, 120);
                customView.setSpriteAlpha(popupIds[7], 165);
                customView.sprites[popupIds[7]].setDrawEnabled(false);

                //Pop up error message
                customView.createTextSprite(popupIds[8], "popup_background_black", 1, 5);
                customView.setSpriteSize(popupIds[8], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[8], 120, 80);
                customView.setSpriteAlpha(popupIds[8], 165);
                customView.sprites[popupIds[8]].setDrawEnabled(false);

                customView.setSpriteTextStyle(popupIds[8], "Error!", Color.rgb(180, 48, 4), 30, StartScreen.fontSemibold, 0, 1.4f, 0);

                //Updating inventory bitmaps
                resource = getResources().getIdentifier("items_food_berries_cloudberries", "drawable", StartScreen.packageName);
                // The inventory cell size here uses this activity's gridWidth and gridHeight,
                // while the slot loop below uses inventoryGrid's own.
                artBitmap = bitLoad.decodeResourceToSize(resource, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows);
                background = bitmapScaler.scaleBitmapPx(artBitmap, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows, true);

                for (int i = 0; i < berryViewIds.length; i++) {
                    customView.sprites[berryViewIds[i]].frames[0] = background;
                }

                resource = getResources().getIdentifier("items_food_berries_cloudberries", "drawable", StartScreen.packageName);
                artBitmap = bitLoad.decodeResourceToSize(resource, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows);
                background = bitmapScaler.scaleBitmapPx(artBitmap, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows, true);
                customView.sprites[dragSpriteId].frames[0] = background;
                // Flagged slots show the "slotlock" image. Quality 0 marks an empty slot, which is
                // hidden. Any other slot shows the image name stored under the item code plus
                // "image". Cell size uses integer division; for example, 600 px over 5 columns
                // gives 120.
                for (int r = 0; r < inventoryGrid.rows; r++) {
                    for (int c = 0; c < inventoryGrid.columns; c++) {
                        if (inventoryGrid.items[r][c].isFlagged()) {
                            customView.sprites[inventoryGrid.slotIds[r][c]].setImageWithLayout("slotlock", false, false, inventoryGrid.gridWidth / inventoryGrid.columns, inventoryGrid.gridHeight / inventoryGrid.rows, "PX", true);
                            customView.sprites[inventoryGrid.slotIds[r][c]].setDrawEnabled(true);
                        } else if (inventoryGrid.items[r][c].quality == 0) {
                            customView.sprites[inventoryGrid.slotIds[r][c]].setDrawEnabled(false);
                        } else {
                            customView.sprites[inventoryGrid.slotIds[r][c]].setImageWithLayout(prefs.getString(inventoryGrid.items[r][c].code + "image", "items_food_berries_cloudberries"), false, false, inventoryGrid.gridWidth / inventoryGrid.columns, inventoryGrid.gridHeight / inventoryGrid.rows, "PX", true);
                            customView.sprites[inventoryGrid.slotIds[r][c]].setDrawEnabled(true);
                        }
                    }
                }

                for (int r = 0; r < feedGrid.rows; r++) {
                    for (int c = 0; c < feedGrid.columns; c++) {
                        // Writes each cell's own quality and code back through setItem, so
                        // whatever setItem does on assignment runs again after the reload.
                        feedGrid.setItem(r, c, feedGrid.items[r][c].quality, feedGrid.items[r][c].code);
                    }
                }

                //Choosing correct resource from identifier
                effectBitmaps = new Bitmap[3][7];
                artBitmap = bitLoad.decodeResourceToSize(
                        getResources().getIdentifier("effect_background_common_1",
                                "drawable",
                                StartScreen.packageName),
                        DensityUtil.toPx(Math.round(300 * dimAlpha)),
                        DensityUtil.toPx(Math.round(98 * dimAlpha)));
                // With dimAlpha 0.8 this is round(240.0) = 240 by round(78.4) = 78 dp. It is
                // decoded in px first, then scaled in dp to the same size.
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, Math.round(300 * dimAlpha), Math.round(98 * dimAlpha), true);
                effectBitmaps[0][0] = scaledBitmap;

                Bitmap currentPanel = effectBitmaps[0][0];
                for (int i = 0; i < choiceSlots.length; i++) {
                    customView.sprites[choiceSlots[i]].frames[0] = effectBitmaps[0][0];
                }

                // Each effect picks a panel from the cache by rarity (first index) and state or
                // level (second index). effectCount must not exceed 20, the length of effects and
                // buffIconIds. Flagged effects use column 5 when locked (the "_fail" art) and
                // column 6 otherwise (the "_replace" art). Unflagged effects use columns 0 to 4 by
                // level.
                for (int i = 0; i < effectCount; i++) {
                    String prefix = "effect_background";
                    // Rarity picks the row of the cache, the level or state picks the column
                    int rarity = 0;
                    // The second character of the key sets the rarity: '1' is common (row 0), '2'
                    // is uncommon (row 1), '3' is rare (row 2). Any other character leaves the
                    // bare "effect_background" prefix with row 0. A key shorter than two
                    // characters throws StringIndexOutOfBoundsException here.
                    if (String.valueOf(effects[i].key.charAt(1)).equals("1")) {
                        prefix += "_common";
                        rarity = 0;
                    } else if (String.valueOf(effects[i].key.charAt(1)).equals("2")) {
                        prefix += "_uncommon";
                        rarity = 1;
                    } else if (String.valueOf(effects[i].key.charAt(1)).equals("3")) {
                        prefix += "_rare";
                        rarity = 2;
                    }
                    if (effects[i].flagged) {
                        String name;
                        int row;
                        if (effects[i].isLocked()) {
                            name = prefix + "_fail";
                            row = 5;
                        } else {
                            name = prefix + "_replace";
                            row = 6;
                        }
                        // Each slot is decoded only the first time an effect needs it, so effects
                        // sharing rarity and column share one bitmap. Flagged panels are taller:
                        // with dimAlpha 0.8 they are 240 x 98 dp, against 240 x 78 dp for level
                        // panels.
                        if (effectBitmaps[rarity][row] == null) {
                            artBitmap = bitLoad.decodeResourceToSize(
                                    getResources().getIdentifier(name,
                                            "drawable",
                                            StartScreen.packageName),
                                    DensityUtil.toPx(Math.round(300 * dimAlpha)),
                                    DensityUtil.toPx(Math.round(123 * dimAlpha)));
                            scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, Math.round(300 * dimAlpha), Math.round(123 * dimAlpha), true);
                            effectBitmaps[rarity][row] = scaledBitmap;
                        }
                        currentPanel = effectBitmaps[rarity][row];
                        customView.sprites[effects[i].getRank()].frames[0] = currentPanel;
                        customView.sprites[effects[i].getRank()].resetFrameSize(0);

                        // Flagged effects have their icon fully desaturated. Unflagged ones get a
                        // saturation of 0.
                        grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0F);
                        customView.sprites[buffIconIds[i]].setColorFilterAll(grayFilter);
                    } else {
                        String name;
                        int row;
                        // The level thresholds are strict. 81 and up gives "_5" (column 4), 56 to
                        // 80 gives "_4" (column 3), 36 to 55 "_3", 16 to 35 "_2", and 15 or less
                        // "_1". For example, a level of 60 with key rarity '2' loads
                        // "effect_background_uncommon_4" into effectBitmaps[1][3].
                        if (effects[i].level > 80) {
                            name = prefix + "_5";
                            row = 4;
                        } else if (effects[i].level > 55) {
                            name = prefix + "_4";
                            row = 3;
                        } else if (effects[i].level > 35) {
                            name = prefix + "_3";
                            row = 2;
                        } else if (effects[i].level > 15) {
                            name = prefix + "_2";
                            row = 1;
                        } else {
                            name = prefix + "_1";
                            row = 0;
                        }
                        if (effectBitmaps[rarity][row] == null) {
                            artBitmap = bitLoad.decodeResourceToSize(
                                    getResources().getIdentifier(name,
                                            "drawable",
                                            StartScreen.packageName),
                                    DensityUtil.toPx(Math.round(300 * dimAlpha)),
                                    DensityUtil.toPx(Math.round(98 * dimAlpha)));
                            scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, Math.round(300 * dimAlpha), Math.round(98 * dimAlpha), true);
                            effectBitmaps[rarity][row] = scaledBitmap;
                        }
                        currentPanel = effectBitmaps[rarity][row];

                        customView.sprites[effects[i].getRank()].frames[0] = currentPanel;
                        customView.sprites[effects[i].getRank()].resetFrameSize(0);
                        ColorMatrixColorFilter filter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0F);
                        customView.sprites[buffIconIds[i]].setColorFilterAll(filter);
                    }

                    // The icon name comes from the effect key plus "image", with
                    // "effects_swiftness" as the fallback. The icon is loaded at scale 1.0 with
                    // dithering and scaling on.
                    iconResource = getResources().
                            getIdentifier(prefs.getString(effects[i].key + "image", "effects_swiftness"),
                                    "drawable",
                                    StartScreen.packageName);

                    background = bitLoad.loadBitmap(iconResource,
                            true,
                            true,
                            1.0f,
                            1.0f,
                            "", true);
                    customView.sprites[buffIconIds[i]].frames[0] = background;
                }

                //Loading sprite
                customView.createSprite(selectedSlot, "loading_icon_spritesheet", false, false, 1, 0, 960f, 64f, "DP", true);
                customView.setSpriteItem(15, selectedSlot);
                customView.setSpriteFrame(selectedSlot, 15);
                customView.sprites[selectedSlot].resetFrameSize(0);
                customView.sprites[selectedSlot].setPosition(StartScreen.screenWidth / 2 - customView.sprites[selectedSlot].getWidth2() / 2, StartScreen.screenHeight / 2 - customView.sprites[selectedSlot].getHeight2() / 2);
                customView.sprites[selectedSlot].setDrawEnabled(false);

                // The sprites are reset and the view resumed only after every frame is replaced.
                // Clearing dirty then limits the rebuild to once per dirty flag.
                customView.resetAllSprites();
                customView.resume();
                dirty = false;
            }
            // The worker threads start only once. Setting running to true at the end makes later
            // focus changes skip this block.
            if(!running) {
                serverRequest = new ServerConnection(this, dropListener);
                serverRequest.start();
                actionHandler = new ActivityScheduler(this, cleanupHandler);
                actionHandler.start();
                // The request is built in this order: reset, command, queries, then queue. It is
                // flagged only after the scheduler trigger is set and the connection is resumed.
                serverRequest.resetRequest("Request");
                serverRequest.addCommand("FEEDDATA");
                serverRequest.addItemsQuery();
                serverRequest.addInventorySlotsQuery();
                serverRequest.addActiveEffects();
                serverRequest.addMaturityQuery();
                serverRequest.addMoodQuery();
                serverRequest.queueRequest();
                if(actionHandler != null) {
                    actionHandler.setTrigger(20, 0.0F);
                }
                if(serverRequest != null) {
                    serverRequest.resume();
                }
                serverRequest.flagRequest();

                running = true;
            }
        }
    }

    /**
     * A single listener type serves every registered view. Behaviour splits first by mode
     * ("Choose" or "Feed"), then by action. Every event is consumed (true is returned), even when
     * nothing handles it.
     */
    public class HomeTouchListener implements View.OnTouchListener {

        /**
         * Nothing is handled unless both debugMode and cancelled are true. Otherwise the event is
         * consumed without effect.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (debugMode && cancelled) {
                if (String.valueOf(mode).equals("Choose")) {
                    // Touches are only handled while the inventory panel rests in place
                    if (customView.sprites[buttonSlots[1]].getX() == panelX) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN && !paused) {
                            paused = true;
                            running2 = true;
                            float x = event.getRawX();
                            float y = event.getRawY();
                            offsetX = x;
                            scrollY = y;
                            dragonProgress = x;
                            lastTouchY = y;
                            // The timestamps are truncated to int, but the differences taken later
                            // are still correct. Int subtraction wraps, so any gap under about 24
                            // days comes out exact, for example the 150 ms tap and 250 ms hover
                            // tests.
                            touchDownTime = (int) System.currentTimeMillis();
                            hideCloseButton();
                            // A press outside both popups closes them through hideFrameButtons. A
                            // press inside either one leaves them open so the release handler can
                            // act on the tapped line.
                            if (customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y)) && customView.sprites[popupIds[1]].isDrawing()) {
                                // touching an open popup keeps the popups open
                            } else if (customView.sprites[popupIds[2]].containsPoint(Math.round(x), Math.round(y)) && customView.sprites[popupIds[2]].isDrawing()) {
                                // touching an open popup keeps the popups open
                            } else {
                                hideFrameButtons();
                            }
                            // A press inside frame 1 of the battle request dialog claims the
                            // touch. Its stepper, accept and decline areas act only on a short
                            // release.
                            if (customView.sprites[slotIndices[0]].hitsFrame(1, (int) x, (int) y, false)) {
                                running2 = false;
                            }
                            if (running2) {
                                if (customView.sprites[popupIds[1]].isDrawing() && customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                    running2 = false;

                                    // Using a popup line clears trigger 2, which every popup
                                    // opening here arms with 3f.
                                    actionHandler.clearTrigger(2);

                                    int index = customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                    if (customView.sprites[popupIds[1]].getLabel().equals("pagemenu")) {
                                        if (index == 0) {
                                            // A nonzero counterO opens the page-name editor
                                            // directly. Zero shows the "Custom Item Notes &
                                            // Pagenames" unlock offer instead.
                                            getSharedPreferences("StoredInfo", 0);
                                            if (StartScreen.counterO.getInt(1) != 0) {
                                                setChildrenState(findViewById(R.id.changePageNamelayout), "Relative", false, true, true, false);
                                                findViewById(R.id.pagename).requestFocus();
                                                // The sprite view stops rendering and hides while
                                                // the native page-name layout is on screen. The save
                                                // handler hides the keyboard, shows the view again
                                                // and resumes it.
                                                customView.stopRenderLoop();
                                                customView.setVisibility(View.INVISIBLE);
                                                backgroundImage.setVisibility(View.INVISIBLE);
                                                for (int i = 0; i < buttonSlots.length; i++) {
                                                    if (customView.sprites[buttonSlots[i]] != null) {
                                                        customView.sprites[buttonSlots[i]].setDrawEnabled(false);
                                                    }
                                                }
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

                                            } else {
                                                customView.sprites[popupIds[1]].setDrawEnabled(false);
                                                customView.sprites[popupIds[2]].setLabel("CustomNotesPagenames");
                                                // The unlock popup takes 60 % × 80 % of the screen
                                                // and is centred below. On a 1080 × 1920 screen that
                                                // is 648 × 1536 px.
                                                customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                                // Frame 2 holds the button of the notes offer and
                                                // frame 1 that of the sorting offer. Only the
                                                // matching one is made active.
                                                customView.sprites[popupIds[2]].setActive(1, false);
                                                customView.sprites[popupIds[2]].setActive(2, true);
                                                hideGroup(1);
                                                // This moves the recorded press origin to x = -100.
                                                // The release that ends this same press is then at
                                                // least 100 px from the origin, so unless 12 dp
                                                // exceeds that, it fails the tap test in the popup's
                                                // release handler. This keeps the finger lifting
                                                // inside the freshly centred popup from firing its
                                                // details or unlock action.
                                                offsetX = -100;
                                                hasNotes = false;
                                                customView.sprites[popupIds[2]].clearText();
                                                customView.sprites[popupIds[2]].setText(0, "Custom Item Notes & Pagenames", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(1, "Enables you to add personal notes for each kind of food. A great tool to remember your findings. It also enables you to choose your own names for all inventory pages. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setCentered(3, true);
                                                customView.sprites[popupIds[2]].resetHeight();
                                                int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                                customView.sprites[popupIds[2]].setFrameSize(2, Math.round(h * 1.54f), h);
                                                customView.sprites[popupIds[2]].setOffsetDirect(2, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[2]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                                customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                                customView.sprites[popupIds[2]].setDrawEnabled(true);
                                                positionHandles(popupIds[2], 2);

                                            }
                                        } else if (index == 1) {

                                            // A counterP value of 1 opens the sorting-style
                                            // chooser next to the page menu. Any other value shows
                                            // the sorting unlock offer.
                                            if (StartScreen.counterP.getInt(1) == 1) {

                                                customView.sprites[popupIds[2]].setLabel("Sorting Style");

                                                customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                                // The chooser is placed against the right edge of
                                                // the page menu, at the menu's top.
                                                customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());

                                                customView.sprites[popupIds[2]].clearText();
                                                customView.setSpriteText(popupIds[2], 0, "Style:", 0xffffffff, 34, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                                customView.setSpriteText(popupIds[2], 1, "Tight", 0xffffffff, 38, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                                customView.setSpriteText(popupIds[2], 2, "Seperate", 0xffffffff, 38, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);

                                                customView.sprites[popupIds[2]].resetHeight();
                                                customView.sprites[popupIds[2]].setCentered(3, false);
                                                customView.sprites[popupIds[2]].setActive(1, false);
                                                customView.sprites[popupIds[2]].setActive(2, false);
                                                customView.sprites[popupIds[2]].setDrawEnabled(true);
                                                positionHandles(popupIds[2], 2);
                                                actionHandler.setTrigger(2, 3f);
                                            } else {

                                                customView.sprites[popupIds[1]].setDrawEnabled(false);
                                                customView.sprites[popupIds[2]].setLabel("Sorting Style");

                                                customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                                customView.sprites[popupIds[2]].setActive(1, true);
                                                customView.sprites[popupIds[2]].setActive(2, false);
                                                hideGroup(1);
                                                offsetX = -100;
                                                hasNotes = false;
                                                customView.sprites[popupIds[2]].clearText();
                                                customView.sprites[popupIds[2]].setText(0, "Automatic Item Sorting", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(1, "Perfectly sort all items in your inventory by type, quality and rarity. Unlimited uses. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setCentered(3, true);
                                                customView.sprites[popupIds[2]].resetHeight();
                                                int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                                customView.sprites[popupIds[2]].setFrameSize(1, Math.round(h * 1.54f), h);
                                                customView.sprites[popupIds[2]].setOffsetDirect(1, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[1]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                                customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                                customView.sprites[popupIds[2]].setDrawEnabled(true);
                                                positionHandles(popupIds[2], 2);

                                            }

                                        }

                                    } else if (customView.sprites[popupIds[1]].getLabel().equals("itemmenu") && index == 0) {
                                        // "Move to" acts on the press, not the release. The page
                                        // list opens while the finger is still down, so the same
                                        // finger can slide onto a row and lift there; the move
                                        // handler highlights the row and the release handler moves
                                        // the item.
                                        pageListOffset = 0;

                                        customView.sprites[popupIds[2]].clearText();
                                        customView.sprites[popupIds[2]].setLabel("Choose Page");
                                        customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                        customView.setSpriteText(popupIds[2], 0, " ", 0xffffffff, 30, StartScreen.fontSemibold, 2.0f, 1.4f, 0.035f);
                                        for (int g = 1; g <= 5; g++) {
                                            customView.setSpriteText(popupIds[2], g, inventoryGrid.getPageName(g), 0xffffffff, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        }
                                        customView.setSpriteText(popupIds[2], 6, " ", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].resetHeight();
                                        // keep the page list inside the inventory panel
                                        if ((customView.sprites[popupIds[1]].getY() + customView.sprites[popupIds[2]].getHeight2()) > (customView.sprites[buttonSlots[0]].getHeight2() + customView.sprites[buttonSlots[0]].getY())) {
                                            customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), (customView.sprites[buttonSlots[0]].getHeight2() + customView.sprites[buttonSlots[0]].getY()) - customView.sprites[popupIds[2]].getHeight2());
                                        } else {
                                            customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());
                                        }
                                        customView.sprites[popupIds[2]].setCentered(3, false);
                                        customView.sprites[popupIds[2]].setActive(1, false);
                                        customView.sprites[popupIds[2]].setActive(2, false);
                                        customView.sprites[popupIds[2]].setDrawEnabled(true);

                                        // popupIds[5] sits on the list's top edge, and popupIds[6]
                                        // sits so that it ends at the list's bottom, using
                                        // popupIds[5]'s height for both.
                                        customView.sprites[popupIds[5]].setPosition(customView.sprites[popupIds[2]].getX(), customView.sprites[popupIds[2]].getY());
                                        customView.sprites[popupIds[6]].setPosition(customView.sprites[popupIds[2]].getX(), customView.sprites[popupIds[2]].getY() + customView.sprites[popupIds[2]].getHeight2() - customView.sprites[popupIds[5]].getHeight2());
                                        customView.sprites[popupIds[5]].setDrawEnabled(true);
                                        customView.sprites[popupIds[6]].setDrawEnabled(true);
                                        positionHandles(popupIds[2], 2);
                                        expanded = true;
                                    }

                                } else if (customView.sprites[popupIds[2]].isDrawing() && customView.sprites[popupIds[2]].containsPoint(Math.round(x), Math.round(y))) {
                                    running2 = false;
                                    if (customView.sprites[popupIds[2]].getTextIndexAt(Math.round(x), Math.round(y)) != -1
                                            && !customView.sprites[popupIds[2]].getLabel().equals("Set Page")
                                            && customView.sprites[popupIds[2]].getLabel() == "Choose Page") {
                                        actionHandler.clearTrigger(2);
                                        // The row is read at the list's x + 50, so only the
                                        // finger's y decides the row, even when the finger is
                                        // outside the list sideways. Rows 0 and 6 are the blank
                                        // top and bottom lines, and rows 1 to 5 are pages.
                                        dragCount = customView.sprites[popupIds[2]].getTextIndexAt(customView.sprites[popupIds[2]].getX() + 50, Math.round(event.getRawY()));
                                        expanded = true;
                                    }
                                }
                            }

                            // The feed grid is tested before the inventory grid, and the first
                            // slot containing the point wins.
                            if (running2) {
                                int index = 0;
                                for (int g = 0; g < feedGrid.rows; g++) {
                                    for (int i = 0; i < feedGrid.columns; i++) {
                                        if (customView.sprites[feedGrid.items[g][i].getSlotId()].containsPoint(Math.round(x), Math.round(y))) {
                                            running2 = false;
                                            effectsPanel = feedGrid.items[g][i];
                                            pressedRow = g;
                                            pressedColumn = i;
                                            offsetX = x;
                                            scrollY = y;
                                            index = 1;
                                            break;
                                        }
                                    }
                                    if (index != 0) {
                                        break;
                                    }
                                }

                                if (index == 0) {
                                    for (int g = 0; g < inventoryGrid.rows; g++) {
                                        for (int i = 0; i < inventoryGrid.columns; i++) {
                                            if (customView.sprites[inventoryGrid.items[g][i].getSlotId()].containsPoint(Math.round(x), Math.round(y))) {
                                                running2 = false;
                                                effectsPanel = inventoryGrid.items[g][i];
                                                // The category picks the sound played later on drag,
                                                // move and drop. An unknown category, or a feed-grid
                                                // item, leaves noteCount as it was.
                                                if (effectsPanel.getCategory().equals("Food - Fish")) {
                                                    noteCount = animator.fishSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Intrails")) {
                                                    noteCount = animator.intrailsSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Fruit")) {
                                                    noteCount = animator.fruitSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Meat")) {
                                                    noteCount = animator.meatSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Greens")) {
                                                    noteCount = animator.greensSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Berries")) {
                                                    noteCount = animator.berriesSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Egg")) {
                                                    noteCount = animator.eggSound;
                                                }
                                                pressedRow = g;
                                                pressedColumn = i;
                                                offsetX = x;
                                                scrollY = y;
                                                index = 1;
                                                break;
                                            }
                                        }
                                        if (index != 0) {
                                            break;
                                        }
                                    }
                                }

                                // Quality 0 marks an empty slot, because cleared slots are written
                                // with quality 0, so empty slots open no popup.
                                if (index != 0 && effectsPanel.getQuality() != 0) {
                                    if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                        // The item popup goes at the panel's left edge for
                                        // inventory items and at its right edge for feed items.
                                        customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                                    } else {
                                        customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX() + customView.sprites[buttonSlots[1]].getWidth2(), customView.sprites[buttonSlots[1]].getY());
                                    }
                                    showItemPopup();
                                    // Flagged items still show the popup but can be neither
                                    // dragged nor given the item menu.
                                    if (!effectsPanel.isFlagged()) {
                                        inTransition = true;
                                    }
                                }
                            }

                            // Page buttons are matched by the touched view's id. Next works only
                            // below the last page, and previous only above page 1.
                            if (running2) {
                                int buttonId = view.getId();
                                switch (buttonId) {
                                    case R.id.buttonnextinventorypage:
                                        if (inventoryGrid.getCurrentPage() < inventoryGrid.getPageCount()) {
                                            showNumber(1);
                                        }
                                        break;
                                    case R.id.buttonpreviousinventorypage:
                                        if (inventoryGrid.getCurrentPage() > 1) {
                                            showNumber(-1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_MOVE && !finished) {
                            touchMoveTime = (int) System.currentTimeMillis();

                            // start dragging the pressed item once the finger has moved far enough
                            if (inTransition) {
                                // A drag starts once the finger moves a third of a berry slot's
                                // width on either axis. For a 150 px slot that is more than 50 px.
                                if (Math.abs(event.getRawX() - offsetX) > (customView.sprites[berryViewIds[0]].getWidth2() / 3) || Math.abs(event.getRawY() - scrollY) > (customView.sprites[berryViewIds[0]].getWidth2() / 3)) {
                                    inTransition = false;
                                    stopAll();
                                    // The drag always starts from effectsPanel, so later on
                                    // movingItem and effectsPanel name the same item.
                                    movingItem = effectsPanel;
                                    customView.setSpriteLabel(dragSpriteId, movingItem.getImage());
                                    customView.sprites[dragSpriteId].setDrawEnabled(true);
                                    // The source slot sprite stays hidden for the whole drag.
                                    // Every release path that does not move the item must
                                    // re-enable it, as the page-change branches below do.
                                    customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(false);
                                    // stopAll runs before the drag sprite takes the item's rarity
                                    // frame count and replaces the slot sprite.
                                    animator.play(noteCount, 0.7f);

                                    hasPendingSelection = true;
                                }
                            }

                            if (hasPendingSelection) {
                                // The drag sprite is drawn one frame height above the finger so
                                // the finger does not cover it.
                                customView.sprites[dragSpriteId].setPosition(Math.round(event.getRawX()), Math.round(event.getRawY()) - customView.sprites[dragSpriteId].heights[0]);
                            }
                            // highlight the page under the finger in the page list
                            if (expanded && touchMoveTime - touchDownTime > 250) {
                                dragCount = customView.sprites[popupIds[2]].getTextIndexAt(customView.sprites[popupIds[2]].getX() + 50, Math.round(event.getRawY()));
                                if (dragCount >= 0 && dragCount <= 6) {

                                    if (dragCount == 0) {
                                        // The highlight covers the row under the finger. Row 0
                                        // spans from the list top to offset 1, and row n spans
                                        // from offset n to offset n + 1.
                                        customView.sprites[popupIds[7]].setAllSize(customView.sprites[popupIds[7]].getWidth2(), Math.round(customView.sprites[popupIds[2]].getLineOffset(dragCount + 1)));
                                        customView.sprites[popupIds[7]].setPosition(customView.sprites[popupIds[2]].getX(), customView.sprites[popupIds[2]].getY());
                                    } else if (dragCount >= 1 && dragCount <= 6) {
                                        customView.sprites[popupIds[7]].setAllSize(customView.sprites[popupIds[7]].getWidth2(), Math.round(customView.sprites[popupIds[2]].getLineOffset(dragCount + 1) - customView.sprites[popupIds[2]].getLineOffset(dragCount)));
                                        customView.sprites[popupIds[7]].setPosition(customView.sprites[popupIds[2]].getX(), (int) customView.sprites[popupIds[2]].getLineOffset(dragCount) + customView.sprites[popupIds[2]].getY());
                                    }
                                    customView.sprites[popupIds[7]].setText(0, customView.sprites[popupIds[2]].getText(dragCount), 0xffffffff, 36, StartScreen.fontSemibold, 0f, 1.4f, 0.035f);
                                    customView.sprites[popupIds[7]].setDrawEnabled(true);
                                }

                                // Triggers 5 and 6 are armed only if not already set, so resting
                                // on a blank row does not restart them. Hovering over a page row
                                // clears both.
                                if (dragCount == 0) {
                                    if (!actionHandler.isTriggerSet(5)) {
                                        actionHandler.setTrigger(5, 0.01f);
                                    }
                                } else if (dragCount == 6) {
                                    if (!actionHandler.isTriggerSet(6)) {
                                        actionHandler.setTrigger(6, 0.01f);
                                    }
                                } else if (dragCount >= 1 && dragCount <= 5) {
                                    pageIndex = 0;
                                    actionHandler.clearTrigger(5);
                                    actionHandler.clearTrigger(6);
                                }
                            }
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP && !busy2) {

                            running2 = true;
                            touchUpTime = (int) System.currentTimeMillis();
                            stopAll();

                            // The drag sprite is hidden on every release, whatever the release
                            // then does.
                            customView.sprites[dragSpriteId].setDrawEnabled(false);
                            float x = event.getRawX();
                            float y = event.getRawY();
                            int touchX = (int) x;
                            int touchY = (int) y;

                            // tap on the battle request dialog
                            if (customView.sprites[slotIndices[0]].hitsFrame(1, touchX, touchY, false)) {
                                if (touchUpTime - touchDownTime < 150 && Math.abs(x - offsetX) < 25 && Math.abs(y - scrollY) < 25) {
                                    // Horizontal zones use the press x (offsetX), and vertical
                                    // zones use the release y. Stepper: left 40 % and top 26 %.
                                    // Accept: left 40 % and below 70 %. Decline: right of 60 % and
                                    // below 70 %. For a dialog at x = 100 that is 500 px wide, the
                                    // left zone is x < 300 and the right zone is x > 400.
                                    if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                        if (y < (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.26f))) {
                                            int version = backgroundLoader.clientVersion;
                                            getSharedPreferences("StoredInfo", 0);
                                            // The stepper value stays within 0 to
                                            // counterM.getInt(1) + 3. With counterM at 2, the
                                            // limit is 5, so a step up from 5 only plays the full
                                            // sound and shows the limit text.
                                            int currentLimit = StartScreen.counterM.getInt(1) + 3;

                                            // A press on the right half of slotIndices[1] steps
                                            // up, and anywhere else in the stepper zone steps
                                            // down.
                                            if (offsetX > (customView.sprites[slotIndices[1]].getX() + (customView.sprites[slotIndices[1]].getWidth2() / 2))) {
                                                int previousVersion = version + 1;
                                                if (previousVersion > currentLimit) {
                                                    animator.play(animator.pageFullSound, 0.9f);
                                                    customView.sprites[slotIndices[0]].setText(2, "This is your dragons current limit.", 0xffffffff, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                                }
                                                if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                    animator.play(animator.selectSound, 0.4f);
                                                    version = previousVersion;
                                                }

                                            } else {
                                                int previousVersion = version - 1;
                                                if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                    animator.play(animator.deselectSound, 0.6f);
                                                    version = previousVersion;
                                                }

                                            }
                                            backgroundLoader.clientVersion = version;
                                            customView.sprites[slotIndices[1]].setText(0, String.valueOf(backgroundLoader.clientVersion), 0xffffffff, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
                                        }
                                    }

                                    if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                        if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                            Log.v("Pressed:", "accept");

                                            SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                            int battlepoints = settings2.getInt("battlepoints", 0);
                                            int version = backgroundLoader.clientVersion;
                                            String refusal = null;
                                            // Accepting needs at least as many stored battle
                                            // points as the stepper value. A value of 0 instead
                                            // needs one whole unit in slot 1 of the "XXX" entry of
                                            // activeeffects.
                                            if (battlepoints >= version) {
                                                // a 0 BP battle uses up one fighting spirit
                                                if (version == 0) {
                                                    new HashMap<>();
                                                    Gson itemDetails = new Gson();
                                                    Type mapType = new HomeFeedStatsType(this).getType();
                                                    HashMap currentFxData = (HashMap) itemDetails.fromJson(settings2.getString("activeeffects", "{}"), mapType);
                                                    if (currentFxData.containsKey("XXX")) {
                                                        float[] storedValues = (float[]) currentFxData.get("XXX");
                                                        // For example, a stored 2.0 becomes 1.0 and the
                                                        // request goes out, while a stored 0.5 refuses.
                                                        // commit() writes synchronously, so the deduction is
                                                        // stored before the request is queued.
                                                        if (storedValues[1] >= 1.0f) {
                                                            storedValues[1] -= 1.0f;
                                                            currentFxData.remove("XXX");
                                                            currentFxData.put("XXX", storedValues);
                                                            SharedPreferences.Editor settingEdit = settings2.edit();
                                                            settingEdit.putString("activeeffects", itemDetails.toJson(currentFxData));
                                                            settingEdit.commit();
                                                        } else {
                                                            refusal = "0 BP requires fighting spirit.";
                                                        }
                                                    } else {
                                                        refusal = "0 BP requires fighting spirit.";
                                                    }
                                                }
                                            } else {
                                                refusal = "Not enough Battle Points.";
                                            }
                                            if (refusal == null) {
                                                animator.play(animator.confirmSound, 0.9f);
                                                backgroundLoader.resetRequest("Request");
                                                backgroundLoader.addPvpResponse("accept");
                                                backgroundLoader.queueRequest();
                                                setLocked(true);
                                                actionHandler.setTrigger(20, StartScreen.requestDelay);
                                            } else {
                                                customView.sprites[slotIndices[0]].setText(2, refusal, 0xffe11f1f, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                            }
                                        }
                                    }

                                    if (offsetX > (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.6f))) {
                                        if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                            animator.play(animator.resetSound, 0.7f);
                                            Log.v("Pressed:", "decline");

                                            backgroundLoader.resetRequest("Request");
                                            backgroundLoader.addPvpResponse("decline");
                                            backgroundLoader.queueRequest();

                                            actionHandler.setTrigger(20, StartScreen.requestDelay);
                                        }
                                    }

                                    // Any release inside the dialog frame is consumed here, even
                                    // when it was not a tap.
                                    running2 = false;
                                }
                            }

                            if (running2 && expanded) {
                                // release over the page list: move the item to the chosen page or scroll the list
                                running2 = false;
                                int page = dragCount;
                                actionHandler.clearTrigger(5);
                                actionHandler.clearTrigger(6);
                                actionHandler.setTrigger(2, 3f);
                                // Rows 1 to 5 target page pageListOffset + row, which must exist.
                                // On success the source slot is emptied in whichever grid it came
                                // from, and a full page leaves everything in place.
                                if (page >= 1 && page <= 5) {
                                    if (pageListOffset + page <= inventoryGrid.getPageCount() && page + pageListOffset > 0) {
                                        if (inventoryGrid.addItemToPage(pageListOffset + page, effectsPanel.getQuality(), effectsPanel.getCode())) {
                                            animator.play(noteCount, 0.7f);
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), pressedRow, pressedColumn);
                                            } else {
                                                feedGrid.setItem(pressedRow, pressedColumn, 0, "000");
                                            }
                                            hideFrameButtons();
                                            actionHandler.clearTrigger(2);
                                        } else {
                                            showMessage("<- Page Full", customView.sprites[popupIds[2]].getX() + customView.sprites[popupIds[2]].getWidth2(), (int) customView.sprites[popupIds[2]].getLineOffset(page) + customView.sprites[popupIds[2]].getY(), 26, 3, true, 0.5f);
                                        }
                                    } else {
                                        showMessage("<- Page dont exist", customView.sprites[popupIds[2]].getX() + customView.sprites[popupIds[2]].getWidth2(), (int) customView.sprites[popupIds[2]].getLineOffset(page) + customView.sprites[popupIds[2]].getY(), 26, 3, true, 0.5f);
                                    }
                                } else if (page == 0 || page == 6) {
                                    // The blank rows scroll by one page, bounded to 0 to
                                    // getPageCount() - 5, and the five page names are rewritten
                                    // from the new offset.
                                    if (page == 0 && pageListOffset > 0) {
                                        pageListOffset--;
                                    } else if (page == 6 && pageListOffset < inventoryGrid.getPageCount() - 5) {
                                        pageListOffset++;
                                    }
                                    customView.setSpriteText(popupIds[2], 0, " ", 0xffffffff, 30, StartScreen.fontSemibold, 2.0f, 1.4f, 0.035f);
                                    for (int g = 1; g <= 5; g++) {
                                        customView.setSpriteText(popupIds[2], g, inventoryGrid.getPageName(pageListOffset + g), 0xffffffff, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                    }
                                    customView.setSpriteText(popupIds[2], 6, " ", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                }
                                // The page-list state is reset on every release over the list,
                                // whether or not the move succeeded.
                                dragCount = 0;
                                customView.sprites[popupIds[7]].setDrawEnabled(false);
                                expanded = false;
                            } else if (running2 && hasPendingSelection) {
                                // drop of a dragged item
                                running2 = false;
                                hasPendingSelection = false;
                                // The drop point is taken a quarter of the drag sprite's size to
                                // the right of and above the finger. For a 120 × 120 sprite, a
                                // release at (500, 800) is tested at (530, 770).
                                float dropX = customView.sprites[dragSpriteId].getWidth2() / 4.0f + x;
                                float dropY = y - customView.sprites[dragSpriteId].getHeight2() / 4.0f;
                                int found = 0;
                                int targetColumn = 0;
                                int targetRow = 0;
                                for (int g = 0; g < feedGrid.rows; g++) {
                                    for (int i = 0; i < feedGrid.columns; i++) {
                                        if (customView.sprites[feedGrid.items[g][i].getSlotId()].containsPoint(Math.round(dropX), Math.round(dropY))) {
                                            targetItem = feedGrid.items[g][i];
                                            targetRow = g;
                                            targetColumn = i;
                                            found = 1;
                                            break;
                                        }
                                    }
                                    if (found != 0) {
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    for (int g = 0; g < inventoryGrid.rows; g++) {
                                        for (int i = 0; i < inventoryGrid.columns; i++) {
                                            if (customView.sprites[inventoryGrid.items[g][i].getSlotId()].containsPoint(Math.round(dropX), Math.round(dropY))) {
                                                // A flagged inventory slot under the drop point ends
                                                // the search without a target. The drop is then
                                                // handled as a drop outside all slots, that is, as
                                                // the page-change zone or a plain return.
                                                targetItem = inventoryGrid.items[g][i];
                                                if (!targetItem.isFlagged()) {
                                                    targetRow = g;
                                                    targetColumn = i;
                                                    found = 1;
                                                }
                                                break;
                                            }
                                        }
                                        if (found != 0) {
                                            break;
                                        }
                                    }
                                }
                                if (found != 0) {
                                    Log.v("Item was released ON!", "true");
                                    animator.play(noteCount, 0.7f);
                                    // swap the pressed item with the item it was dropped on
                                    if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                        inventoryGrid.setItem(pressedRow, pressedColumn, targetItem.getQuality(), targetItem.getCode());
                                        if (String.valueOf(targetItem.getInventory()).equals("inventory")) {
                                            inventoryGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        } else {
                                            feedGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        }
                                    } else {
                                        feedGrid.setItem(pressedRow, pressedColumn, targetItem.getQuality(), targetItem.getCode());
                                        if (String.valueOf(targetItem.getInventory()).equals("inventory")) {
                                            inventoryGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        } else {
                                            feedGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        }
                                    }
                                    // Only the current inventory page is saved here.
                                    inventoryGrid.savePage(inventoryGrid.getCurrentPage());
                                } else {
                                    // dropped on the left or right half of the page header: move to the neighbouring page
                                    if (dropX >= pageAreaX && dropX <= pageAreaX + pageAreaWidth
                                            && dropY <= customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()
                                            && dropY >= pageAreaY + pageAreaHeight) {
                                        int direction;
                                        if (dropX > pageAreaX + pageAreaWidth / 2) {
                                            direction = 1;
                                        } else {
                                            direction = -1;
                                        }
                                        // There is no wrap-around: forward from the last page or
                                        // back from page 1 is refused with a message.
                                        if (inventoryGrid.getCurrentPage() == inventoryGrid.getPageCount() && direction == 1
                                                || inventoryGrid.getCurrentPage() == 1 && direction == -1) {
                                            showMessage("Cant move item to a page that dont exist", touchX, touchY - customView.sprites[popupIds[8]].getHeight2() / 2, 20, 3, true, 1.0f);
                                            customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
                                        } else if (inventoryGrid.addItemToPage(inventoryGrid.getCurrentPage() + direction, movingItem.getQuality(), movingItem.getCode())) {
                                            animator.play(noteCount, 0.7f);
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), pressedRow, pressedColumn);
                                            } else {
                                                feedGrid.setItem(pressedRow, pressedColumn, 0, "0");
                                            }
                                        } else {
                                            showMessage("Page Full", touchX, touchY - customView.sprites[popupIds[8]].getHeight2() / 2, 20, 3, true, 1.0f);
                                            customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
                                        }
                                    } else {
                                        customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
                                    }
                                }
                            } else if (running2 && customView.sprites[popupIds[1]].isDrawing() && customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                running2 = false;
                                int index = customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                // Item menu rows: 0 "Move to" (handled on press), 1 "Drop", 2 "Add
                                // note" and 3 "Upgrade". Any row hides the page-list highlight and
                                // the markers.
                                if (!customView.sprites[popupIds[1]].getLabel().equals("pagemenu")
                                        && customView.sprites[popupIds[1]].getLabel().equals("itemmenu") && index != -1) {
                                    customView.sprites[popupIds[7]].setDrawEnabled(false);
                                    customView.sprites[popupIds[5]].setDrawEnabled(false);
                                    customView.sprites[popupIds[6]].setDrawEnabled(false);
                                    if (index == 1) {

                                        customView.sprites[popupIds[2]].setLabel("Confirm Drop");

                                        customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                        customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());

                                        customView.sprites[popupIds[2]].clearText();
                                        customView.setSpriteText(popupIds[2], 0, "Are you sure?", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.setSpriteText(popupIds[2], 1, "Yes", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.setSpriteText(popupIds[2], 2, "Cancel", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].resetHeight();
                                        customView.sprites[popupIds[2]].setActive(1, false);
                                        customView.sprites[popupIds[2]].setActive(2, false);
                                        customView.sprites[popupIds[2]].setDrawEnabled(true);
                                        positionHandles(popupIds[2], 2);
                                        actionHandler.setTrigger(2, 3f);

                                    } else if (index == 2) {
                                        getSharedPreferences("StoredInfo", 0);
                                        // A zero counterN shows the notes unlock offer, and any
                                        // other value opens the note editor.
                                        if (StartScreen.counterN.getInt(1) == 0) {
                                            customView.sprites[popupIds[1]].setDrawEnabled(false);
                                            customView.sprites[popupIds[2]].setLabel("CustomNotesPagenames");
                                            customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                            customView.sprites[popupIds[2]].setActive(1, false);
                                            customView.sprites[popupIds[2]].setActive(2, true);
                                            hideGroup(1);
                                            offsetX = -100;
                                            hasNotes = false;
                                            customView.sprites[popupIds[2]].clearText();
                                            customView.sprites[popupIds[2]].setText(0, "Custom Item Notes & Pagenames", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setText(1, "Enables you to add personal notes for each kind of food. A great tool to remember your findings. It also enables you to choose your own names for all inventory pages. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                            customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setCentered(3, true);
                                            customView.sprites[popupIds[2]].resetHeight();
                                            int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                            customView.sprites[popupIds[2]].setFrameSize(2, Math.round(h * 1.54f), h);
                                            customView.sprites[popupIds[2]].setOffsetDirect(2, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[2]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                            customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                            customView.sprites[popupIds[2]].setDrawEnabled(true);
                                            positionHandles(popupIds[2], 2);

                                        } else {
                                            prepareNoteEditor();
                                        }
                                    } else if (index == 3) {
                                        // an upgrade needs three foods of the same type and quality
                                        int count = 0;
                                        for (int i = 0; i < inventoryGrid.items.length; i++) {
                                            for (int j = 0; j < inventoryGrid.items[0].length; j++) {
                                                InventoryItem current = inventoryGrid.items[i][j];
                                                if (current.getCode().equals(effectsPanel.getCode()) && current.getQuality() == effectsPanel.getQuality()) {
                                                    count++;
                                                }
                                            }
                                        }
                                        // Quality 6 is the highest, so an item above 5 cannot be
                                        // upgraded.
                                        if (effectsPanel.getQuality() > 5) {

                                            showMessage("Already highest quality!", customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY(), 26, 5, true, 1.0f);

                                        } else if (count < 3) {
                                            showMessage("3 foods of the same quality and type required", customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY(), 26, 5, true, 1.0f);

                                        } else {
                                            customView.sprites[popupIds[2]].setLabel("Confirm Upgrade");

                                            customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                            customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());

                                            customView.sprites[popupIds[2]].clearText();
                                            customView.setSpriteText(popupIds[2], 0, "Are you sure?", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                            customView.setSpriteText(popupIds[2], 1, "Yes", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                            customView.setSpriteText(popupIds[2], 2, "Cancel", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].resetHeight();
                                            customView.sprites[popupIds[2]].setCentered(3, false);
                                            customView.sprites[popupIds[2]].setActive(1, false);
                                            customView.sprites[popupIds[2]].setActive(2, false);
                                            customView.sprites[popupIds[2]].setDrawEnabled(true);
                                            positionHandles(popupIds[2], 2);
                                            actionHandler.setTrigger(2, 3f);
                                        }
                                    }
                                }
                            } else if (running2 && customView.sprites[popupIds[2]].isDrawing() && customView.sprites[popupIds[2]].containsPoint(Math.round(x), Math.round(y))) {
                                running2 = false;
                                int index = customView.sprites[popupIds[2]].getTextIndexAt(Math.round(x), Math.round(y));
                                if (index != -1) {
                                    if (customView.sprites[popupIds[2]].getLabel().equals("Sorting Style")) {

                                        // Tight sorting always applies. Separate sorting can fail
                                        // for lack of space, which leaves the page as it was and
                                        // shows a message.
                                        if (StartScreen.counterP.getInt(1) == 1) {
                                            boolean sorted = true;
                                            if (index == 1) {
                                                inventoryGrid.sortItems(false, false);
                                                // The page number is saved and zeroed, then passed
                                                // back to loadPage, so the same page is loaded again
                                                // with its sorted contents. Keep the zeroing before
                                                // the call.
                                                int old = inventoryGrid.currentPage;
                                                inventoryGrid.currentPage = 0;
                                                inventoryGrid.loadPage(old, buttonSlots[4]);
                                                hideFrameButtons();
                                            } else if (index == 2) {
                                                if (!inventoryGrid.sortItems(false, true)) {
                                                    showMessage("Not enough inventory space, try tight sorting", touchX, touchY - customView.sprites[popupIds[8]].getHeight2() / 2, 20, 3, true, 1.0f);
                                                } else {
                                                    int old = inventoryGrid.currentPage;
                                                    inventoryGrid.currentPage = 0;
                                                    inventoryGrid.loadPage(old, buttonSlots[4]);
                                                    hideFrameButtons();
                                                }
                                            } else {
                                                sorted = false;
                                            }
                                            if (sorted) {
                                                animator.play(animator.menuSound, 0.7f);
                                            }

                                        } else {
                                            // A tap is a release within 12 dp of the press,
                                            // measured on x only.
                                            if (index == 1 && hasNotes == false && Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                                hasNotes = true;
                                                customView.sprites[popupIds[2]].setText(1, "Perfectly organize your inventory items by placing the same type of items next to eachother, the feature will also sort the qualities for each item, very helpful when upgrading items. It leaves any remaining free inventory space at the start of your inventory, room for your next hunt. There are also two sorting styles, tight and seperate. Items are grouped from the lowest to the highest rarity. When unlocked, this feature is available for any dragon on your device for unlimited uses.", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setActive(1, false);
                                                customView.sprites[popupIds[2]].setActive(2, false);
                                                customView.sprites[popupIds[2]].setText(2, "", 0xffffd544, 40, StartScreen.fontSemibold, 0f, 0f, 0.035f);
                                                customView.sprites[popupIds[2]].resetHeight();
                                                positionHandles(popupIds[2], 2);
                                            } else if (Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                                // Builds other than the "full" package go through
                                                // adLoader with the feature key. The full build
                                                // opens a mail draft that carries the device id.
                                                if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full") == false) {
                                                    if (adLoader != null && adLoader.isInitialized()) {
                                                        adLoader.purchase(activityContext, "item_sorting");
                                                    }
                                                } else {
                                                    // the paid version is unlocked by mail
                                                    String androidId = Settings.Secure.getString(getApplicationContext().
                                                                    getContentResolver(),
                                                            Settings.Secure.ANDROID_ID);
                                                    // ANDROID_ID can be null, so placeholder text keeps
                                                    // the mail body complete.
                                                    if (androidId == null) {
                                                        androidId = "[No Device ID found]";
                                                    }

                                                    Intent i = new Intent(Intent.ACTION_SENDTO);
                                                    String uriText =
                                                            "mailto:" + Uri.encode("support@game.example") +
                                                                    "?subject=" + Uri.encode("Unlock all premium content") +
                                                                    "&body=" + Uri.encode("You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\nEnter your order ID: [ENTER ORDER ID HERE AND SEND]\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt.\n\nDevice ID: " + androidId + "");

                                                    i.setData(Uri.parse(uriText));

                                                    // ACTION_SENDTO with a mailto URI is sent through a
                                                    // chooser, so only mail apps are offered.
                                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                                }
                                            }
                                        }
                                    } else if (customView.sprites[popupIds[2]].getLabel().equals("CustomNotesPagenames")) {

                                        if (index == 1 && hasNotes == false && Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                            hasNotes = true;
                                            customView.sprites[popupIds[2]].setText(1, "Enables you to add up to 4 notes of max 20 characters for every kind of food. It also enables you to put a custom name for all pages of your inventory (max 10 characters). The notes & pagenames may contain: letters, numbers along with these characters:  #()&?!*+-  When unlocked, this feature is available for any dragon on your device for unlimited uses.", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setActive(1, false);
                                            customView.sprites[popupIds[2]].setActive(2, false);
                                            customView.sprites[popupIds[2]].setText(2, "", 0xffffd544, 40, StartScreen.fontSemibold, 0f, 0f, 0.035f);
                                            customView.sprites[popupIds[2]].resetHeight();
                                            positionHandles(popupIds[2], 2);
                                        } else if (Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                            if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full") == false) {
                                                if (adLoader != null && adLoader.isInitialized()) {
                                                    adLoader.purchase(activityContext, "custom_notes");
                                                }
                                            } else {
                                                String androidId = Settings.Secure.getString(getApplicationContext().
                                                                getContentResolver(),
                                                        Settings.Secure.ANDROID_ID);
                                                if (androidId == null) {
                                                    androidId = "[No Device ID found]";
                                                }

                                                Intent i = new Intent(Intent.ACTION_SENDTO);
                                                String uriText =
                                                        "mailto:" + Uri.encode("support@game.example") +
                                                                "?subject=" + Uri.encode("Unlock all premium content") +
                                                                "&body=" + Uri.encode("You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\nEnter your order ID: [ENTER ORDER ID HERE AND SEND]\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt.\n\nDevice ID: " + androidId + "");

                                                i.setData(Uri.parse(uriText));

                                                startActivity(Intent.createChooser(i, "Send mail..."));
                                            }
                                        }

                                    } else if (customView.sprites[popupIds[2]].getLabel() == "Confirm Drop") {
                                        // Row 1 ("Yes") removes the item and counts it in
                                        // droppedCount, and row 2 ("Cancel") only closes.
                                        if (index == 1) {
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), pressedRow, pressedColumn);
                                            } else {
                                                feedGrid.setItem(pressedRow, pressedColumn, 0, "000");
                                            }
                                            droppedCount++;
                                            hideFrameButtons();

                                            animator.play(animator.dropSound, 0.7f);

                                        } else if (index == 2) {
                                            hideFrameButtons();
                                        }

                                    } else if (customView.sprites[popupIds[2]].getLabel() == "Confirm Upgrade") {
                                        if (index == 1) {
                                            // Only an item pressed in the inventory grid is
                                            // upgraded. For a feed-grid item the confirmation only
                                            // closes the popups.
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                // raise the pressed item and remove two matching items
                                                int count = 0;
                                                for (int i = 0; i < inventoryGrid.items.length; i++) {
                                                    for (int j = 0; j < inventoryGrid.items[0].length; j++) {
                                                        InventoryItem current = inventoryGrid.items[i][j];
                                                        if (current.getCode().equals(effectsPanel.getCode()) && current.getQuality() == effectsPanel.getQuality()) {
                                                            // The pressed slot gains one quality, and the first
                                                            // two other matches in row order are cleared. For
                                                            // example, three quality-2 items of one code end as
                                                            // a single quality-3 item.
                                                            if (i == pressedRow && j == pressedColumn) {
                                                                inventoryGrid.setItem(i, j, effectsPanel.getQuality() + 1, effectsPanel.getCode());
                                                            } else {
                                                                if (count <= 1) {
                                                                    inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), i, j);
                                                                    count++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                inventoryGrid.savePage(inventoryGrid.getCurrentPage());
                                                animator.play(animator.upgradeSound, 0.7f);
                                            }

                                            hideFrameButtons();

                                        } else if (index == 2) {
                                            hideFrameButtons();
                                        }
                                    }
                                }
                            } else if (running2) {
                                if (inTransition && !effectsPanel.isFlagged()) {
                                    running2 = false;
                                    // a short tap on an item opens the item menu
                                    if (touchUpTime - touchDownTime < 150) {
                                        animator.play(animator.resetSound, 0.5f);
                                        customView.sprites[popupIds[1]].setLabel("itemmenu");

                                        customView.sprites[popupIds[1]].setAllSizeDp(110, 100);

                                        customView.sprites[popupIds[1]].clearText();
                                        customView.setSpriteTextStyle(popupIds[1], "Move to", 0xffffffff, 40, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.setSpriteTextStyle(popupIds[1], "Drop", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.setSpriteTextStyle(popupIds[1], "Add note", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.setSpriteTextStyle(popupIds[1], "Upgrade", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[1]].resetHeight();
                                        // The item menu opens against the right edge of the
                                        // pressed slot.
                                        customView.sprites[popupIds[1]].setPosition(customView.sprites[effectsPanel.getSlotId()].getX() + customView.sprites[effectsPanel.getSlotId()].getWidth2(), customView.sprites[effectsPanel.getSlotId()].getY());
                                        positionHandles(popupIds[1], 1);

                                        customView.sprites[popupIds[1]].setDrawEnabled(true);
                                        actionHandler.setTrigger(2, 3f);
                                    }
                                } else if ((customView.sprites[buttonSlots[0]].containsPoint(Math.round(x), Math.round(y)))
                                        && Math.round(y) <= pageAreaY) {
                                    // a tap on the page header opens the page menu
                                    animator.play(animator.resetSound, 0.5f);
                                    running2 = false;
                                    customView.sprites[popupIds[1]].setLabel("pagemenu");
                                    customView.sprites[popupIds[1]].setAllSizeDp(155, 100);
                                    customView.setSpriteSize(popupIds[1], customView.sprites[buttonSlots[0]].getX() + Math.round(customView.sprites[buttonSlots[0]].getWidth2() * 0.7f), customView.sprites[buttonSlots[0]].getY() + Math.round(customView.sprites[buttonSlots[0]].getHeight2() * 0.06f));
                                    customView.sprites[popupIds[1]].clearText();
                                    customView.sprites[popupIds[1]].addTextLine("Change Title", 0xffffffff, 40, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                    customView.sprites[popupIds[1]].addTextLine("Sort Items", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                    customView.sprites[popupIds[1]].resetHeight();
                                    customView.sprites[popupIds[1]].setDrawEnabled(true);
                                    positionHandles(popupIds[1], 1);
                                    actionHandler.setTrigger(2, 3f);
                                }
                            }
                            view.getTag();

                            // the feed button
                            if (running2) {
                                if (customView.sprites[buttonSlots[3]].isDrawing()) {
                                    if (customView.sprites[buttonSlots[3]].containsPoint(Math.round(x), Math.round(y))) {
                                        running2 = false;
                                        getSharedPreferences("StoredInfo", 0);

                                        feedArgs = new String[8];
                                        for (int i = 0; i < feedArgs.length; i++) {
                                            feedArgs[i] = "0000000";
                                        }

                                        String text;

                                        // A feeding needs all four slots of the top-left 2 × 2
                                        // block filled, and no filled slot may share its code with
                                        // another slot. Either failure keeps the mode "Choose" and
                                        // shows the failing rule.
                                        if (feedGrid.items[0][0].getQuality() != 0 && feedGrid.items[0][1].getQuality() != 0 && feedGrid.items[1][0].getQuality() != 0 && feedGrid.items[1][1].getQuality() != 0) {
                                            mode = "Feed";
                                            text = "Choose what food you wish to give your dragon";
                                            for (int i = 0; i < feedGrid.rows; i++) {
                                                for (int g = 0; g < feedGrid.columns; g++) {
                                                    if (feedGrid.items[i][g].getQuality() != 0) {
                                                        for (int h = 0; h < feedGrid.rows; h++) {
                                                            for (int m = 0; m < feedGrid.columns; m++) {
                                                                if ((g != m || i != h) && String.valueOf(feedGrid.items[i][g].getCode()).equals(feedGrid.items[h][m].getCode())) {
                                                                    mode = "Choose";
                                                                    text = "Only one of the same food type allowed per feeding";
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            text = "The four basic foodslots must be used";
                                        }

                                        if (String.valueOf(mode).equals("Feed")) {
                                            // Input is locked before FEEDDRAGON is queued, and the
                                            // response is awaited through trigger 20 after
                                            // requestDelay.
                                            setLocked(true);
                                            int count = 1;
                                            int column = 0;
                                            int row = 0;
                                            // The loop walks two columns per row: count 1 is
                                            // (0,0), 2 is (0,1), 3 is (1,0) and 4 is (1,1). Each
                                            // filled slot gives quality followed by code, so
                                            // quality 3 with code "abc" becomes "3abc". Entries
                                            // after backgroundVariant keep the "0000000" default.
                                            while (count <= backgroundVariant) {
                                                if (feedGrid.items[row][column].getQuality() != 0) {
                                                    feedArgs[count - 1] = String.valueOf(feedGrid.items[row][column].getQuality()) + feedGrid.items[row][column].getCode();
                                                    // Fed slots get the -200 saturation filter. Leaving
                                                    // feed mode applies the 0 filter to them again.
                                                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200.0f);

                                                    customView.sprites[feedGrid.items[row][column].getSlotId()].setColorFilterAll(grayFilter);
                                                } else {
                                                    feedArgs[count - 1] = "0000000";
                                                }
                                                column++;
                                                column = column % 2;
                                                if (column == 0) {
                                                    row++;
                                                }

                                                count++;
                                            }

                                            serverRequest.resetRequest("Request");
                                            serverRequest.addCommand("FEEDDRAGON");
                                            serverRequest.addFeed(inventoryGrid.itemCodes, feedArgs, droppedCount);
                                            serverRequest.queueRequest();

                                            actionHandler.setTrigger(20, StartScreen.requestDelay);

                                            // load the eating animation once
                                            if (customView.sprites[dragonIndex].tag.contains("EATLOADED") == false) {
                                                // The resource name is "dragonrace" plus the race
                                                // number plus "_eat". getIdentifier returns 0 when
                                                // no such drawable exists.
                                                int drawableId = getResources().getIdentifier("dragonrace" + String.valueOf(columnCount) + "_eat", "drawable", StartScreen.packageName);

                                                ImageLoader loader = new ImageLoader();
                                                // The strip is decoded at 9870 × 147 dp in pixels,
                                                // then scaled to the same dp size.
                                                Bitmap original = loader.decodeResourceToSize(drawableId, DensityUtil.toPx(9870), DensityUtil.toPx(147), decodeOptions);
                                                Bitmap b = bitmapScaler.scaleBitmapDp(original, 9870, 147, true);
                                                customView.sprites[dragonIndex].replaceFrame(2, b);
                                                customView.sprites[dragonIndex].resetFrameSize(2);

                                                if (originX > 0) {
                                                    original = loader.decodeResourceToSize(getResources().getIdentifier("skinpattern" + String.valueOf(originX) + "_eat", "drawable", StartScreen.packageName), DensityUtil.toPx(9870), DensityUtil.toPx(147), decodeOptions);
                                                    b = bitmapScaler.scaleBitmapDp(original, 9870, 147, true);
                                                    customView.sprites[dragonIndex].replaceFrame(3, b);
                                                    customView.sprites[dragonIndex].resetFrameSize(3);
                                                }
                                                customView.sprites[dragonIndex].tag = "EATLOADED";
                                            }
                                            return true;
                                        }
                                        showMessage(text, customView.sprites[buttonSlots[3]].getX(), customView.sprites[buttonSlots[3]].getY(), 22, 5, true, 1.0f);
                                    }
                                }
                            }

                            // getX and getY are relative to the touched view, so a button only
                            // fires when the release lands inside the view that got the press.
                            if (running2 && event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight()) {
                                switch (view.getId()) {

                                    case R.id.buttonSaveNotes: {
                                        submitNotes();
                                        break;
                                    }

                                    case R.id.buttonSavePageName: {
                                        final TextView l = (TextView) findViewById(R.id.pagename);

                                        // Names of 1 to 10 characters are accepted only if every
                                        // character is in the allowed set. An empty field closes
                                        // the editor without renaming, and a longer name shows a
                                        // message.
                                        if (String.valueOf(l.getText()).length() <= 10 && String.valueOf(l.getText()).length() > 0) {

                                            if (String.valueOf(l.getText()).matches("^[a-zA-Z0-9:#()&?!*+-]+")) {
                                                animator.play(animator.saveSound, 0.7f);
                                                // This marks the page names as changed, so the close
                                                // request sends them.
                                                animating = true;
                                                setChildrenState(findViewById(R.id.changePageNamelayout), "Relative", false, true, false, true);
                                                for (int i = 0; i < buttonSlots.length; i++) {
                                                    if (customView.sprites[buttonSlots[i]] != null) {
                                                        customView.sprites[buttonSlots[i]].setDrawEnabled(true);
                                                    }
                                                }
                                                // After all buttons are restored, buttonSlots[5]
                                                // stays hidden, and buttonSlots[6] stays hidden on
                                                // pages below 10.
                                                customView.sprites[buttonSlots[5]].setDrawEnabled(false);
                                                if (inventoryGrid.getCurrentPage() < 10) {
                                                    customView.sprites[buttonSlots[6]].setDrawEnabled(false);
                                                }
                                                customView.setVisibility(View.VISIBLE);
                                                customView.resume();
                                                backgroundImage.setVisibility(View.VISIBLE);
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(l.getWindowToken(), 0);
                                                inventoryGrid.setPageName(inventoryGrid.getCurrentPage(), String.valueOf(l.getText()));
                                                inventoryGrid.setPageLabel(inventoryGrid.getCurrentPage(), buttonSlots[4]);
                                                l.setText("");
                                                // The touch listener is set on headframe again when
                                                // the editor closes.
                                                findViewById(R.id.headframe).setOnTouchListener(new HomeTouchListener());
                                                break;
                                            }
                                            showMessage("Some characters are not approved", Math.round(l.getX()), Math.round(l.getY() - Math.round(StartScreen.screenDensityDpi / 160 * 35)), 20, 3, false, 1.0f);

                                        } else if (String.valueOf(l.getText()).equals("")) {

                                            animator.play(animator.saveSound, 0.7f);
                                            setChildrenState(findViewById(R.id.changePageNamelayout), "Relative", false, true, false, true);
                                            for (int i = 0; i < buttonSlots.length; i++) {
                                                if (customView.sprites[buttonSlots[i]] != null) {
                                                    customView.sprites[buttonSlots[i]].setDrawEnabled(true);
                                                }
                                            }
                                            customView.sprites[buttonSlots[5]].setDrawEnabled(false);
                                            if (inventoryGrid.getCurrentPage() < 10) {
                                                customView.sprites[buttonSlots[6]].setDrawEnabled(false);
                                            }
                                            customView.setVisibility(View.VISIBLE);
                                            customView.resume();
                                            backgroundImage.setVisibility(View.VISIBLE);
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(l.getWindowToken(), 0);
                                            l.setText("");
                                            findViewById(R.id.headframe).setOnTouchListener(new HomeTouchListener());
                                            break;

                                        } else {
                                            showMessage("Maxlength: 10 characters", Math.round(l.getX()), Math.round(l.getY() - Math.round(StartScreen.screenDensityDpi / 160 * 20)), 20, 3, false, 1.0f);
                                        }
                                        break;
                                    }

                                    case R.id.buttonclose: {
                                        grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);

                                        customView.sprites[closeButtonId].setColorFilterAt(0, grayFilter);

                                        animator.play(animator.resetSound, 0.7f);
                                        SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                        String previousItemNotes = settings2.getString("itemnotes1", "");
                                        String previousPageNames = settings2.getString("pagenames", "NONE");

                                        serverRequest.resetRequest("Request");
                                        serverRequest.addCommand("UPDATEANDCLOSE");
                                        // The close request carries the item codes, droppedCount
                                        // and feedText, plus notes and page names only when
                                        // flagged. Trigger 20 fires with no delay, unlike the
                                        // other requests.
                                        serverRequest.addItemsUpdate(inventoryGrid.itemCodes, droppedCount);

                                        serverRequest.addReplaceEffects(feedText);

                                        if (includeNotes) {
                                            serverRequest.setItemNotes(previousItemNotes);
                                        }
                                        // animating is set only by a successful page rename, so
                                        // page names are sent only when one changed. includeNotes
                                        // plays the same role for item notes.
                                        if (animating) {
                                            serverRequest.setPageNames(previousPageNames);
                                        }
                                        serverRequest.queueRequest();

                                        actionHandler.setTrigger(20, 0f);

                                        break;
                                    }
                                    case R.id.buttoneffects: {
                                        animator.play(animator.menuSound, 0.7f);

                                        Class paramClass = HomeEffects.class;
                                        int paramId = 1;

                                        openScreen(paramClass, paramId);
                                        break;
                                    }

                                    case R.id.buttoninfo: {

                                        animator.play(animator.infoSound, 0.7f);

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/modes/#feed"));
                                        startActivity(browserIntent);

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            // These resets run only if the release handler gets this far; earlier
                            // returns skip them.
                            inTransition = false;
                            paused = false;

                        }

                        return true;
                    }
                }
                if (String.valueOf(mode).equals("Feed")) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !paused) {
                        paused = true;
                        running2 = true;
                        float x = event.getRawX();
                        float y = event.getRawY();
                        offsetX = x;
                        scrollY = y;
                        dragonProgress = x;
                        lastTouchY = y;
                        touchDownTime = (int) System.currentTimeMillis();
                        hideCloseButton();

                        // The battle dialog claims presses in feed mode too.
                        if (customView.sprites[slotIndices[0]].hitsFrame(1, (int) x, (int) y, false)) {
                            running2 = false;
                        }
                        if (running2) {
                            if (customView.sprites[popupIds[1]].isDrawing()) {
                                if (customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                    // A press on the feed-mode popup only claims the touch, and
                                    // its "Add note" line acts on release.
                                    running2 = false;
                                    customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                }
                            }
                        }

                        if (running2) {
                            int index = 0;
                            for (int g = 0; g < feedGrid.rows; g++) {
                                for (int i = 0; i < feedGrid.columns; i++) {
                                    if (customView.sprites[feedGrid.items[g][i].getSlotId()].containsPoint(Math.round(x), Math.round(y))) {
                                        running2 = false;
                                        effectsPanel = feedGrid.items[g][i];
                                        index = 1;
                                        break;
                                    }
                                }
                                if (index != 0) {
                                    break;
                                }
                            }

                            // In feed mode only feed-grid slots respond to a press, and the popup
                            // opens at the panel's right edge.
                            if (index != 0 && effectsPanel.getQuality() != 0) {
                                customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX() + customView.sprites[buttonSlots[1]].getWidth2(), customView.sprites[buttonSlots[1]].getY());
                                showItemPopup();

                                inTransition = true;
                            }
                        }
                        // While the effects panel is closed, any otherwise unclaimed press resets
                        // effectsTimer, arms trigger 3 at once and ends handling of this press.
                        if (running2 && effectsOpen == false) {
                            running2 = false;
                            effectsTimer = 0;
                            actionHandler.setTrigger(3, 0f);
                        }
                        if (running2) {
                            int index = 0;
                            for (int i = 0; i < effectCount; i++) {
                                if (customView.sprites[choiceSlots[i]].isDrawing()) {
                                    if (customView.sprites[choiceSlots[i]].containsPoint(Math.round(x), Math.round(y))) {
                                        running2 = false;
                                        effectItem = effects[i];
                                        index = 1;
                                        break;
                                    }
                                }
                            }
                            if (index != 0) {
                                // The effect popup sits left of the effect column, separated by 5
                                // % of its own width. For example, a 200 px popup lands 210 px
                                // left of choiceSlots[0].
                                customView.setSpriteSize(popupIds[0], customView.sprites[choiceSlots[0]].getX() - Math.round(customView.sprites[popupIds[0]].getWidth2() * 1.05f), customView.sprites[buttonSlots[1]].getY());
                                showEffectPopup();

                                // dragging marks a press that began on an effect. Moves then
                                // scroll the list, and a short release may accept or deny the
                                // effect.
                                dragging = true;
                            }
                            return true;
                        }
                        return true;

                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE && !finished) {
                        // scroll the effect list, clamped to its top and bottom
                        if (dragging) {

                            int offset = Math.round(event.getRawY() - scrollY);
                            // With no visible effect, firstVisible and lastVisible both stay 0.
                            int firstVisible = 0;
                            for (int g = 0; g < effectCount; g++) {
                                if (effects[g].isVisible()) {
                                    firstVisible = g;
                                    break;
                                }
                            }
                            // 50 dp is the lowest the first entry may be pulled down to. The list
                            // restacks from there with no gaps.
                            int v = DensityUtil.toPx(50);
                            // The icon-to-slot gap is read from entry 0 and applied to every
                            // entry.
                            int spritesOffset = customView.sprites[buffIconIds[0]].getY() - customView.sprites[choiceSlots[0]].getY();
                            int lastVisible = 0;
                            for (int g = effectCount - 1; g >= 0; g--) {
                                if (effects[g].isVisible()) {
                                    lastVisible = g;
                                    break;
                                }
                            }
                            // For example, with 50 dp = 150 px, the first entry at y = 140 and a
                            // pull of +20, it would reach 160, so the visible entries are
                            // restacked from 150 instead.
                            if (customView.sprites[choiceSlots[firstVisible]].getY() + offset > DensityUtil.toPx(50) && offset >= 0) {
                                for (int g = 0; g < effectCount; g++) {
                                    if (effects[g].isVisible()) {

                                        customView.sprites[choiceSlots[g]].setPosition(customView.sprites[choiceSlots[g]].getX(), v);
                                        customView.sprites[buffIconIds[g]].setPosition(customView.sprites[buffIconIds[g]].getX(), v + spritesOffset);

                                        // Sprite and tracker positions are set together; keep them
                                        // in step.
                                        customView.spriteSorter.setPositionY(choiceSlots[g], v);
                                        customView.spriteSorter.setPositionY(buffIconIds[g], v + spritesOffset);
                                        v = v + customView.sprites[choiceSlots[g]].getHeight2();
                                    }
                                }
                                return true;
                            }
                            // Scrolling up stops when the last entry's bottom would rise above the
                            // panel bottom. The entries are then stacked upward from whichever is
                            // higher, the current bottom or the panel bottom.
                            if (customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() + offset < customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2() && offset < 0) {

                                if (customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() < customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()) {
                                    v = customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2();
                                } else {
                                    v = customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2();
                                }
                                for (int g = effectCount - 1; g >= 0; g--) {
                                    if (effects[g].isVisible()) {

                                        v = v - customView.sprites[choiceSlots[g]].getHeight2();

                                        customView.sprites[choiceSlots[g]].setPosition(customView.sprites[choiceSlots[g]].getX(), v);
                                        customView.sprites[buffIconIds[g]].setPosition(customView.sprites[buffIconIds[g]].getX(), v + spritesOffset);

                                        customView.spriteSorter.setPositionY(choiceSlots[g], v);
                                        customView.spriteSorter.setPositionY(buffIconIds[g], v + spritesOffset);
                                    }
                                }
                                return true;
                            }

                            for (int g = 0; g < effectCount; g++) {
                                if (effects[g].isVisible()) {

                                    customView.sprites[choiceSlots[g]].setPosition(customView.sprites[choiceSlots[g]].getX(), customView.sprites[choiceSlots[g]].getY() + offset);
                                    customView.sprites[buffIconIds[g]].setPosition(customView.sprites[buffIconIds[g]].getX(), customView.sprites[buffIconIds[g]].getY() + offset);

                                    customView.spriteSorter.setPositionY(choiceSlots[g], customView.spriteSorter.getPositionY(choiceSlots[g]) + offset);
                                    customView.spriteSorter.setPositionY(buffIconIds[g], customView.spriteSorter.getPositionY(buffIconIds[g]) + offset);
                                }
                            }

                            // The reference point moves with every event, so each move applies
                            // only the distance since the previous event. For example, with
                            // scrollY = 600 and rawY = 585, the offset is -15.
                            scrollY = event.getRawY();
                            offsetX = event.getRawX();
                            return true;
                        }

                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP && !busy2) {

                        running2 = true;
                        touchUpTime = (int) System.currentTimeMillis();

                        stopAll();

                        float x = event.getRawX();
                        float y = event.getRawY();

                        if (customView.sprites[slotIndices[0]].hitsFrame(1, (int) x, (int) y, false)) {
                            // Feed-mode taps on the dialog allow 12 dp of movement instead of 25
                            // px.
                            if (touchUpTime - touchDownTime < 150 && Math.abs(x - offsetX) < DensityUtil.toPx(12) && Math.abs(y - scrollY) < DensityUtil.toPx(12)) {
                                if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                    if (y < (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.26f))) {
                                        int version = backgroundLoader.clientVersion;
                                        getSharedPreferences("StoredInfo", 0);
                                        int currentLimit = StartScreen.counterM.getInt(1) + 3;

                                        if (offsetX > (customView.sprites[slotIndices[1]].getX() + (customView.sprites[slotIndices[1]].getWidth2() / 2))) {
                                            int previousVersion = version + 1;
                                            if (previousVersion > currentLimit) {
                                                animator.play(animator.pageFullSound, 0.9f);
                                                customView.sprites[slotIndices[0]].setText(2, "This is your dragons current limit.", 0xffffffff, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                            }
                                            if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                animator.play(animator.selectSound, 0.4f);
                                                version = previousVersion;
                                            }

                                        } else {
                                            int previousVersion = version - 1;
                                            if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                animator.play(animator.deselectSound, 0.6f);
                                                version = previousVersion;
                                            }

                                        }
                                        backgroundLoader.clientVersion = version;
                                        customView.sprites[slotIndices[1]].setText(0, String.valueOf(backgroundLoader.clientVersion), 0xffffffff, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
                                    }
                                }

                                if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                    if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                        Log.v("Pressed:", "accept");

                                        SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                        int battlepoints = settings2.getInt("battlepoints", 0);
                                        int version = backgroundLoader.clientVersion;
                                        String refusal = null;
                                        if (battlepoints >= version) {
                                            // a 0 BP battle uses up one fighting spirit
                                            if (version == 0) {
                                                new HashMap<>();
                                                Gson itemDetails = new Gson();
                                                Type mapType = new HomeFeedScoreType(this).getType();
                                                HashMap currentFxData = (HashMap) itemDetails.fromJson(settings2.getString("activeeffects", "{}"), mapType);
                                                if (currentFxData.containsKey("XXX")) {
                                                    float[] storedValues = (float[]) currentFxData.get("XXX");
                                                    if (storedValues[1] >= 1.0f) {
                                                        storedValues[1] -= 1.0f;
                                                        currentFxData.remove("XXX");
                                                        currentFxData.put("XXX", storedValues);
                                                        SharedPreferences.Editor settingEdit = settings2.edit();
                                                        settingEdit.putString("activeeffects", itemDetails.toJson(currentFxData));
                                                        settingEdit.commit();
                                                    } else {
                                                        refusal = "0 BP requires fighting spirit.";
                                                    }
                                                } else {
                                                    refusal = "0 BP requires fighting spirit.";
                                                }
                                            }
                                        } else {
                                            refusal = "Not enough Battle Points.";
                                        }
                                        if (refusal == null) {
                                            animator.play(animator.confirmSound, 0.9f);
                                            backgroundLoader.resetRequest("Request");
                                            backgroundLoader.addPvpResponse("accept");
                                            backgroundLoader.queueRequest();
                                            setLocked(true);
                                            actionHandler.setTrigger(20, StartScreen.requestDelay);
                                        } else {
                                            customView.sprites[slotIndices[0]].setText(2, refusal, 0xffe11f1f, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                        }
                                    }
                                }

                                if (offsetX > (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.6f))) {
                                    if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                        animator.play(animator.resetSound, 0.7f);
                                        Log.v("Pressed:", "decline");

                                        backgroundLoader.resetRequest("Request");
                                        backgroundLoader.addPvpResponse("decline");
                                        backgroundLoader.queueRequest();

                                        actionHandler.setTrigger(20, StartScreen.requestDelay);
                                    }
                                }

                                running2 = false;
                            }
                        }
                        if (running2) {

                            // buttonSlots[5] sends the same close request as the close button.
                            if (customView.sprites[buttonSlots[5]].isDrawing()) {
                                if (customView.sprites[buttonSlots[5]].containsPoint(Math.round(x), Math.round(y))) {
                                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);

                                    customView.sprites[closeButtonId].setColorFilterAt(0, grayFilter);

                                    animator.play(animator.menuSound, 0.7f);
                                    Log.v("Clicked on done!", "DONE! ?");

                                    SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                    String previousItemNotes = settings2.getString("itemnotes1", "");
                                    String previousPageNames = settings2.getString("pagenames", "NONE");

                                    serverRequest.resetRequest("Request");
                                    serverRequest.addCommand("UPDATEANDCLOSE");
                                    serverRequest.addItemsUpdate(inventoryGrid.itemCodes, droppedCount);

                                    serverRequest.addReplaceEffects(feedText);

                                    if (includeNotes) {
                                        serverRequest.setItemNotes(previousItemNotes);
                                    }
                                    if (animating) {
                                        serverRequest.setPageNames(previousPageNames);
                                    }
                                    serverRequest.queueRequest();

                                    actionHandler.setTrigger(20, 0f);
                                    return true;
                                }
                            }

                            // leaving feed mode once the panel has reached its target
                            if (customView.spriteSorter.getPositionX(buttonSlots[1]) == customView.spriteSorter.target[buttonSlots[1]].x && effectsOpen) {
                                if (customView.sprites[buttonSlots[3]].isDrawing()) {
                                    if (customView.sprites[buttonSlots[3]].containsPoint(Math.round(x), Math.round(y))) {
                                        mode = "Choose";
                                        effectsOpen = false;
                                        maxItems = 0;

                                        serverRequest.resetRequest("Request");
                                        serverRequest.addCommand("UPDATEEFFECTS");
                                        serverRequest.addReplaceEffects(feedText);
                                        serverRequest.queueRequest();

                                        // UPDATEEFFECTS is queued with the accepted effects before
                                        // feedText is emptied; keep that order.
                                        actionHandler.setTrigger(20, StartScreen.requestDelay);
                                        feedText = "";
                                        int count = 1;
                                        int column = 0;
                                        int row = 0;
                                        while (count <= backgroundVariant) {
                                            if (feedGrid.items[row][column].getQuality() != 0) {
                                                grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);

                                                customView.sprites[feedGrid.items[row][column].getSlotId()].setColorFilterAll(grayFilter);
                                                // Fed slots are emptied here, and their filter is
                                                // reset first.
                                                feedGrid.setItem(row, column, 0, "000");
                                            }
                                            column++;
                                            column = column % 2;
                                            if (column == 0) {
                                                row++;
                                            }
                                            count++;
                                        }
                                        feedGrid.layoutSlots();
                                        feedGrid.drawItems();
                                        customView.spriteSorter.stop(buttonSlots[5]);
                                        customView.sprites[buttonSlots[5]].setDrawEnabled(false);
                                        customView.sprites[selectedSlot].setDrawEnabled(true);
                                        for (int i = 0; i < customView.sprites.length; i++) {
                                            // Every drawn sprite except the close button, effectZ,
                                            // buttonSlots[8] and [9] and the three battle-dialog
                                            // sprites slides right by the panel's width.
                                            if (i != closeButtonId && i != effectZ && i != buttonSlots[8] && i != slotIndices[0] && i != buttonSlots[9] && i != slotIndices[1] && i != slotIndices[2]
                                                    && customView.sprites[i] != null && customView.sprites[i].isDrawing()) {
                                                customView.spriteSorter.startFollow(customView.sprites[i], 1, 0, 40);
                                                customView.spriteSorter.startAtSpriteX(customView.sprites[i], (int) customView.spriteSorter.getPositionX(i) + customView.sprites[buttonSlots[0]].getWidth2());
                                            }
                                        }
                                        // The feed button is switched back to frame 0.
                                        customView.sprites[buttonSlots[3]].setActive(0, true);
                                        customView.sprites[buttonSlots[3]].setActive(1, false);
                                    }
                                }
                            }
                            if (customView.sprites[popupIds[1]].isDrawing() && customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                running2 = false;
                                int index = customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                // In feed mode the popup has the single line "Add note", so only
                                // row 0 acts.
                                if (index != -1 && index == 0) {
                                    getSharedPreferences("StoredInfo", 0);
                                    if (StartScreen.counterN.getInt(1) == 0) {
                                        customView.sprites[popupIds[1]].setDrawEnabled(false);
                                        customView.sprites[popupIds[2]].setLabel("CustomNotesPagenames");
                                        customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                        customView.sprites[popupIds[2]].setActive(1, false);
                                        customView.sprites[popupIds[2]].setActive(2, true);
                                        hideGroup(1);
                                        offsetX = -100;
                                        hasNotes = false;
                                        customView.sprites[popupIds[2]].clearText();
                                        customView.sprites[popupIds[2]].setText(0, "Custom Item Notes & Pagenames", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].setText(1, "Enables you to add personal notes for each kind of food. A great tool to remember your findings. It also enables you to choose your own names for all inventory pages. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                        customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].setCentered(3, true);
                                        customView.sprites[popupIds[2]].resetHeight();
                                        int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                        customView.sprites[popupIds[2]].setFrameSize(2, Math.round(h * 1.54f), h);
                                        customView.sprites[popupIds[2]].setOffsetDirect(2, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[2]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                        customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                        customView.sprites[popupIds[2]].setDrawEnabled(true);
                                        positionHandles(popupIds[2], 2);

                                    } else {
                                        prepareNoteEditor();
                                    }
                                }
                            } else {
                                // Any release outside popup 1 closes the popups in feed mode.
                                hideFrameButtons();
                            }

                            // a short tap on the lower part of a flagged effect accepts (left half) or denies (right half) it
                            if (dragging) {
                                // Deciding needs a press that began on an effect, a release within
                                // 150 ms, and an effect that is flagged and not locked. The
                                // release must land below 66 % of the effect sprite's height, and
                                // its x picks the half.
                                if (touchUpTime - touchDownTime < 150 && effectItem.isFlagged() && !effectItem.isLocked()) {
                                    if (y > customView.sprites[effectItem.getRank()].getY() + Math.round(customView.sprites[effectItem.getRank()].getHeight2() * 0.66f)) {
                                        int firstVisible = 0;
                                        for (int g = 0; g < effectCount; g++) {
                                            if (effects[g].isVisible()) {
                                                firstVisible = g;
                                                break;
                                            }
                                        }
                                        int lastVisible = 0;
                                        for (int g = effectCount - 1; g >= 0; g--) {
                                            if (effects[g].isVisible()) {
                                                lastVisible = g;
                                                break;
                                            }
                                        }

                                        if (x < customView.sprites[effectItem.getRank()].getX() + Math.round(customView.sprites[effectItem.getRank()].getWidth2() * 0.5f)) {

                                            Log.v("Accept", "true");

                                            for (int i = 0; i < effectCount && !String.valueOf(effects[i].getKey()).equals(effectItem.getKey()); i++) {
                                                effects[i].isFlagged();
                                            }
                                            // The key's first character is dropped: a key "x17"
                                            // adds "#17" to feedText and is stored in
                                            // activeEffects under "17".
                                            feedText = feedText + "#" + effectItem.getKey().substring(1);

                                            activeEffects.remove(effectItem.getKey().substring(1));

                                            float[] theseEffects = new float[4];
                                            theseEffects[0] = effectItem.getLevel();
                                            theseEffects[1] = effectItem.getValue();
                                            theseEffects[2] = effectItem.getWeight();
                                            // An accepted effect with a value of 0 or less is only
                                            // removed from activeEffects, not stored again. Slot 3
                                            // of the stored array stays 0.
                                            if (theseEffects[1] > 0.0f) {
                                                activeEffects.put(effectItem.getKey().substring(1), theseEffects);
                                            }
                                            String baseEffectValues = new Gson().toJson(activeEffects);
                                            SharedPreferences.Editor coreedit3 = getSharedPreferences("StoredInfo", 0).edit();
                                            coreedit3.putString("activeeffects", baseEffectValues);
                                            // commit() writes synchronously, so the stored map is
                                            // updated before the sprite changes below.
                                            coreedit3.commit();
                                            effectItem.setFlagged(false);

                                            int previousHeight = customView.sprites[effectItem.getRank()].getHeight2();
                                            // background by rarity (second character of the code) and strength
                                            String backgroundAddon = "effect_background";
                                            int spriteOffset2;
                                            // The second character of the key picks the rarity:
                                            // '1' common, '2' uncommon, '3' rare. Any other value
                                            // gives a name without a rarity part and cache column
                                            // 0.
                                            if (String.valueOf(effectItem.key.charAt(1)).equals("1")) {
                                                backgroundAddon = backgroundAddon + "_common";
                                                spriteOffset2 = 0;
                                            } else if (String.valueOf(effectItem.key.charAt(1)).equals("2")) {
                                                backgroundAddon = backgroundAddon + "_uncommon";
                                                spriteOffset2 = 1;
                                            } else if (String.valueOf(effectItem.key.charAt(1)).equals("3")) {
                                                backgroundAddon = backgroundAddon + "_rare";
                                                spriteOffset2 = 2;
                                            } else {
                                                spriteOffset2 = 0;
                                            }
                                            int strength = effectItem.level;
                                            String backgroundName;
                                            int offset;
                                            // Strength bands: above 80 gives _5, above 55 gives
                                            // _4, above 35 gives _3, above 15 gives _2, otherwise
                                            // _1. A strength of 60 gives "_4" at cache index 3.
                                            if (strength > 80) {
                                                backgroundName = backgroundAddon + "_5";
                                                offset = 4;
                                            } else if (strength > 55) {
                                                backgroundName = backgroundAddon + "_4";
                                                offset = 3;
                                            } else if (strength > 35) {
                                                backgroundName = backgroundAddon + "_3";
                                                offset = 2;
                                            } else if (strength > 15) {
                                                backgroundName = backgroundAddon + "_2";
                                                offset = 1;
                                            } else {
                                                backgroundName = backgroundAddon + "_1";
                                                offset = 0;
                                            }

                                            // Each background is decoded once per rarity and band
                                            // and reused for later effects.
                                            if (effectBitmaps[spriteOffset2][offset] == null) {
                                                Bitmap original = new ImageLoader().decodeResourceToSize(getResources().getIdentifier(backgroundName, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(dimAlpha * 300.0f)), DensityUtil.toPx(Math.round(dimAlpha * 98.0f)));

                                                Bitmap b = bitmapScaler.scaleBitmapDp(original, Math.round(dimAlpha * 300.0f), Math.round(dimAlpha * 98.0f), true);
                                                effectBitmaps[spriteOffset2][offset] = b;
                                            }

                                            customView.sprites[effectItem.getRank()].replaceFrame(0, effectBitmaps[spriteOffset2][offset]);
                                            customView.sprites[effectItem.getRank()].resetFrameSize(0);
                                            ColorMatrixColorFilter filter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                                            // The count sprite gets the 0 saturation filter once
                                            // its effect is accepted.
                                            customView.sprites[effectItem.getCount()].setColorFilterAll(filter);
                                            // close the gap the smaller effect leaves
                                            if (customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() - (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()) <= customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()
                                                    && customView.sprites[choiceSlots[firstVisible]].getY() <= 0) {
                                                for (int g = 0; g <= effectItem.getSlot(); g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) + (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) + (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                    }
                                                }
                                            } else {
                                                for (int g = effectItem.getSlot() + 1; g < effectCount; g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) - (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) - (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                    }
                                                }
                                            }

                                        } else {
                                            Log.v("Deny", "true");

                                            // A denied effect is hidden and taken off screen for
                                            // both sprite and tracker, and it is marked invisible
                                            // so the scroll and hit tests skip it.
                                            effectItem.setFlagged(false);
                                            customView.spriteSorter.stop(effectItem.getRank());
                                            customView.spriteSorter.stop(effectItem.getCount());
                                            customView.sprites[effectItem.getRank()].setDrawEnabled(false);
                                            customView.sprites[effectItem.getCount()].setDrawEnabled(false);

                                            customView.spriteSorter.setOnScreen(effectItem.getRank(), false);
                                            customView.spriteSorter.setOnScreen(effectItem.getCount(), false);
                                            effectItem.setVisible(false);
                                            // This is where the list's bottom will be once the
                                            // removed entry's height is taken out.
                                            int spritesOffset4 = customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() - customView.sprites[effectItem.getRank()].getHeight2();

                                            // close the gap the removed effect leaves
                                            if (spritesOffset4 <= customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()
                                                    && customView.sprites[choiceSlots[firstVisible]].getY() <= 0) {
                                                for (int g = 0; g <= effectItem.getSlot(); g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) + customView.sprites[effectItem.getRank()].getHeight2());
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) + customView.sprites[effectItem.getRank()].getHeight2());
                                                    }
                                                }
                                            } else {
                                                for (int g = effectItem.getSlot() + 1; g < effectCount; g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) - customView.sprites[effectItem.getRank()].getHeight2());
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) - customView.sprites[effectItem.getRank()].getHeight2());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // getX and getY are relative to the touched view, so only a release
                            // inside that view fires its button. A press that slides off the view
                            // before lifting does nothing.
                            if (event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight()) {
                                switch (view.getId()) {

                                    case R.id.buttonSaveNotes: {
                                        submitNotes();
                                        break;
                                    }

                                    case R.id.buttonclose: {
                                        grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);

                                        customView.sprites[closeButtonId].setColorFilterAt(0, grayFilter);

                                        animator.play(animator.resetSound, 0.7f);
                                        SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                        String previousItemNotes = settings2.getString("itemnotes1", "");
                                        String previousPageNames = settings2.getString("pagenames", "NONE");

                                        serverRequest.resetRequest("Request");
                                        serverRequest.addCommand("UPDATEANDCLOSE");
                                        serverRequest.addItemsUpdate(inventoryGrid.itemCodes, droppedCount);

                                        serverRequest.addReplaceEffects(feedText);

                                        if (includeNotes) {
                                            serverRequest.setItemNotes(previousItemNotes);
                                        }
                                        if (animating) {
                                            serverRequest.setPageNames(previousPageNames);
                                        }
                                        serverRequest.queueRequest();

                                        actionHandler.setTrigger(20, 0f);

                                        break;
                                    }
                                    case R.id.buttoneffects: {
                                        animator.play(animator.menuSound, 0.7f);

                                        Class paramClass = HomeEffects.class;
                                        int paramId = 1;

                                        openScreen(paramClass, paramId);
                                        break;
                                    }
                                    case R.id.buttoninfo: {
                                        animator.play(animator.infoSound, 0.7f);

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/modes/#feed"));
                                        startActivity(browserIntent);

                                        break;
                                    }
                                    default:
                                        break;
                                }

                                // a short tap on a feed item offers to add a note
                                if (inTransition) {
                                    if (touchUpTime - touchDownTime < 150) {

                                        animator.play(animator.resetSound, 0.5f);

                                        customView.sprites[popupIds[1]].clearText();
                                        customView.setSpriteTextStyle(popupIds[1], "Add note", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[1]].resetHeight();
                                        customView.sprites[popupIds[1]].setPosition(customView.sprites[effectsPanel.getSlotId()].getX() + customView.sprites[effectsPanel.getSlotId()].getWidth2(), customView.sprites[effectsPanel.getSlotId()].getY());
                                        customView.sprites[popupIds[1]].setDrawEnabled(true);
                                        positionHandles(popupIds[1], 1);

                                        actionHandler.setTrigger(2, 3f);
                                    }
                                }
                            }
                        }
                        // In feed mode the press state is reset on every release that reaches this
                        // point.
                        inTransition = false;
                        dragging = false;
                        paused = false;
                        return true;
                    }
                }
            }
            return true;
        }
    }

	private static class PageHandler extends Handler
	{
		/**
		 * A weak reference keeps queued messages from holding the activity reachable after it is
		 * finished.
		 */
		private final WeakReference<HomeFeed> feedRef;
		
		public PageHandler(HomeFeed feed)
		{
			this.feedRef = new WeakReference<HomeFeed>(feed); 
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			HomeFeed feed = feedRef.get();
			if (feed == null) return;
			
			String trigger = msg.getData().getString("trigger");
			
			//clear the trigger
 			if(feed.actionHandler != null)
 				feed.actionHandler.clearTrigger(20);
 			
			//hide the selected slot sprite
			if(feed.customView != null && feed.customView.sprites[feed.selectedSlot] != null)
				feed.customView.sprites[feed.selectedSlot].setDrawEnabled(false);
			
			Log.v("Trigger:", trigger);
		 		
			if(trigger.contains("_pvpmonitor"))
			{
				if(!trigger.contains("FAIL"))
				{
					if(String.valueOf(feed.backgroundLoader.pvpMonitorResult).contains("timeout") || String.valueOf(feed.backgroundLoader.pvpMonitorResult).equals("ERROR")) //no challengers yet
					{
						feed.backgroundLoader.resetRequest("Request");

						feed.backgroundLoader.addGameLog();
						
						//wait 2-5 seconds before the next request
						float timeRequest = feed.cancelled ? 0 : 1.0f;
						// A cancelled feed waits 2.0 seconds; otherwise the wait is 2.0 + 1.0 *
						// 3.0 = 5.0 seconds.
						feed.backgroundLoader.delayRequests(2.0f + (timeRequest) * 3.0f, true);
					}
					else if(String.valueOf(feed.backgroundLoader.pvpMonitorResult).contains("_CHALLENGED"))
					{
						Log.v("someone challenged you!", "true");
						
						//trigger flashing notification for player
				 		feed.animator.play(feed.animator.frame, 0.7f);

						String pvpResult = String.valueOf(feed.backgroundLoader.pvpMonitorResult);
						
						//extract relevant data from server response
						String username = FieldParser.getFieldValue(pvpResult, "_USERNAME",0);
						String difficulty = FieldParser.getFieldValue(pvpResult, "_DIFFICULTY",0);
						String matchtype = FieldParser.getFieldValue(pvpResult, "_TYPE",0);
						String timer = FieldParser.getFieldValue(pvpResult, "_TIMER",0);
							
						//set the offer timer
						feed.customView.delayTimer = Integer.valueOf(timer);
							
						feed.customView.sprites[feed.slotIndices[0]].setText(2, "", 0xFFE11F1F, 26, StartScreen.fontSemibold, 0.4f,1.4f, 0.035f);
						
						if(String.valueOf(matchtype).equals("arena"))
						{
							feed.customView.sprites[feed.slotIndices[0]].setText(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f,1.4f, 0.035f);
							feed.customView.sprites[feed.slotIndices[0]].setText(1, "Difficulty: " + difficulty,  Color.WHITE, 26, StartScreen.fontSemibold, 0.4f,1.4f, 0.035f);
						}
						else if(String.valueOf(matchtype).equals("friendly"))
						{
							feed.customView.sprites[feed.slotIndices[0]].setText(0, username + " challenges you to a duel!",  Color.WHITE, 26, StartScreen.fontSemibold, 0.4f,1.4f, 0.035f);
						}
						
						feed.customView.sprites[feed.slotIndices[2]].setText(0, timer,  Color.WHITE, 28, StartScreen.fontSemibold, 0.5f,0,0);
						   
						//show battle screen
						feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[0]], 0, 1, 40);
						feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[0]], 0.0f, 40);
						feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[1]], 0, 1, 40);
						feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[1]], 0.0f, 40);
						feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[2]], 0, 1, 40);
						feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[2]], 0.0f, 40);
					}
					
					feed.backgroundLoader.setPending(false);
				}
				else
				{
					//if user authentication fails refresh request a limited number of time (max 5)
					if(String.valueOf(feed.backgroundLoader.authResult).equals("AUTHENTICATION_FAILED") && feed.backgroundLoader.requestRetries < 5)
					{
						//reset request
						feed.backgroundLoader.resetRequest("Request");
	
						feed.backgroundLoader.addGameLog();
						
						//repeat previous request
						float timeCancelled = feed.cancelled ? 0 : 1.0f;
						feed.backgroundLoader.delayRequests(2.0f + (timeCancelled) * 3.0f, true);
						
						//reset trigger
 						feed.actionHandler.setTrigger(20, 0);
					}
					//if user authentication retries exceeds max retries cancel request
					else if(String.valueOf(feed.backgroundLoader.authResult).equals("AUTHENTICATION_FAILED") && feed.backgroundLoader.requestRetries >= 5)
					{
						// Once the retry limit is reached, no further request is queued; only the
						// pending flag is cleared.
						feed.backgroundLoader.setPending(false);
					}
					else if(trigger.contains("FAIL_client"))
					{
						//reset request
						feed.backgroundLoader.resetRequest("Request");
	
						feed.backgroundLoader.addGameLog();
						
						//repeat previous request
						float timeCancelled = feed.cancelled ? 0 : 1.0f;
						feed.backgroundLoader.delayRequests(2.0f + (timeCancelled) * 3.0f, true);
					
						//reset trigger
 						feed.actionHandler.setTrigger(20, 0);
					}
					else if(trigger.contains("FAIL_server"))
					{
						//reset request
						feed.backgroundLoader.resetRequest("Request");

						feed.backgroundLoader.addGameLog();
						
						//repeat previous request
						float timeCancelled = feed.cancelled ? 0 : 1.0f;
						feed.backgroundLoader.delayRequests(2.0f + (timeCancelled) * 3.0f, true);
					
						//reset trigger
 						feed.actionHandler.setTrigger(20, 0);
					}
				}
			}
			else if(trigger.contains("_pvpresponse"))
			{
				if(!trigger.contains("FAIL")) //server returns a response to arena
				{
					String Response = String.valueOf(feed.backgroundLoader.pvpResponse);
					
					Log.v("server got response", "true");
					Log.v("server got response", Response);
					
					//clear battle buttons
					feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[0]], 0, 2, 40);
					// All three sprites use slot 0's scaled height, so they end at the same
					// offset, fully above the top edge plus a 10 dp margin. For example, a 120 px
					// height with a 20 px margin gives -140.
					feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[0]], (float) (-DensityUtil.toPx(10) - feed.customView.sprites[feed.slotIndices[0]].getScaledHeight(1,1)), 40);
					feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[1]], 0, 2, 40);
					feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[1]], (float) (-DensityUtil.toPx(10) - feed.customView.sprites[feed.slotIndices[0]].getScaledHeight(1,1)), 40);
					feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[2]], 0, 2, 40);
					feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[2]], (float) (-DensityUtil.toPx(10) - feed.customView.sprites[feed.slotIndices[0]].getScaledHeight(1,1)), 40);
					
					if(String.valueOf(Response).equals("creatingbattle"))
					{
						feed.backgroundLoader.resetRequest("Request");

						//add the server entry for waiting for battle from server
						feed.backgroundLoader.addPvpResponse("waitingforbattle");
						
						//wait 1.5 seconds before the next request
						feed.backgroundLoader.delayRequests(1.5f, true);
						// Returning here skips the shared reset, log, 3 second delay and unlock
						// below, so the screen stays locked while the server builds the battle.
						return;
					}
					else if(String.valueOf(Response).equals("created"))
					{
						Log.v("server got response", "battle created");
						
						//wait 3 seconds before the next request
						feed.backgroundLoader.delayRequests(3.0f, true);
						
						// There is no return, so after the battle screen opens the shared reset,
						// log, second 3 second delay and unlock below still run.
						feed.openScreenWithMode(Battle.class, 1, "LOADBATTLE");
					}
					else if(String.valueOf(Response).equals("declined"))
					{
						Log.v("server got response", "decline");
					}
					else if(String.valueOf(Response).equals("timeout"))
					{
						Log.v("server got response", "timeout!");
					}
							
					feed.backgroundLoader.resetRequest("Request");
					
					feed.backgroundLoader.addGameLog();
					
					//wait 3 seconds before the next request
					feed.backgroundLoader.delayRequests(3.0f, true);
					
					//set locked to false
					feed.setLocked(false);
				}
				else
				{
					//if user authentication fails refresh request a limited number of time (max 5)
					if(String.valueOf(feed.backgroundLoader.authResult).equals("AUTHENTICATION_FAILED") && feed.backgroundLoader.requestRetries < 5)
					{
						//reset request
						feed.backgroundLoader.resetRequest("Request");

						// On a retry, the decline action is queued again in place of a game log
						// entry, so the pending answer to the challenge is resent.
						feed.backgroundLoader.addPvpResponse(feed.backgroundLoader.declineAction);
						
						//wait 2-5 seconds before the next request
						float timeCancelled = feed.cancelled ? 0 : 1.0f;
						feed.backgroundLoader.delayRequests(2.0f + (timeCancelled) * 3.0f, true);
					
						//reset trigger
 						feed.actionHandler.setTrigger(20, 0);
					}
					//if user authentication retries exceeds max retries cancel request
					else if(String.valueOf(feed.backgroundLoader.authResult).equals("AUTHENTICATION_FAILED") && feed.backgroundLoader.requestRetries >= 5)
					{
						// Giving up has to release the lock, or the screen would stay locked with
						// no further response coming.
						feed.setLocked(false);
						feed.backgroundLoader.setPending(false);
					}
					else if(trigger.contains("FAIL_client"))
					{
						//reset request
						feed.backgroundLoader.resetRequest("Request");

						feed.backgroundLoader.addPvpResponse(feed.backgroundLoader.declineAction);
						
						//wait 2-5 seconds before the next request
						float timeCancelled = feed.cancelled ? 0 : 1.0f;
						feed.backgroundLoader.delayRequests(2.0f + (timeCancelled) * 3.0f, true);
					
						//reset trigger
 						feed.actionHandler.setTrigger(20, 0);
					}
					else if(trigger.contains("FAIL_server"))
					{
						//reset request
						feed.backgroundLoader.resetRequest("Request");

						feed.backgroundLoader.addPvpResponse(feed.backgroundLoader.declineAction);
						
						//wait 2-5 seconds before the next request
						float timeCancelled = feed.cancelled ? 0 : 1.0f;
						feed.backgroundLoader.delayRequests(2.0f + (timeCancelled) * 3.0f, true);
					
						//reset trigger
 						feed.actionHandler.setTrigger(20, 0);
					}
				}
			}
		}
		
	}
	
	private static class TimerHandler extends Handler
	{
		private final WeakReference<HomeFeed> feedRef;
		
		public TimerHandler(HomeFeed feed)
		{
			this.feedRef = new WeakReference<HomeFeed>(feed); 
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			HomeFeed feed = feedRef.get();
			if (feed == null) return;
			
			msg.getData().getString("trigger");

    		// Integer division truncates toward zero, so -800 shows 0. The values are taken
    		// before the clamp below, so the clamp only affects the next tick.
    		int displayedTimer = feed.customView.delayTimer / 1000;
    		boolean expired = feed.customView.delayTimer < 0;
    		
        	if(feed.customView.delayTimer < 0)
        	{
        		feed.customView.delayTimer = 0;
        	}
        	
        	//hide the background sprite once it is drawn
    		if(!feed.customView.spriteSorter.dirty[feed.backgroundId] && feed.customView.sprites[feed.backgroundId].isDrawing())
    		{
    			if(feed.mode.contains("Choose"))
    			{
					feed.backgroundImage.setX(0);
					
	    			for(int i = 0; i < feed.choiceSlots.length; i++)
	    			{
	    				feed.customView.sprites[feed.choiceSlots[i]].setDrawEnabled(false);
	    			}

	    			for(int i = 0; i < feed.buffIconIds.length; i++)
	    			{
	    				feed.customView.sprites[feed.buffIconIds[i]].setDrawEnabled(false);
	    			}
    			}
    			else if(feed.mode.contains("Feed"))
    			{
					feed.backgroundImage.setX(-feed.customView.sprites[feed.buttonSlots[0]].getWidth2());
    			}
    			
				feed.customView.sprites[feed.backgroundId].setDrawEnabled(false);
    		}
    		
    		//color the countdown by the time left
    		if(displayedTimer > 10)
    		{
    			feed.customView.sprites[feed.slotIndices[2]].setText(0, String.valueOf(displayedTimer),  Color.WHITE, 28, StartScreen.fontSemibold, 0.5f,0,0);
    		}
    		else if(displayedTimer > 5)
    		{
    			feed.customView.sprites[feed.slotIndices[2]].setText(0, String.valueOf(displayedTimer),  0xFFE1A31F, 28, StartScreen.fontSemibold, 0.5f,0,0);
    		}
    		else
    		{
    			feed.customView.sprites[feed.slotIndices[2]].setText(0, String.valueOf(displayedTimer),  0xFFE11F1F, 28, StartScreen.fontSemibold, 0.5f,0,0);
    		}
    		
        	// This branch runs only on a tick where delayTimer was below 0 before clamping.
        	// The clamp then sets it to 0, so the hide and the new request run once per expiry,
        	// not on every later tick.
        	if(expired)
        	{
    			//hide battle screen
    			feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[0]], 0, 2, 40);
    			feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[0]], (float) (-DensityUtil.toPx(10) - feed.customView.sprites[feed.slotIndices[0]].getScaledHeight(1,1)), 40);
    			feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[1]], 0, 2, 40);
    			feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[1]], (float) (-DensityUtil.toPx(10) - feed.customView.sprites[feed.slotIndices[0]].getScaledHeight(1,1)), 40);
    			feed.customView.spriteSorter.startFollow(feed.customView.sprites[feed.slotIndices[2]], 0, 2, 40);
    			feed.customView.spriteSorter.startWithPace(feed.customView.sprites[feed.slotIndices[2]], (float) (-DensityUtil.toPx(10) - feed.customView.sprites[feed.slotIndices[0]].getScaledHeight(1,1)), 40);

    			// A new request starts only when none is pending, so an expired offer does not
    			// stack a second request on top of one already in flight.
    			if(!feed.backgroundLoader.pendingRequest)
    			{
    				//start a new request
    				feed.backgroundLoader.resetRequest("Request");
    			
    				feed.backgroundLoader.addGameLog();
				
    				//wait 2 seconds before the next request
    				feed.backgroundLoader.delayRequests(2.0f, true);
    			}
        	}
		}
		
	}

    // Moves the two scrolling views and wraps each one behind the other once it leaves the screen
    private static class PositionHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public PositionHandler(HomeFeed activity) {
            feedRef = new WeakReference<HomeFeed>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFeed home = feedRef.get();
            if (home == null) return;

            Bundle data = msg.getData();
            int[] CurrentViewPosX = data.getIntArray("CurrentViewPosX");
            int[] CurrentViewPosY = data.getIntArray("CurrentViewPosY");

            for (int i = 0;i<2; i++) {
                if (home.buttonViews[i] != null) {
                    home.buttonViews[i].setX(CurrentViewPosX[i]/10f);
                    home.buttonViews[i].setY(CurrentViewPosY[i]/10f);

                    if (i == 1) {
                        // Positions arrive in tenths of a pixel. Once a view has moved a full
                        // width off the left edge, it jumps behind the other view with a 5 px
                        // overlap. For example, a width of 800 and a raw x of −8010 gives −801, so
                        // it wraps.
                        if (CurrentViewPosX[1]/10f < home.buttonViews[1].getWidth() * -1) {
                            float pos = home.buttonViews[0].getWidth() + (CurrentViewPosX[0]/10f) - 5;
                            home.buttonViews[1].setX(pos);
                            // Keeps the countdownTimer entry with the same index in step with the
                            // wrapped view.
                            home.countdownTimer.setPosition(1, pos, 0);
                        }
                    } else if (i == 0) {
                        if (CurrentViewPosX[0]/10f < home.buttonViews[0].getWidth() * -1) {
                            float pos = home.buttonViews[1].getWidth() + (CurrentViewPosX[1]/10f) - 5;
                            home.buttonViews[0].setX(pos);
                            home.countdownTimer.setPosition(0, pos, 0);
                        }
                    }
                }
            }
        }
    }

    // Runs the step named by the "trigger" value of the message
    private static class CleanupHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public CleanupHandler(HomeFeed activity) {
            feedRef = new WeakReference<HomeFeed>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFeed home = feedRef.get();
            if (home == null) return;

            Bundle data = msg.getData();
            // A missing "trigger" reads as 0, which matches no branch, so the message does
            // nothing.
            int cleanupValue = data.getInt("trigger");

            if (cleanupValue == 1) {
                home.hideCloseButton();
                home.errorViews[0].setVisibility(View.INVISIBLE);
            } else if (cleanupValue == 2) {
                home.hideFrameButtons();
            } else if (cleanupValue == 3) {
                //if there are any more effects left to add / show then requeue handlers
                if (home.lastEffectCount > 0) {
                    home.firstSprite = home.customView.sprites[home.choiceSlots[home.activeSlots]];
                    home.itemTarget = home.customView.sprites[home.buffIconIds[home.activeSlots]];
                    // This local eggSound is separate from the field of the same name. It starts
                    // at the 50 dp top margin and grows by the heights of the icons already
                    // placed.
                    int eggSound = DensityUtil.toPx(50);

                    //add the heights of the icons already placed
                    for (int i = 0; i < home.activeSlots; i++) {
                        eggSound += home.customView.sprites[home.choiceSlots[i]].getHeight2();
                    }

                    //place the new icons directly while nothing was shifted yet and they still fit in the frame
                    if (home.maxItems == 0 &&
                            home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2()
                                    + eggSound
                                    <= home.customView.sprites[home.buttonSlots[0]].getY()
                                        + home.customView.sprites[home.buttonSlots[0]].getHeight2()) {
                        // The buff icon always sits cellHeight below its choice icon.
                        home.customView.spriteSorter.startFollow(
                                home.firstSprite,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.firstSprite,
                                home.customView.spriteSorter.getPositionX(home.choiceSlots[home.activeSlots]),
                                eggSound);

                        home.customView.spriteSorter.startFollow(
                                home.itemTarget,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.itemTarget,
                                home.customView.spriteSorter.getPositionX(home.buffIconIds[home.activeSlots]),
                                eggSound + home.cellHeight);
                    } else {
                        //line the new icons up with the bottom of the last ones and shift the shown ones up
                        eggSound = (home.customView.sprites[home.choiceSlots[home.activeSlots-1]].getY()
                                    + home.customView.sprites[home.choiceSlots[home.activeSlots-1]].getHeight2())
                                - home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2();

                        home.customView.spriteSorter.startFollow(home.firstSprite,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.firstSprite,
                                home.customView.spriteSorter.getPositionX(home.choiceSlots[home.activeSlots]),
                                eggSound);

                        home.customView.spriteSorter.startFollow(home.itemTarget,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.itemTarget,
                                home.customView.spriteSorter.getPositionX(home.buffIconIds[home.activeSlots]),
                                eggSound + home.cellHeight);

                        for (int i = 0; i < home.activeSlots; i++) {
                            home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.choiceSlots[i]],
                                    home.customView.spriteSorter.getPositionX(home.choiceSlots[i]),
                                    home.customView.spriteSorter.getPositionY(home.choiceSlots[i])
                                            - home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2());

                            home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.buffIconIds[i]],
                                    home.customView.spriteSorter.getPositionX(home.buffIconIds[i]),
                                    home.customView.spriteSorter.getPositionY(home.buffIconIds[i])
                                            - home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2());
                        }
                        home.maxItems += 1;
                    }

                    home.activeSlots += 1;
                    home.lastEffectCount = home.lastEffectCount - 1;
                    // One pair is revealed per step. When none are left, step 4 runs at once to
                    // lay out the full list.
                    home.actionHandler.setTrigger(3, 4f);
                    home.animator.play(home.animator.expanded, .7f);
                } else {
                    home.actionHandler.setTrigger(4, 0f);
                }
            } else if (cleanupValue == 4) {
                float xp = home.customView.spriteSorter.getPositionX(home.choiceSlots[0]);
                float gems = home.customView.spriteSorter.getPositionX(home.buffIconIds[0]);

                // The first four icon heights plus the 50 dp top margin are checked against the
                // bottom of the frame sprite, so at least four entries of choiceSlots must point
                // at sprites; if they overflow, only the first three stay in view.
                boolean insufficient = (home.customView.sprites[home.choiceSlots[0]].getHeight2()
                        + home.customView.sprites[home.choiceSlots[1]].getHeight2()
                        + home.customView.sprites[home.choiceSlots[2]].getHeight2()
                        + home.customView.sprites[home.choiceSlots[3]].getHeight2()
                        + DensityUtil.toPx(50)
                               > home.customView.sprites[home.buttonSlots[0]].getY()
                                + home.customView.sprites[home.buttonSlots[0]].getHeight2());

                home.eggSound = 0;
                int startIndex = 4;
                if (insufficient) {
                    startIndex = 3;
                }

                // The shift equals the heights of every icon past the ones kept in view. For
                // example, six icons 60 px tall with no overflow give a shift of 2 × 60 = 120.
                for (int i = startIndex; i < home.effectCount; i++) {
                    home.eggSound += home.customView.sprites[home.choiceSlots[i]].getHeight2();
                }
                for (int i = 0; i < home.effectCount; i++) {
                    int prior = DensityUtil.toPx(50);
                    for (int z = 0; z < i; z++) {
                        prior += home.customView.sprites[home.choiceSlots[z]].getHeight2();
                    }

                    home.customView.spriteSorter.startFollow(home.customView.sprites[home.choiceSlots[i]],
                            2, 2, 15);

                    home.customView.spriteSorter.startFollow(home.customView.sprites[home.buffIconIds[i]],
                            2, 2, 15);

                    // Each pair is stacked under the top margin and the icons before it, then
                    // raised by the shift. With a 100 px margin, the sixth 60 px icon lands at 100
                    // + 300 − 120 = 280.
                    home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.choiceSlots[i]], xp, prior - home.eggSound);
                    home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.buffIconIds[i]], gems, prior + home.cellHeight - home.eggSound);

                    // The target is set to the position just given, so the sprite stays where it
                    // was laid out.
                    home.customView.spriteSorter.setTarget(home.choiceSlots[i],
                            home.customView.sprites[home.choiceSlots[i]].getX(),
                            Math.round(home.customView.spriteSorter.getPositionY(home.choiceSlots[i])));

                    home.customView.spriteSorter.setTarget(home.buffIconIds[i],
                            home.customView.sprites[home.buffIconIds[i]].getX(),
                            Math.round(home.customView.spriteSorter.getPositionY(home.buffIconIds[i])));
                }

                home.customView.sprites[home.buttonSlots[3]].setActive(0, false);
                home.customView.sprites[home.buttonSlots[3]].setActive(1, true);

                int currentFrameForParticles = home.customView.sprites[home.dragonIndex].getCurrentFrame();
                // show the dragon's current frame on its first four layers
                if (currentFrameForParticles > -1) {
                    home.customView.sprites[home.dragonIndex].setFrameFlag(0, 1, currentFrameForParticles, false);
                    home.customView.sprites[home.dragonIndex].setFrameFlag(1, 1, currentFrameForParticles, false);

                    home.customView.sprites[home.dragonIndex].setFrameFlag(2, 1, currentFrameForParticles, false);
                    home.customView.sprites[home.dragonIndex].setFrameFlag(3, 1, currentFrameForParticles, false);
                }

                // Resets the reveal counter so the next run of step 3 starts from the first slot.
                home.activeSlots = 0;
                home.effectsOpen = true;
            } else if (cleanupValue == 5) {
                // Scrolling stops at the top. Returning without rescheduling ends the repeat
                // chain.
                if (home.pageListOffset <= 0) {
                    return;
                }
                home.pageListOffset -= 1;

                home.customView.setSpriteText(home.popupIds[2],
                        0, " ", Color.WHITE, 30, StartScreen.fontSemibold, 2f, 1.4f, .035f);
                // Rows 1 to 5 show the labels after pageListOffset. Rows 0 and 6 are blank
                // spacers.
                for (int i = 1; i <= 5; i++) {
                    home.customView.setSpriteText(home.popupIds[2],
                            i, home.inventoryGrid.getPageName(home.pageListOffset + i),
                            Color.WHITE, 36, StartScreen.fontSemibold, .4f, 1.4f, .035f);
                }

                home.customView.setSpriteText(home.popupIds[2], 6,
                        " ", Color.WHITE, 30, StartScreen.fontSemibold, .4f, 1.4f, .035f);

                // The delay shrinks as pageIndex grows, so a held scroll speeds up: 0.14 for the
                // first three steps, then 0.1, 0.07 and finally 0.05.
                if (home.pageIndex < 3) {
                    home.actionHandler.setTrigger(5, .14f);
                } else if (home.pageIndex < 10) {
                    home.actionHandler.setTrigger(5, .1f);
                } else if (home.pageIndex < 18) {
                    home.actionHandler.setTrigger(5, .07f);
                } else {
                    home.actionHandler.setTrigger(5, .05f);
                }
                home.pageIndex += 1;
            } else if (cleanupValue == 6) {
                // Stops once the last five entries are shown.
                if (home.pageListOffset >= home.inventoryGrid.getPageCount() - 5) {
                    return;
                }

                home.pageListOffset += 1;

                home.customView.setSpriteText(home.popupIds[2], 0, " ",
                        Color.WHITE, 30, StartScreen.fontSemibold, 2f, 1.4f, .035f);
                for (int i = 1; i <= 5; i++) {
                    home.customView.setSpriteText(home.popupIds[2], i,
                            home.inventoryGrid.getPageName(home.pageListOffset + i),
                            Color.WHITE, 36, StartScreen.fontSemibold, .4f, 1.4f, .035f);
                }

                home.customView.setSpriteText(home.popupIds[2], 6, " ",
                        Color.WHITE, 30, StartScreen.fontSemibold, .4f, 1.4f, .035f);

                if (home.pageIndex < 3) {
                    home.actionHandler.setTrigger(6, .14f);
                } else if (home.pageIndex < 10) {
                    home.actionHandler.setTrigger(6, .1f);
                } else if (home.pageIndex < 18) {
                    home.actionHandler.setTrigger(6, .07f);
                } else {
                    home.actionHandler.setTrigger(6, .05f);
                }
                home.pageIndex += 1;
            } else if (cleanupValue == 10) {
                Log.v("Setting Server to not busy", "making it ready for another request");
                // Clears the pending flag so another server request can be sent.
                home.serverRequest.setPending(false);
            } else if (cleanupValue == 20) {
                if (home.customView == null) {
                    return;
                }
                if (!(home.customView.sprites[home.selectedSlot] == null)) {
                    home.customView.sprites[home.selectedSlot].setDrawEnabled(true);
                }
            }
        }
    }

    /**
     * FeedHandler holds the activity only through a weak reference, so queued replies do not keep
     * the activity alive.
     */
    private static class FeedHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public FeedHandler(HomeFeed activity) {
            feedRef = new WeakReference<HomeFeed>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            HomeFeed feed = feedRef.get();
            String url = inputMessage.getData().getString("trigger");

            if (feed.actionHandler != null) {
                // Trigger 20 is cleared on every reply. Each retry branch arms it again after
                // queuing its resend.
                feed.actionHandler.clearTrigger(20);
            }

            if (feed.customView != null) {
                if (feed.customView.sprites[feed.selectedSlot] != null) {
                    feed.customView.sprites[feed.selectedSlot].setDrawEnabled(false);
                }
            }

            // Replies are told apart only by substrings of the "trigger" text, so the order of
            // these tests matters. A failed purchase reply contains both "_PURCHASE" and "FAIL",
            // so the purchase branch has to be tested before the general "FAIL" branch.
            if (url.contains("_PURCHASE")) {
                if (url.contains("FAIL")) {
                    // Authentication failures are resent while requestRetries is below 5. From 5
                    // retries on, the pending flag is cleared and the user is sent to login.
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {

                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("PURCHASE");
                        feed.serverRequest.addPurchase(feed.serverRequest.purchases);
                        // The retry delay grows with the number of retries. Retries 0 gives 0.2
                        // and retries 4 gives 2.0.
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.setLocked(true);
                        return;
                    } else if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries >= 5) {
                        feed.serverRequest.setPending(false);
                        // onPause is called directly before leaving for login.
                        feed.onPause();
                        AppRestarter.restartApp(feed);
                        return;
                    } else if (url.contains("FAIL_client")) {

                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("PURCHASE");
                        feed.serverRequest.addPurchase(feed.serverRequest.purchases);

                        // "FAIL_client_broken" also contains "FAIL_client", so it can only be
                        // checked inside the client branch. It gets the shorter 0.5 delay, and
                        // other client failures get 1.5.
                        if (url.contains("FAIL_client_broken")) {

                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            feed.serverRequest.delayRequests(1.5f, true);
                        }

                        feed.setLocked(true);
                        return;
                    } else if (url.contains("FAIL_server")) {
                        feed.serverRequest.setPending(false);
                    } else {
                        // Any other purchase failure returns here, which leaves the request
                        // pending and the lock state unchanged.
                        return;
                    }
                } else {
                    boolean movedOn = true;

                    // A success reply can still mark single purchases as "failed". Any one of them
                    // causes the whole purchase list to be resent.
                    for (int s = 0; s < feed.serverRequest.purchaseResults.length; s++) {
                        if (String.valueOf(feed.serverRequest.purchaseResults[s][1]).equals("failed")) {

                            feed.serverRequest.resetRequest("Request");
                            feed.serverRequest.addCommand("PURCHASE");
                            feed.serverRequest.addPurchase(feed.serverRequest.purchases);
                            feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                            feed.setLocked(true);
                            movedOn = false;
                            break;
                        }
                    }

                    if (!movedOn) {
                        return;
                    }

                    feed.animator.play(feed.animator.clickSound, 0.8f);
                    feed.serverRequest.setPending(false);
                    feed.customView.sprites[feed.popupIds[2]].setDrawEnabled(false);
                    feed.hideGroup(2);
                }
                // This point is reached only after a full purchase success or a "FAIL_server"
                // reply.
                feed.setLocked(false);
            } else if (url.contains("FAIL")) {
                if (url.contains("FEEDDATA")) {
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDATA");
                        feed.serverRequest.addItemsQuery();
                        feed.serverRequest.addInventorySlotsQuery();
                        feed.serverRequest.addActiveEffects();
                        feed.serverRequest.addMaturityQuery();
                        feed.serverRequest.addMoodQuery();
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries >= 5) {
                        feed.serverRequest.setPending(false);
                        feed.onPause();
                        AppRestarter.restartApp(feed);
                    } else if (url.contains("FAIL_client")) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDATA");
                        feed.serverRequest.addItemsQuery();
                        feed.serverRequest.addInventorySlotsQuery();
                        feed.serverRequest.addActiveEffects();
                        feed.serverRequest.addMaturityQuery();
                        feed.serverRequest.addMoodQuery();
                        if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            feed.serverRequest.delayRequests(1.5f, true);
                        }
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (url.contains("FAIL_server")) {
                        feed.serverRequest.setPending(false);
                    }
                } else if (url.contains("UPDATEEFFECTS")) {
                    Log.v("Failed to get results from:", "updateEffects");
                    feed.serverRequest.setPending(false);
                    feed.setLocked(false);
                } else if (url.contains("UPDATEANDCLOSE")) {
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {
                        // The resend is rebuilt from the current state. Notes are added only when
                        // includeNotes is set, and page names only when animating is set.
                        SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);
                        String itemNotes = settings.getString("itemnotes1", "");
                        String paperNode = settings.getString("pagenames", "NONE");
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("UPDATEANDCLOSE");
                        feed.serverRequest.addItemsUpdate(feed.inventoryGrid.itemCodes, feed.droppedCount);
                        feed.serverRequest.addReplaceEffects(feed.feedText);
                        if (feed.includeNotes) {
                            feed.serverRequest.setItemNotes(itemNotes);
                        }
                        if (feed.animating) {
                            feed.serverRequest.setPageNames(paperNode);
                        }
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries >= 5) {
                        feed.serverRequest.setPending(false);
                        feed.onPause();
                        AppRestarter.restartApp(feed);
                    } else if (url.contains("FAIL_client")) {
                        SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);
                        String itemNotes = settings.getString("itemnotes1", "");
                        String paperNode = settings.getString("pagenames", "NONE");
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("UPDATEANDCLOSE");
                        feed.serverRequest.addItemsUpdate(feed.inventoryGrid.itemCodes, feed.droppedCount);
                        feed.serverRequest.addReplaceEffects(feed.feedText);
                        if (feed.includeNotes) {
                            feed.serverRequest.setItemNotes(itemNotes);
                        }
                        if (feed.animating) {
                            feed.serverRequest.setPageNames(paperNode);
                        }
                        if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            feed.serverRequest.delayRequests(1.5f, true);
                        }
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (url.contains("FAIL_server")) {
                        feed.serverRequest.setPending(false);
                        feed.setLocked(false);
                    }
                } else if (url.contains("FEEDDRAGON")) {
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDRAGON");
                        // The "_retry" suffix is added when the reply carries "_retry" or is a
                        // broken client failure.
                        if (url.contains("_retry")) {
                            feed.serverRequest.requestBody += "_retry";
                        } else if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.requestBody += "_retry";
                        }

                        feed.serverRequest.addFeed(feed.inventoryGrid.itemCodes, feed.feedArgs, feed.droppedCount);
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (url.contains("FAIL_client")) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDRAGON");
                        if (url.contains("_retry")) {
                            feed.serverRequest.requestBody += "_retry";
                        } else if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.requestBody += "_retry";
                        }

                        feed.serverRequest.addFeed(feed.inventoryGrid.itemCodes, feed.feedArgs, feed.droppedCount);

                        if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            // Client failures of this request wait 1.0, not the 1.5 used by the
                            // other requests.
                            feed.serverRequest.delayRequests(1.0f, true);
                        }

                        feed.actionHandler.setTrigger(20, 0);
                    } else {

                        feed.mode = "Choose";

                        // This walks the feed grid two columns wide, row by row. With
                        // backgroundVariant 4 it visits [0][0], [0][1], [1][0] and [1][1], and it
                        // filters every item whose quality is not 0.
                        int x = 0;
                        int y = 0;
                        for (int r = 1; r <= feed.backgroundVariant; r++) {

                            if (feed.feedGrid.items[y][x].getQuality() != 0) {
                                feed.grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                                feed.customView.sprites[feed.feedGrid.items[y][x].getSlotId()].setColorFilterAll(feed.grayFilter);
                            }

                            x += 1;
                            x %= 2;
                            if (x == 0) {
                                y += 1;
                            }
                        }

                        feed.serverRequest.setPending(false);
                        feed.setLocked(false);
                    }
                }
            } else if (url.contains("NOTALLOWED")) {
                feed.serverRequest.setPending(false);
                feed.setLocked(false);
                // A not-allowed reply to UPDATEANDCLOSE still closes everything after unlocking.
                if (url.contains("UPDATEANDCLOSE")) {

                    feed.exitFeed();

                }
            } else if (url.contains("FEEDDATA")) {
                feed.cellIds = feed.serverRequest.itemTable;

                feed.hungerPercent = NumberRounder.round(feed.serverRequest.moodValues[0], 2);

                SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);

                // Both counts default to 0 when the key is missing, and that forces the re-query
                // below.
                feed.backgroundVariant = settings.getInt("feedslots", 0);
                feed.berrySound =  settings.getInt("inventoryslotstotal", 0);

                feed.activeEffects =  feed.serverRequest.activeEffects;

                // A stored slot count of 0, which is also the default when the key is missing,
                // starts a maturity-only re-query after 2.0 delay. The view stays hidden until
                // both counts are non-zero.
                if (feed.backgroundVariant == 0 || feed.berrySound == 0) {
                    feed.serverRequest.resetRequest("Request");
                    feed.serverRequest.addCommand("FEEDDATA");
                    feed.serverRequest.addMaturityQuery();
                    feed.serverRequest.delayRequests(2.0f, true);
                    feed.actionHandler.setTrigger(20, 0);
                    return;
                }

                feed.serverRequest.setPending(false);

                feed.findViewById(com.melvirex.dragonoverseer.full.R.id.HomeFeedCustomView).setVisibility(View.VISIBLE);

                feed.setupGraphics();

            } else if (url.contains("FEEDDRAGON")) {
                feed.droppedCount = 0;
                ImageLoader bitmapLoader = new ImageLoader();

                SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);

                // feedResults holds three parts: [0] is the effects text, [1] is the title that
                // lists the keys being replaced, and [2] is the field text holding the HUNGER
                // values.
                String newEffects = feed.serverRequest.feedResults[0];
                feed.feedTitle = feed.serverRequest.feedResults[1];

                String hungerBase = FieldParser.getFieldValue(feed.serverRequest.feedResults[2], "HUNGER", 0);
                String hungerIncr = FieldParser.getFieldValue(feed.serverRequest.feedResults[2], "HUNGER", 1);

                feed.hungerPercent = Float.valueOf(hungerBase);
                feed.fadeAlpha = Float.valueOf(hungerIncr);

                String digits = "";

                if (hungerIncr.length() < 2) {
                    digits = ".00";
                } else if (hungerIncr.length() < 4) {
                    digits = "0";
                }

                feed.customView.sprites[feed.buttonSlots[8]].setText(0, feed.hungerPercent + "%", Color.rgb(247, 229, 166), 34, StartScreen.fontSemibold, 2.2f, 0, 0.175f);
                feed.customView.sprites[feed.buttonSlots[8]].setText(1, "-" + feed.fadeAlpha + digits, Color.rgb(54, 209, 76), 28, StartScreen.fontSemibold, 0, 0, 0.38f);

                // Effect "107" loses one from values[1] on each feeding and is dropped once that
                // value reaches 0 or below.
                if (feed.activeEffects.containsKey("107")) {
                    float[] values = feed.activeEffects.get("107");
                    values[1] -= 1;
                    feed.activeEffects.remove("107");

                    if (values[1] > 0) {
                        feed.activeEffects.put("107", values);
                    }
                }

                // The effects text starts with a two-digit count, so "03#..." gives 3. A text
                // shorter than two characters or with a non-numeric start throws here.
                feed.effectCount = Math.min(Integer.valueOf(newEffects.substring(0, 2)), feed.choiceSlots.length);

                Log.v("Number of Effecfts:", String.valueOf(feed.effectCount));
                feed.lastEffectCount = feed.effectCount;

                Log.v("Replace Effects: ", String.valueOf(feed.feedTitle));

                // All choice panels and icons are parked at the same start position, offset by the
                // width of buttonSlots[0]. That is the same offset the slide-in below uses.
                int startXCoor = (StartScreen.screenWidth + feed.customView.sprites[feed.buttonSlots[0]].getWidth2()) - feed.customView.sprites[feed.choiceSlots[0]].getWidth2();
                for (int p = 0; p < feed.choiceSlots.length; p++) {

                    feed.customView.sprites[feed.choiceSlots[p]].setPosition(startXCoor, Math.round( StartScreen.screenHeight));

                    feed.customView.sprites[feed.buffIconIds[p]].setPosition(startXCoor + feed.cellWidth, Math.round( StartScreen.screenHeight) + feed.cellHeight);
                }

                for (int e = 0; e < feed.effectCount; e++) {

                    feed.customView.spriteSorter.setOnScreen(feed.choiceSlots[e], true);
                    feed.customView.spriteSorter.setOnScreen(feed.buffIconIds[e], true);

                    // Next entry: #key:level:effect:weight:
                    int startVar = newEffects.indexOf("#") + 1;
                    int endVar = newEffects.indexOf(":", startVar);
                    String effectKey = newEffects.substring(startVar, endVar);

                    startVar = endVar + 1;
                    endVar = newEffects.indexOf(":", startVar);
                    int theLevel = Integer.valueOf(newEffects.substring(startVar, endVar));

                    startVar = endVar + 1;
                    endVar = newEffects.indexOf(":", startVar);
                    float theEffect = Float.valueOf(newEffects.substring(startVar, endVar));

                    startVar = endVar + 1;
                    endVar = newEffects.indexOf(":", startVar);
                    float theWeight = Float.valueOf(newEffects.substring(startVar, endVar));

                    newEffects = newEffects.substring(endVar + 1);

                    // A weight above 10000 marks the entry as locked. At exactly 10000 the entry
                    // is not locked, and the duration number below is still left out because that
                    // test is weight < 10000.
                    final boolean permEffect = theWeight > 10000;

                    feed.effects[e] = new DragonInfo(feed, effectKey);

                    feed.effects[e].setLevel(theLevel);
                    feed.effects[e].setRank(feed.choiceSlots[e]);
                    feed.effects[e].setCount(feed.buffIconIds[e]);
                    feed.effects[e].setSlot(e);
                    feed.effects[e].setFlagged(false);

                    // The fourth field goes to setValue and the third field goes to setWeight, so
                    // the setter names do not follow the field order of the entry.
                    feed.effects[e].setValue(theWeight);
                    feed.effects[e].setLocked(permEffect);
                    feed.effects[e].setWeight(theEffect);

                    Bitmap tempBitmap = feed.effectBitmaps[0][0];

                    String effectRaw = "effect_background";
                    int bgPos = 0;
                    // The first character of the key picks the rarity row of effectBitmaps: '1'
                    // gives 0, '2' gives 1 and '3' gives 2. Any other character keeps row 0 and
                    // the plain "effect_background" name.
                    if (String.valueOf(effectKey.charAt(0)).equals("1")) {
                        effectRaw = effectRaw + "_common";
                        bgPos = 0;
                    } else if (String.valueOf(effectKey.charAt(0)).equals("2")) {
                        effectRaw = effectRaw + "_uncommon";
                        bgPos = 1;
                    } else if (String.valueOf(effectKey.charAt(0)).equals("3")) {
                        effectRaw = effectRaw + "_rare";
                        bgPos = 2;
                    }

                    /////////// Effect Panels
                    if (feed.feedTitle.contains("#" + feed.effects[e].getKey().substring(1))) {
                        feed.effects[e].setFlagged(true);

                        if (feed.effects[e].isLocked()) {
                            effectRaw = effectRaw + "_fail";
                            // In effectBitmaps, columns 0 to 4 cache the level panels, column 5
                            // the "_fail" panel and column 6 the "_replace" panel. Each one is
                            // decoded once and then reused. At dimAlpha 0.8 this panel is 240 x 98
                            // dp.
                            if (feed.effectBitmaps[bgPos][5] == null) {
                                Bitmap bitmap = bitmapLoader.
                                        decodeResourceToSize(feed.getResources().getIdentifier(effectRaw, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(300 * feed.dimAlpha)), DensityUtil.toPx(Math.round(123 * feed.dimAlpha)));

                                Bitmap scaledBitmap = feed.bitmapScaler.scaleBitmapDp(bitmap, Math.round(300 * feed.dimAlpha), Math.round(123 * feed.dimAlpha), true);

                                feed.effectBitmaps[bgPos][5] = scaledBitmap;
                            }

                            tempBitmap = feed.effectBitmaps[bgPos][5];

                        } else {
                            effectRaw = effectRaw + "_replace";

                            if (feed.effectBitmaps[bgPos][6] == null) {
                                Bitmap bitmap = bitmapLoader.
                                        decodeResourceToSize(feed.getResources().getIdentifier(effectRaw, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(300 * feed.dimAlpha)), DensityUtil.toPx(Math.round(123 * feed.dimAlpha)));

                                Bitmap scaledBitmap = feed.bitmapScaler.scaleBitmapDp(bitmap, Math.round(300 * feed.dimAlpha), Math.round(123 * feed.dimAlpha), true);

                                feed.effectBitmaps[bgPos][6] = scaledBitmap;
                            }

                            tempBitmap = feed.effectBitmaps[bgPos][6];

                        }

                        feed.customView.sprites[feed.choiceSlots[e]].replaceFrame(0, tempBitmap);

                        feed.customView.sprites[feed.choiceSlots[e]].resetFrameSize(0);

                        feed.grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);
                        feed.customView.sprites[feed.buffIconIds[e]].setColorFilterAll(feed.grayFilter);

                    } else {
                        // The array order is {level, weight, effect, 0}. Only a weight above 0
                        // adds or overwrites the stored entry, and a weight of 0 or less leaves
                        // any existing entry for the key in place.
                        float[] tempArray = {theLevel, theWeight, theEffect, 0};

                        if (tempArray[1] > 0) {
                            if (feed.activeEffects.containsKey(effectKey)) {
                                feed.activeEffects.remove(effectKey);
                            }
                            feed.activeEffects.put(effectKey, tempArray);
                        }

                        int levelPos;
                        // Level tiers are as follows: above 80 is "_5", 56-80 is "_4", 36-55 is
                        // "_3", 16-35 is "_2", and 15 or below is "_1". Level 40 gives "_3" and
                        // column 2.
                        if (feed.effects[e].level > 80) {
                            effectRaw = effectRaw + "_5";
                            levelPos = 4;

                        } else if (feed.effects[e].level > 55) {
                            effectRaw = effectRaw + "_4";
                            levelPos = 3;
                        } else if (feed.effects[e].level > 35) {
                            effectRaw = effectRaw + "_3";
                            levelPos = 2;
                        } else if (feed.effects[e].level > 15) {
                            effectRaw = effectRaw + "_2";
                            levelPos = 1;
                        } else {
                            effectRaw = effectRaw + "_1";
                            levelPos = 0;
                        }

                        // Level panels are shorter than the replace and fail panels. At dimAlpha
                        // 0.8 they are 240 x 78 dp, not 240 x 98.
                        if (feed.effectBitmaps[bgPos][levelPos] == null) {
                            Bitmap bitmap = bitmapLoader.
                                    decodeResourceToSize(feed.getResources().getIdentifier(effectRaw, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(300 * feed.dimAlpha)), DensityUtil.toPx(Math.round(98 * feed.dimAlpha)));

                            Bitmap scaledBitmap = feed.bitmapScaler.scaleBitmapDp(bitmap, Math.round(300 * feed.dimAlpha), Math.round(98 * feed.dimAlpha), true);

                            feed.effectBitmaps[bgPos][levelPos] = scaledBitmap;
                        }

                        tempBitmap = feed.effectBitmaps[bgPos][levelPos];

                        feed.customView.sprites[feed.choiceSlots[e]].replaceFrame(0, tempBitmap);

                        feed.customView.sprites[feed.choiceSlots[e]].resetFrameSize(0);

                        ColorMatrixColorFilter colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                        feed.customView.sprites[feed.buffIconIds[e]].setColorFilterAll(colorFilter);

                    }

                    String effectName = settings.getString("e" + effectKey + "name", "Name Not Found");
                    String effectDesc = settings.getString("e" + effectKey + "stat1type", "Null") + ": ";
                    // Only positive values get a "+", since negative values carry their own sign
                    // and 0 gets none.
                    if (theEffect > 0) {
                        effectDesc += "+";
                    }

                    // It's an int
                    if ((theEffect - Math.round(theEffect)) == 0) {
                        // For example, 3.0 prints as "3" and 2.5 prints as "2.5".
                        effectDesc += String.valueOf(Math.round(theEffect));

                    } else {
                        effectDesc += theEffect;
                    }
                    effectDesc += settings.getString("e" + effectKey + "stat1modtype", "") + " ";

                    // The duration text appears only when the stored "dur" value is above 0. The
                    // number shown is at least 1, so a weight of 0.4 shows 1.
                    if (Float.valueOf(settings.getFloat("e" + effectKey + "dur", 0.0f)) > 0) {
                        if (theWeight < 10000) {
                            effectDesc += "Duration: ";
                            effectDesc += Math.max(1, (int) theWeight);
                        }
                        effectDesc += " " + settings.getString("e" + effectKey + "durtype", "");
                    }

                    int effectFontSize = 30;
                    float resizeSpacing = 1.5f;
                    // Longer names get a smaller font. A 16-character name uses 24, which becomes
                    // 19 at dimAlpha 0.8.
                    if (effectName.length() > 18) {
                        effectFontSize = 22;
                        resizeSpacing = 2.3f;
                    } else if (effectName.length() > 14) {
                        effectFontSize = 24;
                        resizeSpacing = 2.1f;
                    } else if (effectName.length() > 10) {
                        effectFontSize = 26;
                        resizeSpacing = 1.9f;
                    }

                    effectFontSize = Math.round(effectFontSize * feed.dimAlpha);
                    resizeSpacing = resizeSpacing * feed.dimAlpha;

                    int descFontSize = 28;

                    // A description of 30 characters uses 22, which becomes 18 at dimAlpha 0.8.
                    if (effectDesc.length() > 36) {
                        descFontSize = 20;
                    } else if (effectDesc.length() > 28) {
                        descFontSize = 22;
                    } else  if (effectDesc.length() > 22) {
                        descFontSize = 24;
                    } else if (effectDesc.length() > 14) {
                        descFontSize = 26;
                    }

                    descFontSize = Math.round(descFontSize * feed.dimAlpha);
                    feed.customView.sprites[feed.choiceSlots[e]].setText(0, effectName, Color.WHITE, effectFontSize, StartScreen.fontSemibold, resizeSpacing, 1.4f, 0.5f);
                    feed.customView.sprites[feed.choiceSlots[e]].setText(1, effectDesc, Color.WHITE, descFontSize, StartScreen.fontSemibold, 0.5f, 1.4f, 0.5f);
                    feed.customView.sprites[feed.choiceSlots[e]].setDrawEnabled(true);

                    feed.customView.sprites[feed.buffIconIds[e]].setImage(settings.getString("e" + effectKey + "image", "effects_swiftness"));
                    feed.customView.sprites[feed.buffIconIds[e]].setAllSizeDp(Math.round(51 * feed.dimAlpha), Math.round(51 * feed.dimAlpha));
                    feed.customView.sprites[feed.buffIconIds[e]].setDrawEnabled(true);
                    // Entries stop after the last choice slot, so at most 20 are shown. A count of
                    // 25 still fills only slots 0 to 19 and the effects array.
                    if (e == feed.choiceSlots.length - 1) {
                        break;
                    }
                }

                // activeEffects is written under "activeeffects" with commit, which writes
                // synchronously. Its result is not checked.
                Gson converter = new Gson();
                String json = converter.toJson(feed.activeEffects);
                SharedPreferences.Editor edits = settings.edit();
                edits.putString("activeeffects", json);
                edits.commit();
                feed.actionHandler.setTrigger(3, 0.5f);

                int subrace = settings.getInt("patterntype", 1);
                settings.getInt("race", 1);

                int startFrame = feed.customView.sprites[feed.dragonIndex].getCurrentFrame();

                // A common frame of -1 skips the layer restart. Layers 1 and 3 are restarted only
                // when patterntype is above 0.
                if (startFrame > -1) {
                    feed.customView.sprites[feed.dragonIndex].setFrameFlag(0, -1, startFrame, false);

                    if (subrace > 0) {
                        feed.customView.sprites[feed.dragonIndex].setFrameFlag(1, -1, startFrame, false);
                    }

                    feed.customView.sprites[feed.dragonIndex].setFrameFlag(2, -1, startFrame, false);

                    if (subrace > 0) {
                        feed.customView.sprites[feed.dragonIndex].setFrameFlag(3, -1, startFrame, false);
                    }
                }

                feed.animator.play(feed.animator.feedSound, 0.50f);

                feed.customView.sprites[feed.backgroundId].setDrawEnabled(true);

                // Slide the visible sprites in
                for (int o = 0; o < feed.customView.sprites.length; o++) {
                    // The close button, effectZ, buttonSlots 8 and 9, and the first three
                    // slotIndices are left out of the slide-in.
                    if (o != feed.closeButtonId && o != feed.effectZ && o != feed.buttonSlots[8] && o != feed.buttonSlots[9] && o != feed.slotIndices[0] && o != feed.slotIndices[1] && o != feed.slotIndices[2]) {
                        if (feed.customView.sprites[o] != null && feed.customView.sprites[o].isDrawing()) {
                            feed.customView.spriteSorter.setOnScreen(o, true);
                            feed.customView.spriteSorter.startFollow(feed.customView.sprites[o], 2, 0, 15);
                            feed.customView.spriteSorter.startAtSpriteX(feed.customView.sprites[o], feed.customView.sprites[o].getX() - feed.customView.sprites[feed.buttonSlots[0]].getWidth2());
                        }
                    }
                }

                feed.serverRequest.setPending(false);
                feed.setLocked(false);
            } else if (url.contains("UPDATEEFFECTS")) {
                feed.serverRequest.setPending(false);
                feed.setLocked(false);
            } else if (url.contains("UPDATEANDCLOSE")) {
                feed.serverRequest.setPending(false);
                feed.exitFeed();
            }
        }
    }
}
