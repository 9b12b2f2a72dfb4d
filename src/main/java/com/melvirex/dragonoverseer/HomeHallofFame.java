/*
 * Shows a ranked list drawn as sprites on a FullCustomView, plus a pop-up for accepting or
 * declining a challenge. The first active window focus opens a list ServerConnection. loadHandler
 * copies its table into rankData and maxWins and calls initialize(), which assigns sprite ids,
 * loads bitmaps, builds one sprite per row and starts the render, scroll and challenge-polling
 * threads. Worker threads reach the UI through Handler subclasses that hold the activity by
 * WeakReference. FameTouchListener scrolls rows, switches tabs via populateRows and drives the
 * pop-up. switchActivity, exit and onPause stop the threads with bounded waits before recycling
 * bitmaps.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * State lives in package-private fields shared by the UI thread, the handlers and
 * FameTouchListener. The three gate flags inputEnabled, dragEnabled and moveEnabled work inverted:
 * while one is true, the touch listener ignores ACTION_DOWN, ACTION_MOVE or ACTION_UP
 * respectively. Clearing them, directly or through setInputEnabled(false), lets touches through
 * again.
 */
public class HomeHallofFame extends Activity {
	
	// General variables
	public volatile boolean dataLoaded = false;
	/**
	 * Set at the end of initialize() and cleared by recycleBitmaps(), it stops a second run of
	 * initialize(). Together with dataLoaded (set once onWindowFocusChanged has sent the first
	 * list request) and active, it must be true before FameTouchListener reacts to a touch.
	 */
	public volatile boolean initialized = false;
	public boolean resumed = false;
	/**
	 * During a gesture this is true from the accepted ACTION_DOWN until the end of ACTION_UP, so a
	 * second press that arrives before the lift is ignored.
	 */
	boolean inputEnabled = true;
	boolean moveEnabled = true;
	boolean dragEnabled = true;
	/**
	 * Cleared when a press lands on the pop-up or on a row, or after a pop-up tap has been
	 * handled. While false, ACTION_UP skips the row, tab, info-button and close-button handling.
	 */
	boolean tapAllowed = true;
	/**
	 * Set by switchActivity after it recycles bitmaps. onWindowFocusChanged reloads them when
	 * focus returns and then clears the flag.
	 */
	boolean returningFromActivity = false;
	/**
	 * Raw screen coordinates of the previous touch sample. ACTION_MOVE takes its scroll delta from
	 * lastY, and ACTION_UP compares the lift point with lastX/lastY to tell a tap from a drag.
	 */
	float lastX = 0f;
	float lastY = 0f;
	float downX = 0f;
	float downY = 0f;
	/**
	 * Low 32 bits of System.currentTimeMillis() at ACTION_DOWN. pendingEffects gets the same
	 * truncation at ACTION_UP, and int subtraction wraps the same way, so pendingEffects -
	 * downTime still gives the press length in ms. A value under 150 counts as a tap.
	 */
	int downTime;
	int pendingEffects;
	/**
	 * Sprite ids 218-222, handed out by assignZPositions. Slots 0, 1 and 2 are the pop-up panel,
	 * its adjustable count label and its countdown label.
	 */
	int[] popupIds = new int[5];
	DragonInfo selectedDragon;
	/**
	 * One DragonInfo per filled row. dragons[d] belongs to sprite effectIds[d+1], because
	 * effectIds[0] is the header row and has no DragonInfo.
	 */
	DragonInfo[] dragons = new DragonInfo[20];
	ColorMatrixColorFilter colorFilter;
	
	int limit;
	/**
	 * Passed to loadHallOfFame. onWindowFocusChanged sets it to 20 and also uses it as the entry
	 * count of the placeholder rankData.
	 */
	int retryDelay = 5;
	int listOffsetInit = 0;
		
	int scrollIndex = 0;
	int scrollOffset = 0;
	
	/**
	 * True from onResume until onPause, switchActivity or exit. The touch listener and
	 * onWindowFocusChanged do nothing while it is false. The pvp retry delay is 2 while it is true
	 * and 5 while it is false.
	 */
	volatile boolean active = false;
	boolean dragSelected;
	boolean stopped = false;
	/**
	 * Static, so it outlives a recreated instance. onConfigurationChanged writes it, and onCreate
	 * reruns AppInitializer after a restore only while it is true.
	 */
	static boolean landscape = true;
		
	// General objects and threads
	FullCustomView customView = null;
	/**
	 * Created in initialize() with buttonHandler. On trigger 1 that handler hides the error panel
	 * and buttonViews[0].
	 */
	ActivityScheduler renderThread;
	/**
	 * Fetches the ranking table and reports through loadHandler. It is created on the first active
	 * window focus, and stays null before that.
	 */
	ServerConnection listConnection;
	/**
	 * Polls for challenges (addGameLog) and sends pop-up answers (addPvpResponse), reporting
	 * through pvpHandler. Its clientVersion field holds the count chosen in the pop-up.
	 */
	ServerConnection pvpConnection;
	SoundPlayer soundEffects;
	/**
	 * Reports view positions through viewPosHandler. Built in initialize(); recycleBitmaps() sets
	 * it back to null.
	 */
	RaceEngine scroller;
	
	// Image objects
	Bitmap backgroundBitmap;
	
	// Indices and limits
	int[] guiIds = new int[20];
	/**
	 * Row sprite ids 6-205. effectIds[0] is the header, and effectIds[d] for d of 1 or more shows
	 * ranking entry d-1 of the current column.
	 */
	int[] effectIds = new int[200];
	int[] panelIds = new int[10];
	/**
	 * Five sets of eight sprite ids for a silver frame. The pieces follow the order of their
	 * resource names: upper-left corner, top, upper-right corner, right, lower-right corner,
	 * bottom, lower-left corner, left.
	 */
	int[][] frameIds = new int[5][8];
	int closeButtonId;
	int backgroundId;
	int backgroundImageId;
		
	// Miscellaneous
	int maxWins = 1;
	int activeEffects;
	int listOffset = 0;
	int listLimit = 0;
	int pendingDrops = 0;
	String selectedMode = "Choose";
	/**
	 * Nine columns of ranking strings, indexed by sort mode 0-8 (see populateRows). A non-empty
	 * entry is colon separated: skin definition JSON, race number, name, power and wins, with a
	 * colon after wins. An empty string marks an unused rank slot.
	 */
	String[][] rankData;
	/**
	 * initialize() fills each of the five slots with the same decoded strip, so race numbers 1 to
	 * 5 draw identical animation frames.
	 */
	Bitmap[] raceBitmaps = new Bitmap[5];
	Bitmap[] skinBitmaps = new Bitmap[4];
	/**
	 * Keyed by a DragonInfo key without its first character. The accept path in ACTION_UP stores
	 * {maxLifespan, timeLeft, 0, 0} here, replacing any earlier entry for that key.
	 */
	HashMap<String, int[]> dragonRecords = new HashMap<String, int[]>();
	
	// Handlers
	private final LoadHandler loadHandler;
	/**
	 * Created in the constructor on the main thread, so their messages are handled on the main
	 * Looper and may touch views and sprites directly.
	 */
	private final ViewPosHandler viewPosHandler;
	private final ButtonHandler buttonHandler;
	private final PvpHandler pvpHandler;
	private final TimerHandler timerHandler;
	
	// Scrollable region
	boolean[] rowVisible;
	boolean[] rowHighlighted;
	int[] rowStartX;
	int[] rowStartY;
	int[] rowWidths;
	int[] rowHeights;
	int[] sortKeys;
	int dragonCount, rowSpacing;
	/**
	 * ViewPosHandler repositions scrollViews[0] and [1] and skips null slots.
	 */
	View[] scrollViews;
	View[] buttonViews;
	
	// Constructor
	public HomeHallofFame() {
		// Row bookkeeping arrays are sized for 20 entries. Each handler holds the activity through
		// a WeakReference, so a queued message does not keep a finished activity alive and returns
		// early once it has been collected.
		rowVisible = new boolean[20];
		rowHighlighted = new boolean[20];
		rowStartX = new int[20];
		rowStartY = new int[20];
		rowWidths = new int[20];
		rowHeights = new int[20];
		sortKeys = new int[20];
		rowSpacing = 0;
		scrollViews = new View[20];
		buttonViews = new View[10];
		
		loadHandler = new LoadHandler(this);
    	viewPosHandler = new ViewPosHandler(this);
    	buttonHandler = new ButtonHandler(this);
    	pvpHandler = new PvpHandler(this);
    	timerHandler = new TimerHandler(this);
	}
	
	/**
	 * Handles list-request results. A trigger without "_halloffame" is ignored. Success copies the
	 * table and calls initialize(). Failures either retry, give up and restart the app, show an
	 * error, or are dropped, as the branches below trace.
	 */
	private static class LoadHandler extends Handler {
	
		private final WeakReference<HomeHallofFame> hallRef;
		
		LoadHandler(HomeHallofFame activity) {
			hallRef = new WeakReference<HomeHallofFame>(activity);
		}
		
		@Override public void handleMessage(Message msg) {
			
			HomeHallofFame activity = hallRef.get();
			if (activity == null) return;
			Bundle b = msg.getData();
			String message = b.getString("trigger");
			
			// Inside this branch, a trigger containing "FAIL" takes the failure cases. A FAIL
			// trigger that matches none of them returns without touching the flags or the pending
			// state.
			if(message.contains("_halloffame")) {
				
				if(message.contains("FAIL")) {
					
					// String.valueOf turns a null authResult into "null", so this comparison
					// cannot throw. Below five retries the request is rebuilt with resetRequest
					// and loadHallOfFame and then delayed by 0.2 + 0.45 × requestRetries: 0.2,
					// 0.65 and 1.1 for retries 0, 1 and 2. Each retry in this file follows the
					// same three steps: reset, add, delay.
					if(String.valueOf(activity.listConnection.authResult).equals("AUTHENTICATION_FAILED") 
							&& activity.listConnection.requestRetries < 5) {
									
						activity.listConnection.resetRequest("Request");
						activity.listConnection.loadHallOfFame(activity.retryDelay);
						activity.listConnection.delayRequests(0.2f + (0.45f * activity.listConnection.requestRetries), true);
						return;
						
					} else if(String.valueOf(activity.listConnection.authResult).equals("AUTHENTICATION_FAILED") 
								&& activity.listConnection.requestRetries >= 5) {
						
						// After five failed authentications the gate flags are cleared and the
						// request is marked not pending. If StartScreen.ready is false, the
						// activity pauses itself and restarts the app through AppRestarter.
						activity.inputEnabled = false;
		            	activity.moveEnabled = false;
		            	activity.dragEnabled = false;
		            	activity.listConnection.setPending(false);
							
			            if(!StartScreen.ready) {
			            	activity.onPause();
			            	AppRestarter.restartApp(activity);
			            }
			            return;
			            
					} else if(message.contains("FAIL_client")) {
						
						// An authentication failure is caught by one of the two branches above,
						// whatever its retry count, so it does not reach this one. A client
						// failure retries after 0.5 when the trigger contains
						// "FAIL_client_broken", otherwise after 1.5.
						activity.listConnection.resetRequest("Request");
						activity.listConnection.loadHallOfFame(activity.retryDelay);
						if(message.contains("FAIL_client_broken")) { activity.listConnection.delayRequests(0.5f, true); }
						else { activity.listConnection.delayRequests(1.5f, true); }
						return;
							
					} else if(message.contains("FAIL_server")) {

						// A server failure shows the layout's error TextView and then falls
						// through to the flag reset below. No retry is queued from here.
						TextView error = (TextView)activity.findViewById(R.id.halloffame_error);
						activity.findViewById(R.id.halloffame_error).setVisibility(View.VISIBLE);
						error.setText("Server failed to load data, try again later.");
						
					} else { return; }
					
				} else {
					
					// Success: rankData takes the server table and maxWins the parsed
					// hallOfFameResult. A non-integer result makes Integer.parseInt throw before
					// initialize() runs, so no rows are built.
					ServerConnection list = activity.listConnection;
					activity.rankData = list.hallOfFame;
					activity.maxWins = Integer.parseInt(list.hallOfFameResult);
					activity.initialize();
					
				}
				
				// Reached after success or a server failure. Clearing the three gate flags lets
				// the touch listener accept touches, and setPending(false) releases the
				// connection's pending state.
				activity.inputEnabled = false;
	        	activity.moveEnabled = false;
	        	activity.dragEnabled = false;
	        	activity.listConnection.setPending(false);
				
			} else { return; }
			
		}
		
	}
	
	/**
	 * Positions arrive as ints in tenths of a pixel, so 12345 becomes x = 1234.5. The two views
	 * wrap around. When one has moved more than its own width past the left edge, it is placed 5
	 * px overlapping the right end of the other. The scroller is told the new x so its next update
	 * continues from there.
	 */
	private static class ViewPosHandler extends Handler {
		
		private final WeakReference<HomeHallofFame> hallRef;
		
		ViewPosHandler(HomeHallofFame activity) {
			hallRef = new WeakReference<HomeHallofFame>(activity);
		}
		
		@Override public void handleMessage(Message msg1) {
			
			HomeHallofFame activity = hallRef.get();
			if (activity == null) return;
	    	Bundle b = msg1.getData();
	    	int[] CurrentViewPosX = b.getIntArray("CurrentViewPosX");
	    	int[] CurrentViewPosY = b.getIntArray("CurrentViewPosY");
	    	
	    	// Indices 0 and 1 are set first and then checked for wrapping. View 1 wraps behind
	    	// view 0's reported x, and view 0 wraps behind view 1's.
	    	for(int i=0; i<2; i++) {
	    		
	    		// Null slots are skipped, so no view moves until the slot has been filled.
	    		if(activity.scrollViews[i] == null) {
	    			continue;
	    		}
	    		activity.scrollViews[i].setX((float)CurrentViewPosX[i]/10f);
	    		activity.scrollViews[i].setY((float)CurrentViewPosY[i]/10f);
	    		
	    		if(i == 1) {
		    		// Example for view 1: reported x -8020 (that is, -802.0) with a width of 800
		    		// is off screen. With view 0 at 1000 (100.0) and 800 wide, view 1 moves to 100
		    		// + 800 - 5 = 895.
		    		if((float)CurrentViewPosX[1]/10f < activity.scrollViews[1].getWidth()*-1) {
		    			
		    			float offsetX = -5f + ((float)CurrentViewPosX[0]/10f + (float)activity.scrollViews[0].getWidth());
		    			activity.scrollViews[1].setX(offsetX);
		    			activity.scroller.setPosition(1, offsetX, 0f);
		    			
		    		} 
	    		} else if(i == 0) {
	    			
	    			if((float)CurrentViewPosX[0]/10f < activity.scrollViews[0].getWidth()*-1) {
		    			
		    			float offsetX = -5f + ((float)CurrentViewPosX[1]/10f + (float)activity.scrollViews[1].getWidth());
		    			activity.scrollViews[0].setX(offsetX);
		    			activity.scroller.setPosition(0, offsetX, 0f);
		    			
		    		} 
	    		}
	    	}
	    	
		}
		
	}
	
	/**
	 * Trigger value 1 is the one value handled. It hides the error panel and frame set 4 through
	 * hideError() and makes buttonViews[0] invisible if that slot is filled.
	 */
	private static class ButtonHandler extends Handler {
		
		private final WeakReference<HomeHallofFame> hallRef;
		
		ButtonHandler(HomeHallofFame activity) {
			hallRef = new WeakReference<HomeHallofFame>(activity);
		}
		
		@Override public void handleMessage(Message msg2) {
			
			HomeHallofFame activity = hallRef.get();
			if (activity == null) return;
	    	Bundle b = msg2.getData();
	    	int ID = b.getInt("trigger");
	    	if(ID == 1) {
	    		
	    		activity.hideError();
	    		if(activity.buttonViews[0] != null) { activity.buttonViews[0].setVisibility(View.INVISIBLE); }
	    		
	    	}
	    	
		}
		
	}
	
	/**
	 * Receives messages from customView, which gets this handler in initialize(). It redraws the
	 * pop-up countdown from customView.delayTimer and, once the timer has gone negative, slides
	 * the pop-up away and restarts challenge polling.
	 */
	private static class TimerHandler extends Handler {
		
		private final WeakReference<HomeHallofFame> hallRef;

    	TimerHandler(HomeHallofFame activity) {
    		hallRef = new WeakReference<HomeHallofFame>(activity);
    	}

    	@Override public void handleMessage(Message msg1) {
    		
    		HomeHallofFame activity = hallRef.get();
    		if (activity == null) return;
	    	Bundle b = msg1.getData();
	    	b.getString("trigger");
	    	
	    	// Integer division truncates toward zero, so any value from -999 to 999 ms shows 0.
	    	// The countdown has run out once delayTimer is below 0.
	    	int time = activity.customView.delayTimer / 1000;
	    	boolean expired = activity.customView.delayTimer < 0;
	    	// Clamping stores 0 instead of the negative value, so the label and later messages
	    	// start from 0. The expired flag was captured before the clamp.
	    	if(activity.customView.delayTimer < 0) {
	    		activity.customView.delayTimer = 0;
	    	}
	    	// The color is chosen by whole seconds left: above 10, 6 to 10, and 5 or less each use
	    	// a different color value. For example, delayTimer 7400 gives time 7, the middle case.
	    	if(time > 10) { activity.customView.sprites[activity.popupIds[2]].setText(0, String.valueOf(time), -1, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f); }
			else if(time > 5) { activity.customView.sprites[activity.popupIds[2]].setText(0, String.valueOf(time), -1989857, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f); } 
			else { activity.customView.sprites[activity.popupIds[2]].setText(0, String.valueOf(time), -2023649, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f); }
			// On expiry the three pop-up sprites slide to y = -(10 dp + pop-up height), the
			// off-screen spot where initialize() parks them. The height of popupIds[0] is used for
			// all three, so they move as one.
			if(expired) {
				
				activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[0]], 0, 2, 40);
				activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[0]], 
						(float)((-DensityUtil.toPx(10)-activity.customView.sprites[activity.popupIds[0]].getScaledHeight(1, 1))), 40);
				
				activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[1]], 0, 2, 40);
				activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[1]], 
						(float)((-DensityUtil.toPx(10)-activity.customView.sprites[activity.popupIds[0]].getScaledHeight(1, 1))), 40);
				
				activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[2]], 0, 2, 40);
				activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[2]], 
						(float)((-DensityUtil.toPx(10)-activity.customView.sprites[activity.popupIds[0]].getScaledHeight(1, 1))), 40);
				
				// Polling is queued again after 2 unless a pvp request is already pending, so an
				// in-flight request is not doubled.
				if(!activity.pvpConnection.pendingRequest) {
					activity.pvpConnection.resetRequest("Request");
		        	activity.pvpConnection.addGameLog();
		        	activity.pvpConnection.delayRequests(2f, true);
				}
				
			}
	    	
	    }
		
	}
	
	/**
	 * Handles two kinds of pvp result: "_pvpmonitor" polls that may announce a challenge, and
	 * "_pvpresponse" replies to an accept or decline sent from the pop-up. Other triggers are
	 * ignored. Retry delays are 2 + 3 × (active ? 0 : 1), which gives 2 while the screen is in
	 * front and 5 while it is not.
	 */
	private static class PvpHandler extends Handler {
		
		private final WeakReference<HomeHallofFame> hallRef;

    	PvpHandler(HomeHallofFame activity) {
    		hallRef = new WeakReference<HomeHallofFame>(activity);
    	}

    	@Override public void handleMessage(Message msg1) {
    		
    		HomeHallofFame activity = hallRef.get();
    		if (activity == null) return;
	    	Bundle b = msg1.getData();
	    	String message = b.getString("trigger");
	    	Log.v("Trigger:", message);
	    	
	    	if(message.contains("_pvpmonitor")) {
	    		
	    		if(!message.contains("FAIL")) {
	    			
	    			// String.valueOf turns a null result into "null". That string passes the
	    			// timeout and ERROR checks but has no "_CHALLENGED", so a null result clears
	    			// the pending flag and nothing else.
	    			String response = String.valueOf(activity.pvpConnection.pvpMonitorResult);
	    			boolean match1 = !String.valueOf(response).contains("timeout");
	    			boolean match2 = !String.valueOf(response).equals("ERROR");
	    			boolean match3 = String.valueOf(response).contains("_CHALLENGED");
	    			
	    			// Server returned a fail code
	    			if(!match1 || !match2) {
	    				activity.pvpConnection.resetRequest("Request");
	    				activity.pvpConnection.addGameLog();
	    				activity.pvpConnection.delayRequests((!activity.active ? 1f : 0f) * 3f + 2f, true);
	    			}
	    			
	    			// Server returned valid info
	    			if(match1 && match2 && match3) {
	    				
	    				Log.v("someone challenged you!", "true");
	    				activity.soundEffects.play(activity.soundEffects.soundChallenge, 0.7f);
	    				// Challenge details come from named fields of the response. timeLeft must
	    				// be an integer string, or Integer.valueOf throws. It becomes
	    				// customView.delayTimer, which TimerHandler divides by 1000 for display,
	    				// and it is shown unchanged in the timer label until the first timer
	    				// message arrives.
	    				String challenger = FieldParser.getFieldValue(response, "_USERNAME", 0);
	    				String type = FieldParser.getFieldValue(response, "_DIFFICULTY", 0);
	    				String playerType = FieldParser.getFieldValue(response, "_TYPE", 0);
	    				String timeLeft = FieldParser.getFieldValue(response, "_TIMER", 0);
	    				activity.customView.delayTimer = Integer.valueOf(timeLeft);
						activity.customView.sprites[activity.popupIds[0]].setText(2, "", -2023649, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
						
						if(String.valueOf(playerType).equals("arena")) {
							
							activity.customView.sprites[activity.popupIds[0]].setText(0, "Challenger from the Arena!", -1, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
							activity.customView.sprites[activity.popupIds[0]].setText(1, "Difficulty: " 
								+ type, -1, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
							
						} else if(String.valueOf(playerType).equals("friendly")) {
							
							activity.customView.sprites[activity.popupIds[0]].setText(0, challenger 
								+ " challenges you to a duel!", -1, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
							
						}
						
						activity.customView.sprites[activity.popupIds[2]].setText(0, timeLeft, -1, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f);
						
						// Sliding the three sprites to y = 0 brings the pop-up on screen. These
						// calls differ from the hide calls in the third startFollow argument (1
						// here, 2 when hiding) and in the target y.
						activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[0]], 0, 1, 40);
						activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[0]], 0f, 40);
						
						activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[1]], 0, 1, 40);
						activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[1]], 0f, 40);
						
						activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[2]], 0, 1, 40);
						activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[2]], 0f, 40);
						
	    			}
	    			
	    			// Reached for every monitor result without FAIL, including a shown challenge.
	    			// In this handler, a shown challenge does not queue the next poll. Polling
	    			// restarts when a pop-up reply comes back, or in TimerHandler when the
	    			// countdown runs out.
	    			activity.pvpConnection.setPending(false);
	    			
		    	} else {
		    		
		    		// Failed polls retry after 2 or 5. The exception is a sixth authentication
		    		// failure, which just clears the pending flag, so this handler stops polling.
		    		if(String.valueOf(activity.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") 
	    					&& activity.pvpConnection.requestRetries < 5) {
	    									
	    				activity.pvpConnection.resetRequest("Request");
	    				activity.pvpConnection.addGameLog();
	    				activity.pvpConnection.delayRequests(2f + ((activity.active ? 0f : 1f) * 3f), true);
	    				
	    			} else if(String.valueOf(activity.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") 
	    						&& activity.pvpConnection.requestRetries >= 5) {
	    				
	    				activity.pvpConnection.setPending(false);
	    				
	    			} else if(message.contains("FAIL_client")) {
	    				
	    				activity.pvpConnection.resetRequest("Request");
	    				activity.pvpConnection.addGameLog();
	    				activity.pvpConnection.delayRequests(2f + ((activity.active ? 0f : 1f) * 3f), true);
	    				
	    			} else if(message.contains("FAIL_server")) {
	    				
	    				activity.pvpConnection.resetRequest("Request");
	    				activity.pvpConnection.addGameLog();
	    				activity.pvpConnection.delayRequests(2f + ((activity.active ? 0f : 1f) * 3f), true);
	    				
	    			}
		    		
		    	}
	    		
	    	} else if(message.contains("_pvpresponse")) {
	    		
	    		// A reply to the pop-up answer. The pop-up slides off screen first, whatever the
	    		// answer was.
	    		if(!message.contains("FAIL")) {
	    			
	    			String response = String.valueOf(activity.pvpConnection.pvpResponse);
	    			
		    		Log.v("server got response", "true");
		    		Log.v("server got response", response);
		    		
		    		activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[0]], 0, 2, 40);
					activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[0]], 
							(float)((-DensityUtil.toPx(10)-activity.customView.sprites[activity.popupIds[0]].getScaledHeight(1, 1))), 40);
					
					activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[1]], 0, 2, 40);
					activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[1]], 
							(float)((-DensityUtil.toPx(10)-activity.customView.sprites[activity.popupIds[0]].getScaledHeight(1, 1))), 40);
					
					activity.customView.spriteSorter.startFollow(activity.customView.sprites[activity.popupIds[2]], 0, 2, 40);
					activity.customView.spriteSorter.startWithPace(activity.customView.sprites[activity.popupIds[2]], 
							(float)((-DensityUtil.toPx(10)-activity.customView.sprites[activity.popupIds[0]].getScaledHeight(1, 1))), 40);
					
		    		// "creatingbattle" means the battle is not ready yet. A "waitingforbattle"
		    		// request is sent after 1.5, and the early return skips the polling restart
		    		// below.
		    		if(String.valueOf(response).equals("creatingbattle")) {
		    			
		    			activity.pvpConnection.resetRequest("Request");
		    			activity.pvpConnection.addPvpResponse("waitingforbattle");
		    			activity.pvpConnection.delayRequests(1.5f, true);
		    			return;
		    			
		    		} else if(String.valueOf(response).equals("created")) {
		    			
		    			Log.v("server got response", "battle created");
		    			activity.pvpConnection.delayRequests(3f, true);
		    			activity.switchActivity(Battle.class, 1, "LOADBATTLE");
		    			
		    		} else if(String.valueOf(response).equals("declined")) {
		    			
		    			// "declined" and "timeout" change nothing except the text that is logged.
		    			response = "decline";
		    			Log.v("server got response", response);
		    			
		    		} else if(String.valueOf(response).equals("timeout")) {
		    			
		    			response = "timeout!";
		    			Log.v("server got response", response);
		    			
		    		}
		    		
		    		// For each answer except "creatingbattle", polling resumes after 3 and the
		    		// gate flags are cleared. This reopens the touch handling that the accept tap
		    		// blocked with setInputEnabled(true).
		    		activity.pvpConnection.resetRequest("Request");
		    		activity.pvpConnection.addGameLog();
		    		activity.pvpConnection.delayRequests(3f, true);
		    		activity.setInputEnabled(false);
		    		
	    		} else {
	    			
	    			// A failed reply is resent with pvpConnection.declineAction as the response.
	    			// After five authentication failures the gate flags are cleared and the
	    			// request is given up.
	    			if(String.valueOf(activity.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") 
	    					&& activity.pvpConnection.requestRetries < 5) {
	    									
	    				activity.pvpConnection.resetRequest("Request");
	    				activity.pvpConnection.addPvpResponse(activity.pvpConnection.declineAction);
	    				activity.pvpConnection.delayRequests(2f + ((activity.active ? 0f : 1f) * 3f), true);
	    				
	    			} else if(String.valueOf(activity.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") 
	    						&& activity.pvpConnection.requestRetries >= 5) {
	    				
	    				activity.setInputEnabled(false);
	    				activity.pvpConnection.setPending(false);
	    				
	    			} else if(message.contains("FAIL_client")) {
	    				
	    				activity.pvpConnection.resetRequest("Request");
	    				activity.pvpConnection.addPvpResponse(activity.pvpConnection.declineAction);
	    				activity.pvpConnection.delayRequests(2f + ((activity.active ? 0f : 1f) * 3f), true);
	    				
	    			} else if(message.contains("FAIL_server")) {
	    				
	    				activity.pvpConnection.resetRequest("Request");
	    				activity.pvpConnection.addPvpResponse(activity.pvpConnection.declineAction);
	    				activity.pvpConnection.delayRequests(2f + ((activity.active ? 0f : 1f) * 3f), true);
	    				
	    			}
	    			
	    		}
	    		
	    	} else { return; }
	    	
	    }
		
	}
	
	/**
	 * Builds the whole screen once rankData and maxWins have been set; calls after the first do
	 * nothing until recycleBitmaps() clears initialized. Sprite ids must be assigned first because
	 * the later steps index customView.sprites with them, and customView must already exist, so
	 * this runs after onCreate.
	 */
	public void initialize() {
		
		if(!initialized) {
			
			// Set ZPositions
			assignZPositions();
			
			// Initialize GUI and Effects
			customView.setBaseFPS(30);
			// customView gets timerHandler, the handler that turns customView.delayTimer into the
			// pop-up countdown.
			customView.setHandler(timerHandler);
			getSharedPreferences("StoredInfo", 0);
			renderThread = new ActivityScheduler(this, buttonHandler);
	        renderThread.start();
	        
	        // Initialize sound effects
			if(soundEffects == null) {
				soundEffects = new SoundPlayer(this, 10);
				soundEffects.start();
		    	soundEffects.load();
			}
			
	    	// Initialize networking threads
	    	pvpConnection = new ServerConnection(this, pvpHandler);
			pvpConnection.start();
			
	    	// Initialize other threads
			scroller = new RaceEngine(this, viewPosHandler);
	        // sortKeys and rowSpacing are replaced by the scroller's view types and view count,
	        // discarding the 20-entry array made in the constructor.
	        scroller.initialize();
	        scroller.start();
	        sortKeys = scroller.getViewTypes();
	        rowSpacing = scroller.getViewCount();
	        
	        // Set up temporary bitmap locator
	    	ImageLoader loader = new ImageLoader();
	    	BitmapScaler scaler = new BitmapScaler();
	        // Decoder settings for the loader calls below. RGB_565 stores 2 bytes per pixel
	        // without alpha instead of ARGB_8888's 4. inScaled false turns off density scaling, so
	        // decodeResourceToSize and scaleBitmapDp alone set the final size.
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = false;
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        options.inDither = false;
	        options.inScaled = false;
	        options.inMutable = false;
	        
	        int rid = getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName);
			// The challenge graphic is decoded close to 230 × 130 dp and then scaled to exactly
			// that size. It becomes frame 1 of the pop-up panel.
			Bitmap tempSmall = loader.decodeResourceToSize(rid, DensityUtil.toPx(230), DensityUtil.toPx(130), options);
			tempSmall = scaler.scaleBitmapDp(tempSmall, 230, 130, true);
			
			customView.createTextSprite(popupIds[0], "popup_background_black", 2, 20);
			customView.sprites[popupIds[0]].setBitmap(1, tempSmall);
			// Frame 0 is cut to the panel width and 78% of its height, then offset down by the
			// other 22%. For a 130 px tall panel, round(28.6) = 29, so frame 0 is 101 px high and
			// drawn from y + 29.
			customView.sprites[popupIds[0]].setFrameSize(0, Math.round(customView.sprites[popupIds[0]].getScaledWidth(1, 1)), 
				customView.sprites[popupIds[0]].getScaledHeight(1, 1)-Math.round(customView.sprites[popupIds[0]].getScaledHeight(1, 1)*0.22f));
			// The panel is centred horizontally and parked at y = -(10 dp + height), fully above
			// the screen. The show and hide animations move between this y and 0.
			customView.setSpriteSize(popupIds[0], StartScreen.screenWidth/2-customView.sprites[popupIds[0]].getScaledWidth(1, 1)/2, 
					-DensityUtil.toPx(10)-customView.sprites[popupIds[0]].getScaledHeight(1, 1));
			customView.sprites[popupIds[0]].setOffset(0, 0, Math.round(customView.sprites[popupIds[0]].getScaledHeight(1, 1)*0.22f));
			customView.sprites[popupIds[0]].setDrawAll(true);
			customView.sprites[popupIds[0]].setAlphaAt(0, 0);
			customView.sprites[popupIds[0]].setAllCentered(true);
			customView.sprites[popupIds[0]].setDrawEnabled(true);
			
			customView.createTextSprite(popupIds[1], "popup_background_black", 1, 1);
			customView.setSpritePosition(popupIds[1], DensityUtil.toPx(50), DensityUtil.toPx(10));
			// The count label is centred at 17.16% of the panel width and moved down by 12.92% of
			// the panel height. It shows "1" until the touch listener writes
			// pvpConnection.clientVersion into it.
			customView.setSpriteSize(popupIds[1], customView.sprites[popupIds[0]].getX()+Math.round(customView.sprites[popupIds[0]].getScaledWidth(1, 1)*0.1716f)-customView.sprites[popupIds[1]].getWidth2()/2, 
					customView.sprites[popupIds[0]].getY());
			customView.sprites[popupIds[1]].setOffsetY(0, Math.round(customView.sprites[popupIds[0]].getScaledHeight(1, 1)*0.1292f));
			customView.sprites[popupIds[1]].addTextLine("1", -1, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
			customView.sprites[popupIds[1]].setCentered(0, true);
			customView.sprites[popupIds[1]].setDrawAll(true);
			customView.sprites[popupIds[1]].setAlphaAt(0, 0);
			customView.sprites[popupIds[1]].setDrawEnabled(true);
			
			customView.createTextSprite(popupIds[2], "popup_background_black", 1, 1);
			customView.setSpritePosition(popupIds[2], DensityUtil.toPx(50), DensityUtil.toPx(10));
			// The countdown label has its left edge at 80.94% of the panel width, uses the same
			// vertical offset, and starts as "10".
			customView.setSpriteSize(popupIds[2], customView.sprites[popupIds[0]].getX()+Math.round(customView.sprites[popupIds[0]].getScaledWidth(1, 1)*0.8094f), 
					customView.sprites[popupIds[0]].getY());
			customView.sprites[popupIds[2]].setOffsetY(0, Math.round(customView.sprites[popupIds[0]].getScaledHeight(1, 1)*0.1292f));
			customView.sprites[popupIds[2]].addTextLine("10", -1, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f);
			customView.sprites[popupIds[2]].setDrawAll(true);
			customView.sprites[popupIds[2]].setAlphaAt(0, 0);
			customView.sprites[popupIds[2]].setDrawEnabled(true);
			
			// Load background
	        customView.createTextSprite(backgroundId, "halloffame_backgroundcolor", 1, 1);
	        customView.setSpritePosition(backgroundId, StartScreen.screenWidth, StartScreen.screenHeight);
	  		customView.setSpriteSize(backgroundId, 0, 0);
	  		customView.sprites[backgroundId].setDrawEnabled(true);
	  		
	  		rid = getResources().getIdentifier("halloffame_background", "drawable", StartScreen.packageName);
			// The background image is scaled by screen height over 720, giving 1.5 on a 1080 px
			// tall screen, and centred horizontally with offset = (screenWidth - scaled width) /
			// 2. For example, (1920 - 1800) / 2 = 60.
			float backgroundScale = StartScreen.screenHeight/(float)720;
			customView.createSprite(backgroundImageId, "halloffame_background", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
			int offset = (StartScreen.screenWidth-customView.sprites[backgroundImageId].getWidth2())/2;
			customView.setSpriteSize(backgroundImageId, offset, 0);
			customView.sprites[backgroundImageId].setDrawEnabled(true);
	  		
			// Load GUI elements
			rid = getResources().getIdentifier("halloffame_button_pvp", "drawable", StartScreen.packageName);
			// Tab buttons sit at fractions of the background's width from its left edge: the first
			// row at y = 0, the second at 20.1% of its height. An active frame 0 marks a selected
			// tab, and the touch listener reads it back with isActive(0) to choose a sort mode.
			customView.createSprite(guiIds[0], "halloffame_button_pvp", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
			customView.sprites[guiIds[0]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.143f), 0);
			customView.sprites[guiIds[0]].setDrawEnabled(true);
			customView.sprites[guiIds[0]].setActive(0, false);
			
			rid = getResources().getIdentifier("halloffame_button_power", "drawable", StartScreen.packageName);
			customView.createSprite(guiIds[1], "halloffame_button_power", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
			customView.sprites[guiIds[1]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.389f), 0);
			customView.sprites[guiIds[1]].setDrawEnabled(true);
			
			rid = getResources().getIdentifier("halloffame_button_score", "drawable", StartScreen.packageName);
			customView.createSprite(guiIds[2], "halloffame_button_score", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
			customView.sprites[guiIds[2]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.6336f), 0);
			customView.sprites[guiIds[2]].setDrawEnabled(true);
			customView.sprites[guiIds[2]].setActive(0, false);
			
			rid = getResources().getIdentifier("halloffame_button_personal", "drawable", StartScreen.packageName);
			customView.createSprite(guiIds[3], "halloffame_button_personal", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
			customView.sprites[guiIds[3]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.159f), 
					Math.round(customView.sprites[backgroundImageId].getHeight2()*0.201f));
			customView.sprites[guiIds[3]].setDrawEnabled(true);
			customView.sprites[guiIds[3]].setActive(0, false);
			
			rid = getResources().getIdentifier("halloffame_button_world", "drawable", StartScreen.packageName);
			customView.createSprite(guiIds[4], "halloffame_button_world", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
			customView.sprites[guiIds[4]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.396f), 
					Math.round(customView.sprites[backgroundImageId].getHeight2()*0.201f));
			customView.sprites[guiIds[4]].setDrawEnabled(true);
			
			rid = getResources().getIdentifier("halloffame_button_clan", "drawable", StartScreen.packageName);
			customView.createSprite(guiIds[5], "halloffame_button_clan", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
			customView.sprites[guiIds[5]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.633f), 
					Math.round(customView.sprites[backgroundImageId].getHeight2()*0.201f));
			customView.sprites[guiIds[5]].setDrawEnabled(true);
			customView.sprites[guiIds[5]].setActive(0, false);
	        
			// Load close button
			customView.createTextSprite(closeButtonId, "button_close", 1, 0);
			// The close button sits 5 dp from the top and right edges, with one dp taken as
			// screenDensityDpi / 160 px. At 480 dpi that is 3 px per dp, so a 15 px margin.
			customView.setSpriteOffset(closeButtonId, 60, 54);
			customView.sprites[closeButtonId].setPosition(StartScreen.screenWidth-customView.sprites[closeButtonId].getWidth2()-Math.round((StartScreen.screenDensityDpi/160f)*5f), 
					Math.round((StartScreen.screenDensityDpi/160f)*5f));
			customView.sprites[closeButtonId].setDrawEnabled(true);
			
			Bitmap tempSmall3 = loader.decodeResourceToSize(getResources().getIdentifier("button_info_default", 
				"drawable", StartScreen.packageName), DensityUtil.toPx(54), DensityUtil.toPx(54), options);
			tempSmall3 = scaler.scaleBitmapDp(tempSmall3, 54, 54, true);
			// The info button has two 54 dp frames. Frame 1 is the pressed image and starts
			// inactive. The button sits 3 dp to the left of the close button.
			customView.setSpriteBitmap(guiIds[6], tempSmall3, 2, 0);
	        customView.sprites[guiIds[6]].resetFrameSize(0);
	        Bitmap tempSmall2 = loader.decodeResourceToSize(getResources().getIdentifier("button_info_pressed", 
	        		"drawable", StartScreen.packageName), DensityUtil.toPx(54), DensityUtil.toPx(54), options);
	        tempSmall2 = scaler.scaleBitmapDp(tempSmall2, 54, 54, true);
	        customView.sprites[guiIds[6]].setBitmap(1, tempSmall2);
	        customView.sprites[guiIds[6]].resetFrameSize(1);
	        customView.sprites[guiIds[6]].setActive(1, false);
	        customView.sprites[guiIds[6]].setPosition(StartScreen.screenWidth-customView.sprites[closeButtonId].getWidth2()
	        		-customView.sprites[guiIds[6]].getWidth2()-Math.round((StartScreen.screenDensityDpi/160f)*3f), 
	        		Math.round((StartScreen.screenDensityDpi/160f)*5f));
			customView.sprites[guiIds[6]].setDrawEnabled(true);
			customView.sprites[guiIds[6]].setDrawAll(true);
			
			// Load animated battle strip
			rid = getResources().getIdentifier("dragonrace1_battle", "drawable", StartScreen.packageName);
			// The race strip is 1344 × 40 dp and is later cut into 56 × 40 dp frames: 1344 / 56 =
			// 24, the frame count set with setFrameRange(1, 24). The loop stores this one bitmap
			// in every raceBitmaps slot.
			Bitmap tempSmall4 = loader.decodeResourceToSize(rid, DensityUtil.toPx(1344), DensityUtil.toPx(40), options);
			tempSmall4 = scaler.scaleBitmapDp(tempSmall4, 1344, 40, true);
			for(int r=0; r<raceBitmaps.length; r++) { raceBitmaps[r] = tempSmall4; }
			
			for(int p=0; p<skinBitmaps.length; p++) {
				
				// Skin strips come from skinpattern1_battle through skinpattern4_battle in the
				// same 1344 × 40 dp layout. skinBitmaps[p] holds pattern p + 1.
				rid = getResources().getIdentifier("skinpattern" + String.valueOf(p+1) + "_battle", "drawable", StartScreen.packageName);
				tempSmall4 = loader.decodeResourceToSize(rid, DensityUtil.toPx(1344), DensityUtil.toPx(40), options);
				skinBitmaps[p] = scaler.scaleBitmapDp(tempSmall4, 1344, 40, true);
				
			}
			
			// Load list item backgrounds
			Bitmap[] scrollBitmaps = new Bitmap[2];
			// Two row backgrounds alternate by the parity of the row index: even d uses background
			// 0, odd d uses background 1.
			scrollBitmaps[0] = loader.decodeResourceToSize(getResources().getIdentifier("halloffame_listitem_background_0", 
					"drawable", StartScreen.packageName), DensityUtil.toPx(425), DensityUtil.toPx(47), options);
			scrollBitmaps[0] = scaler.scaleBitmapDp(scrollBitmaps[0], 425, 47, true);
			scrollBitmaps[1] = loader.decodeResourceToSize(getResources().getIdentifier("halloffame_listitem_background_1", 
					"drawable", StartScreen.packageName), DensityUtil.toPx(425), DensityUtil.toPx(47), options);
			scrollBitmaps[1] = scaler.scaleBitmapDp(scrollBitmaps[1], 425, 47, true);
			
			// Build the list rows
			Gson json = new Gson();
			// Row 0 is the header, and row d, for d from 1 to rankData[0].length, shows
			// rankData[4][d-1]. dragonCount counts the non-empty entries; an empty entry gets no
			// row sprite setup.
			dragonCount = 0;
			for(int d=0; d<=rankData[0].length; d++) {
				
				if(d == 0) { 
					
					customView.setSpriteBitmap(effectIds[d], scrollBitmaps[d%2], 5, 5);
					customView.sprites[effectIds[d]].setPositionDp(100, 20);
					customView.sprites[effectIds[d]].setFrameRange(0, 1);
					customView.sprites[effectIds[d]].setActive(0, false);
					customView.sprites[effectIds[d]].setDrawAll(true);
					customView.setSpriteFrame(effectIds[d], 10);
		        	customView.spriteSorter.setMode(effectIds[d], 1);
					customView.sprites[effectIds[d]].setDrawEnabled(true);
					customView.setSpriteTextStyle(effectIds[d], "Rank:", -1, 42, StartScreen.fontPrimitive, 2.5f, 0f, 0f);
					customView.setSpriteTextStyle(effectIds[d], "Name:", -1, 42, StartScreen.fontPrimitive, 0f, 0f, 0.34f);
					customView.setSpriteTextStyle(effectIds[d], "Power:", -1, 42, StartScreen.fontPrimitive, 0f, 0f, 0.62f);
					customView.setSpriteTextStyle(effectIds[d], "Top:", -1, 42, StartScreen.fontPrimitive, 0f, 0f, 0.85f);
					
				} else if(!String.valueOf(rankData[4][d-1]).equals("")) {
					
					customView.setSpriteBitmap(effectIds[d], scrollBitmaps[d%2], 5, 5);
					customView.sprites[effectIds[d]].setPositionDp(100, 20);
					customView.sprites[effectIds[d]].setFrameRange(0, 1);
					
					// Splitting on colons: "[[2,1,2,3,4],[1,5,6,7,8]]:1:Ember:1234:56:" gives the
					// defs JSON, race "1", name "Ember", power "1234" and wins "56". A JSON int
					// array holds no colon, so the first colon ends it. Wins needs a colon after
					// it, or indexOf returns -1 and substring throws.
					String soldier1 = rankData[4][d-1].substring(0, rankData[4][d-1].indexOf(":"));
					String temp3 = rankData[4][d-1].substring(rankData[4][d-1].indexOf(":")+1);
					String race = temp3.substring(0, temp3.indexOf(":"));
					temp3 = temp3.substring(temp3.indexOf(":")+1);
					String soldierName = temp3.substring(0, temp3.indexOf(":"));
					temp3 = temp3.substring(temp3.indexOf(":")+1);
					String power = temp3.substring(0, temp3.indexOf(":"));
					temp3 = temp3.substring(temp3.indexOf(":")+1);
					String wins = temp3.substring(0, temp3.indexOf(":"));
					
					// defs[0] describes the skin layer and defs[1] the race layer. Entries 1 to 4
					// of each array feed createCombinedFilter, so each inner array needs at least
					// five numbers.
					int[][] defs = json.fromJson(soldier1, int[][].class);
					
					// Integer.parseInt(race) - 1 indexes the five-slot raceBitmaps, so race must
					// be 1 to 5.
					customView.sprites[effectIds[d]].setBitmap(1, raceBitmaps[Integer.parseInt(race)-1]);
					customView.sprites[effectIds[d]].setActive(1, true);
					// Layers 1 (race) and 2 (skin) both animate their 24-frame strips in 56 × 40
					// dp frames at the same offset, so the skin pattern stays lined up over the
					// race strip.
					customView.sprites[effectIds[d]].setFrameRange(1, 24);
					customView.sprites[effectIds[d]].setFrameSizeDp(1, 56, 40);
					customView.sprites[effectIds[d]].setScaledOffset(1, 65, 3);
					customView.sprites[effectIds[d]].setFrameDelayRatio(1, customView.fps, 10);
					
					// defs[0][0] is a 1-based skin pattern number. Values below 1 are clamped to
					// index 0, so 0 and 1 both pick the first pattern, and values above 4 overrun
					// skinBitmaps.
					int skinNumber = Math.max(defs[0][0]-1, 0);
					customView.sprites[effectIds[d]].setBitmap(2, skinBitmaps[skinNumber]);
					customView.sprites[effectIds[d]].setActive(2, true);
					customView.sprites[effectIds[d]].setFrameDelayRatio(2, customView.fps, 10);
					customView.sprites[effectIds[d]].setFrameRange(2, 24);
					customView.sprites[effectIds[d]].setFrameSizeDp(2, 56, 40);
					customView.sprites[effectIds[d]].setScaledOffset(2, 65, 3);
					
					customView.sprites[effectIds[d]].setDrawAll(true);
					customView.setSpriteFrame(effectIds[d], 15);
		        	customView.spriteSorter.setMode(effectIds[d], 1);
					customView.sprites[effectIds[d]].setDrawEnabled(true);
					customView.sprites[effectIds[d]].resetFrames(1, 2);
					
					colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(defs[1][1], defs[1][2], defs[1][3], defs[1][4]);
					customView.sprites[effectIds[d]].setColorFilterAt(1, colorFilter);
					colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(defs[0][1], defs[0][2], defs[0][3], defs[0][4]);
					customView.sprites[effectIds[d]].setColorFilterAt(2, colorFilter);
					
					// Name text shrinks with length: up to 9 characters uses 32, 10-12 uses 28,
					// 13-15 uses 24, and over 15 uses 20. An 11-character name is drawn at 28.
					int textSize = 32;
					if(soldierName.length() > 12 && soldierName.length() <= 15) {
						textSize = 24;
					} else if(soldierName.length() > 15) {
						textSize = 20;
					} else if(soldierName.length() > 9 && soldierName.length() <= 12) {
						textSize = 28;
					}
					
					customView.setSpriteTextStyle(effectIds[d], wins, -1, 32, StartScreen.fontSemibold, 2.5f, 0f, 0.05f);
					customView.setSpriteTextStyle(effectIds[d], soldierName, -1, textSize, StartScreen.fontPrimitive, 0f, 0f, 0.34f);
					customView.setSpriteTextStyle(effectIds[d], power, -1, 32, StartScreen.fontSemibold, 0f, 0f, 0.7f);
					
					// The Top column shows wins as a percentage of maxWins with one decimal. For
					// wins 37 and maxWins 120: 37 / 120 × 1000 = 308.33, rounded to 308, divided
					// by 10 gives 30.8, shown as "30.8%".
					String topGamePool = String.valueOf(Float.valueOf(
							Math.round((Float.valueOf(wins)/maxWins)*1000)/(float)10)) + "%";
					
					customView.setSpriteTextStyle(effectIds[d], topGamePool, -1, 32, StartScreen.fontSemibold, 0f, 0f, 0.87f);
					
					dragonCount++;
					
				}
				
			}
			
			// Set up popup frames
			customView.createTextSprite(panelIds[0], "popup_background_black", 1, 10);
			customView.setSpriteSize(panelIds[0], 0, 0);
			customView.setSpriteOffset(panelIds[0], 150, 200);
			customView.setSpriteAlpha(panelIds[0], 165);
			customView.sprites[panelIds[0]].setDrawEnabled(false);
			
			customView.createTextSprite(panelIds[3], "popup_background_black", 1, 10);
			customView.setSpriteSize(panelIds[3], 0, 0);
			customView.setSpriteOffset(panelIds[3], 150, 200);
			customView.setSpriteAlpha(panelIds[3], 165);
			customView.sprites[panelIds[3]].setDrawEnabled(false);
			// Each frame set is eight 20 × 20 dp pieces created hidden. hideFrames(f) hides set f
			// again after it has been shown.
			for(int f=0; f<5; f++) {
	    		
	    		customView.createTextSprite(frameIds[f][0], "silverframe_corner_left_upper", 1, 1);
	            customView.sprites[frameIds[f][0]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][0]].setDrawEnabled(false);
	            customView.createTextSprite(frameIds[f][1], "silverframe_horizontal", 1, 1);
	            customView.sprites[frameIds[f][1]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][1]].setDrawEnabled(false);
	            customView.createTextSprite(frameIds[f][2], "silverframe_corner_right_upper", 1, 1);
	            customView.sprites[frameIds[f][2]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][2]].setDrawEnabled(false);
	            customView.createTextSprite(frameIds[f][3], "silverframe_vertical_right", 1, 1);
	            customView.sprites[frameIds[f][3]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][3]].setDrawEnabled(false);
	            customView.createTextSprite(frameIds[f][4], "silverframe_corner_right_lower", 1, 1);
	            customView.sprites[frameIds[f][4]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][4]].setDrawEnabled(false);
	            customView.createTextSprite(frameIds[f][5], "silverframe_horizontal_lower", 1, 1);
	            customView.sprites[frameIds[f][5]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][5]].setDrawEnabled(false);
	            customView.createTextSprite(frameIds[f][6], "silverframe_corner_left_lower", 1, 1);
	            customView.sprites[frameIds[f][6]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][6]].setDrawEnabled(false);
	            customView.createTextSprite(frameIds[f][7], "silverframe_vertical", 1, 1);
	            customView.sprites[frameIds[f][7]].setAllSizeDp(20, 20);
	            customView.sprites[frameIds[f][7]].setDrawEnabled(false);
	            
	    	}
			
			// Load error frame
			colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200f);
			// panelIds[8] is the error panel that hideError() hides. It starts hidden with the
			// "Error!" heading drawn on it.
			customView.createTextSprite(panelIds[8], "popup_background_black", 1, 5);
			customView.setSpriteSize(panelIds[8], 0, 0);
			customView.setSpriteOffset(panelIds[8], 120, 80);
			customView.setSpriteAlpha(panelIds[8], 165);
			customView.sprites[panelIds[8]].setDrawEnabled(false);
			customView.setSpriteTextStyle(panelIds[8], "Error!", -4968444, 30, StartScreen.fontSemibold, 0f, 1.4f, 0f);
			
			// Finish loading effects
			activeEffects = dragonCount;
			Log.v("Number of Active Effects:", String.valueOf(activeEffects));
				
			for(int e=0; e<=dragonCount; e++) {
				
				customView.sprites[effectIds[e]].setPosition(Math.round(StartScreen.screenWidth/2f)-customView.sprites[effectIds[e]].getWidth2()/2, 
						Math.round(StartScreen.screenDensityDpi/160)*100);
				
			}
			
			// dragons[d] is tied to row sprite effectIds[d+1], skipping the header. setSlot and
			// setLevel both receive that sprite id, and setLocked receives the row index d.
			for(int d=0; d<dragonCount; d++) {
				
				dragons[d] = new DragonInfo(this, "000");
				dragons[d].setSlot(effectIds[d+1]);
				dragons[d].setLevel(effectIds[d+1]);
				dragons[d].setLocked(d);
				if(d >= effectIds.length-1) { break; }
				
			}
			
			// Clearing the gate flags lets the touch listener take the first press once
			// initialized is set.
			setInputEnabled(false);
			
			// Set positions
			for(int a=0; a<=dragonCount; a++) {
				
				// Rows stack downward from 110 dp: row a's y is 110 dp plus the heights of rows 0
				// to a-1. With 110 dp = 330 px and rows 141 px tall, rows 0, 1 and 2 land at 330,
				// 471 and 612.
				int y = DensityUtil.toPx(110);
				for(int b=0; b<a; b++) {
					
					y += customView.sprites[effectIds[b]].getHeight2();
					
				}
				
				customView.sprites[effectIds[a]].setPosition(customView.sprites[effectIds[a]].getX(), y);
				
			}
			
			// The sorter and sprites are reset after layout, so animations start from the
			// positions just set.
			customView.spriteSorter.resetAll();
	        customView.resetAllSprites();
	        customView.resume();
	        
	        // Resume objects and threads
	        if(renderThread != null) { renderThread.restart(); }
			if(scroller != null) { scroller.resume(); }
			if(pvpConnection != null) { pvpConnection.resume(); }
			// Challenge monitoring starts immediately with execute. flagRequest() is called after the
			// listeners are running.
			pvpConnection.resetRequest("Request");
			pvpConnection.addGameLog();
			pvpConnection.queueRequest();
			
			// Resume listeners
			scroller.start();
			scroller.start();
			renderThread.arm();
	        customView.enableDrawing();
	        pvpConnection.flagRequest();
	        
	        // Finishing up
	        initialized = true;
			
		}
    	
    }
	
	/**
	 * Leaves for another activity, passing message as the "mode" extra and code as the request
	 * code. It hides the pop-up, fades the music over 1.5, stops the worker threads in two rounds
	 * and recycles this screen's bitmaps. onWindowFocusChanged reloads them when focus returns.
	 */
	protected void switchActivity(Class<?> activity, int code, String message) {
    	
    	customView.spriteSorter.startFollow(customView.sprites[popupIds[0]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[popupIds[0]], (float)((-DensityUtil.toPx(10)-customView.sprites[popupIds[0]].getScaledHeight(1, 1))), 40);
		
		customView.spriteSorter.startFollow(customView.sprites[popupIds[1]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[popupIds[1]], (float)((-DensityUtil.toPx(10)-customView.sprites[popupIds[0]].getScaledHeight(1, 1))), 40);
		
		customView.spriteSorter.startFollow(customView.sprites[popupIds[2]], 0, 2, 40);
		customView.spriteSorter.startWithPace(customView.sprites[popupIds[2]], (float)((-DensityUtil.toPx(10)-customView.sprites[popupIds[0]].getScaledHeight(1, 1))), 40);
		
    	// A countdown still above 0 is zeroed, and polling is pushed back by 2, but only while no
    	// pvp request is pending.
    	if(customView.delayTimer > 0 && !pvpConnection.pendingRequest) {
	    	customView.delayTimer = 0;
			pvpConnection.delayRequests(2f, true);
    	}
    	
    	float pace = 1.5f;
    	StartScreen.soundManager.fadeVolume("music", pace, 0f, false);
    	active = false;
    	inputEnabled = false;
    	
    	if(renderThread != null) { renderThread.pause(); }
    	if(scroller != null) { scroller.pause(); }
    	if(listConnection != null) { listConnection.halt(); }
    	if(pvpConnection != null) { pvpConnection.halt(); }
    	if(customView != null) { customView.stopRunning(); }
    	
    	// The waits share one 1000 ms budget in 10 ms sleeps. A connection that takes 800 ms to
    	// stop leaves 200 ms for the rest, and loops started after the budget runs out return at
    	// once. This round waits for the threads halted above.
    	int count = 1000;
    	if(pvpConnection != null) { while((pvpConnection.running || pvpConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(listConnection != null) { while((listConnection.running || listConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(customView != null) { while(customView.threadAlive && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(renderThread != null) { while(renderThread.running && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(scroller != null) { while(scroller.busy && count > 0) { SystemClock.sleep(10); count -= 10; } }
		
    	// Second round: the threads are suspended or their loops stopped, then a fresh 1000 ms
    	// budget is spent waiting for the two connections.
    	if(renderThread != null) { renderThread.pause(); }
    	if(scroller != null) { scroller.pause(); }
    	if(listConnection != null) { listConnection.suspend(); }
    	if(pvpConnection != null) { pvpConnection.suspend(); }
    	if(customView != null) { customView.stopRenderLoop(); }
    	
    	count = 1000;
    	if(pvpConnection != null) { while((pvpConnection.running || pvpConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(listConnection != null) { while((listConnection.running || listConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	
    	super.onPause();
		
    	// Bitmaps are recycled after the threads have had time to stop, because drawing a recycled
    	// Bitmap throws.
    	for(int d=0; d<raceBitmaps.length; d++) {
    		
    		if(raceBitmaps[d] != null) {
    			
    			raceBitmaps[d].recycle();
    			raceBitmaps[d] = null;
    			
    		}
    		
    	}
    	for(int s=0; s<skinBitmaps.length; s++) {
    		
    		if(skinBitmaps[s] != null) {
    			
    			skinBitmaps[s].recycle();
    			skinBitmaps[s] = null;
    			
    		}
    		
    	}
    	
    	if(backgroundBitmap != null) {
			
			backgroundBitmap.recycle();
			backgroundBitmap = null;
			
		}
		
		customView.recycleBitmaps();
		
		// returningFromActivity tells onWindowFocusChanged to reload the recycled bitmaps.
		// Resetting the retry counters gives requests made after the return a fresh retry count.
		returningFromActivity = true;
		Intent i = new Intent(this, activity);
		i.putExtra("mode", message);
		if(listConnection != null) { listConnection.requestRetries = 0; }
		if(pvpConnection != null) { pvpConnection.requestRetries = 0; }
		startActivityForResult(i, code);
		
    }
	
	/**
	 * Sets the three gate flags together. The touch listener handles DOWN, MOVE and UP while the
	 * matching flag is false, so setInputEnabled(true) blocks touch handling and
	 * setInputEnabled(false) allows it.
	 */
	public void setInputEnabled(boolean state) {
		if(state) {
			inputEnabled = true;
			dragEnabled = true;
			moveEnabled = true;
		} else {
			inputEnabled = false;
			dragEnabled = false;
			moveEnabled = false;
		}
	}
	
	/**
	 * Closes the screen: fades the music over 5, halts the connections and the scroller's
	 * animations, waits within a shared 1000 ms budget, removes queued handler messages whose what
	 * is 1, stops the threads, recycles the bitmaps and calls finish().
	 */
	protected void exit() {
		
		float pace = 5f;
    	StartScreen.soundManager.fadeVolume("music", pace, 0f, false);
    	active = false;
    	
    	if(pvpConnection != null) { pvpConnection.halt(); }
    	if(listConnection != null) { listConnection.halt(); }
    	if(scroller != null) {
    		scroller.stopAnimations();
    		scroller.pause();
    	}
    	if(customView != null) {
    		customView.resume();
    		customView.stopRunning();
    	}
    	if(renderThread != null) { renderThread.pause(); }
    	
    	// Same shared-budget wait as in switchActivity: up to 100 sleeps of 10 ms spread over the
    	// five checks.
    	int count = 1000;
    	if(pvpConnection != null) { 
    		while((pvpConnection.running || pvpConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; }
    	}
    	if(listConnection != null) { 
    		while((listConnection.running || listConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; }
    	}
    	if(customView != null) {
    		while(customView.threadAlive && count > 0) { SystemClock.sleep(10); count -= 10; }
    	}
    	if(renderThread != null) { 
    		while(renderThread.running && count > 0) { SystemClock.sleep(10); count -= 10; }
    	}
    	if(scroller != null) {
    		while(scroller.busy && count > 0) { SystemClock.sleep(10); count -= 10; }
    	}
    	
    	// removeMessages(1) removes just the queued messages whose what field is 1 from each
    	// handler.
    	pvpHandler.removeMessages(1);
    	timerHandler.removeMessages(1);
    	loadHandler.removeMessages(1);
    	buttonHandler.removeMessages(1);
    	viewPosHandler.removeMessages(1);
		
    	if(listConnection != null) { listConnection.stopAndPause(); }
    	if(scroller != null) { scroller.release(); }
    	if(renderThread != null) { renderThread.reset(); }
    	if(customView != null) { customView.pauseLoop(); }
    	if(pvpConnection != null) { pvpConnection.stopAndPause(); }
    	
    	// Recycle bitmaps
    	customView.recycleBitmaps();
    	// recycleBitmaps() sets customView to null, so customView.recycleBitmaps() has to run
    	// before it.
    	recycleBitmaps();
		finish();
		
	}
	
	/**
	 * Recycles the strips and background bitmap held by the activity, then drops the references to
	 * scroller and customView. exit() calls it just before finish().
	 */
	private void recycleBitmaps() {
		
		for(int d=0; d<raceBitmaps.length; d++) {
    		
    		if(raceBitmaps[d] != null) {
    			
    			raceBitmaps[d].recycle();
    			raceBitmaps[d] = null;
    			
    		}
    		
    	}
    	for(int s=0; s<skinBitmaps.length; s++) {
    		
    		if(skinBitmaps[s] != null) {
    			
    			skinBitmaps[s].recycle();
    			skinBitmaps[s] = null;
    			
    		}
    		
    	}
    	
    	if(backgroundBitmap != null) {
			
			backgroundBitmap.recycle();
			backgroundBitmap = null;
			
		}
		
		// Clearing dataLoaded and initialized returns the activity to its pre-load state, so
		// initialize() would run again and onWindowFocusChanged would request the list again.
		dataLoaded = false;
		initialized = false;
		scroller = null;
		customView = null;
		
	}
	
	/**
	 * Back presses are ignored, so the back key does not finish this activity. The close button
	 * leads to exit().
	 */
	@Override
	public void onBackPressed() { }
	
	/**
	 * Hands out fixed sprite ids, which also set drawing order: background 1, rows 6-205,
	 * background image 206, GUI 207-216, close 217, pop-up 218-222, then panels and frame sets up
	 * to 276. setMaxSprites(300) in onCreate leaves room for the highest id.
	 */
	private void assignZPositions() {
		
		backgroundId = 1;
		// effectIds[i] = i + 6, so row sprite ids run from 6 to 205, one for each of the 200
		// slots.
		for(int n=6; n<206; n++) { effectIds[n-6] = n; }
		backgroundImageId = 206;
		for(int m=207; m<217; m++) { guiIds[m-207] = m; }
		closeButtonId = 217;
		for(int p=218; p<223; p++) { popupIds[p-218] = p; }
		panelIds[0] = 228;
		// Frame set 0 uses 229-236, set 1 uses 238-245, set 2 uses 247-254, set 3 uses 256-263 and
		// set 4 uses 269-276.
		for(int f=229; f<237; f++) { frameIds[0][f-229] = f; }
		panelIds[1] = 237;
		for(int f=238; f<246; f++) { frameIds[1][f-238] = f; }
		panelIds[2] = 246;
		for(int f=247; f<255; f++) { frameIds[2][f-247] = f; }
		panelIds[3] = 255;
		for(int f=256; f<264; f++) { frameIds[3][f-256] = f; }
		for(int e=264; e<269; e++) { panelIds[e-264] = e; }
		for(int f=269; f<277; f++) { frameIds[4][f-269] = f; }
		
		customView.setGuiElementsZpos(guiIds);
		customView.setEffectsZpos(effectIds);
		customView.setBackgroundZpos(backgroundId);
		
	}
	
	/**
	 * Refills the existing row sprites from column sortMode of rankData without rebuilding them.
	 * sortMode = 3 × category + scope: category 0, 1 or 2 comes from the first tab row, scope 0, 1
	 * or 2 from the second. Rows 0 to dragonCount are visited, so a column shows at most as many
	 * entries as the first build found.
	 */
	private void populateRows(int sortMode) {
		
		Gson json = new Gson();
		Log.v("Dragons : ", String.valueOf(dragonCount));
		String temp;
		
		for(int d=0; d<=dragonCount; d++) {
			
			if(d == 0) {
				
				String mode = "";
				customView.sprites[effectIds[d]].setDrawEnabled(true);
				if(sortMode == 0 || sortMode == 1 || sortMode == 2) {
					
					mode = "Wins:";
					
				} else if(sortMode == 3 || sortMode == 4 || sortMode == 5) {
					
					mode = "Power:";
					
				} else if(sortMode == 6 || sortMode == 7 || sortMode == 8) {
					
					mode = "Score:";
					
				}
				
				customView.sprites[effectIds[d]].setText(2, mode, -1, 42, StartScreen.fontPrimitive, 0f, 0f, 0.62f);
				
			} else if(!String.valueOf(rankData[sortMode][d-1]).equals("")) {
				
				customView.sprites[effectIds[d]].setDrawEnabled(true);
				// Entries use the same colon layout as in initialize(). A drawn row is re-enabled
				// here in case an earlier mode hid it.
				String soldier1 = rankData[sortMode][d-1].substring(0, rankData[sortMode][d-1].indexOf(":"));
				String temp3 = rankData[sortMode][d-1].substring(rankData[sortMode][d-1].indexOf(":")+1);
				String race = temp3.substring(0, temp3.indexOf(":"));
				temp3 = temp3.substring(temp3.indexOf(":")+1);
				String soldierName = temp3.substring(0, temp3.indexOf(":"));
				temp3 = temp3.substring(temp3.indexOf(":")+1);
				String power = temp3.substring(0, temp3.indexOf(":"));
				temp3 = temp3.substring(temp3.indexOf(":")+1);
				String wins = temp3.substring(0, temp3.indexOf(":"));
				
				int[][] defs = json.fromJson(soldier1, int[][].class);
				
				// Race and skin strips are put straight into frames[1] and frames[2] of the
				// existing sprite, which keeps the frame ranges, sizes and delays set when the row
				// was built.
				customView.sprites[effectIds[d]].frames[1] = raceBitmaps[Integer.parseInt(race)-1];
				
				int temp1 = Math.max(defs[0][0]-1, 0);
				customView.sprites[effectIds[d]].frames[2] = skinBitmaps[temp1];
				
				colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(defs[1][1], defs[1][2], defs[1][3], defs[1][4]);
				customView.sprites[effectIds[d]].setColorFilterAt(1, colorFilter);
				colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(defs[0][1], defs[0][2], defs[0][3], defs[0][4]);
				customView.sprites[effectIds[d]].setColorFilterAt(2, colorFilter);
				
				int textSize = 32;
				if(soldierName.length() > 12 && soldierName.length() <= 15) {
					textSize = 24;
				} else if(soldierName.length() > 15) {
					textSize = 20;
				} else if(soldierName.length() > 9 && soldierName.length() <= 12) {
					textSize = 28;
				}
				
				customView.sprites[effectIds[d]].setText(0, wins, -1, 32, StartScreen.fontSemibold, 2.5f, 0f, 0.05f);
				customView.sprites[effectIds[d]].setText(1, soldierName, -1, textSize, StartScreen.fontPrimitive, 0f, 0f, 0.34f);
				
				// For modes 0-2 the power field is a fraction shown as a percentage, truncated to
				// one decimal. "0.4567" × 100 gives a string starting "45.67", cut one digit after
				// the point to "45.6%". Other modes show power as received.
				if(sortMode == 0 || sortMode == 1 || sortMode == 2) {
					
					temp = String.valueOf(Float.valueOf(power)*100);
					temp = temp.substring(0, temp.indexOf(".")+2);
					customView.sprites[effectIds[d]].setText(2, temp+"%", -1, 32, StartScreen.fontSemibold, 0f, 0f, 0.7f);
					
				} else {
					
					temp = power;
					customView.sprites[effectIds[d]].setText(2, temp, -1, 32, StartScreen.fontSemibold, 0f, 0f, 0.7f);
					
				}
				
				// Same Top formula as in initialize(): wins / maxWins × 1000, rounded, then
				// divided by 10.
				String topGamePool = String.valueOf(Float.valueOf(
						Math.round((Float.valueOf(wins)/maxWins)*1000)/(float)10)) + "%";
				
				customView.sprites[effectIds[d]].setText(3, topGamePool, -1, 32, StartScreen.fontSemibold, 0f, 0f, 0.87f);
				
			} else if(String.valueOf(rankData[sortMode][d-1]).equals("")) {
				
				customView.sprites[effectIds[d]].setDrawEnabled(false);
				
			}
			
		}
		
	}
	
	/**
	 * element selects one of the five frame sets (0-4), and all eight of its pieces are hidden.
	 */
	private void hideFrames(int element) {
		
		for(int f=0; f<8; f++) {
			
			customView.sprites[frameIds[element][f]].setDrawEnabled(false);
			
		}
	}
	
	/**
	 * Runs on each accepted press and from ButtonHandler's trigger 1.
	 */
	private void hideError() {
		
		customView.sprites[panelIds[8]].setDrawEnabled(false);
		hideFrames(4);
		
	}
	
	/**
	 * Attached in onCreate to the head frame and to the children whose id names start with
	 * "button". It reacts when dataLoaded, active and initialized are all true, and returns true
	 * for every event it receives. Sprite hit tests use getRawX/getRawY in screen coordinates; the
	 * close-button check uses getX/getY relative to the touched view.
	 */
	public class FameTouchListener implements View.OnTouchListener {
		       
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if(dataLoaded && active) { if(initialized) {
				
				// A press is accepted while no gesture is open. Setting inputEnabled here blocks
				// further presses until the end of ACTION_UP clears it.
				if(event.getAction() == MotionEvent.ACTION_DOWN && !inputEnabled) {
	            	
	            	inputEnabled = true;
	            	tapAllowed = true;
	            	
	            	float x1 = event.getRawX();
		            float y1 = event.getRawY();
		            lastX = x1;
		            lastY = y1;
	            	downX = x1;
	            	downY = y1;
	            	downTime = (int)System.currentTimeMillis();
	            	hideError();
	            	
	            	// A press on the pop-up's frame 1 is left to the pop-up buttons handled on
	            	// ACTION_UP, so it neither selects a row nor counts as a plain tap.
	            	if(customView.sprites[popupIds[0]].hitsFrame(1, (int)x1, (int)y1, false)) {
            			
		    			tapAllowed = false;
		    			
		    		}
	            	
	            	if(tapAllowed) {
	            	
	            		boolean isDragEffect = false;
		            	
		            	// Searches the drawn rows for the press point. The first hit selects its
		            	// DragonInfo and arms dragging. Rows are effectIds[e+1], so the header
		            	// cannot be selected.
		            	for(int e=0; e<dragonCount; e++) {
		            		
		            		if(customView.sprites[effectIds[e+1]].isDrawing()) {
	        					
	        					if(customView.sprites[effectIds[e+1]].containsPoint(Math.round(x1), Math.round(y1))) {
	        						
	        					tapAllowed = false;
		            			selectedDragon = dragons[e];
	        					
	        					isDragEffect = true;
	        					break;
	        					
	        					} 
	        				} else { continue; }
	        				
	        			}
		            	
		            	if(isDragEffect) {
		            		dragSelected = true;
		            	}
		            	
	            	} else { tapAllowed = false; }
	            	
	            	return true;
	            	
				}
				
				// Dragging moves the header and the rows whose DragonInfo reports isShown() by the
				// vertical distance since the last sample. Both the sprite and the spriteSorter
				// positions are updated so the two stay in step. For example, lastY 500 and rawY
				// 520 give a shift of 20.
				if(event.getAction() == MotionEvent.ACTION_MOVE && !dragEnabled) {
					
					if(dragSelected) {
						
						int shift = Math.round(event.getRawY()-lastY);
						
						// topRow is the first shown DragonInfo index and bottomRow is one past the
						// last, both left at 0 when none is shown. The two clamp tests below use
						// them to index effectIds.
						int topRow = 0;
						
						for(int d=0; d<dragonCount; d++) {
							
							if(dragons[d].isShown()) {
								
								topRow = d;
								break;
								
							}
							
						}
						
						int bottomRow = 0;
						int freeSpaceTop = DensityUtil.toPx(110);
						
						for(int d=dragonCount-1; d>=0; d--) {
							
							if(dragons[d].isShown()) {
								
								bottomRow = d+1;
								break;
								
							}
							
						}
						
						// If moving down would push the top row below 110 dp, the rows are
						// restacked from 110 dp instead, pinning the list's top edge at the spot
						// where initialize() placed it.
						if(customView.sprites[effectIds[topRow]].getY()+shift > DensityUtil.toPx(110) && shift >= 0) {
							
							for(int d=0; d<=dragonCount; d++) {
								
								if(d == 0) {
									
									customView.sprites[effectIds[d]].setPosition(customView.sprites[effectIds[d]].getX(), freeSpaceTop);
									customView.spriteSorter.setPositionY(effectIds[d], freeSpaceTop);
									
									freeSpaceTop += customView.sprites[effectIds[d]].getHeight2();
									
								} else if(dragons[d-1].isShown()) {
									
									customView.sprites[effectIds[d]].setPosition(customView.sprites[effectIds[d]].getX(), freeSpaceTop);
									customView.spriteSorter.setPositionY(effectIds[d], freeSpaceTop);
									
									freeSpaceTop += customView.sprites[effectIds[d]].getHeight2();
									
								}
								
							}
							
							return true;
							
						} else if(customView.sprites[effectIds[bottomRow]].getY()+customView.sprites[effectIds[bottomRow]].getHeight2()+shift 
								< StartScreen.screenHeight-(1*100) && shift < 0) {
							
							// If moving up would lift the list's bottom above screenHeight - 100,
							// the rows are restacked upward from the lower of that line and the
							// current bottom, walking from the last row back to the header.
							freeSpaceTop = customView.sprites[effectIds[bottomRow]].getY()+customView.sprites[effectIds[bottomRow]].getHeight2()
									< StartScreen.screenHeight-(1*100) ? customView.sprites[effectIds[bottomRow]].getY()
									+customView.sprites[effectIds[bottomRow]].getHeight2() : StartScreen.screenHeight-(1*100);
							
							for(int d=dragonCount; d>=0; d--) {
								
								if(d == 0) {
									
									freeSpaceTop -= customView.sprites[effectIds[d]].getHeight2();
									customView.sprites[effectIds[d]].setPosition(customView.sprites[effectIds[d]].getX(), freeSpaceTop);
									customView.spriteSorter.setPositionY(effectIds[d], freeSpaceTop);
									break;
									
								} else if(dragons[d-1].isShown()) {
									
									freeSpaceTop -= customView.sprites[effectIds[d]].getHeight2();
									customView.sprites[effectIds[d]].setPosition(customView.sprites[effectIds[d]].getX(), freeSpaceTop);
									customView.spriteSorter.setPositionY(effectIds[d], freeSpaceTop);
									
								}
								
							}
							
							return true;
							
						} else {
						
							// Otherwise the header and the shown rows move freely by shift.
							for(int d=0; d<=dragonCount; d++) {
								
								if(d == 0) {
									
									customView.sprites[effectIds[d]].setPosition(customView.sprites[effectIds[d]].getX(), 
											customView.sprites[effectIds[d]].getY()+shift);
									customView.spriteSorter.setPositionY(effectIds[d], customView.spriteSorter.getPositionY(effectIds[d])+shift);
									
								} else if(dragons[d-1].isShown()) {
									
									customView.sprites[effectIds[d]].setPosition(customView.sprites[effectIds[d]].getX(), 
											customView.sprites[effectIds[d]].getY()+shift);
									customView.spriteSorter.setPositionY(effectIds[d], customView.spriteSorter.getPositionY(effectIds[d])+shift);
									
								}
								
							}
							
						}
						
						// lastY and lastX are updated on the free-move path alone, because the two
						// clamp branches return first. A clamped drag therefore keeps measuring
						// from the older sample.
						lastY = event.getRawY();
						lastX = event.getRawX();
						
					}
					
					return true;
					
				}
				
				// On lift, the press counts as a tap when it lasted under 150 ms. Pop-up buttons
				// also need the lift to be within 25 px of the last sample on each axis.
				if(event.getAction() == MotionEvent.ACTION_UP && !moveEnabled) {
	            	
	            	tapAllowed = true;
	            	pendingEffects = (int)System.currentTimeMillis();
	            	float x2 = event.getRawX();
	                float y2 = event.getRawY();
	            	
	            	if(customView.sprites[popupIds[0]].hitsFrame(1, (int)x2, (int)y2, false)) {
	        			
	        			if(pendingEffects-downTime < 150 
	        					&& Math.abs(x2 - lastX) < 25 && Math.abs(y2 - lastY) < 25) {
	        				
	        				// The upper-left pop-up area (left 40%, top 26%) changes the count:
	        				// right of the count label's centre adds one, left of it subtracts
	        				// one, within 0 to maxChain.
	        				if(lastX < customView.sprites[popupIds[0]].getX()+Math.round(customView.sprites[popupIds[0]].getScaledWidth(1, 1)*0.4f) 
		        					&& y2 < customView.sprites[popupIds[0]].getY()+Math.round(customView.sprites[popupIds[0]].getScaledHeight(1, 1)*0.26f)) {
		        				
		        				// The count is changed in a local copy and then written back to
		        				// pvpConnection.clientVersion, so a step that goes out of range
		        				// leaves the stored value as it was.
		        				int clientVersion = pvpConnection.clientVersion;
		        				getSharedPreferences("StoredInfo", 0);
		        				// maxChain = StartScreen.counterM.getInt(1) + 3. With getInt(1) =
		        				// 2 the limit is 5: at 5, a tap on the plus side goes to 6, shows
		        				// the limit message and is undone back to 5.
		        				int maxChain = StartScreen.counterM.getInt(1) + 3;
			        			if(lastX > customView.sprites[popupIds[1]].getX()+customView.sprites[popupIds[1]].getWidth2()/2) {
			        				
			        				clientVersion++;
			        				if(clientVersion > maxChain) {
			        					
			        					soundEffects.play(soundEffects.selectSound, 0.9f);
			        					customView.sprites[popupIds[0]].setText(2, "This is your dragons current limit.", 
			        						-1, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
			        					
			        				}
			        				if(clientVersion <= maxChain && clientVersion >= 0) {
				        				
			        					soundEffects.play(soundEffects.soundNext, 0.4f);
				        				
			        				} else {
			        					clientVersion--;
			        				}
			        				
			        			} else {
			        				
			        				clientVersion--;
			        				if(clientVersion <= maxChain && clientVersion >= 0) {
			        					soundEffects.play(soundEffects.soundPrev, 0.6f);
			        				} else { clientVersion++; }
			        				
			        			}
		        				
		        				pvpConnection.clientVersion = clientVersion;
		        				customView.sprites[popupIds[1]].setText(0, String.valueOf(pvpConnection.clientVersion), -1, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
		        				
		        			}
	        				// The lower-left area (left 40%, below 70% of the height) accepts. The
	        				// labelled block lets the zero-count checks break out before the
	        				// accept is sent.
	        				processAccept:
	        				if(lastX < customView.sprites[popupIds[0]].getX()+Math.round(customView.sprites[popupIds[0]].getScaledWidth(1, 1)*0.4f) 
		        					&& y2 > customView.sprites[popupIds[0]].getY()+Math.round(customView.sprites[popupIds[0]].getScaledHeight(1, 1)*0.7f)) {
		        				
		        				Log.v("Pressed:", "accept");
		        				
		        				SharedPreferences perd = getSharedPreferences("StoredInfo", 0);
		        				int BP = perd.getInt("battlepoints", 0);
		        				// The stored "battlepoints" must be at least the chosen count. A
		        				// count of 0 instead needs an "XXX" entry in the "activeeffects"
		        				// JSON map whose values[1] is at least 1. One is subtracted and
		        				// the map is written back with commit() before accepting.
		        				if(BP >= pvpConnection.clientVersion) {
		        					
		        					if(pvpConnection.clientVersion == 0) {
		        						
		        						HashMap<String, float[]> activeEffects = new HashMap<String, float[]>();
		        						Gson json = new Gson();
		        						
		        						// Effects
		        						Type type = new HomeHallofFameMapType(this).getType();
		        						activeEffects = (HashMap<String, float[]>) json.fromJson(perd.getString("activeeffects", "{}"), type);
		        						if(activeEffects.containsKey("XXX")) {
		        							
		        							float[] values = activeEffects.get("XXX");
		        							if(values[1] >= 1) {
		        								values[1] = values[1]-1f;
				        						activeEffects.remove("XXX");
				        						activeEffects.put("XXX", values);
				        						SharedPreferences.Editor editor = perd.edit();
										    	editor.putString("activeeffects", json.toJson(activeEffects));
										    	editor.commit();
										    	soundEffects.play(soundEffects.confirmSound, 0.9f);
										    	
		        							} else {
		        								
		        								customView.sprites[popupIds[0]].setText(2, "0 BP requires fighting spirit.", 
		    			        						-2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
		        								break processAccept;
		        								
		        							}
		        							
		        						} else {
		        							
		        							customView.sprites[popupIds[0]].setText(2, "0 BP requires fighting spirit.", 
		        									-2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
		        							break processAccept;
		        							
		        						}
		        						
		        					} else {
		        						
		        						soundEffects.play(soundEffects.confirmSound, 0.9f);
		        						
		        					}
		        					// The accept is queued, and setInputEnabled(true) blocks touch
		        					// handling. The end of this ACTION_UP reopens presses, but
		        					// moves and lifts stay blocked until pvpHandler's reply
		        					// handling clears all three flags.
		        					pvpConnection.resetRequest("Request");
		    	        			pvpConnection.addPvpResponse("accept");
		    	        			pvpConnection.queueRequest();
		        					setInputEnabled(true);
		        					
		        				} else {
		        					
		        					customView.sprites[popupIds[0]].setText(2, "Not enough Battle Points.", 
		        							-2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
		        					
		        				}
		        				
		        			} 
		        			// The lower-right area (right of 60% of the width, below 70% of the
		        			// height) declines. It plays a click and queues a "decline" response.
		        			if(lastX > customView.sprites[popupIds[0]].getX()+Math.round(customView.sprites[popupIds[0]].getScaledWidth(1, 1)*0.6f) 
			    					&& y2 > customView.sprites[popupIds[0]].getY()+Math.round(customView.sprites[popupIds[0]].getScaledHeight(1, 1)*0.7f)) {
		        				
		        				soundEffects.play(soundEffects.clickSound, 0.7f);
		        				Log.v("Pressed:", "decline");
		        				pvpConnection.resetRequest("Request");
		        				pvpConnection.addPvpResponse("decline");
		        				pvpConnection.queueRequest();
		        				
		        			}
		        			
		        			// A pop-up tap ends here, so it cannot also trigger a row, tab or
		        			// button below.
		        			tapAllowed = false;
	        				
	        			}
	        			
	        		}
	            	if(tapAllowed) {
	            		
	            		// A quick tap on the lower third of an expanded selected row picks one of
	            		// its two halves: left accepts, right denies. topRow and bottomRow decide
	            		// which way the other rows close the gap.
	            		if(dragSelected && pendingEffects-downTime < 150 && selectedDragon.isExpanded()) {
	            			
	    					if(y2 > customView.sprites[selectedDragon.getSpriteId()].getY()+Math.round(customView.sprites[selectedDragon.getSpriteId()].getHeight2()*0.66f)) {
	        					
	    						int topRow = 0;
	    						for(int d=0; d<dragonCount; d++) {
	    							
	    							if(dragons[d].isShown()) {
	    								
	    								topRow = d;
	    								break;
	    								
	    							}
	    							
	    						}
	    						int bottomRow = 0;
	    						for(int d=dragonCount-1; d>=0; d--) {
	    							
	    							if(dragons[d].isShown()) {
	    								
	    								bottomRow = d+1;
	    								break;
	    								
	    							}
	    							
	    						}
	    						
	        					if(x2 < customView.sprites[selectedDragon.getSpriteId()].getX()+Math.round(customView.sprites[selectedDragon.getSpriteId()].getWidth2()*0.5f)) {
	        						
	        						// Accept
	        						Log.v("Accept", "true");
	        						
	        						for(int d=0; d<dragonCount; d++) {
	        							
	        							if(String.valueOf(dragons[d].getKey()).equals(selectedDragon.getKey())) {
	        								
	        								break;
	        								
	        							} else { dragons[d].isExpanded(); }
	        							
	        						}
	        						
	        						// Accept stores {getMaxLifespan(), (int) getTimeLeft(), 0, 0}
	        						// in dragonRecords under the key without its first character,
	        						// replacing any earlier entry, and then collapses the row.
	        						dragonRecords.remove(selectedDragon.getKey().substring(1));
				        			int[] effectData = new int[4];
				        			effectData[0] = selectedDragon.getMaxLifespan();
				        			effectData[1] = (int)selectedDragon.getTimeLeft();
				        			dragonRecords.put(selectedDragon.getKey().substring(1), effectData);
	        						selectedDragon.setExpanded(false);
	        						
	        						// Shift the visible rows by the height the replaced image lost
	        						int oldHeight = customView.sprites[selectedDragon.getSpriteId()].getHeight2();
	        						// The sprite is relabelled, and the height it loses is the gap
	        						// to close. If the list bottom after shrinking is at or above
	        						// guiIds[3]'s y and the top row starts at or above 0, rows up
	        						// to the selected one move down by the gap; otherwise the rows
	        						// after it move up.
	        						customView.setSpriteLabel(selectedDragon.getSpriteId(), "effect_background");
	        						int yPos = customView.sprites[effectIds[bottomRow]].getY()+customView.sprites[effectIds[bottomRow]].getHeight2()
	        								-(oldHeight-customView.sprites[selectedDragon.getSpriteId()].getHeight2());
	        						if(yPos <= customView.sprites[guiIds[3]].getY() 
	        								&& customView.sprites[effectIds[topRow]].getY() <= 0) {
	        							
	        							for(int e=0; e<=selectedDragon.getIndex(); e++) {
	        								
	        								if(dragons[e].isShown()) {
	        									
	        									customView.spriteSorter.startAtPoint(customView.sprites[effectIds[e]], 
	        										customView.spriteSorter.getPositionX(effectIds[e]), customView.spriteSorter.getPositionY(effectIds[e])
	        										+(oldHeight-customView.sprites[selectedDragon.getSpriteId()].getHeight2()));
	        									
	        								} else { continue; }
	        								
	        							}
	        							
	        						} else {
	        							
	        							for(int e=selectedDragon.getIndex()+1; e<dragonCount; e++) {
	        								
	        								if(dragons[e].isShown()) {
	        									
	        									customView.spriteSorter.startAtPoint(
	        										customView.sprites[effectIds[e]], customView.spriteSorter.getPositionX(effectIds[e]), 
	        										customView.spriteSorter.getPositionY(effectIds[e])
	        										-(oldHeight-customView.sprites[selectedDragon.getSpriteId()].getHeight2())); 
	        									
	        								} else { continue; }
	        								
	        							}
	        							
	        						}
	        						
	        					} else {
	        						
	        						// Deny
	        						Log.v("Deny", "true");
	        						// Deny hides the row sprite and its overlay, stops their
	        						// animations and marks both off screen. The gap is the full
	        						// row height, closed by the same rule as accept.
	        						selectedDragon.setExpanded(false);
	        						customView.spriteSorter.stop(selectedDragon.getSpriteId());
	    	    					customView.spriteSorter.stop(selectedDragon.getOverlaySpriteId());
	    	    					customView.sprites[selectedDragon.getSpriteId()].setDrawEnabled(false);
	    	    					customView.sprites[selectedDragon.getOverlaySpriteId()].setDrawEnabled(false);
	    	    					customView.spriteSorter.setOnScreen(selectedDragon.getSpriteId(), false);
	    	    					customView.spriteSorter.setOnScreen(selectedDragon.getOverlaySpriteId(), false);
	    	    					selectedDragon.setActive(false);
	    	    					
	    	    					int yPos = customView.sprites[effectIds[bottomRow]].getY()+customView.sprites[effectIds[bottomRow]].getHeight2();
	    	    					
	    	    					yPos -= customView.sprites[selectedDragon.getSpriteId()].getHeight2();
	    	    					if(yPos <= customView.sprites[guiIds[3]].getY() 
    	    		    					&& customView.sprites[effectIds[topRow]].getY() <= 0) {
    	    		    					
    	    		    					for(int e=0; e<=selectedDragon.getIndex(); e++) {
    	    		    		    		
    	    		    		    		if(dragons[e].isShown()) {
    	    		    		    		
    	    		    		    		customView.spriteSorter.startAtPoint(customView.sprites[effectIds[e]], customView.spriteSorter.getPositionX(effectIds[e]), 
    	    		    		    		customView.spriteSorter.getPositionY(effectIds[e])
    	    		    		    		+customView.sprites[selectedDragon.getSpriteId()].getHeight2());
    	    		    		    		
    	    		    		    		} else { continue; }
    	    		    		    	
    	    		    		    }	
    	    		    					
    	    		    				} else {
    	    		    					
    	    		    					for(int e=selectedDragon.getIndex()+1; e<dragonCount; e++) {
    	    		    						  
    	    		    						if(dragons[e].isShown()) {
    	    		    						    
    	    		    						customView.spriteSorter.startAtPoint(customView.sprites[effectIds[e]], customView.spriteSorter.getPositionX(effectIds[e]), 
    	    		    							customView.spriteSorter.getPositionY(effectIds[e])
    	    		    							-customView.sprites[selectedDragon.getSpriteId()].getHeight2()); 
    	    		    						    	
    	    		    						} else { continue; }
    	    		    					    	
    	    		    					}
    	    		    					
    	    		    				}
	    	    					
	        					}
	        					
	        				}
	            		
	            		}
	            		// The buttons below need a tap under 150 ms. The info button also needs
	            		// the lift within 10 dp of the last sample on each axis, and opens a web
	            		// page through an ACTION_VIEW intent.
	            		if(pendingEffects-downTime < 150) { 
	            			
	            			if(customView.sprites[guiIds[6]].containsPoint((int)x2, (int)y2)
	    	        				&& Math.abs(x2 - lastX) < (float)DensityUtil.toPx(10)
		    	        			&& Math.abs(y2 - lastY) < (float)DensityUtil.toPx(10)) {
	    	        			
	    	        			soundEffects.play(soundEffects.infoSound, 0.7f);
			    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			    						Uri.parse("http://www.game.example/modes/#halloffame"));
			    				startActivity(browserIntent);
			    				
		        			} else if(customView.sprites[guiIds[0]].containsPoint(Math.round(x2), Math.round(y2))) {
	    	    				
		        				// A category tab clears all six tab states, selects itself and
		        				// resets scope to the world tab (guiIds[4]). So pvp, power and
		        				// score show modes 1, 4 and 7.
		        				soundEffects.play(soundEffects.confirmSound, 1f);
		        				for(int b=0; b<6; b++) {
		    		            	
		    		            	customView.sprites[guiIds[b]].setActive(0, false);
		    		            	
		    		            }
		        				
		        				customView.sprites[guiIds[4]].setActive(0, true);
		        				customView.sprites[guiIds[0]].setActive(0, true);
		        				
		        				populateRows(1);
		        				
			    			} else if(customView.sprites[guiIds[1]].containsPoint(Math.round(x2), Math.round(y2))) {
			    					
		        				soundEffects.play(soundEffects.soundTab, 0.55f);
			    				for(int b=0; b<6; b++) {
		    		            	
		    		            	customView.sprites[guiIds[b]].setActive(0, false);
		    		            	
		    		            }
		    		        	
			    				customView.sprites[guiIds[4]].setActive(0, true);
		        				customView.sprites[guiIds[1]].setActive(0, true);
		        				
		        				populateRows(4);
		        				
		        			} else if(customView.sprites[guiIds[2]].containsPoint(Math.round(x2), Math.round(y2))) {
			    					
			    				soundEffects.play(soundEffects.soundScoreTab, 0.55f);
			    				for(int b=0; b<6; b++) {
		    		            	
		    		            	customView.sprites[guiIds[b]].setActive(0, false);
		    		            	
		    		            }
		    		        	
			    				customView.sprites[guiIds[4]].setActive(0, true);
		        				customView.sprites[guiIds[2]].setActive(0, true);
			    				
		        				populateRows(7);
		        				
		        			} else if(customView.sprites[guiIds[3]].containsPoint(Math.round(x2), Math.round(y2))) {
			    					
			    				soundEffects.play(soundEffects.clickSound, 0.5f);
			    				// A scope tab clears the second row alone and keeps the selected
			    				// category. Personal, world and clan give scope 0, 1 and 2, so
			    				// power with clan is 3 × 1 + 2 = mode 5. With no category tab
			    				// active, nothing is repopulated.
			    				for(int b=3; b<6; b++) {
		    		            	
		    		            	customView.sprites[guiIds[b]].setActive(0, false);
		    		            	
		    		            }
			    				
			    				customView.sprites[guiIds[3]].setActive(0, true);
			    				if(customView.sprites[guiIds[0]].isActive(0)) {
		        					populateRows(0);
		        				} else if(customView.sprites[guiIds[1]].isActive(0)) {
		        					populateRows(3);
		        				} else if(customView.sprites[guiIds[2]].isActive(0)) {
		        					populateRows(6);
		        				}
		        				
		        			} else if(customView.sprites[guiIds[4]].containsPoint(Math.round(x2), Math.round(y2))) {
			    					
			    				soundEffects.play(soundEffects.clickSound, 0.5f);
			    				for(int b=3; b<6; b++) {
		    		            	
		    		            	customView.sprites[guiIds[b]].setActive(0, false);
		    		            	
		    		            }
			    				
			    				customView.sprites[guiIds[4]].setActive(0, true);
			    				if(customView.sprites[guiIds[0]].isActive(0)) {
		        					populateRows(1);
		        				} else if(customView.sprites[guiIds[1]].isActive(0)) {
		        					populateRows(4);
		        				} else if(customView.sprites[guiIds[2]].isActive(0)) {
		        					populateRows(7);
		        				}
		        				
		        			} else if(customView.sprites[guiIds[5]].containsPoint(Math.round(x2), Math.round(y2))) {
			    					
			    				soundEffects.play(soundEffects.clickSound, 0.5f);
			    				for(int b=3; b<6; b++) {
		    		            	
		    		            	customView.sprites[guiIds[b]].setActive(0, false);
		    		            	
		    		            }
			    				
			    				customView.sprites[guiIds[5]].setActive(0, true);
			    				if(customView.sprites[guiIds[0]].isActive(0)) {
		        					populateRows(2);
		        				} else if(customView.sprites[guiIds[1]].isActive(0)) {
		        					populateRows(5);
		        				} else if(customView.sprites[guiIds[2]].isActive(0)) {
		        					populateRows(8);
		        				}
		        				
		        			}
		            		
		            	}
		            	
		            	// The close button is matched by the touched view's id and needs the lift
		            	// inside that view's bounds, in view-local coordinates. It desaturates the
		            	// close sprite, plays a click and calls exit().
		            	if(event.getX() >= 0){
		            		
		            		if(event.getX() <= v.getWidth()){

		            			if(event.getY() >= 0) {
			            		
			            			if(event.getY() <= v.getHeight()) {
						                switch(v.getId()) {
						                case R.id.buttonclose:
						                	
						                	colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255f);
						            	    customView.sprites[closeButtonId].setColorFilterAt(0, colorFilter);
						                	soundEffects.play(soundEffects.clickSound, 0.7f);
						                	exit();
						                	break;
						                		
						                } 
						            } 
				                }
		            			
		            		}
		            		
		            	}
	            		
	            	}
	            	
	            	// The gesture ends: the selection is dropped and inputEnabled is cleared, so
	            	// the next press is accepted.
	            	dragSelected = false;
	            	
	            	inputEnabled = false;
	            	
				}
				
			} } return true; }
		 
	}

    /**
     * Sets up the layout and the sprite view and attaches the touch listeners. Nothing is
     * requested here; the list request waits for the first focused, active window in
     * onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When restored from saved state while landscape is true, AppInitializer runs again before
        // the layout is inflated.
        if(savedInstanceState != null && landscape) {
			AppInitializer.initialize(this, true);
		}
        
        setContentView(R.layout.activity_home_halloffame);
        
        customView = (FullCustomView)findViewById(R.id.HomeHallofFameCustomView);
		// 300 sprite slots cover the highest id, 276, handed out by assignZPositions.
		customView.setMaxSprites(300);
		
		findViewById(R.id.headframe).setOnTouchListener(new FameTouchListener());
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeframeeffects);
		// Children whose resource entry name starts with "button" get their own listener. The
		// length check keeps substring(0, 6) in range, and getResourceEntryName throws for a child
		// without an id, so every child in this layout needs one.
		for(int j=0; j<layout.getChildCount(); j++) {
			
			View subview = layout.getChildAt(j);
				
			String subViewName = getResources().getResourceEntryName(subview.getId());
			if(subViewName.length() > 5 && subViewName.substring(0, 6).equals("button")) {
				
				subview.setOnTouchListener(new FameTouchListener());
			
			}
			
		}
		
		// Recover instance
		if(savedInstanceState != null && landscape) {
			dataLoaded = false;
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
	    // Handle item selection
	    switch (item.getItemId()) {
	        // The settings item is consumed without any action; other items go to the default
	        // handling.
	        case R.id.action_settings:
	            
	        	return true;
				
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Records the orientation in the static landscape flag that onCreate reads. Android delivers
	 * this callback for configuration changes the activity declares it handles itself.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            landscape = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            landscape = true;
        }
        
    }
    
    /**
     * Pauses drawing and list loading while the screen is hidden, with the same two-round shutdown
     * as switchActivity but a 500 ms budget per round. pvpConnection is not halted here, and
     * onResume restarts its polling.
     */
    @Override
	protected void onPause() {
		
    	float pace = 1.5f;
    	if(StartScreen.soundManager != null) {
    		StartScreen.soundManager.fadeVolume("music", pace, 0f, false); 
    	}
    	
    	active = false;
    	inputEnabled = false;
    	
    	if(listConnection != null) { listConnection.halt(); }
    	if(renderThread != null) { renderThread.pause(); }
    	if(scroller != null) { scroller.pause(); }
    	if(customView != null) { customView.stopRunning(); }
    	
    	// A shared 500 ms budget in 10 ms steps: up to 50 sleeps over the four checks.
    	int count = 500;
    	if(listConnection != null) { while((listConnection.running || listConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(customView != null) { while(customView.threadAlive && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(renderThread != null) { while(renderThread.running && count > 0) { SystemClock.sleep(10); count -= 10; } }
    	if(scroller != null) { while(scroller.busy && count > 0) { SystemClock.sleep(10); count -= 10; } }
		
    	// Second round: suspend and stop the render loop, clear the canvas if the view is visible,
    	// then wait up to another 500 ms for the list connection.
    	if(listConnection != null) { listConnection.suspend(); }
    	if(renderThread != null) { renderThread.pause(); }
    	if(scroller != null) { scroller.pause(); }
    	if(customView != null) { customView.stopRenderLoop(); }
    	if(customView != null && customView.getVisibility() == View.VISIBLE) { customView.clearCanvas(); }
    	
    	count = 500;
    	if(listConnection != null) { while((listConnection.running || listConnection.channel.running) && count > 0) { SystemClock.sleep(10); count -= 10; } }
		
		super.onPause();
		
	}
    
    /**
     * Restarts the threads, resumes the view once data has been requested, and restarts challenge
     * polling. The music either starts the "halloffame" clip or, if that clip is still playing,
     * fades back to 0.7 over 4.
     */
    @Override
 	protected void onResume() {
    	
    	super.onResume();
    	Log.v("onResume", "Called!");
    	if(renderThread != null) { renderThread.restart(); }
    	if(dataLoaded && customView != null) { customView.resume(); }
		if(scroller != null) { scroller.resume(); }
		if(listConnection != null) { listConnection.resume(); }
		if(pvpConnection != null) { pvpConnection.resume(); pvpConnection.resetRequest("Request"); pvpConnection.addGameLog(); pvpConnection.flagRequest(); }
		
		MusicPlayer soundPlayer = StartScreen.soundManager;
    	if(soundPlayer != null) {
    		
    		if(!soundPlayer.isPlayingClip("music", "halloffame")) {
    			
    			StartScreen.soundManager.play("music", "halloffame", 4f, 0.7f, false, 0);
    			
    		} else {
    			
	    		float pace = 4f;
		    	StartScreen.soundManager.fadeVolume("music", pace, 0.7f, false);
		    	
    		}
    		
    	}
    	// Clearing the gate flags and setting active lets the touch listener and
    	// onWindowFocusChanged act again.
    	inputEnabled = false;
    	moveEnabled = false;
    	dragEnabled = false;
    	active = true;
    	
    }
	
	/**
	 * Stores nothing of its own. After a recreation dataLoaded starts false, so the table is
	 * requested again on the next active focus.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        
    }
    
    /* Rebuilds the sprites after returning from another activity and starts the first list request */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    	super.onWindowFocusChanged(hasFocus);
    	
    	// Acts only while active is true, which onResume sets. A focus change while paused does
    	// nothing.
    	if(active) {
    		// After switchActivity the bitmaps were recycled, so this block repeats initialize()'s
    		// loading and row building with the same ids and positions. It reuses rankData and
    		// maxWins from the earlier load.
    		if(returningFromActivity) {
    			
    			// Continue with loading bitmaps
    			ImageLoader loader = new ImageLoader();
    			BitmapScaler scaler = new BitmapScaler();
    	        BitmapFactory.Options options = new BitmapFactory.Options();
    	        options.inJustDecodeBounds = false;
    	        options.inPreferredConfig = Bitmap.Config.RGB_565;
    	        options.inDither = false;
    	        options.inScaled = false;
    	        options.inMutable = false;
    	        
    	        int idr2 = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
    			// The pop-up background is decoded with the shared options, without resizing, and
    			// set straight into frame 0 of the three pop-up sprites.
    			Bitmap popupBackground = BitmapFactory.decodeResource(getResources(), idr2, options);
    			customView.sprites[popupIds[0]].frames[0] = popupBackground;
    			customView.sprites[popupIds[1]].frames[0] = popupBackground;
    			customView.sprites[popupIds[2]].frames[0] = popupBackground;
    			
    			int rid = getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName);
    			Bitmap tempSmall = loader.decodeResourceToSize(rid, DensityUtil.toPx(230), DensityUtil.toPx(130), options);
    			tempSmall = scaler.scaleBitmapDp(tempSmall, 230, 130, true);
    			customView.sprites[popupIds[0]].frames[1] = tempSmall;
    			
    			customView.createTextSprite(backgroundId, "halloffame_backgroundcolor", 1, 1);
    	        customView.setSpritePosition(backgroundId, StartScreen.screenWidth, StartScreen.screenHeight);
    	  		customView.setSpriteSize(backgroundId, 0, 0);
    	  		customView.sprites[backgroundId].setDrawEnabled(true);
    	  		
    			// Same scale as initialize(): screen height over 720, with the image centred
    			// horizontally.
    			float backgroundScale = StartScreen.screenHeight/(float)720;
    			customView.createSprite(backgroundImageId, "halloffame_background", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
    			int offset = (StartScreen.screenWidth-customView.sprites[backgroundImageId].getWidth2())/2;
    			customView.setSpriteSize(backgroundImageId, offset, 0);
    			customView.sprites[backgroundImageId].setDrawEnabled(true);
    	  		
    			// Load GUI elements
    			rid = getResources().getIdentifier("halloffame_button_pvp", "drawable", StartScreen.packageName);
    			customView.createSprite(guiIds[0], "halloffame_button_pvp", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
    			customView.sprites[guiIds[0]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.143f), 0);
    			customView.sprites[guiIds[0]].setDrawEnabled(true);
    			customView.sprites[guiIds[0]].setActive(0, false);
    			
    			rid = getResources().getIdentifier("halloffame_button_power", "drawable", StartScreen.packageName);
    			customView.createSprite(guiIds[1], "halloffame_button_power", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
    			customView.sprites[guiIds[1]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.389f), 0);
    			customView.sprites[guiIds[1]].setDrawEnabled(true);
    			
    			rid = getResources().getIdentifier("halloffame_button_score", "drawable", StartScreen.packageName);
    			customView.createSprite(guiIds[2], "halloffame_button_score", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
    			customView.sprites[guiIds[2]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.6336f), 0);
    			customView.sprites[guiIds[2]].setDrawEnabled(true);
    			customView.sprites[guiIds[2]].setActive(0, false);
    			
    			rid = getResources().getIdentifier("halloffame_button_personal", "drawable", StartScreen.packageName);
    			customView.createSprite(guiIds[3], "halloffame_button_personal", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
    			customView.sprites[guiIds[3]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.159f), 
    					Math.round(customView.sprites[backgroundImageId].getHeight2()*0.201f));
    			customView.sprites[guiIds[3]].setDrawEnabled(true);
    			customView.sprites[guiIds[3]].setActive(0, false);
    			
    			rid = getResources().getIdentifier("halloffame_button_world", "drawable", StartScreen.packageName);
    			customView.createSprite(guiIds[4], "halloffame_button_world", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
    			customView.sprites[guiIds[4]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.396f), 
    					Math.round(customView.sprites[backgroundImageId].getHeight2()*0.201f));
    			customView.sprites[guiIds[4]].setDrawEnabled(true);
    			
    			rid = getResources().getIdentifier("halloffame_button_clan", "drawable", StartScreen.packageName);
    			customView.createSprite(guiIds[5], "halloffame_button_clan", false, false, 1, 0, backgroundScale, backgroundScale, "PC", true);
    			customView.sprites[guiIds[5]].setPosition(offset+Math.round(customView.sprites[backgroundImageId].getWidth2()*0.633f), 
    					Math.round(customView.sprites[backgroundImageId].getHeight2()*0.201f));
    			customView.sprites[guiIds[5]].setDrawEnabled(true);
    			customView.sprites[guiIds[5]].setActive(0, false);
    	        
    			// Load close button
    			customView.createTextSprite(closeButtonId, "button_close", 1, 0);
    			customView.setSpriteOffset(closeButtonId, 60, 54);
    			customView.sprites[closeButtonId].setPosition(StartScreen.screenWidth-customView.sprites[closeButtonId].getWidth2()-Math.round((StartScreen.screenDensityDpi/160f)*5f), 
    					Math.round((StartScreen.screenDensityDpi/160f)*5f));
    			customView.sprites[closeButtonId].setDrawEnabled(true);
    			
    			Bitmap tempSmall3 = loader.decodeResourceToSize(getResources().getIdentifier("button_info_default", 
    				"drawable", StartScreen.packageName), DensityUtil.toPx(54), DensityUtil.toPx(54), options);
    			tempSmall3 = scaler.scaleBitmapDp(tempSmall3, 54, 54, true);
    			customView.setSpriteBitmap(guiIds[6], tempSmall3, 2, 0);
    	        customView.sprites[guiIds[6]].resetFrameSize(0);
    	        Bitmap tempSmall2 = loader.decodeResourceToSize(getResources().getIdentifier("button_info_pressed", 
    	        		"drawable", StartScreen.packageName), DensityUtil.toPx(54), DensityUtil.toPx(54), options);
    	        tempSmall2 = scaler.scaleBitmapDp(tempSmall2, 54, 54, true);
    	        customView.sprites[guiIds[6]].setBitmap(1, tempSmall2);
    	        customView.sprites[guiIds[6]].resetFrameSize(1);
    	        customView.sprites[guiIds[6]].setActive(1, false);
    	        customView.sprites[guiIds[6]].setPosition(StartScreen.screenWidth-customView.sprites[closeButtonId].getWidth2()
    	        		-customView.sprites[guiIds[6]].getWidth2()-Math.round((StartScreen.screenDensityDpi/160f)*3f), 
    	        		Math.round((StartScreen.screenDensityDpi/160f)*5f));
    			customView.sprites[guiIds[6]].setDrawEnabled(true);
    			customView.sprites[guiIds[6]].setDrawAll(true);
    			
    			// Load animated battle strip
    			rid = getResources().getIdentifier("dragonrace1_battle", "drawable", StartScreen.packageName);
    			Bitmap tempSmall4 = loader.decodeResourceToSize(rid, DensityUtil.toPx(1344), DensityUtil.toPx(40), options);
    			tempSmall4 = scaler.scaleBitmapDp(tempSmall4, 1344, 40, true);
    			// As in initialize(), one strip fills every raceBitmaps slot.
    			for(int r=0; r<raceBitmaps.length; r++) { raceBitmaps[r] = tempSmall4; }
    			
    			for(int p=0; p<skinBitmaps.length; p++) {
    				
    				rid = getResources().getIdentifier("skinpattern" + String.valueOf(p+1) + "_battle", "drawable", StartScreen.packageName);
    				tempSmall4 = loader.decodeResourceToSize(rid, DensityUtil.toPx(1344), DensityUtil.toPx(40), options);
    				skinBitmaps[p] = scaler.scaleBitmapDp(tempSmall4, 1344, 40, true);
    				
    			}
    			
    			// Load list item backgrounds
    			Bitmap[] scrollBitmaps = new Bitmap[2];
    			scrollBitmaps[0] = loader.decodeResourceToSize(getResources().getIdentifier("halloffame_listitem_background_0", 
    					"drawable", StartScreen.packageName), DensityUtil.toPx(425), DensityUtil.toPx(47), options);
    			scrollBitmaps[0] = scaler.scaleBitmapDp(scrollBitmaps[0], 425, 47, true);
    			scrollBitmaps[1] = loader.decodeResourceToSize(getResources().getIdentifier("halloffame_listitem_background_1", 
    					"drawable", StartScreen.packageName), DensityUtil.toPx(425), DensityUtil.toPx(47), options);
    			scrollBitmaps[1] = scaler.scaleBitmapDp(scrollBitmaps[1], 425, 47, true);
    			
    			// Build the list rows
    			Gson json = new Gson();
    			dragonCount = 0;
    			// Rows are rebuilt from rankData[4] and dragonCount is counted again, so the list
    			// returns to column 4 whatever tab was selected before.
    			for(int d=0; d<=rankData[0].length; d++) {
    				
    				if(d == 0) { 
    					
    					customView.setSpriteBitmap(effectIds[d], scrollBitmaps[d%2], 5, 5);
    					customView.sprites[effectIds[d]].setPositionDp(100, 20);
    					customView.sprites[effectIds[d]].setFrameRange(0, 1);
    					customView.sprites[effectIds[d]].setActive(0, false);
    					customView.sprites[effectIds[d]].setDrawAll(true);
    					customView.setSpriteFrame(effectIds[d], 10);
    		        	customView.spriteSorter.setMode(effectIds[d], 1);
    					customView.sprites[effectIds[d]].setDrawEnabled(true);
    					customView.setSpriteTextStyle(effectIds[d], "Rank:", -1, 42, StartScreen.fontPrimitive, 2.5f, 0f, 0f);
    					customView.setSpriteTextStyle(effectIds[d], "Name:", -1, 42, StartScreen.fontPrimitive, 0f, 0f, 0.34f);
    					customView.setSpriteTextStyle(effectIds[d], "Power:", -1, 42, StartScreen.fontPrimitive, 0f, 0f, 0.62f);
    					customView.setSpriteTextStyle(effectIds[d], "Top:", -1, 42, StartScreen.fontPrimitive, 0f, 0f, 0.85f);
    					
    				} else if(!String.valueOf(rankData[4][d-1]).equals("")) {
    					
    					customView.setSpriteBitmap(effectIds[d], scrollBitmaps[d%2], 5, 5);
    					customView.sprites[effectIds[d]].setPositionDp(100, 20);
    					customView.sprites[effectIds[d]].setFrameRange(0, 1);
    					
    					String soldier1 = rankData[4][d-1].substring(0, rankData[4][d-1].indexOf(":"));
    					String temp3 = rankData[4][d-1].substring(rankData[4][d-1].indexOf(":")+1);
    					String race = temp3.substring(0, temp3.indexOf(":"));
    					temp3 = temp3.substring(temp3.indexOf(":")+1);
    					String soldierName = temp3.substring(0, temp3.indexOf(":"));
    					temp3 = temp3.substring(temp3.indexOf(":")+1);
    					String power = temp3.substring(0, temp3.indexOf(":"));
    					temp3 = temp3.substring(temp3.indexOf(":")+1);
    					String wins = temp3.substring(0, temp3.indexOf(":"));
    					
    					int[][] defs = json.fromJson(soldier1, int[][].class);
    					
    					customView.sprites[effectIds[d]].setBitmap(1, raceBitmaps[Integer.parseInt(race)-1]);
    					customView.sprites[effectIds[d]].setActive(1, true);
    					customView.sprites[effectIds[d]].setFrameRange(1, 24);
    					customView.sprites[effectIds[d]].setFrameSizeDp(1, 56, 40);
    					customView.sprites[effectIds[d]].setScaledOffset(1, 65, 3);
    					customView.sprites[effectIds[d]].setFrameDelayRatio(1, customView.fps, 10);
    					
    					int skinNumber = Math.max(defs[0][0]-1, 0);
    					customView.sprites[effectIds[d]].setBitmap(2, skinBitmaps[skinNumber]);
    					customView.sprites[effectIds[d]].setActive(2, true);
    					customView.sprites[effectIds[d]].setFrameDelayRatio(2, customView.fps, 10);
    					customView.sprites[effectIds[d]].setFrameRange(2, 24);
    					customView.sprites[effectIds[d]].setFrameSizeDp(2, 56, 40);
    					customView.sprites[effectIds[d]].setScaledOffset(2, 65, 3);
    					
    					customView.sprites[effectIds[d]].setDrawAll(true);
    					customView.setSpriteFrame(effectIds[d], 15);
    		        	customView.spriteSorter.setMode(effectIds[d], 1);
    					customView.sprites[effectIds[d]].setDrawEnabled(true);
    					customView.sprites[effectIds[d]].resetFrames(1, 2);
    					
    					colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(defs[1][1], defs[1][2], defs[1][3], defs[1][4]);
    					customView.sprites[effectIds[d]].setColorFilterAt(1, colorFilter);
    					colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(defs[0][1], defs[0][2], defs[0][3], defs[0][4]);
    					customView.sprites[effectIds[d]].setColorFilterAt(2, colorFilter);
    					
    					int textSize = 32;
    					if(soldierName.length() > 12 && soldierName.length() <= 15) {
    						textSize = 24;
    					} else if(soldierName.length() > 15) {
    						textSize = 20;
    					} else if(soldierName.length() > 9 && soldierName.length() <= 12) {
    						textSize = 28;
    					}
    					
    					customView.setSpriteTextStyle(effectIds[d], wins, -1, 32, StartScreen.fontSemibold, 2.5f, 0f, 0.05f);
    					customView.setSpriteTextStyle(effectIds[d], soldierName, -1, textSize, StartScreen.fontPrimitive, 0f, 0f, 0.34f);
    					customView.setSpriteTextStyle(effectIds[d], power, -1, 32, StartScreen.fontSemibold, 0f, 0f, 0.7f);
    					
    					String topGamePool = String.valueOf(Float.valueOf(
    							Math.round((Float.valueOf(wins)/maxWins)*1000)/(float)10)) + "%";
    					
    					customView.setSpriteTextStyle(effectIds[d], topGamePool, -1, 32, StartScreen.fontSemibold, 0f, 0f, 0.87f);
    					
    					dragonCount++;
    					
    				}
    				
    			}
    			
    			// Set up popup frames
    			customView.createTextSprite(panelIds[0], "popup_background_black", 1, 10);
    			customView.setSpriteSize(panelIds[0], 0, 0);
    			customView.setSpriteOffset(panelIds[0], 150, 200);
    			customView.setSpriteAlpha(panelIds[0], 165);
    			customView.sprites[panelIds[0]].setDrawEnabled(false);
    			
    			customView.createTextSprite(panelIds[3], "popup_background_black", 1, 10);
    			customView.setSpriteSize(panelIds[3], 0, 0);
    			customView.setSpriteOffset(panelIds[3], 150, 200);
    			customView.setSpriteAlpha(panelIds[3], 165);
    			customView.sprites[panelIds[3]].setDrawEnabled(false);
    			for(int f=0; f<5; f++) {
    	    		
    	    		customView.createTextSprite(frameIds[f][0], "silverframe_corner_left_upper", 1, 1);
    	            customView.sprites[frameIds[f][0]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][0]].setDrawEnabled(false);
    	            customView.createTextSprite(frameIds[f][1], "silverframe_horizontal", 1, 1);
    	            customView.sprites[frameIds[f][1]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][1]].setDrawEnabled(false);
    	            customView.createTextSprite(frameIds[f][2], "silverframe_corner_right_upper", 1, 1);
    	            customView.sprites[frameIds[f][2]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][2]].setDrawEnabled(false);
    	            customView.createTextSprite(frameIds[f][3], "silverframe_vertical_right", 1, 1);
    	            customView.sprites[frameIds[f][3]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][3]].setDrawEnabled(false);
    	            customView.createTextSprite(frameIds[f][4], "silverframe_corner_right_lower", 1, 1);
    	            customView.sprites[frameIds[f][4]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][4]].setDrawEnabled(false);
    	            customView.createTextSprite(frameIds[f][5], "silverframe_horizontal_lower", 1, 1);
    	            customView.sprites[frameIds[f][5]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][5]].setDrawEnabled(false);
    	            customView.createTextSprite(frameIds[f][6], "silverframe_corner_left_lower", 1, 1);
    	            customView.sprites[frameIds[f][6]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][6]].setDrawEnabled(false);
    	            customView.createTextSprite(frameIds[f][7], "silverframe_vertical", 1, 1);
    	            customView.sprites[frameIds[f][7]].setAllSizeDp(20, 20);
    	            customView.sprites[frameIds[f][7]].setDrawEnabled(false);
    	            
    	    	}
    			
    			// Load error frame
    			colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200f);
    			customView.createTextSprite(panelIds[8], "popup_background_black", 1, 5);
    			customView.setSpriteSize(panelIds[8], 0, 0);
    			customView.setSpriteOffset(panelIds[8], 120, 80);
    			customView.setSpriteAlpha(panelIds[8], 165);
    			customView.sprites[panelIds[8]].setDrawEnabled(false);
    			customView.setSpriteTextStyle(panelIds[8], "Error!", -4968444, 30, StartScreen.fontSemibold, 0f, 1.4f, 0f);
    			
    			// Finish loading effects
    			activeEffects = dragonCount;
    			Log.v("Number of Active Effects:", String.valueOf(activeEffects));
    				
    			for(int e=0; e<=dragonCount; e++) {
    				
    				customView.sprites[effectIds[e]].setPosition(Math.round(StartScreen.screenWidth/2f)-customView.sprites[effectIds[e]].getWidth2()/2, 
    						Math.round(StartScreen.screenDensityDpi/160)*100);
    				
    			}
    			
    			// New DragonInfo objects replace the earlier ones. setLocked receives d + 1 here.
    			for(int d=0; d<dragonCount; d++) {
    				
    				dragons[d] = new DragonInfo(this, "000");
    				dragons[d].setSlot(effectIds[d+1]);
    				dragons[d].setLevel(effectIds[d+1]);
    				dragons[d].setLocked(d+1);
    				if(d >= effectIds.length-1) { break; }
    				
    			}
    			
    			setInputEnabled(false);
    			
    			// Set positions
    			for(int a=0; a<=dragonCount; a++) {
    				
    				// Same stacking from 110 dp as in initialize().
    				int y = DensityUtil.toPx(110);
    				for(int b=0; b<a; b++) {
    					
    					y += customView.sprites[effectIds[b]].getHeight2();
    					
    				}
    				
    				customView.sprites[effectIds[a]].setPosition(customView.sprites[effectIds[a]].getX(), y);
    				
    			}
    			
    	        // Threads are not restarted here; onResume has already restarted them.
    	        customView.resetAllSprites();
    	        customView.resume();
				// Cleared after the rebuild, so later focus changes do not reload bitmaps.
				returningFromActivity = false;
    			
    		}
    		
    		// Runs on the first active focus. The SoundPlayer created here is the one initialize()
    		// reuses.
    		if(!dataLoaded) {
    			
    			// Initialize sound effects
    			soundEffects = new SoundPlayer(this, 10);
    			soundEffects.start();
    	    	soundEffects.load();
        		
    			listConnection = new ServerConnection(this, loadHandler);
        		listConnection.start();
        		// retryDelay 20 is passed to loadHallOfFame and also sizes the placeholder
        		// rankData as 9 columns (sort modes 0-8) of 20 entries. loadHandler replaces it
        		// with the server table.
        		retryDelay = 20;
    			listConnection.resetRequest("Request");
    			listConnection.loadHallOfFame(retryDelay);
    			listConnection.queueRequest();
    			
    			rankData = new String[9][retryDelay];
    			
    			// The connection is resumed and flagged after its request has been queued.
    			if(listConnection != null) { listConnection.resume(); }
    			listConnection.flagRequest();
    			
    			// Set before the reply arrives, so a second focus change does not send another
    			// request. The touch listener still waits for initialized.
    			dataLoaded = true;
    			
    		}
    		
    	}
    	
    }

}
