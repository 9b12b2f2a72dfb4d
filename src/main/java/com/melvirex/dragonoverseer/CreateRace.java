/*
 * Runs a race-picker screen where five images, type1 to type5, form a horizontal carousel and the
 * one in the centre slot names the chosen race. SwipeListener moves all five with the finger and
 * wraps the far image to the other end. On release it shifts the slots by one image width and asks
 * RaceEngine to slide each view there. RaceEngine reports positions through UpdateHandler, which
 * moves the views. Setup waits until onResume has set resumed and the window gains focus, since
 * the layout needs measured view widths; the static initialized flag stops it from running twice.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;

public class CreateRace extends Activity {	
		
	/**
	 * Static, so it outlives the instance; reset() and a restored onCreate clear it so the next
	 * focus change rebuilds the engine.
	 */
	public static boolean initialized = false;
	static boolean landscape = true;
	
	/**
	 * Number of views the engine reports; stays 0 until setup, so the handler moves nothing before
	 * then.
	 */
	int dragonCount;
	boolean dragging = false;
	boolean resumed = false;
	
	SoundPlayer setup;
	int switchIndex = 0;
	int switchDirection = 0;
	/**
	 * One-based index of the centred image; 3 matches the middle slot that layoutViews places
	 * type3 in.
	 */
	int selectedPosition = 3;
	float extremeX = 0f;
	float centerX = 0f, imageWidth = 0f;
	ImageView typeViews[] = new ImageView[5];
	
	PointF dragOffset = new PointF();
	PointF previousOffset = new PointF();
	PointF downPoint = new PointF();
	PointF[] startPositions = {new PointF(0,0), new PointF(0,0), new PointF(0,0), 
			                   new PointF(0,0), new PointF(0,0)};
	PointF[] slotPositions = {new PointF(0,0), new PointF(0,0), new PointF(0,0), 
		   					  new PointF(0,0), new PointF(0,0)};

	RaceEngine raceEngine;
	
	/**
	 * Replaced by the engine's own array during setup.
	 */
	int viewStates[] = new int[20];
	
	private final Handler handler = new UpdateHandler(this);

	/**
	 * Holds the activity weakly so queued messages don't keep a finished screen alive.
	 */
	private static class UpdateHandler extends Handler {
        private final WeakReference<CreateRace> raceRef;

        public UpdateHandler(CreateRace race) {
            raceRef = new WeakReference<CreateRace>(race);
        }

		@Override
		public void handleMessage(Message msg) {
			// Skips messages that arrive after the activity is gone or after reset() cleared the
			// engine.
			CreateRace race = raceRef.get();
			if (race == null || race.raceEngine == null)
				return;
			
			Bundle updateData = msg.getData();
			
			boolean[] busy = updateData.getBooleanArray("ViewBusy");
			boolean[] switches = updateData.getBooleanArray("ViewSwitches");
			int[] currentViewPosX = updateData.getIntArray("CurrentViewPosX");
	
			
			// update view states
			
			for (int i=0; i<race.dragonCount; i++)
			{
				if (race.typeViews[i] != null && busy[i])
				{
					// Engine positions arrive in tenths of a pixel, so 4400 becomes X 440.
					race.typeViews[i].setX(currentViewPosX[i] / 10f);
					
					if (switches[i] == false)
					{
					    // Once a busy view's switch flag is false, the engine is told it is idle
					    // after its position has been applied.
					    race.raceEngine.setViewBusy(i, false);
					}
				}
			}

			
		}
	}
		
	// Methods -------------------------------------------
	
	private void reset(){
		// Puts every field back to its starting value, including the static flag, so a later
		// instance starts fresh.
		initialized = false;
		resumed = false;
		
		raceEngine = null;
		
		for (int i=0; i<startPositions.length; i++)
			startPositions[i] = new PointF();
		for (int i=0; i<slotPositions.length; i++)
			slotPositions[i] = new PointF();
		for (int i=0; i<viewStates.length; i++)
			viewStates[i] = 0;
		
		 downPoint = new PointF();
		 previousOffset = new PointF();
		 switchIndex = 0;
		 extremeX = 0f;
		 switchDirection = 0;
		 centerX = 0f;
		 imageWidth = 0f;
		 dragging = false;
		 dragOffset = new PointF();
		 selectedPosition = 3;
		 dragonCount = 0;
	}
	
	/**
	 * Maps the one-based selection to a label and colour; any value outside 1 to 5 keeps the Fire
	 * defaults.
	 */
	private void updateRaceName(){
		
		int newColor = getResources().getColor(R.color.lightorange);
		String newName = "Fire";
		if (selectedPosition == 1){
			newColor = getResources().getColor(R.color.lightorange);
			newName = "Fire";
		}
		else if (selectedPosition == 2){
			newColor = getResources().getColor(R.color.bluemild);
			newName = "Frost";
		}
		else if (selectedPosition == 3){
			newColor = getResources().getColor(R.color.darkgreen);
			newName = "Shadow";
		}
		else if (selectedPosition == 4){
			newColor = getResources().getColor(R.color.feathergold);
			newName = "Light";
		}
		else if (selectedPosition == 5){
			newColor = getResources().getColor(R.color.basecolor);
			newName = "Random";
		}
		
		((TextView) findViewById(R.id.racename)).setText(newName);
		((TextView) findViewById(R.id.racename)).setTextColor(newColor);

	}
	
	public class SwipeListener implements View.OnTouchListener
	{

	    @Override
	    public boolean onTouch(View view, MotionEvent motionEvent) {
			
			// Touches are consumed but ignored until setup is done and the screen is resumed.
			if (!initialized || !resumed)
				return true;
    	
	    	int pointerId = motionEvent.getPointerId(0);
			
			// Only handles events whose first pointer has id 0. getAction() is unmasked, so
			// pointer down and up events for extra fingers match no case.
			if (pointerId==0)
			{
				    int action = motionEvent.getAction();
				    
				    switch (action){
				    
				        case MotionEvent.ACTION_DOWN:				        	
							dragging = true;
							// Halts any slide in progress so the snap to slot positions below is
							// not overwritten.
							raceEngine.stopAnimations();
							
							Log.v("Down Noticed = ", "True");
							
							// Clears the previous gesture's offset and wrap state so ACTION_UP and
							// the wrap checks start from zero.
							previousOffset.x = 0;
			        		switchDirection = 0;
				        	
							// get location details for new touch interaction.
							downPoint.x = motionEvent.getRawX();
							
							// move views back to their slot positions
							for (int i=0; i<5; i++){
								// Views are looked up by resource name each time; typeN is
								// typeViews[N-1].
								int newViewId = getResources().getIdentifier("type"+(i+1), "id", getPackageName());
								findViewById(newViewId).setX(slotPositions[i].x);
								
								startPositions[i].x = slotPositions[i].x;
							}

				        	break;
				        	
				    	case MotionEvent.ACTION_MOVE:

					    	// Uses raw screen X because the touched view itself moves, which would
					    	// shift view-local coordinates.
					    	dragOffset.x =  motionEvent.getRawX() - downPoint.x;
					    	
							// iterate through each main image and reposition.
							
				        	for (int i=0; i<5; i++)
				        	{
				        		int newViewId = getResources().getIdentifier("type"+(i+1), "id", getPackageName());
				        		findViewById(newViewId).setX(startPositions[i].x + dragOffset.x);
				        	}
				        	
							// Check if switch occurs for either left or right
							previousOffset.x = dragOffset.x;
							
							// Dragging right by more than half a width empties the left end, so
							// the rightmost view jumps 5 widths left. switchDirection stops a
							// second wrap during the same drag.
							if (((previousOffset.x > view.getWidth() / 2) && (switchDirection != -1)))
							{
								Log.v("SWITCH DETECTED: ", "Move Left Img to Right side");
								
								// Starting bound for the search for the largest X.
								extremeX = -1000;
								for(int i=0; i<5; i++)
								{
									int newViewId = getResources().getIdentifier("type"+(i+1), "id", getPackageName());
									if (findViewById(newViewId).getX() > extremeX)
									{
										extremeX = findViewById(newViewId).getX();
										switchIndex = i+1;
									}
								}

								int newViewId = getResources().getIdentifier("type"+switchIndex, "id", getPackageName());
								findViewById(newViewId).setX(findViewById(newViewId).getX() - view.getWidth()*5);
					    		
								// The slot moves with the view, so the shift on release carries it
								// into the empty left slot.
								slotPositions[switchIndex-1].x = slotPositions[switchIndex-1].x - view.getWidth()*5;
								startPositions[switchIndex-1].x = slotPositions[switchIndex-1].x;
					    		
								switchDirection = -1;
								
							}
							else if ((previousOffset.x < -(view.getWidth() / 2) && (switchDirection != 1)))
							{
								Log.v("SWITCH DETECTED: ", "Move Right Img to Left side");
								
								// Starting bound for the search for the smallest X.
								extremeX = 1000;
								for(int i=0; i<5; i++)
								{
									int newViewId = getResources().getIdentifier("type"+(i+1), "id", getPackageName());
									if (findViewById(newViewId).getX() < extremeX)
									{
										extremeX = findViewById(newViewId).getX();
										switchIndex = i+1;
									}
								}
								

								int newViewId = getResources().getIdentifier("type"+switchIndex, "id", getPackageName());
								findViewById(newViewId).setX(findViewById(newViewId).getX() + view.getWidth()*5);
								slotPositions[switchIndex-1].x = slotPositions[switchIndex-1].x + view.getWidth()*5;
								startPositions[switchIndex-1].x = slotPositions[switchIndex-1].x;
								
								switchDirection = 1;
							}
							else if(((previousOffset.x >= -(view.getWidth() / 2) && previousOffset.x <= (view.getWidth() / 2))))
							{
								if (switchDirection != 0)
								{
									if (switchDirection == 1)
									{
										Log.v("SWITCH DETECTED: ", "Move Right Image Back! Currently Left");
										
										int newViewId = getResources().getIdentifier("type" + switchIndex, "id", getPackageName());
										findViewById(newViewId).setX(findViewById(newViewId).getX() - view.getWidth() * 5);
										slotPositions[switchIndex - 1].x = slotPositions[switchIndex - 1].x - view.getWidth() * 5;
										startPositions[switchIndex-1].x = slotPositions[switchIndex-1].x;
									}
									else if (switchDirection == -1)
									{
										Log.v("SWITCH DETECTED: ", "Move Left Image Back! Currently Right");
										
										int newViewId = getResources().getIdentifier("type" + switchIndex, "id", getPackageName());
										findViewById(newViewId).setX(startPositions[switchIndex-1].x + view.getWidth() * 5);
										slotPositions[switchIndex - 1].x = slotPositions[switchIndex - 1].x + view.getWidth() * 5;
										startPositions[switchIndex-1].x = slotPositions[switchIndex-1].x;
									}

									switchDirection = 0;
								}
							}
					    	break;

				    	case MotionEvent.ACTION_UP:
				    		Log.v("Action UP", "DETECTED");
				    				    		
				    		// shift the slots left or right if enough movement is detected.
				    		if (previousOffset.x > view.getWidth() / 2)
				    			for (int i=0; i<5; i++)
				    				slotPositions[i].x = slotPositions[i].x + view.getWidth();	
				    		else if (previousOffset.x < -(view.getWidth() / 2))
				    			for (int i=0; i<5; i++)
				    				slotPositions[i].x =  slotPositions[i].x - view.getWidth();
				    		else
				    			for (int i=0; i<5; i++)
				    				slotPositions[i].x =  slotPositions[i].x;

							// Must follow the slot shift, since the selection is read from which
							// slot now sits at centerX.
							selectedPosition = getSelectedPosition();
							
							updateRaceName();
							
							for (int i=0; i<5; i++)
							{				        		
								// The engine animates each view to its slot, and UpdateHandler
								// applies the positions.
								raceEngine.slideTo("type" + String.valueOf(i+1), slotPositions[i].x);
							}
				        	
							dragging = false;
							break; 
							    	
				    } 
			}
			else{
				Log.v("Wrong finger", "true");
			}
			
			return true;
		}
	}
		
	/**
	 * Must run after layout, because it reads the measured width of typeViews[3].
	 */
	public void layoutViews(){
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Integer halves: a screen of 1080 and an image of 200 give centerX 440.
		centerX = size.x/2 - typeViews[3].getWidth()/2; 
		imageWidth = (float) typeViews[3].getWidth();
		
		// set positions of each view to its appropriate position
		typeViews[0].setX((float) (centerX- (imageWidth*2f)));
		slotPositions[0].x = centerX - imageWidth*2f;
		
		typeViews[1].setX((float) (centerX-imageWidth));
		slotPositions[1].x = centerX - imageWidth;
		
		typeViews[2].setX(centerX);
		slotPositions[2].x = centerX;
		
		typeViews[4].setX((float) ((centerX+ 2f*imageWidth)));
		slotPositions[4].x = 2f*imageWidth + centerX;
		
		typeViews[3].setX((float) (centerX+imageWidth));
		slotPositions[3].x = centerX + imageWidth;

	}
	
	/**
	 * Stops the engine and polls its busy flag every 10 ms for at most one second. It then drops
	 * queued update messages before releasing the engine, so the handler cannot touch released
	 * state. reset() runs after finish().
	 */
	protected void finishWithResult(String result) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", result);
		setResult(RESULT_OK, returnIntent);
		
		resumed = false;
		
		if (raceEngine != null){
			
			raceEngine.stopAnimations();
			
			raceEngine.stop();
			
			// wait up to one second for the engine to stop running
			int maxWaitCount = 1000;
			if (raceEngine != null) {
			    while (raceEngine.busy && maxWaitCount>0){
			    	maxWaitCount-=10;
			        SystemClock.sleep(10);
			    }
			}
			
			handler.removeMessages(1);
			
			raceEngine.release();
		}
		
		finish();
		
		reset();
	}
	
	/**
	 * Pauses rather than stops the engine, so onResume can resume and restart it when the skin
	 * screen returns.
	 */
	protected void openSkinScreen(){
		resumed = false;
		
		raceEngine.stopAnimations();
		
		raceEngine.pause();
		
		int maxWaitCount = 1000;
		if (raceEngine != null) {
		    while (raceEngine.busy && maxWaitCount>0){
		    	maxWaitCount-=10;
		        SystemClock.sleep(10);
		    }
		}
		
		handler.removeMessages(1);
		
		// Stores the centred type in StartScreen.dragonType for the skin screen before leaving.
		saveSelection();
		
		Intent intent = new Intent(this, CreateSkin.class);
		intent.putExtra("parent", "CreateRace");
		intent.putExtra("result", "create_dragon");
		startActivityForResult(intent, StartScreen.createDragonRequestCode);
		
	}
	
	/**
	 * Returns the one-based index of the slot within 0.01 px of centerX, or 1 if none is.
	 */
	public Integer getSelectedPosition(){
		for (int i=0; i<5; i++){
			if (Math.abs(Float.valueOf(slotPositions[i].x) - Float.valueOf(centerX)) < 0.01f)
				return i+1;
		}
		return 1;
	}
	
	public void saveSelection(){		
		StartScreen.dragonType = getSelectedPosition();		
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // -1 is RESULT_OK.
		 if (resultCode == -1) {
			 if (requestCode == StartScreen.createDragonRequestCode) {
				 String returnValue = data.getStringExtra("result");
				 // String.valueOf turns a missing extra into "null", so equals() does not throw. A
				 // created dragon closes this screen too and passes the same result back.
				 if (String.valueOf(returnValue).equals("dragon_created")) {
					 finishWithResult(returnValue);
				 }
			 }
		 }
	 }
	 
	 @Override
	 public void onBackPressed() {
		 // back navigation is disabled on this screen
	 }

	 // Overridden methods ---------------------------------------------------
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    int screenOrientation = newConfig.orientation;
	    
	    // Stored statically so onCreate can read it when the activity is recreated.
	    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
	      landscape = false;
	    else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
	      landscape = true;
	  }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.v("CreateRace OnCreate called", "true");

		super.onCreate(savedInstanceState);

		// Only on a recreation in landscape is the app initializer run again.
		if (savedInstanceState != null && landscape)
	        AppInitializer.initialize(this, true);

		setContentView(R.layout.activity_create_race);
		
		setTitle("CreateRace");
		
		((TextView) findViewById(R.id.name)).setTypeface(StartScreen.fontPrimitive);
		((TextView) findViewById(R.id.racename)).setTypeface(StartScreen.fontPrimitive);
		
		ImageView confirmButton = (ImageView) findViewById(R.id.button_confirm);
		confirmButton.setOnTouchListener(new ConfirmTouchListener(this, confirmButton));
		
		ImageView backButton = (ImageView) findViewById(R.id.button_back);
		backButton.setOnTouchListener(new BackTouchListener(this, backButton));

		for (int i=0; i<typeViews.length; i++)
		{
			int newViewId = getResources().getIdentifier("type" + (i+1), "id", getPackageName());

			typeViews[i] = (ImageView) findViewById(newViewId);
			// Every image gets its own listener, but all of them drive the shared carousel state.
			typeViews[i].setOnTouchListener(new SwipeListener());
		}
		
		if (savedInstanceState != null){
		
			// A restored instance must rebuild its engine and layout on the next focus change.
			initialized = false;
		}
		
	}


	@Override
	protected void onResume() {
		Log.v("onResume", "Called!");
		super.onResume();

		
		// The engine exists only when returning from the skin screen after openSkinScreen paused
		// it.
		if (raceEngine != null)
		{
			raceEngine.resume();
			
			raceEngine.start();
		}

		if (StartScreen.soundManager != null)
		{
			// Picks the track for how the screen was opened. A track already playing is faded to
			// the target volume instead of restarted.
			if (StartScreen.openingCreateScreen){
				if (StartScreen.soundManager.isPlayingClip("music", "battle_normal"))
    				StartScreen.soundManager.fadeVolume("music", 3, 0.7f, false);
    			else 			
        			StartScreen.soundManager.play("music", "battle_normal", 3, 0.7f, false, 0);
			}
			else {
				if (StartScreen.soundManager.isPlayingClip("music", "cave"))
    				StartScreen.soundManager.fadeVolume("music", 3, 0.3f, false);
    			else 			
        			StartScreen.soundManager.play("music", "cave", 3, 0.3f, false, 0);
			}
		}

		// Blocks the UI thread for 300 ms before touches and first-time setup are enabled.
		SystemClock.sleep(300); // force a blocking wait in this thread
		
		// Set last: it gates touch handling and the setup in onWindowFocusChanged.
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
	}

	@Override
	protected void onPause() {
		resumed = false;
		
		if (raceEngine != null)
		{	
			raceEngine.stopAnimations();
			
			raceEngine.stop();
		}
		
		// Waits at most half a second, in 10 ms steps, for the engine's busy flag to clear before
		// pausing it.
		int maxWaitCount = 500;
		if (raceEngine != null) {
		    while (raceEngine.busy && maxWaitCount>0){
		    	maxWaitCount-=10;
		        SystemClock.sleep(10);
		    }
		}

		if (raceEngine != null)
		{	
			raceEngine.pause();
		}
		
		if (StartScreen.openingCreateScreen)
		{
			if (StartScreen.soundManager != null)
				StartScreen.soundManager.fadeVolume("music", 3, 0f, false);
		}
		else if (StartScreen.soundManager != null)
			StartScreen.soundManager.fadeVolume("music", 3, 0f, false);
		
		super.onPause();
	}
	

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		// Window focus comes after layout, so view widths are known here. It needs resumed, so it
		// waits for onResume to finish.
		if (resumed && !initialized){
				
				setup = new SoundPlayer(this, 10);
				
				setup.load();
				
				layoutViews();
				
				Log.v("Dragons Initialized = ", "true");
				Log.v("Params Set", "true");
				
				raceEngine = new RaceEngine(this, handler);
				// Set before initialize() so the engine reads it from the start.
				raceEngine.frameInterval = 25;
				raceEngine.initialize();
				
				for (int i=0; i<typeViews.length; i++)
					raceEngine.registerView("type" + (i+1), 100,  0f);

				// dragonCount bounds the handler's loop, so it must be set before updates are
				// handled.
				viewStates = raceEngine.getViewTypes();
				dragonCount = raceEngine.getViewCount();
				
				if (raceEngine != null)
					raceEngine.start();
				
				raceEngine.start();
				
				initialized = true;
			}
		}
}
