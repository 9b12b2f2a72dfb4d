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

// Home screen activity. These members prepare the note editor, change the displayed page number,
// toggle the visibility and focus of layout children, open other screens while winding down the
// background work, and handle a finished purchase.
public class HomeFeed extends Activity implements BillingHelper.BillingListener {
	/* General members */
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
	int animIndex;
	float touchX = 0.0F;
	float touchY = 0.0F;
	float dragDistance = 0.0F;
	float scale = 1.0F;
	int effectCount;

	/* Buttons */
	int[] buttonSlots = new int[15];

	/* Command queue */
	ServerConnection backgroundLoader;
	ServerConnection serverRequest;
	ActivityScheduler actionHandler;

	/* Flags */
	static boolean active = true;
	public volatile boolean running = false;

	volatile boolean running2 = true;
	volatile boolean paused = false;
	volatile boolean busy2 = false;
	volatile boolean finished = false;

	boolean initialized = false;
	boolean dirty = false;
	boolean inTransition = false;
	volatile boolean cancelled = false;

	public static boolean debugMode;
	int[] slotIndices = new int[5];
	boolean hasPendingSelection = false;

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
		manager.toggleSoftInput(R.id.addnote1, InputMethodManager.SHOW_IMPLICIT);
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
		if (Boolean.valueOf(hasPendingSelection).equals(true)) {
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
			AnimatedSprite s = customView.sprites[animIndex];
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

		if (Boolean.valueOf(hasPendingSelection).equals(true)) {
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
			AnimatedSprite s = customView.sprites[animIndex];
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
}
