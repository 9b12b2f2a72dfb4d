package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.HashMap;

import com.melvirex.dragonoverseer.billing.BillingHelper;
import com.melvirex.dragonoverseer.full.R;

public class HomeFeed extends Activity implements BillingHelper.BillingListener {
	FullCustomView customView;
	SoundPlayer animator;
	RotateAnimation loadingAnimation;
	com.melvirex.dragonoverseer.billing.BillingHelper adLoader;
	
	int cellWidth;
	int[][] gridCells;
	int[] popupIds = new int[10];
	HashMap<String,float[]> activeEffects;
	
	float fadeAlpha;
	
	boolean busy = false;
	public volatile boolean running = false;
	volatile boolean running2 = true;
	volatile boolean paused = false;
	volatile boolean busy2 = false;
	volatile boolean finished = false;
	boolean dirty = false;
	boolean hasNotes = false;
	static boolean active = true;
	
	float offsetX = 0;
	float scrollY = 0;
	float scale = 1;
	
	String mode = "Choose";
	String feedTitle = "";
	
	int cursorY;
	int selectedSlot;

	boolean hasPendingSelection = false;
	boolean inTransition = false;
	volatile boolean cancelled = false;
	
	int frameCount;
	
	public static boolean debugMode = false;

	InventoryItem movingItem;
	InventoryItem effectsPanel;
	InventoryItem pendingItem;
	DragonInfo effectItem;
	AnimatedSprite firstSprite;
	ServerConnection backgroundLoader;
	ServerConnection serverRequest;
	RaceEngine countdownTimer;
	ActivityScheduler actionHandler;
	BitmapScaler bitmapScaler;
	Activity activityContext;
	Bitmap backgroundBitmap;

	private final FeedHandler dropListener;
	private final CleanupHandler cleanupHandler;
	private final PositionHandler sceneHandler;
	private final PageHandler cancelListener;
	private final TimerHandler closeListener;
	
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
		if (Boolean.valueOf(hasPendingSelection).equals(true)) {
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
	
	public void showPlayerInfo()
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
	
	public void showItemInfo()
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

}
