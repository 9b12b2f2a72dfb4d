/*
 * Runs the dragon home screen: it shows stored profile values and server stats in text views and
 * meters, draws the dragon and popup sprites in a custom view, and talks to a server through two
 * ServerConnection threads. Their results come back as messages on weak-referenced Handlers, which
 * retry failed requests with growing delays, show or hide the duel challenge popup and restart
 * polling. Setup follows a fixed order: onCreate binds views, onWindowFocusChanged builds sprites
 * and threads once resumed is true, openActivity and closeActivity stop threads and recycle
 * bitmaps, and onResume rebuilds the sprites when needsRebuild is set.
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
import android.graphics.ColorFilter;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.billing.BillingHelper;
import com.melvirex.dragonoverseer.billing.PurchaseInfo;
import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/*
 * The main hub of the application where you manage your dragon.
 */
public class HomeDragon extends Activity implements BillingHelper.BillingListener{
    /**
     * Static, so it outlives this activity instance; onConfigurationChanged writes it and onCreate
     * reads it when the activity is recreated with saved state, to decide whether app
     * initialization runs again.
     */
    static boolean landscape = true;
    
    /**
     * Holds the last filter built; it is reused for the dragon skin, the pattern and the
     * close-button tint, and each new assignment replaces the previous one after that one has been
     * applied to its sprite.
     */
    ColorMatrixColorFilter skinColorFilter;
    
    /**
     * True only from the end of onResume until the next pause or navigation; touch handling and
     * the first sprite build both require it, and the retry delays in TriggerHandler grow from 2
     * to 5 while it is false.
     */
    boolean resumed = false;
    /**
     * Set true at each handled down and up event and cleared once a popup has handled the release,
     * which makes the listener skip the view-button switch for that gesture.
     */
    boolean consumeTouch = true;
    
    /**
     * Refuses new down events while a gesture is tracked; setBusy(true) also sets it to lock the
     * screen while a server answer is awaited.
     */
    boolean touchBusy = false;
    /**
     * When true, up events are not handled and the listener returns false for them; setBusy sets
     * this together with moveEnabled and touchBusy.
     */
    boolean upEnabled = false;
    boolean moveEnabled = false;
    boolean needsRebuild = false; //Set after the bitmaps were recycled, so onResume() rebuilds the sprites.
    
    /**
     * Raw screen position of the last down event; on release it measures how far the finger moved
     * and selects the horizontal region of the challenge popup.
     */
    float pressX = 0;
    float pressY = 0;
    
    float startX = 0;
    float startY = 0;
    
    int dragonIndex;
    /**
     * Sprite slots of GUI elements: [0] the challenge popup, [1] its battle point counter, [2] its
     * countdown; initGui fills all ten with slots 3 to 12.
     */
    int[] guiElementIndices = new int[10];
    /**
     * Sprite slot of the purchase popup, slot 13 after initGui.
     */
    int[] popupIndices = new int[1];
    /**
     * Eight sprite slots per silver frame in clockwise order from the upper left corner,
     * alternating corners and borders; there is one set, slots 14 to 21.
     */
    int[][] silverFrameIndices = new int[1][8];
    
    /**
     * Wall-clock milliseconds truncated to int; the difference of two such values still gives the
     * elapsed time for a short gesture, because int subtraction wraps the same way as the
     * truncation.
     */
    int touchDownTime;
    int touchUpTime;
    
    int selectedIndex;
    
    /**
     * Stats from the server; the DRAGONDATA answer replaces the whole array reference, and
     * updateStatsText reads indices between 10 and 86 from it.
     */
    float[] statValues = new float[100];
	
    FullCustomView dragonView = null;
    
    /**
     * Views driven by the details animator, indexed like the engine's view list; only entry 0, the
     * details frame, is filled in onWindowFocusChanged.
     */
    View[] detailViews = new View[5];
    /**
     * Per-view type codes (1 image, 2 relative layout) that are replaced by the engine's own array
     * after registration; viewCount bounds the loop in ViewPositionHandler.
     */
    int[] viewTypes = new int[20];
    int viewCount = 0;
    
    SoundPlayer soundPlayer;
    /**
     * Animates the details frame on its own thread and posts each step's positions and sizes to
     * viewHandler.
     */
    RaceEngine detailsAnimator;
    /**
     * Sends purchase and dragon data requests; its results arrive as messages on purchaseHandler.
     */
    ServerConnection purchaseServer;
    /**
     * Polls for duel challenges and sends duel answers; its results arrive as messages on
     * triggerHandler.
     */
    ServerConnection battleServer;
    
    BillingHelper billingHelper;
    Activity activityRef;
    
    /**
     * Static flag set once onWindowFocusChanged has built the sprites and threads; touch input is
     * ignored until it is true, and resetState or a recreation in landscape clears it so the next
     * focus event builds everything again.
     */
    public static boolean loaded = false;
    
    /**
     * Handler for purchaseServer results. It is a static nested class that holds only a weak
     * reference, so queued messages do not keep a finished activity in memory; created in a field
     * initializer, it is bound to the main thread's looper.
     */
    private final PurchaseHandler purchaseHandler = new PurchaseHandler(this);
    private static class PurchaseHandler extends Handler{
        private final WeakReference<HomeDragon> dragonRef; 
    
        public PurchaseHandler(HomeDragon activity){
            //Constructor that receives a reference to the parent class.
        	dragonRef = new WeakReference<HomeDragon>(activity);
        }
    
        @Override
        public void handleMessage(Message inputMessage){
        	HomeDragon dragon = dragonRef.get();
        	Bundle bundle = inputMessage.getData();
        	// Every branch tests substrings of this trigger, so a FAIL_client_broken trigger also
        	// matches the FAIL_client and FAIL tests, and the most specific test has to be nested
        	// inside the broader one.
        	String trigger = bundle.getString("trigger");
        	// Despite its name this becomes false when a failed purchase is queued again, which is
        	// what makes the success branch return early without unlocking the screen.
        	boolean transactionFailed = true; //Initialize to check all results
        	if(trigger.contains("_PURCHASE")){
        		//Check if they all went through.
    			if(trigger.contains("FAIL")){
    				//Check auth results.
    				if(String.valueOf(dragon.purchaseServer.authResult).equals("AUTHENTICATION_FAILED") && dragon.purchaseServer.requestRetries < 5){
	    				// Authentication failures are retried up to five times, each after 0.2
	    				// plus 0.45 per retry so far: 0.2 on the first retry, 1.1 after two
	    				// retries and 2.0 after four. The purchase list kept on the connection is
	    				// sent again unchanged.
	    				dragon.purchaseServer.resetRequest("Request");
	        			dragon.purchaseServer.addCommand("PURCHASE"); //try the purchase again
		        		dragon.purchaseServer.addPurchase(dragon.purchaseServer.purchases);
	        			dragon.purchaseServer.delayRequests(0.2f + dragon.purchaseServer.requestRetries * 0.45f, true); //wait a bit before retrying, longer with every retry
	        			// Locks touch input while the retry is outstanding; a later final result
	        			// clears it with setBusy(false).
	        			dragon.setBusy(true);
	        			return;
    				}else{
    					if(String.valueOf(dragon.purchaseServer.authResult).equals("AUTHENTICATION_FAILED") && dragon.purchaseServer.requestRetries >= 5){ //restart the application to log back in.
    						// After five failed authentications the pending flag is cleared and
    						// onPause is called by hand before the restart, so the purchase
    						// connection, animator and render thread are stopped first.
    						dragon.purchaseServer.setPending(false);
    						dragon.onPause();
    	    				AppRestarter.restartApp(dragon);
    	    				return;
    					}
    				}
    				
    				if(trigger.contains("FAIL_client")){ //failed because of connection problems and is retried
    					dragon.purchaseServer.resetRequest("Request");
	        			dragon.purchaseServer.addCommand("PURCHASE"); //try the purchase again
		        		dragon.purchaseServer.addPurchase(dragon.purchaseServer.purchases);
		        		// A broken connection retries after 0.5 and any other client failure after
		        		// 1.5; the screen stays locked and the retries continue until a final
		        		// answer arrives.
		        		if(trigger.contains("FAIL_client_broken")){
		        			dragon.purchaseServer.delayRequests(0.5f, true);
		        		}else{
		        			dragon.purchaseServer.delayRequests(1.5f, true); //wait a bit before retrying
		        		}
	        			dragon.setBusy(true);
	        			return; //re-try until it succeeds.
    				}else if(trigger.contains("FAIL_server")){ //failed because of an error on the server, not retried.
    					//Reset
    					dragon.purchaseServer.setPending(false);
    				}else{
    					// Failures that are neither authentication, client nor server errors
    					// return without clearing the pending flag or the busy state.
    					return;
    				}
    			}else{ //purchases went through server validation.
    				//Retry the request if any of the purchases failed.
    				for(int i = 0; i < dragon.purchaseServer.purchaseResults.length; i++){
    					// Column 1 of each result row holds the server's status; the first row
    					// marked failed requeues the whole purchase list, not just that entry, and
    					// ends the loop.
    					if(String.valueOf(dragon.purchaseServer.purchaseResults[i][1]).equals("failed")){
    		    			dragon.purchaseServer.resetRequest("Request");
    						dragon.purchaseServer.addCommand("PURCHASE");
    		        		dragon.purchaseServer.addPurchase(dragon.purchaseServer.purchases);
    		        		dragon.purchaseServer.delayRequests(0.2f + dragon.purchaseServer.requestRetries * 0.45f, true);
    		        		dragon.setBusy(true);
    		        		transactionFailed = false;
    						break;
    					}
    				}
    				if(!transactionFailed){
    					return;
    				}//purchases went through successfully
    				// Reached only when no row failed: the error sound plays, the pending flag
    				// clears, and the purchase popup closes together with its silver frame.
    				dragon.soundPlayer.play(dragon.soundPlayer.errorSound, 0.8f);
    				dragon.purchaseServer.setPending(false);
    				dragon.dragonView.sprites[dragon.popupIndices[0]].setDrawEnabled(false);
    				dragon.hideSilverFrame(0);
    			}		
    			// Shared tail for a full success and for FAIL_server: touch input is unlocked
    			// before returning.
    			dragon.setBusy(false);
    			return;
        	}else if(trigger.contains("FAIL")){
        		// A failed dragon data request is rebuilt through requestDragonData and delayed,
        		// 0.5 for a broken connection and 3 otherwise; the return skips setPending(false)
        		// while that retry is outstanding.
        		if(trigger.contains("DRAGONDATA")){
				 	dragon.requestDragonData(); //retry the request
					if(trigger.contains("FAIL_client_broken")){
						dragon.purchaseServer.delayRequests(0.5f, true);
					}else{
						dragon.purchaseServer.delayRequests(3f, true);
					}
					return;
				}
    		}else if(!trigger.contains("NOTALLOWED")){
    			if(trigger.contains("DRAGONDATA")){
    			 	// The server's array becomes statValues by reference, and the text views are
    			 	// refreshed from it at once.
    			 	dragon.statValues = dragon.purchaseServer.dragonData;
    			 	dragon.updateStatsText();
    			 	
    			 	//request pvp-monitoring
    			 	dragon.battleServer.resetRequest("Request");
					// Duel polling starts here after each successful dragon data answer, using the
					// separate battle connection; queueRequest sends it without a delay.
					dragon.battleServer.addGameLog();
					dragon.battleServer.queueRequest();
    			}
    		}
        	// Frees the purchase connection for the next request.
        	dragon.purchaseServer.setPending(false);
        }
    }

    private final TriggerHandler triggerHandler = new TriggerHandler(this);
    /**
     * Handles battleServer results on the main thread: _pvpmonitor answers drive the challenge
     * popup, and _pvpresponse answers follow up after the player accepted or declined a duel.
     */
    private static class TriggerHandler extends Handler{
        private final WeakReference<HomeDragon> dragonRef; 
    
        public TriggerHandler(HomeDragon activity){
            //Constructor that receives a reference to the parent class.
        	dragonRef = new WeakReference<HomeDragon>(activity);
        }
    
        @Override
        public void handleMessage(Message inputMessage){
        	HomeDragon dragon = dragonRef.get();
        	if (dragon == null) return;
        	Bundle bundle = inputMessage.getData();
        	String trigger = bundle.getString("trigger");
        	Log.v("Trigger:", trigger);
        	if(trigger.contains("_pvpmonitor")){
        		if(trigger.contains("FAIL")){ //Fails if the client is wrong, cannot connect, authentication failed etc...
        			// Every retry in this handler waits 2f + (resumed ? 0 : 1) * 3, and since
        			// multiplication binds first that is 2 while the screen is resumed and 5 while
        			// it is not.
        			if(String.valueOf(dragon.battleServer.authResult).equals("AUTHENTICATION_FAILED") && dragon.battleServer.requestRetries < 5){
	    				dragon.battleServer.resetRequest("Request");
						dragon.battleServer.addGameLog();
						dragon.battleServer.delayRequests(2f + ((!dragon.resumed) ? 1f : 0f) * 3, true);
						return;
    				}else if(String.valueOf(dragon.battleServer.authResult).equals("AUTHENTICATION_FAILED") && dragon.battleServer.requestRetries >= 5){
    					dragon.battleServer.setPending(false);
    					return;
    				}
    				if(trigger.contains("FAIL_client")){ //failed because of connection problems and is retried
        				dragon.battleServer.resetRequest("Request");
						dragon.battleServer.addGameLog();
						dragon.battleServer.delayRequests(2f + ((!dragon.resumed) ? 1f : 0f) * 3, true); //wait a bit before retrying
						return;
    				}else if(trigger.contains("FAIL_server")){ //failed because of an error on the server.
    					dragon.battleServer.resetRequest("Request");
        				dragon.battleServer.addGameLog();
        				dragon.battleServer.delayRequests(2f + ((!dragon.resumed) ? 1f : 0f) * 3, true); //wait a bit before retrying
    					return;
    				}else{
    					// Unknown failure types stop monitoring without clearing the pending flag.
    					return;
    				}
        		}
        		
	   			// String.valueOf turns a null result into the text null, which matches none of the
	   			// cases below and so only clears the pending flag.
	   			String serverResult = String.valueOf(dragon.battleServer.pvpMonitorResult);
	   			
	   			//What to do if "timeout" is the result:
	   			if(String.valueOf(serverResult).contains("timeout") || String.valueOf(serverResult).equals("ERROR")){
	   				// Timeout and ERROR results poll again with the same resumed-dependent delay
	   				// as the retries above.
	   				dragon.battleServer.resetRequest("Request");
        			dragon.battleServer.addGameLog(); //retry
        			dragon.battleServer.delayRequests(2f + ((!dragon.resumed) ? 1f : 0f) * 3, true);
	   			}else if(String.valueOf(serverResult).contains("_CHALLENGED")){
	   				dragon.soundPlayer.play(dragon.soundPlayer.soundChallenge, 0.7f);
	   				
	   				String challengerName;
	   				String difficulty;
	   				String challengeType;
	   				String timer;
	   				
	   				challengerName = FieldParser.getFieldValue(String.valueOf(serverResult), "_USERNAME", 0);
	   				difficulty = FieldParser.getFieldValue(String.valueOf(serverResult), "_DIFFICULTY", 0);
	   				challengeType = FieldParser.getFieldValue(String.valueOf(serverResult), "_TYPE", 0); //friendly or arena challenge
	   				timer = FieldParser.getFieldValue(String.valueOf(serverResult), "_TIMER", 0);
	   				
	   				// TimerHandler displays delayTimer / 1000, so the raw timer text written into
	   				// the countdown sprite below is shown only until TimerHandler first replaces
	   				// it.
	   				dragon.dragonView.delayTimer = Integer.valueOf(timer);
	   				
	   				dragon.dragonView.sprites[dragon.guiElementIndices[0]].setText(2, "", 0xFFE11F1F, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
	   				
	   				if(String.valueOf(challengeType).equals("arena")){
	   					dragon.dragonView.sprites[dragon.guiElementIndices[0]].setText(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
	   					dragon.dragonView.sprites[dragon.guiElementIndices[0]].setText(1, "Difficulty: " + difficulty, Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
	   				}else if(String.valueOf(challengeType).equals("friendly")){
	   					dragon.dragonView.sprites[dragon.guiElementIndices[0]].setText(0, challengerName + " challenges you to a duel!", Color.WHITE, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
	   				}
	   					
	   				dragon.dragonView.sprites[dragon.guiElementIndices[2]].setText(0, timer, Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
	   				
	   				//Show the challenge popup.
	   				dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[0]], 0, 1, 40);
	   				// Showing passes 0 as the target of each pace call, while every hide passes
	   				// the parked height of -10 dp minus the popup height used at setup; all three
	   				// sprites get the same pace of 40 so they move together.
	   				dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[0]], 0f, 40);
	   				
	   				dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[1]], 0, 1, 40);
	   				dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[1]], 0f, 40);
	   				
	   				dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[2]], 0, 1, 40);
	   				dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[2]], 0f, 40);	   					
	   			}
	   			
		   		// Cleared for every monitor result; only the timeout and ERROR case has queued a
		   		// new poll, and after a challenge polling resumes when a duel answer is handled or
		   		// TimerHandler sees the countdown run out.
		   		dragon.battleServer.setPending(false);
        	}else if(trigger.contains("_pvpresponse")){ //Retry to max 5 if FAIL.
        		if(trigger.contains("FAIL")){ //Fails if the client is wrong, cannot connect, authentication failed etc...
        			if(String.valueOf(dragon.battleServer.authResult).equals("AUTHENTICATION_FAILED") && dragon.battleServer.requestRetries < 5){
	    				dragon.battleServer.resetRequest("Request");
						dragon.battleServer.addPvpResponse(dragon.battleServer.declineAction); //retry with the same message as before.
						dragon.battleServer.delayRequests(2f + ((!dragon.resumed) ? 1f : 0f) * 3, true);
						return;
    				}else if(String.valueOf(dragon.battleServer.authResult).equals("AUTHENTICATION_FAILED") && dragon.battleServer.requestRetries >= 5){
    					// After five authentication failures touch input is unlocked, since the
    					// accept path locked it while waiting for this answer.
    					dragon.setBusy(false);
    					dragon.battleServer.setPending(false);
    					return;
    				}
        			
        			if(trigger.contains("FAIL_client")){ //failed because of connection problems and is retried
        				dragon.battleServer.resetRequest("Request");
						dragon.battleServer.addPvpResponse(dragon.battleServer.declineAction); //retry with the same message as before.
						dragon.battleServer.delayRequests(2f + ((!dragon.resumed) ? 1f : 0f) * 3, true);
					}else if(trigger.contains("FAIL_server")){ //failed because of an error on the server.
    					dragon.battleServer.resetRequest("Request");
    					dragon.battleServer.addPvpResponse(dragon.battleServer.declineAction); //retry with the same message as before.
        				dragon.battleServer.delayRequests(2f + ((!dragon.resumed) ? 1f : 0f) * 3, true);
						return;
					}else{
						return;
					}
        			return;
        		}
        		
	   			// Success path: the answer text decides whether to keep waiting, open the battle
	   			// screen, or go back to monitoring.
	   			String serverResult = String.valueOf(dragon.battleServer.pvpResponse);
	   			Log.v("server got response", "true");
	   			Log.v("server got response", serverResult);
	   			String serverResultName = serverResult;
        			
	   			//Hide the challenge popup.
	   			dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[0]], 0, 2, 40);
	   			// All three sprites return to the popup's parked height, computed from sprite [0]
	   			// for each of them so they stay aligned.
	   			dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[0]], (float)(-DensityUtil.toPx(10) - dragon.dragonView.sprites[dragon.guiElementIndices[0]].getScaledHeight(1, 1)), 40);
	   				
	   			dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[1]], 0, 2, 40);
	   			dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[1]], (float)(-DensityUtil.toPx(10) - dragon.dragonView.sprites[dragon.guiElementIndices[0]].getScaledHeight(1, 1)), 40);
	   			
	   			dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[2]], 0, 2, 40);
	   			dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[2]], (float)(-DensityUtil.toPx(10) - dragon.dragonView.sprites[dragon.guiElementIndices[0]].getScaledHeight(1, 1)), 40);
	   				
	   			// While the battle is being created the next request asks for waitingforbattle
	   			// after 1.5 and returns, so touch input stays locked and the popup is already
	   			// hidden.
	   			if(String.valueOf(serverResultName).equals("creatingbattle")){
	   				//Delay the waitingforbattle command.
	   				dragon.battleServer.resetRequest("Request");
    				dragon.battleServer.addPvpResponse("waitingforbattle");
    				dragon.battleServer.delayRequests(1.5f, true);
    				return;
	   			}else if(String.valueOf(serverResultName).equals("created")){
	   				Log.v("server got response", "battle created");
    				// After starting the battle screen this branch still falls through to the game
    				// log reset and setBusy(false) below.
    				dragon.battleServer.delayRequests(3f, true);
    				dragon.openActivity(Battle.class, 1, "LOADBATTLE");
	   			}else if(String.valueOf(serverResultName).equals("declined")){
	   				// Declined and timeout answers only change the logged text; every answer
	   				// except creatingbattle ends in the same monitoring reset below.
	   				serverResultName = "decline";
	   				Log.v("server got response", serverResultName);
	   			}else if(String.valueOf(serverResultName).equals("timeout")){
	   				serverResultName = "timeout!";
	   				Log.v("server got response", serverResultName);
	   			}
	   			dragon.battleServer.resetRequest("Request");
				dragon.battleServer.addGameLog(); //resume normal polling.
				dragon.battleServer.delayRequests(3f, true); //wait a bit before retrying
	   			
	   			//Unlock touch (accept and cancel buttons)
	   			dragon.setBusy(false);
        	}
        }
    }

    private final TimerHandler timerHandler = new TimerHandler(this);
    /**
     * Updates the duel countdown each time the custom view posts to it (setHandler in
     * onWindowFocusChanged) and hides the popup once the time has run out.
     */
    private static class TimerHandler extends Handler{
        private final WeakReference<HomeDragon> dragonRef; 
    
        public TimerHandler(HomeDragon activity){
            //Constructor that receives a reference to the parent class.
        	dragonRef = new WeakReference<HomeDragon>(activity);
        }
    
        @Override
        public void handleMessage(Message inputMessage){
        	HomeDragon dragon = dragonRef.get();
        	if (dragon == null) return;
        	Bundle bundle = inputMessage.getData();
        	bundle.getString("trigger");
        	
        	FullCustomView view = dragon.dragonView;
        	int value = view.delayTimer;
        	// Integer division truncates toward zero, so 10999 shows 10 and -999 shows 0; only
        	// values of -1000 or less give negative seconds.
        	int seconds = value / 1000;
        	
        	// A negative timer is clamped to 0 for later ticks, but seconds was computed before
        	// the clamp and still holds the negative value.
        	if (value < 0){
        		view.delayTimer = 0;
        	}
        	
        	// More than 10 seconds shows white, 6 to 10 a second color, and 5 or less a third
        	// color, which also covers 0 and negative values.
        	if(seconds > 10){
        		dragon.dragonView.sprites[dragon.guiElementIndices[2]].setText(0, String.valueOf(seconds), Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
        	}else if(seconds > 5){
        		dragon.dragonView.sprites[dragon.guiElementIndices[2]].setText(0, String.valueOf(seconds), 0xFFE1A31F, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
        	}else{
        		dragon.dragonView.sprites[dragon.guiElementIndices[2]].setText(0, String.valueOf(seconds), 0xFFE11F1F, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
        	}
        	
        	// Hides all three popup sprites, then restarts monitoring after 2 unless a request is
        	// already pending on the battle connection.
        	if(seconds < 0){
       			dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[0]], 0, 2, 40);
       			dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[0]], (float)(-DensityUtil.toPx(10) - dragon.dragonView.sprites[dragon.guiElementIndices[0]].getScaledHeight(1, 1)), 40);
       				
       			dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[1]], 0, 2, 40);
       			dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[1]], (float)(-DensityUtil.toPx(10) - dragon.dragonView.sprites[dragon.guiElementIndices[0]].getScaledHeight(1, 1)), 40);
       			
       			dragon.dragonView.spriteSorter.startFollow(dragon.dragonView.sprites[dragon.guiElementIndices[2]], 0, 2, 40);
       			dragon.dragonView.spriteSorter.startWithPace(dragon.dragonView.sprites[dragon.guiElementIndices[2]], (float)(-DensityUtil.toPx(10) - dragon.dragonView.sprites[dragon.guiElementIndices[0]].getScaledHeight(1, 1)), 40);
       			
       			if(!dragon.battleServer.pendingRequest){
       				dragon.battleServer.resetRequest("Request");
    				dragon.battleServer.addGameLog();
    				dragon.battleServer.delayRequests(2f, true); //wait a bit before retrying
       			}
        	}
        }
    }
    
    private final ViewPositionHandler viewHandler = new ViewPositionHandler(this);
    /**
     * Applies animation steps from the details animator on the main thread; the bundle carries
     * parallel arrays indexed like detailViews and viewTypes.
     */
    private static class ViewPositionHandler extends Handler{
    	private final WeakReference<HomeDragon> dragonRef; 
        
        public ViewPositionHandler(HomeDragon activity){
            //Constructor that receives a reference to the parent class.
        	dragonRef = new WeakReference<HomeDragon>(activity);
        }
    
        @Override
        public void handleMessage(Message inputMessage){
        	HomeDragon dragon = dragonRef.get();
        	if (dragon == null) return;
    		View[] views = dragon.detailViews;
    		Bundle bundle = inputMessage.getData();
    		// Positions and sizes arrive multiplied by 10 as ints: a position of 1234 becomes
    		// 123.4 px for an image, and a size of 1235 rounds to a 124 px layout width.
    		boolean[] ViewBusy = bundle.getBooleanArray("ViewBusy");
    		boolean[] ViewSwitches = bundle.getBooleanArray("ViewSwitches");
    		int[] CurrentViewPosX = bundle.getIntArray("CurrentViewPosX");
    		int[] CurrentViewPosY = bundle.getIntArray("CurrentViewPosY");
    		int[] CurrentViewSizesX = bundle.getIntArray("CurrentViewSizesX");
    		int[] CurrentViewSizesY = bundle.getIntArray("CurrentViewSizesY");
    		ViewGroup.LayoutParams layoutParams;
    		//If a view does not exist, OR was not busy, CONTINUE!
    		for(int i = 0; i < dragon.viewCount; i++){
    			if(views[i] == null || ViewBusy[i] == false){
    				continue;
    			}
    			if(dragon.viewTypes[i] == 1){ //If the view is an image
    				views[i].setX(CurrentViewPosX[i] / 10f);
    				views[i].setY(CurrentViewPosY[i] / 10f);
    				// A set switch means the view is still moving, so it stays busy; otherwise the
    				// loop falls through and marks it idle in the animator.
    				if(ViewSwitches[i]){
    					continue;
    				}
    			}else if(dragon.viewTypes[i] == 2){ //If the view is a relative layout
    				RelativeLayout layout;
    				layout = (RelativeLayout)views[i];
    				layoutParams = layout.getLayoutParams();
    				layoutParams.width = Math.round(CurrentViewSizesX[i] / 10f);
    				layoutParams.height = Math.round(CurrentViewSizesY[i] / 10f);
    				layout.setLayoutParams(layoutParams);
    				if(ViewSwitches[i]){
    					continue;
    				}
    			}else{
    				// Views of any other type are skipped and never marked idle here.
    				continue;
    			}
    			
    			//When reaching this point, the animation has ended.
    			dragon.detailsAnimator.setViewBusy(i, false);
        	}
        }
    }
 
	/**
	 * Assigns fixed sprite slots: dragon 2, GUI elements 3 to 12, purchase popup 13, silver frame
	 * 14 to 21. It runs before any sprite is built, and the view receives the dragon and GUI slots
	 * for its drawing order.
	 */
	private void initGui(){
		selectedIndex = 0;
		dragonIndex = 0 + 2;
		for(int i = 3; i < 13; i++){
			guiElementIndices[i - 3] = 0 + i;
		}
		popupIndices[0] = 13;
		for(int i = 14; i < 22; i++){
			silverFrameIndices[0][i - 14] = 0 + i;
		}
		dragonView.setDragonZpos(dragonIndex);
		dragonView.setGuiElementsZpos(guiElementIndices);
	}
	
	/**
	 * Turns off drawing of all eight pieces of one frame set; the sprites stay built so
	 * layoutSilverFrame can show them again.
	 */
	private void hideSilverFrame(int frameSetIndex){
		for(int i = 0; i < 8; i++){
			dragonView.sprites[silverFrameIndices[frameSetIndex][i]].setDrawEnabled(false);
		}
	}
	
	/**
	 * Places the eight frame pieces around a sprite's current rectangle, so the sprite must be
	 * positioned first. Corners are centered on the sprite's corners and borders stretch between
	 * them. Example: sprite at x 100, width 400, corner width 20: left is 90, the upper right
	 * corner sits at 490, and the top border starts at 110 with width 380, ending at 490.
	 */
	private void layoutSilverFrame(int spriteIndex, int frameSetIndex){
		AnimatedSprite sprite = dragonView.sprites[spriteIndex];
		
		int left = (sprite.getX() - dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getWidth2() / 2);
		int top = (sprite.getY() - dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getHeight2() / 2);
		// Border lengths are the sprite size minus one corner, since half a corner overhangs at
		// each end; the size of piece 0 serves for every corner.
		int reference_size = sprite.getWidth2() - dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getWidth2();
		int reference_height = sprite.getHeight2() - dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getHeight2();
		
		//upper left corner:
		dragonView.sprites[silverFrameIndices[frameSetIndex][0]].setPosition(left, top);
		dragonView.sprites[silverFrameIndices[frameSetIndex][0]].setDrawEnabled(true);
		
		//upper right corner:
		dragonView.sprites[silverFrameIndices[frameSetIndex][2]].setPosition((left + sprite.getWidth2()), top);
		dragonView.sprites[silverFrameIndices[frameSetIndex][2]].setDrawEnabled(true);
		
		//lower right corner:
		dragonView.sprites[silverFrameIndices[frameSetIndex][4]].setPosition((left + sprite.getWidth2()), (top + sprite.getHeight2()));
		dragonView.sprites[silverFrameIndices[frameSetIndex][4]].setDrawEnabled(true);
		
		//lower left corner:
		dragonView.sprites[silverFrameIndices[frameSetIndex][6]].setPosition(left, (top + sprite.getHeight2()));
		dragonView.sprites[silverFrameIndices[frameSetIndex][6]].setDrawEnabled(true);
		
		//Upper border:
		dragonView.sprites[silverFrameIndices[frameSetIndex][1]].setPosition((left + dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getWidth2()), top);
		dragonView.sprites[silverFrameIndices[frameSetIndex][1]].setAllSize(reference_size, dragonView.sprites[silverFrameIndices[frameSetIndex][1]].getHeight2());
		dragonView.sprites[silverFrameIndices[frameSetIndex][1]].setDrawEnabled(true);
		
		//Right border:
		dragonView.sprites[silverFrameIndices[frameSetIndex][3]].setPosition((left + sprite.getWidth2()) + (dragonView.sprites[silverFrameIndices[frameSetIndex][2]].getWidth2() - dragonView.sprites[silverFrameIndices[frameSetIndex][3]].getWidth2()), top + dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getHeight2());
		dragonView.sprites[silverFrameIndices[frameSetIndex][3]].setAllSize(dragonView.sprites[silverFrameIndices[frameSetIndex][3]].getWidth2(), reference_height);
		dragonView.sprites[silverFrameIndices[frameSetIndex][3]].setDrawEnabled(true);
		
		//Bottom border:
		dragonView.sprites[silverFrameIndices[frameSetIndex][5]].setPosition((left + dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getWidth2()), (top + sprite.getHeight2()) + (dragonView.sprites[silverFrameIndices[frameSetIndex][4]].getHeight2() - dragonView.sprites[silverFrameIndices[frameSetIndex][5]].getHeight2()));
		dragonView.sprites[silverFrameIndices[frameSetIndex][5]].setAllSize(reference_size, dragonView.sprites[silverFrameIndices[frameSetIndex][5]].getHeight2());
		dragonView.sprites[silverFrameIndices[frameSetIndex][5]].setDrawEnabled(true);
			
		//Left border:
		dragonView.sprites[silverFrameIndices[frameSetIndex][7]].setPosition(left, top + dragonView.sprites[silverFrameIndices[frameSetIndex][0]].getHeight2());
		dragonView.sprites[silverFrameIndices[frameSetIndex][7]].setAllSize(dragonView.sprites[silverFrameIndices[frameSetIndex][7]].getWidth2(), reference_height);
		dragonView.sprites[silverFrameIndices[frameSetIndex][7]].setDrawEnabled(true);
	}
	
	/**
	 * Clears the loaded flag and drops the references to the animator, custom view and battle
	 * connection; closeActivity calls it after everything was stopped and released, just before
	 * finish.
	 */
	private void resetState(){		
		loaded = false;
		
		detailsAnimator = null;
		dragonView = null;
		battleServer = null;
	}
	
	/**
	 * Writes server stats from statValues and stored values from the StoredInfo preferences into
	 * the text views and meters. Fractions show as percent by multiplying by 100, multipliers as
	 * bonus by subtracting 100: 1.25 shows +25.0%. Minute counts show as hours and minutes: 135
	 * gives 2h 15m. Ratios divide the first count by the sum of both: 30 and 10 give 75%.
	 */
	private void updateStatsText(){
		((TextView)findViewById(R.id.detail4_value)).setText(String.valueOf(Math.round(statValues[10])));
		((TextView)findViewById(R.id.detail5_value)).setText(String.valueOf(Math.round(statValues[11])));
		((TextView)findViewById(R.id.detail6_value)).setText(String.valueOf(Math.round(statValues[12])));
					
		((TextView)findViewById(R.id.detail7_value)).setText(String.valueOf("-" + NumberRounder.round(statValues[20], 2)));
		((TextView)findViewById(R.id.detail8_value)).setText(String.valueOf("-" + NumberRounder.round(statValues[21] * 100f, 2)) + "%");
		((TextView)findViewById(R.id.detail9_value)).setText(String.valueOf("-" + NumberRounder.round(statValues[22] * 100f, 2)) + "%");
		((TextView)findViewById(R.id.detail10_value)).setText(String.valueOf(Math.round(statValues[13])));
		((TextView)findViewById(R.id.detail11_value)).setText(String.valueOf(NumberRounder.round(statValues[23] * 100f, 2)) + "%");
		((TextView)findViewById(R.id.detail12_value)).setText(String.valueOf(Math.round(statValues[14])));
		((TextView)findViewById(R.id.detail13_value)).setText(String.valueOf(NumberRounder.round(statValues[24] * 100f, 0)) + "%");
		((TextView)findViewById(R.id.detail14_value)).setText(String.valueOf("+" + NumberRounder.round(statValues[25] * 100f - 100f, 2)) + "%");
		((TextView)findViewById(R.id.detail15_value)).setText(String.valueOf(NumberRounder.round(statValues[26] * 100f, 3)) + "%");
		
		((TextView)findViewById(R.id.detail16_value)).setText(String.valueOf(Math.round(statValues[15])));
		((TextView)findViewById(R.id.detail17_value)).setText(String.valueOf(NumberRounder.round(statValues[27] * 100f, 2)) + "%");
		((TextView)findViewById(R.id.detail18_value)).setText(String.valueOf("+" + NumberRounder.round(statValues[28] * 100f - 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail19_value)).setText(String.valueOf("+" + NumberRounder.round(statValues[29] * 100f - 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail20_value)).setText(String.valueOf(Math.round(statValues[16])));
		((TextView)findViewById(R.id.detail21_value)).setText(String.valueOf(Math.round(statValues[30])));
		((TextView)findViewById(R.id.detail22_value)).setText(String.valueOf(Math.round(statValues[17])));
		((TextView)findViewById(R.id.detail23_value)).setText(String.valueOf(NumberRounder.round(statValues[31] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail24_value)).setText(String.valueOf(NumberRounder.round(statValues[32] * 100f, 1)) + "%" + " - " + String.valueOf(NumberRounder.round(statValues[33] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail25_value)).setText(String.valueOf(Math.round(statValues[18])));
		((TextView)findViewById(R.id.detail26_value)).setText("+" + String.valueOf(Math.round(statValues[34])));

		((TextView)findViewById(R.id.tillnextturn_value)).setText(String.valueOf((int)statValues[35] / 60) + "h " + String.valueOf(Math.round(statValues[35]) % 60) + "m");
		((TextView)findViewById(R.id.turnsspent_value)).setText(String.valueOf(NumberRounder.round(statValues[36], 1)));
		((TextView)findViewById(R.id.detail29_value)).setText(String.valueOf(NumberRounder.round(statValues[37], 1)));
		((TextView)findViewById(R.id.detail30_value)).setText(String.valueOf(NumberRounder.round(statValues[38], 2)));
		
		((TextView)findViewById(R.id.detail31_value)).setText(String.valueOf(Math.round(statValues[39])));
		((TextView)findViewById(R.id.detail32_value)).setText(String.valueOf(Math.round(statValues[40])));
		((TextView)findViewById(R.id.detail33_value)).setText(String.valueOf(Math.round(statValues[41])));
		
		((TextView)findViewById(R.id.winrate_value)).setText(String.valueOf(Math.round(statValues[42])) + "/" + String.valueOf(Math.round(statValues[43])) + " (" + NumberRounder.round((statValues[42] / (statValues[43] + statValues[42])) * 100f, 2) + "%)");
		((TextView)findViewById(R.id.detail34_value)).setText(String.valueOf(Math.round(statValues[44])) + "/" + String.valueOf(Math.round(statValues[45])) + " (" + NumberRounder.round((statValues[44] / (statValues[44] + statValues[45])) * 100f, 2) + "%)");
		((TextView)findViewById(R.id.detail35_value)).setText(String.valueOf(Math.round(statValues[71])));
		
		((TextView)findViewById(R.id.trainrecord_value)).setText(String.valueOf(Math.round(statValues[46])));
		((TextView)findViewById(R.id.detail36_value)).setText(String.valueOf(Math.round(statValues[47])));
		((TextView)findViewById(R.id.explored_value)).setText(NumberRounder.round(statValues[48] * 100f, 4) + "%");
		((TextView)findViewById(R.id.traitsunlocked_value)).setText(String.valueOf(Math.round(statValues[55]) + Math.round(statValues[57]) + Math.round(statValues[59])));
		((TextView)findViewById(R.id.skillslearned_value)).setText(String.valueOf(Math.round(statValues[49]) + Math.round(statValues[51]) + Math.round(statValues[53])));
		
		((TextView)findViewById(R.id.detail40_value1)).setText(String.valueOf(Math.round(statValues[49]) + "/" + Math.round(statValues[50])));
		((TextView)findViewById(R.id.detail40_value2)).setText(String.valueOf(Math.round(statValues[51]) + "/" + Math.round(statValues[52])));	
		((TextView)findViewById(R.id.detail40_value3)).setText(String.valueOf(Math.round(statValues[53]) + "/" + Math.round(statValues[54])));
		((TextView)findViewById(R.id.detail40_value4)).setText(String.valueOf(Math.round(0f) + "/" + Math.round(0f)));	
		((TextView)findViewById(R.id.detail40_value5)).setText(String.valueOf(Math.round(0f) + "/" + Math.round(0f)));
		
		((TextView)findViewById(R.id.detail41_value1)).setText(String.valueOf(Math.round(statValues[55]) + "/" + Math.round(statValues[56])));
		((TextView)findViewById(R.id.detail41_value2)).setText(String.valueOf(Math.round(statValues[57]) + "/" + Math.round(statValues[58])));	
		((TextView)findViewById(R.id.detail41_value3)).setText(String.valueOf(Math.round(statValues[59]) + "/" + Math.round(statValues[60])));
		((TextView)findViewById(R.id.detail41_value4)).setText(String.valueOf(Math.round(0f) + "/" + Math.round(0f)));	
		((TextView)findViewById(R.id.detail41_value5)).setText(String.valueOf(Math.round(0f) + "/" + Math.round(0f)));
		
		((TextView)findViewById(R.id.detail42_value1)).setText(String.valueOf(NumberRounder.round(statValues[61] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail42_value2)).setText(String.valueOf(NumberRounder.round(statValues[62] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail42_value3)).setText(String.valueOf(NumberRounder.round(statValues[63] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail42_value4)).setText("-");
		((TextView)findViewById(R.id.detail42_value5)).setText("-");
		
		//min chance converted to bonus
		((TextView)findViewById(R.id.detail44_value1)).setText(String.valueOf("+" + NumberRounder.round(statValues[66] * 100f - 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail44_value2)).setText(String.valueOf("+" + NumberRounder.round(statValues[67] * 100f - 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail44_value3)).setText(String.valueOf("+" + NumberRounder.round(statValues[68] * 100f - 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail44_value4)).setText("-");
		((TextView)findViewById(R.id.detail44_value5)).setText("-");
		
		((TextView)findViewById(R.id.detail45_value1)).setText(String.valueOf(NumberRounder.round(statValues[72] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail45_value2)).setText(String.valueOf(NumberRounder.round(statValues[73] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail45_value3)).setText(String.valueOf(NumberRounder.round(statValues[74] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail45_value4)).setText("-");
		((TextView)findViewById(R.id.detail45_value5)).setText("-");

		((TextView)findViewById(R.id.detail46_value1)).setText(String.valueOf(NumberRounder.round(statValues[77] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail46_value2)).setText(String.valueOf(NumberRounder.round(statValues[78] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail46_value3)).setText(String.valueOf(NumberRounder.round(statValues[79] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail46_value4)).setText("-");
		((TextView)findViewById(R.id.detail46_value5)).setText("-");
		
		((TextView)findViewById(R.id.detail37_value)).setText(String.valueOf(NumberRounder.round(statValues[82] * 100f, 2)) + "%");
		((TextView)findViewById(R.id.detail38_value)).setText(String.valueOf(NumberRounder.round(statValues[83] * 100f, 2)) + "%");
		
		((TextView)findViewById(R.id.detail49_value1)).setText(String.valueOf(NumberRounder.round(statValues[84] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail49_value2)).setText(String.valueOf(NumberRounder.round(statValues[85] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail49_value3)).setText(String.valueOf(NumberRounder.round(statValues[86] * 100f, 1)) + "%");
		((TextView)findViewById(R.id.detail49_value4)).setText("-");
		((TextView)findViewById(R.id.detail49_value5)).setText("-");
		
		// Mode 0 opens the private StoredInfo preferences, the same store that the accept path
		// edits for active effects. The age text key joins age with the maturity number, so
		// maturity 2 reads age2, with Young as the default.
		SharedPreferences savedPreferences = getSharedPreferences("StoredInfo", 0);
		
		((TextView)findViewById(R.id.dragonname)).setText(savedPreferences.getString("name", "_"));
		((TextView)findViewById(R.id.dragonage)).setText(savedPreferences.getString(("age" + savedPreferences.getInt("maturity", 1)), "Young"));
		  
		((TextView)findViewById(R.id.actionpoints)).setText(String.valueOf(savedPreferences.getInt("actionpoints", 0)));
		((TextView)findViewById(R.id.movementpoints)).setText(String.valueOf(savedPreferences.getInt("movementpoints", 0)));
		((TextView)findViewById(R.id.battlepoints)).setText(String.valueOf(savedPreferences.getInt("battlepoints", 0)));
		((TextView)findViewById(R.id.statpoints)).setText(String.valueOf(savedPreferences.getFloat("statpoints", 0)));
		
		((TextView)findViewById(R.id.level)).setText(String.valueOf(savedPreferences.getInt("level", 0)));
		
		((TextView)findViewById(R.id.physiquevalue)).setText(String.valueOf(savedPreferences.getFloat("physique", 0)));
		((TextView)findViewById(R.id.mindvalue)).setText(String.valueOf(savedPreferences.getFloat("mind", 0)));
		((TextView)findViewById(R.id.spiritvalue)).setText(String.valueOf(savedPreferences.getFloat("spirit", 0)));
		
		((TextView)findViewById(R.id.exp)).setText(String.valueOf(Math.round(savedPreferences.getFloat("currentexp", 0))));
		((TextView)findViewById(R.id.levelexp)).setText(String.valueOf(Math.round(savedPreferences.getFloat("expneeded", 0))));
		
		ImageView progressBar = (ImageView)findViewById(R.id.progressbarexp);
		ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
		// All three meters take their full width from the experience bar frame; before the first
		// layout pass getWidth returns 0, so a call made from onCreate sets all bar widths to 0.
		float totalWidth = Float.valueOf(findViewById(R.id.progressbarexpframe).getWidth());
		// Width is the frame width times current over needed, with negative current values clamped
		// to 0: frame 300, exp 50 of 200 gives 75 px.
		layoutParams.width = Math.round(totalWidth * (Math.max(savedPreferences.getFloat("currentexp", 0), 0) / savedPreferences.getFloat("expneeded", 0)));
		progressBar.setLayoutParams(layoutParams);
		
		((TextView)findViewById(R.id.rage)).setText(String.valueOf(Math.round(savedPreferences.getFloat("rage", 0))));
		((TextView)findViewById(R.id.maxrage)).setText(String.valueOf(Math.round(savedPreferences.getFloat("maxrage", 0))));
		ImageView rageBar = (ImageView)findViewById(R.id.ragemeter);
		layoutParams = rageBar.getLayoutParams();
		// Same rule for rage against maxrage, still measured against the experience frame's width.
		layoutParams.width = Math.round(totalWidth * (Math.max(savedPreferences.getFloat("rage", 0), 0) / savedPreferences.getFloat("maxrage", 0)));
		rageBar.setLayoutParams(layoutParams);
		
		((TextView)findViewById(R.id.hunger)).setText(String.valueOf(NumberRounder.round(savedPreferences.getFloat("hunger", 0), 2)) + "%");
		((TextView)findViewById(R.id.hungerexpbonus)).setText("Exp Bonus: " + String.valueOf(NumberRounder.round(savedPreferences.getFloat("hungerexpbonus", 0) * 100f, 2)) + "%");
		((TextView)findViewById(R.id.lightradius)).setText(String.valueOf(NumberRounder.round(savedPreferences.getFloat("lightradius", 0), 2)));
		ImageView hungerBar = (ImageView)findViewById(R.id.hungermeter);
		layoutParams = hungerBar.getLayoutParams();
		// Hunger is scaled against maxhunger here, while the hue below divides it by a fixed 100.
		layoutParams.width = Math.round(totalWidth * (Math.max(savedPreferences.getFloat("hunger", 0), 0) / savedPreferences.getFloat("maxhunger", 0)));
		hungerBar.setLayoutParams(layoutParams);
		
		//Tint the hunger meter depending on the hunger level.
		ColorFilter rageColorFilter = ColorFilters.createHueFilter(Math.round(Math.max(Math.min(savedPreferences.getFloat("hunger", 0) / 100f, 0.93f), 0.5f) * 380f - 315.4f) * -1);
		// The hue angle clamps hunger / 100 to the range 0.5 to 0.93 and then takes -(round(x *
		// 380 - 315.4)): hunger 20 gives 125, 70 gives 49 and 100 gives -38. The same filter tints
		// the bar and both of its end caps.
		hungerBar.setColorFilter(rageColorFilter);
		((ImageView)findViewById(R.id.hungermeter_left)).setColorFilter(rageColorFilter);
		((ImageView)findViewById(R.id.hungermeter_right)).setColorFilter(rageColorFilter);
	}
	
	/**
	 * Leaves this screen for another activity: hides the challenge popup, stops and suspends the
	 * server, render and animation threads, recycles sprite bitmaps and marks them for rebuilding
	 * in onResume, then starts the target with parent and mode extras. forwardAnim is passed as
	 * the request code.
	 */
	protected void openActivity(Class<?> cls, int forwardAnim, String modus){
		//Remove all servermessages		
		dragonView.spriteSorter.startFollow(dragonView.sprites[guiElementIndices[0]], 0, 2, 40);
		dragonView.spriteSorter.startWithPace(dragonView.sprites[guiElementIndices[0]], (float)(-DensityUtil.toPx(10) - dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1)), 40);
			
		dragonView.spriteSorter.startFollow(dragonView.sprites[guiElementIndices[1]], 0, 2, 40);
		dragonView.spriteSorter.startWithPace(dragonView.sprites[guiElementIndices[1]], (float)(-DensityUtil.toPx(10) - dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1)), 40);
			
		dragonView.spriteSorter.startFollow(dragonView.sprites[guiElementIndices[2]], 0, 2, 40);
		dragonView.spriteSorter.startWithPace(dragonView.sprites[guiElementIndices[2]], (float)(-DensityUtil.toPx(10) - dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1)), 40);
		// An active countdown is cancelled and monitoring delayed by 2, unless a request is
		// already pending on the battle connection.
		if(dragonView.delayTimer > 0){
			if(!battleServer.pendingRequest){
				dragonView.delayTimer = 0;
				battleServer.delayRequests(2f, true); //wait a bit before retrying
			}
		}
		
		resumed = false;
		
		detailsAnimator.pause();
		
	   	    //first stop the server communication threads.
	   	    purchaseServer.halt();
			battleServer.halt();
		     	   	    
			dragonView.stopRunning();
		    //Wait until the threads are stopped (for a max. 1 second in total)
			int sleepTime = 1000; //1 second
			// The four waits share one 1000 ms budget of 10 ms sleeps on the calling thread, so if
			// the battle connection needs 600 ms the other three get at most 400 ms in total.
			while((battleServer != null) && (battleServer.running == true || battleServer.channel.running == true) && sleepTime > 0){
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
			
			while((purchaseServer != null) && (purchaseServer.running == true || purchaseServer.channel.running == true) && sleepTime > 0){
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
			
			while((dragonView != null) && dragonView.threadAlive == true && sleepTime > 0){			
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
			
			while((detailsAnimator != null) && detailsAnimator.busy && sleepTime > 0){
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
			
			//Pause
			detailsAnimator.stop();
			// Suspension follows the halt and wait, and a second, separate 1000 ms budget then
			// waits again for both connections to stop processing.
			purchaseServer.suspend();
			battleServer.suspend();
			
			dragonView.stopRenderLoop(); //pause the render loop
	    
			//Make sure nothing is processing anymore.
            int sleep = 1000;
			if(battleServer != null){
				while((battleServer.running == true || battleServer.channel.running == true) && sleep > 0){
					SystemClock.sleep(10);
					sleep -= 10;
				}
			}
			
			if(purchaseServer != null){
				while((purchaseServer.running == true || purchaseServer.channel.running == true) && sleep > 0){
					SystemClock.sleep(10);
					sleep -= 10;
				}
			}
			
			//The sprites have to be rebuilt when coming back.
			needsRebuild = true;
			// Recycling frees the sprite pixels, so the sprites cannot be drawn until onResume
			// replaces them; that is why the render loop was stopped before this point.
			dragonView.recycleBitmaps();
			
			Intent myIntent = new Intent(this, cls);
			myIntent.putExtra("parent", "HomeDragon");
			myIntent.putExtra("mode", modus);
			
			// Retry counters start from zero for the next screen, so the limit of five
			// authentication retries applies afresh.
			if(purchaseServer != null){
				purchaseServer.requestRetries = 0;
			}
			if(battleServer != null){
				battleServer.requestRetries = 0;
			}
	    
			this.startActivityForResult(myIntent, forwardAnim); 
	}
	
	/**
	 * Shuts this screen down for good: halts all threads with a shared 1000 ms wait, drops queued
	 * handler messages, releases the animator and connections, recycles bitmaps, clears state and
	 * finishes the activity.
	 */
	protected void closeActivity(){
		resumed = false;
		
		if(battleServer != null){
			battleServer.halt();
		}
		
		if(detailsAnimator != null){
			detailsAnimator.stopAnimations();
			detailsAnimator.pause();
		}
		
		if(dragonView != null){
			dragonView.resume();
			dragonView.stopRunning();
		}
		
		if(purchaseServer != null){
			purchaseServer.halt();
		}
		
		//Wait until the threads are stopped (for a max. 1 second in total)
		int sleepTime = 1000;
		if(battleServer != null){
			while((battleServer.running == true || battleServer.channel.running == true) && sleepTime > 0){
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
		}
		
		if(purchaseServer != null){
			while((purchaseServer.running == true || purchaseServer.channel.running == true) && sleepTime > 0){
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
		}
		
		if(dragonView != null){
			while(dragonView.threadAlive == true && sleepTime > 0){
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
		}
		
		if(detailsAnimator != null){
			while(detailsAnimator.busy && sleepTime > 0){
				SystemClock.sleep(10);
				sleepTime -= 10;
			}
		}
		
		// Removes queued messages whose what is 1 from all four handlers, so those are not
		// delivered after the objects below are released.
		purchaseHandler.removeMessages(1);
		viewHandler.removeMessages(1);
		triggerHandler.removeMessages(1);
		timerHandler.removeMessages(1);
		
		if(battleServer != null){
			battleServer.stopAndPause();
		}
		
		if(detailsAnimator != null){
			detailsAnimator.release();
		}
		
		if(dragonView != null){
			dragonView.pauseLoop();
		}
		
		if(purchaseServer != null){
			purchaseServer.stopAndPause();
		}
		
		dragonView.recycleBitmaps();
		// resetState sets loaded false, so a new instance builds sprites and threads again on its
		// first focus event.
		resetState();
		finish();
	}
	
	/**
	 * Builds a DRAGONDATA request with stats, points, level, appearance, effects and dragon data
	 * queries but does not send it; callers follow with queueRequest or delayRequests. Its answer
	 * reaches PurchaseHandler, which fills statValues and starts duel monitoring.
	 */
	public void requestDragonData(){
		purchaseServer.resetRequest("Request");
		purchaseServer.addCommand("DRAGONDATA");
		purchaseServer.addStatsQuery();
		purchaseServer.requestPoints();
		purchaseServer.addLevelQuery();
		purchaseServer.addAppearanceQuery();
		purchaseServer.addActiveEffects();
		purchaseServer.addDragonDataQuery();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // A recreated instance (saved state present) reruns app initialization when the last known
        // orientation was landscape, and at the end of onCreate clears loaded so the sprites are
        // built again.
        if(savedInstanceState != null){
        	if(landscape == true){
            	AppInitializer.initialize(this, true);
        	}
        }
        
        setContentView(R.layout.activity_home_dragon);
        
        //Setup primary views.
        dragonView = (FullCustomView)findViewById(R.id.HomeDragonCustomView);
        
        // Billing reports back through the BillingListener callbacks of this class;
        // onProductPurchased is the one that acts on a result.
        billingHelper = new BillingHelper(this, null, this);
        billingHelper.initialize();
        
        // Kept for the touch listener, which passes it to the billing helper when a purchase
        // button is hit.
        activityRef = this;
        
        //Set fonts
        ((TextView)findViewById(R.id.dragonname)).setTypeface(StartScreen.fontPrimitive);
        
        ((TextView)findViewById(R.id.dragonage)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.dragonrace)).setTypeface(StartScreen.fontPrimitive);
        
        ((TextView)findViewById(R.id.leveltext)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.level)).setTypeface(StartScreen.fontPrimitive);
        
        ((TextView)findViewById(R.id.hungertext)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.lightradiustext)).setTypeface(StartScreen.fontPrimitive);
        
        ((TextView)findViewById(R.id.actionpointstext)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.movementpointstext)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.battlepointstext)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.statpointstext)).setTypeface(StartScreen.fontPrimitive);
        
        ((TextView)findViewById(R.id.statsoverview)).setTypeface(StartScreen.fontPrimitive);
        
        ((TextView)findViewById(R.id.physiquetext)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.mindtext)).setTypeface(StartScreen.fontPrimitive);
        ((TextView)findViewById(R.id.spirittext)).setTypeface(StartScreen.fontPrimitive);
        
        ((TextView)findViewById(R.id.actionpoints)).setTypeface(StartScreen.fontBold);
        ((TextView)findViewById(R.id.movementpoints)).setTypeface(StartScreen.fontBold);
        ((TextView)findViewById(R.id.battlepoints)).setTypeface(StartScreen.fontBold);
        ((TextView)findViewById(R.id.statpoints)).setTypeface(StartScreen.fontBold);
        
        ((TextView)findViewById(R.id.physiquevalue)).setTypeface(StartScreen.fontBold);
        ((TextView)findViewById(R.id.mindvalue)).setTypeface(StartScreen.fontBold);
        ((TextView)findViewById(R.id.spiritvalue)).setTypeface(StartScreen.fontBold);
        
        ((TextView)findViewById(R.id.exp)).setTypeface(StartScreen.fontSemibold);
        ((TextView)findViewById(R.id.separator)).setTypeface(StartScreen.fontSemibold);
        ((TextView)findViewById(R.id.levelexp)).setTypeface(StartScreen.fontSemibold);
        ((TextView)findViewById(R.id.hunger)).setTypeface(StartScreen.fontSemibold);
        
        ((TextView)findViewById(R.id.hungerexpbonus)).setTypeface(StartScreen.fontSemibold);
        ((TextView)findViewById(R.id.lightradius)).setTypeface(StartScreen.fontSemibold);
        
        //Make the text visible and on top.
        ((TextView)findViewById(R.id.dragonname)).bringToFront();
        ((LinearLayout)findViewById(R.id.dragontypeframe)).bringToFront();
        
        //Fill in the stored values
      	updateStatsText();
        
        //Setup touch listeners.
        RelativeLayout buttons = ((RelativeLayout)findViewById(R.id.dynamicbuttonframe));
        // Only children whose resource entry name starts with button get the touch listener; every
        // child needs an id, since its entry name is looked up, and the length test guards the
        // six-character substring.
        for(int i = 0; i < buttons.getChildCount(); i++){
        	View button = buttons.getChildAt(i);
        	String id = getResources().getResourceEntryName(button.getId());
        	if(id.length() > 5 && id.substring(0, 6).equals("button")){
        		button.setOnTouchListener(new DragonTouchListener());
        	}
        }
        
        RelativeLayout candidates = ((RelativeLayout)findViewById(R.id.scrollview));
        for(int i = 0; i < candidates.getChildCount(); i++){
        	View dynamicText = candidates.getChildAt(i);
        	String id = getResources().getResourceEntryName(dynamicText.getId());
        	// Names starting with header get the heading font and a 2 dp shadow; every other child
        	// whose name has six or more characters gets the semibold font and a 1 dp shadow, and
        	// each such child is cast to TextView.
        	if(id.length() > 5){
	        	if(id.substring(0, 6).equals("header")){
	        		((TextView)dynamicText).setTypeface(StartScreen.fontPrimitive);
	        		((TextView)dynamicText).setShadowLayer(DensityUtil.toPx(2), DensityUtil.toPx(2), DensityUtil.toPx(2), 0xFF4A3C1A);
	        	}else{
	        		((TextView)dynamicText).setTypeface(StartScreen.fontSemibold);
	        		((TextView)dynamicText).setShadowLayer(1, DensityUtil.toPx(1), DensityUtil.toPx(1), 0xFF4A3C1A);
	        	}
        	}
        }
        
        // Scroll changes of the stats scroll view go to HomeDragonScrollListener, which receives
        // this activity.
        findViewById(R.id.scrollviewroot).getViewTreeObserver().addOnScrollChangedListener(new HomeDragonScrollListener(this));
        findViewById(R.id.dynamicbuttonframe).setOnTouchListener(new DragonTouchListener());
        
        //Setup Details popup positions.
        findViewById(R.id.detailsexit).setOnTouchListener(new DragonTouchListener());
        findViewById(R.id.detailsparent).setOnTouchListener(new DragonTouchListener());
        
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollviewroot);
        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        // The stats scroll view takes 60.37% of the screen height and starts at 17.96% from the
        // top: on a 1080 px tall screen it is 652 px high at about y 194.
        layoutParams.height = Math.round(StartScreen.screenHeight * 0.60370f);
        scrollView.setLayoutParams(layoutParams);
        
        findViewById(R.id.scrollviewroot).setY(StartScreen.screenHeight * 0.17960f);
 		((ImageView)findViewById(R.id.detailsparent)).setX(StartScreen.screenWidth * 0.24f);
 		
 		if(savedInstanceState != null && landscape){
	    	loaded = false;
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }
    
    @Override
    public void onDestroy(){
    	// Only billing and the sound pool are released here; threads and bitmaps are stopped by
    	// closeActivity and onPause.
    	if(billingHelper != null){
    		billingHelper.release();
    	}
    	if (soundPlayer != null) soundPlayer.pool.release();
    	
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * With back ignored, the screen is left only through the close button, which runs
     * closeActivity, or by opening another activity.
     */
    @Override
    public void onBackPressed(){ //The back button is ignored.
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	// Orientations other than portrait and landscape leave the static flag as it was.
    	int orientation = newConfig.orientation;
    	if(orientation == Configuration.ORIENTATION_PORTRAIT){
    		landscape = false;
    	}else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
    		landscape = true;
    	}
    }
    
    @Override
    protected void onPause(){
    	// Stops the purchase connection, animator and render thread with a shared 500 ms wait,
    	// suspends them, clears the canvas once and fades the music out; the battle connection is
    	// not halted here.
    	resumed = false;
        
    	//Stop the server communication thread
   	    if(purchaseServer != null){
   	    	purchaseServer.halt();
   	    }
   	    
   	    if(detailsAnimator != null){
   	    	detailsAnimator.pause();
   	    }
   	    
   	    if(dragonView != null){
   	    	dragonView.stopRunning();
   	    }
   	    
	   	//Wait until the threads are stopped (for a max. 0.5 second in total)
	   	int sleepTime = 500; //0.5 second
	   	// Shared 500 ms budget: time spent waiting for the purchase connection is taken from the
	   	// render and animator waits that follow.
	   	while((purchaseServer != null) && (purchaseServer.running == true || purchaseServer.channel.running == true) && sleepTime > 0){
			SystemClock.sleep(10);
			sleepTime -= 10;
		}
	   	
		while((dragonView != null) && dragonView.threadAlive == true && sleepTime > 0){
			SystemClock.sleep(10);
			sleepTime -= 10;
		}
		
		while((detailsAnimator != null) && detailsAnimator.busy && sleepTime > 0){
			SystemClock.sleep(10);
			sleepTime -= 10;
		}
		
		//Stop the rendering loop + others.
		if(purchaseServer != null){
   	    	purchaseServer.suspend();
   	    }
		
		if(detailsAnimator != null){
   	    	detailsAnimator.stop();
   	    }
		
		if(dragonView != null){
			dragonView.stopRenderLoop();
   	    } 
		
		if(dragonView != null && dragonView.getVisibility() == View.VISIBLE){
			dragonView.clearCanvas(); //clear the canvas once.
		}
		
		// A separate 500 ms wait for the purchase connection after it was suspended.
		int sleepTime2 = 500;
		if(purchaseServer != null){
			while((purchaseServer.running == true || purchaseServer.channel.running == true) && sleepTime2 > 0){
				SystemClock.sleep(10);
				sleepTime2 -= 10;
			}
		}
		
	   	if(StartScreen.soundManager != null){
			// Fades the music channel down to volume 0 over 3.
			StartScreen.soundManager.fadeVolume("music", 3.0f, 0f, false);
		}

        super.onPause();
    }
    
    /**
     * One instance is attached to each button, the button frame and the details views; all share
     * the activity's touch fields, so only one gesture is tracked at a time.
     */
    public class DragonTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
        	if(loaded && resumed){ //Bypass event handling if the sprites are loading.
                // A down event starts a gesture only when none is in progress; returning true
                // makes the view deliver the matching up event.
                if(ev.getAction() == MotionEvent.ACTION_DOWN && !touchBusy){
                	touchBusy = true;
                	consumeTouch = true;
                	
                	float touchX = ev.getRawX();
    	    		float touchY = ev.getRawY();
                	pressX = touchX;
                	pressY = touchY;
                	
                	startX = pressX;
                	startY = pressY;
                	
            		touchDownTime = (int)System.currentTimeMillis();
            		
                	// Touching anywhere outside an open purchase popup closes it together with its
                	// silver frame.
                	if(!dragonView.sprites[popupIndices[0]].containsPoint(Math.round(touchX), Math.round(touchY))){ //if touched outside the popup.
            			if(dragonView.sprites[popupIndices[0]].isDrawing()){
		    				dragonView.sprites[popupIndices[0]].setDrawEnabled(false);
		    				hideSilverFrame(0);
            			}
            		}
                	
                	v.getTag();
                	return true; //consume the tap if we press a button
                }else if(ev.getAction() == MotionEvent.ACTION_MOVE && !moveEnabled){
                	consumeTouch = true;
                	return true;
                }else if(ev.getAction() == MotionEvent.ACTION_UP && !upEnabled){
                	consumeTouch = true;
	            	touchUpTime = (int)System.currentTimeMillis();
	                float X = ev.getRawX();
	            	float Y = ev.getRawY();
	            	
	            	if(dragonView.sprites[popupIndices[0]].isDrawing()){
		    			// A release inside frame 0, the popup background, is handled by the popup;
		    			// what happens depends on which package is running.
		    			if(dragonView.sprites[popupIndices[0]].hitsFrame(0, (int)X, (int)Y, false)){
	            			//Clicked any purchase buttons
			    			if(String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full")){ //the id of the premium upgrade.
			    				// The device id goes into the mail body; a null id is replaced
			    				// with a placeholder text.
			    				String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			    				if(android_id == null){
			 					   android_id = "[No Device ID found]";
			    				}
			    				
			    				String emailaddress = "support@app.example";
			    				final String subject = "Unlock all premium content";
	        					final String encoded_message = "You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\n" + "Enter your order ID: [ENTER ORDER ID HERE AND SEND]\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt.\n\n" + "Device ID: " + android_id;
	        					final String encoded_subject = subject;
	        					
		    					Intent intent = new Intent(Intent.ACTION_SENDTO);
	        					// Subject and body are URI-encoded into a mailto link, and
	        					// ACTION_SENDTO with a chooser lets the user pick a mail app.
	        					intent.setData(Uri.parse("mailto:" + Uri.encode(emailaddress) + "?subject=" + Uri.encode(encoded_subject) + "&body=" + Uri.encode(encoded_message)));
	        					startActivity(Intent.createChooser(intent, "Send mail..."));
			    			}else{
				    			// Purchases need an initialized billing helper. A button counts as
				    			// pressed when it is active, the release lies inside it, the press
				    			// lasted under 250 ms and the finger moved less than 25 dp each
				    			// way; buttons are tested in order 1 to 3 and only the first match
				    			// buys.
				    			if(billingHelper != null && billingHelper.isInitialized()){
				    				if(dragonView.sprites[popupIndices[0]].isActive(1) && dragonView.sprites[popupIndices[0]].hitsFrame(1, (int)X, (int)Y, true) && touchUpTime - touchDownTime < 250 && Math.abs(X - pressX) < DensityUtil.toPx(25) && Math.abs(Y - pressY) < DensityUtil.toPx(25)){
		    							billingHelper.purchase(activityRef, "upgraded_energy_1"); //determine action by clicked button.
				    				}else if(dragonView.sprites[popupIndices[0]].isActive(2) && dragonView.sprites[popupIndices[0]].hitsFrame(2, (int)X, (int)Y, true) && touchUpTime - touchDownTime < 250 && Math.abs(X - pressX) < DensityUtil.toPx(25) && Math.abs(Y - pressY) < DensityUtil.toPx(25)){
				    					billingHelper.purchase(activityRef, "upgraded_energy_2"); //determine action by clicked button.
				    				}else if(dragonView.sprites[popupIndices[0]].isActive(3) && dragonView.sprites[popupIndices[0]].hitsFrame(3, (int)X, (int)Y, true) && touchUpTime - touchDownTime < 250 && Math.abs(X - pressX) < DensityUtil.toPx(25) && Math.abs(Y - pressY) < DensityUtil.toPx(25)){
				    					billingHelper.purchase(activityRef, "upgraded_energy_3"); //determine action by clicked button.
			    					}
				    			}
			    			}
			    			// Any release inside the popup skips the view-button switch below,
			    			// even when no purchase button was hit.
			    			consumeTouch = false;
		    			}
	    			}
	            	
	            	// Challenge popup taps must last under 150 ms and move under 25 raw pixels,
	            	// not dp as above; the press x and the release y then split the popup into
	            	// regions.
	            	if(dragonView.sprites[guiElementIndices[0]].hitsFrame(1, (int)X, (int)Y, false)){ //touched the challenge popup
	            		if(touchUpTime - touchDownTime < 150 && Math.abs(X - pressX) < 25 && Math.abs(Y - pressY) < 25){
	            			// Left 40% of the width and top 26% of the height is the battle point
	            			// counter: a press right of the counter sprite's center adds one, any
	            			// other press subtracts one.
	            			if(pressX < dragonView.sprites[guiElementIndices[0]].getX() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledWidth(1, 1) * 0.40f)){
	            				if(Y < dragonView.sprites[guiElementIndices[0]].getY() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.26f)){
	            					int battleVersion = battleServer.clientVersion;
	            					
	            					getSharedPreferences("StoredInfo", 0);
	        						// The allowed maximum is 3 plus the stored counter value, and
	        						// the result stays within 0 and that maximum. Example with
	        						// maximum 5: at 5 an increase becomes 6, plays the limit
	        						// sound, shows the limit text and falls back to 5; at 0 a
	        						// decrease falls back to 0 without a sound.
	        						int maxVersion = 1 + 2 + StartScreen.counterM.getInt(1);
	        						
	        						//update the number
	        						if(pressX > dragonView.sprites[guiElementIndices[1]].getX() + dragonView.sprites[guiElementIndices[1]].getWidth2() / 2){
	        							battleVersion += 1;
	        							if(battleVersion > maxVersion){
	        								soundPlayer.play(soundPlayer.limitSound, 0.9f);
	        								dragonView.sprites[guiElementIndices[0]].setText(2, "This is your dragons current limit.", Color.WHITE, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
	        							}
	        							
	        							if(battleVersion <= maxVersion && battleVersion >= 0){
	        								soundPlayer.play(soundPlayer.soundIncrease, 0.4f);
	        							}else{
	        								battleVersion -= 1;
	        							}
	        						}else{
	        							battleVersion -= 1;
	        							
	        							if(battleVersion <= maxVersion && battleVersion >= 0){
	        								soundPlayer.play(soundPlayer.soundDecrease, 0.6f);
	        							}else{
	        								battleVersion += 1;
	        							}
	        						}
	        						
	        						// The chosen points are stored on the battle connection, where
	        						// the accept check reads them, and shown in the counter
	        						// sprite.
	        						battleServer.clientVersion = battleVersion;
	        						dragonView.sprites[guiElementIndices[1]].setText(0, String.valueOf(battleServer.clientVersion), Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
	            				}
	            			}
	            			
	            			
	            			// Left 40% of the width and bottom 30% of the height is accept.
	            			if(pressX < dragonView.sprites[guiElementIndices[0]].getX() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledWidth(1, 1) * 0.40f)){
		            			if(Y > dragonView.sprites[guiElementIndices[0]].getY() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.70f)){
		            				Log.v("Pressed:", "accept");
		            				
		            				SharedPreferences savedPrefs = getSharedPreferences("StoredInfo", 0);
	        						int battlePoints = savedPrefs.getInt("battlepoints", 0);
		            				// Accepting needs at least as many stored battle points as
		            				// were chosen on the counter.
		            				if(battlePoints >= battleServer.clientVersion){
		            					if(battleServer.clientVersion == 0){ //a 0 BP battle uses up a charge of the fighting spirit effect.
		            						new HashMap<String, float[]>();
		            						Gson codec = new Gson();
		            						
		            						// Active effects are stored as JSON mapping names to
		            						// float arrays and read with the type from
		            						// HomeDragonFloatCache; a missing preference reads as
		            						// an empty map and so shows the hint text.
		            						Type fighting_spirit = new HomeDragonFloatCache(this).getType();
		            						@SuppressWarnings("unchecked")
		            						HashMap<String, float[]> activeEffects = (HashMap<String, float[]>)codec.fromJson(savedPrefs.getString("activeeffects", "{}"), fighting_spirit);
		            						
		            						if(activeEffects.containsKey("XXX")){
		            							float[] effect_xxx = activeEffects.get("XXX");
		            							
		            							// Index 1 of the XXX entry is its charge count; one
		            							// charge is used and the map is written back with
		            							// commit, which saves synchronously before the
		            							// answer is sent.
		            							if(effect_xxx[1] >= 1){
			            							effect_xxx[1] -= 1;
		            								activeEffects.remove("XXX");
			            							activeEffects.put("XXX", effect_xxx); //replace key.
			            							
			            							SharedPreferences.Editor editor = savedPrefs.edit();
	        							    		  
	        							    		editor.putString("activeeffects", codec.toJson(activeEffects));
	        							    		
	        							    		editor.commit();
		            								
			            							soundPlayer.play(soundPlayer.acceptSound, 0.9f);

			        								//Send the answer to the other players.
			        								battleServer.resetRequest("Request");
			        								battleServer.addPvpResponse("accept");	
			        								battleServer.queueRequest(); //send immediately if there is no delay.
			        								
	            									// Touch stays locked until the pvpresponse result
	            									// calls setBusy(false).
	            									setBusy(true);
		            							}else{
		            								dragonView.sprites[guiElementIndices[0]].setText(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
		            							}
		            						}else{
		            							dragonView.sprites[guiElementIndices[0]].setText(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
		            						}
		            					}else{
		            						soundPlayer.play(soundPlayer.acceptSound, 0.9f);
	
					        				//Send the answer to the other players.
					        				battleServer.resetRequest("Request");
					        				battleServer.addPvpResponse("accept");	
					        				battleServer.queueRequest(); //send immediately if there is no delay.
					        				
	            							setBusy(true);
		            					}
		            				}else{
		            					dragonView.sprites[guiElementIndices[0]].setText(2, "Not enough Battle Points.", 0xFFE11F1F, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
		            				}
		            			}
	            			}
	            			
	            			// Right 40% of the width and bottom 30% of the height is decline,
	            			// which sends the answer without locking touch.
	            			if(pressX > dragonView.sprites[guiElementIndices[0]].getX() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledWidth(1, 1) * 0.60f)){
		            			if(Y > dragonView.sprites[guiElementIndices[0]].getY() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.70f)){
		            				soundPlayer.play(soundPlayer.soundClose, 0.7f);
		            				
		            				Log.v("Pressed:", "decline");
		            				
		            				//Send the answer to the other players.
		            				battleServer.resetRequest("Request");
		            				battleServer.addPvpResponse("decline");
		            				battleServer.queueRequest(); //send immediately if there is no delay.
		            			}
	            			}
	            			// A quick tap on the popup skips the button switch; slower or longer
	            			// taps fall through to it.
	            			consumeTouch = false;
	            		}
	            	}
	            	
                	// Remaining taps trigger the pressed view only if released inside its bounds,
                	// measured in the view's own coordinates.
                	if(consumeTouch){
                		v.getTag();
                		if(ev.getX() >= 0 && ev.getX() <= v.getWidth()){
	                		if(ev.getY() >= 0 && ev.getY() <= v.getHeight()){ //test if the tap is inside the image that is pressed
	                            switch(v.getId()){
	                            	case R.id.buttonclose:
	                            		// The close button is darkened with a brightness of -255
	                            		// before the activity closes.
	                            		skinColorFilter = (ColorMatrixColorFilter)ColorFilters.createBrightnessFilter(-255f);
	                            		((ImageView)findViewById(R.id.buttonclose)).setColorFilter(skinColorFilter);
	                            		soundPlayer.play(soundPlayer.soundClose, 0.7f);
	                            		closeActivity();
	                            		break;
	                            	case R.id.buttonupgrade:
	                            		soundPlayer.play(soundPlayer.upgradeSound, 0.7f);
	                            		
	                            		//Upgrade your Maximum stamina
	                            		dragonView.sprites[popupIndices[0]].setLabel("Buy Stamina");
        								dragonView.sprites[popupIndices[0]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.7f), Math.round(StartScreen.screenHeight * 0.8f));
        								
        								// Each bought upgrade disables the cheapest remaining
        								// button: 0 bought keeps all three active, 1 disables
        								// button 1, 2 disables buttons 1 and 2, and 3 or more
        								// disables all three.
        								int upgradesBought = StartScreen.counterQ.getInt(1); //the number of upgrades bought.
        								
    								    if(upgradesBought < 1){
    								    	dragonView.sprites[popupIndices[0]].setActive(1, true);
    								    }else{
    								    	dragonView.sprites[popupIndices[0]].setActive(1, false);
    								    }
    								    
    								    if(upgradesBought < 2){
    								    	dragonView.sprites[popupIndices[0]].setActive(2, true);
    								    }else{
    								    	dragonView.sprites[popupIndices[0]].setActive(2, false);
    								    }
    								    
    								    if(upgradesBought < 3){
    								    	dragonView.sprites[popupIndices[0]].setActive(3, true);
    								    }else{
    								    	dragonView.sprites[popupIndices[0]].setActive(3, false);
    								    }
        								
        								// The frame is hidden while the popup is resized, and laid
        								// out again around the new size below.
        								hideSilverFrame(0);
    								    pressX = -100;
        								
    								    dragonView.sprites[popupIndices[0]].clearText();
        								// Text lines: 0 heading, 1 description, then a title, a
        								// description and an empty line for each of the three
        								// upgrades at 2 to 4, 5 to 7 and 8 to 10.
        								dragonView.sprites[popupIndices[0]].setText(0, "Upgrading Max Storage", 0xFFF7E5A6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
        								dragonView.sprites[popupIndices[0]].setText(1, "By default, fully rested dragons have a maximum of 8 AP, 8 BP and 600 MP, (if you max, excess points are stored on server & never lost. Those points are replenished during the upcoming days as a bonus)\nUpgrade your dragons max to help you keep an optimal progression & catch up rate by avoiding to max out. It also enables longer play-sessions more sporadically.", 0xFFFFFFFF, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
        								
        								//Upgrade 1: Banker
        								dragonView.sprites[popupIndices[0]].setText(2, "Banker", 0xFFF7E5A6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
        								dragonView.sprites[popupIndices[0]].setText(3, "Upgrade your max to 20 AP, 20 BP & 1500 MP", 0xFFFFFFFF, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
        								dragonView.sprites[popupIndices[0]].setText(4, "", 0xFFFFFFFF, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);
        								
        								//Upgrade 2: Capitalist
        								dragonView.sprites[popupIndices[0]].setText(5, "Capitalist", 0xFFF7E5A6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
        								dragonView.sprites[popupIndices[0]].setText(6, "Upgrade your max to 40 AP, 40 BP & 3000 MP", 0xFFFFFFFF, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
        								dragonView.sprites[popupIndices[0]].setText(7, "", 0xFFFFFFFF, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);
        								
        							    //Upgrade 3: Magnate
        								dragonView.sprites[popupIndices[0]].setText(8, "Magnate", 0xFFF7E5A6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
        								dragonView.sprites[popupIndices[0]].setText(9, "Upgrade your max to 100 AP, 100 BP & 7500 MP", 0xFFFFFFFF, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
        								dragonView.sprites[popupIndices[0]].setText(10, "", 0xFFFFFFFF, 24, StartScreen.fontSemibold, 0.5f, 0.5f, 0.035f);
        								
        								dragonView.sprites[popupIndices[0]].setCentered(0, true);
        								// Heights are reset after the text is set so lineOffsets
        								// reflect the new lines before the buttons are sized from
        								// them.
        								dragonView.sprites[popupIndices[0]].resetHeight();
        								int button_000_display_height = dragonView.sprites[popupIndices[0]].lineOffsets[4] - dragonView.sprites[popupIndices[0]].lineOffsets[2]; //Base size for the buttons.
        							    dragonView.sprites[popupIndices[0]].setFrameSize(1, Math.round(button_000_display_height * 3.014f), button_000_display_height);
        							    dragonView.sprites[popupIndices[0]].setOffsetDirect(1, ((dragonView.sprites[popupIndices[0]].widths[0] - dragonView.sprites[popupIndices[0]].widths[1]) - DensityUtil.toPx(8)), dragonView.sprites[popupIndices[0]].lineOffsets[2]);
        								dragonView.sprites[popupIndices[0]].setFrameSize(2, Math.round(button_000_display_height * 3.014f), button_000_display_height);
	        							dragonView.sprites[popupIndices[0]].setOffsetDirect(2, ((dragonView.sprites[popupIndices[0]].widths[0] - dragonView.sprites[popupIndices[0]].widths[1]) - DensityUtil.toPx(8)), dragonView.sprites[popupIndices[0]].lineOffsets[5]);
	        							dragonView.sprites[popupIndices[0]].setFrameSize(3, Math.round(button_000_display_height * 3.014f), button_000_display_height);
		        						dragonView.sprites[popupIndices[0]].setOffsetDirect(3, ((dragonView.sprites[popupIndices[0]].widths[0] - dragonView.sprites[popupIndices[0]].widths[1]) - DensityUtil.toPx(8)), dragonView.sprites[popupIndices[0]].lineOffsets[8]);
		        						
        								// The popup is centered on the screen before
        								// layoutSilverFrame reads its position and size.
        								dragonView.sprites[popupIndices[0]].setPosition(StartScreen.screenWidth / 2 - dragonView.sprites[popupIndices[0]].getWidth2() / 2, StartScreen.screenHeight / 2 - dragonView.sprites[popupIndices[0]].getHeight2() / 2);
        								layoutSilverFrame(popupIndices[0], 0);
    								    dragonView.sprites[popupIndices[0]].setDrawEnabled(true);
	            					break;
				                    case R.id.buttoncustomize:
				                       	soundPlayer.play(soundPlayer.menuSound, 0.7f);
	            						// Each of these three buttons opens its screen through
	            						// openActivity, which stops threads and recycles bitmaps
	            						// before the switch.
	            						openActivity(CreateSkin.class, 1, "");
				                    	break;
				                    case R.id.buttonstats:
				                    	soundPlayer.play(soundPlayer.menuSound, 0.7f);
	            						openActivity(CreateStats.class, 1, "");
				                    	break;
				                    case R.id.buttoneffects:
				                    	soundPlayer.play(soundPlayer.menuSound, 0.7f);
	            						openActivity(HomeEffects.class, 1, "");
				                    	break;
				                    case R.id.buttoninfo:
				                    	soundPlayer.play(soundPlayer.infoSound, 0.7f);
				                    	
				                    	// Opens the info page in a browser without stopping
				                    	// threads here; onPause handles the break.
				                    	Intent i  = new Intent(Intent.ACTION_VIEW);
				                        i.setData(Uri.parse("http://app.example/modes/#dragon"));
				                        startActivity(i);
				                    	break;
				                    case R.id.buttondetails:
				                    	// Opens the details frame with an animation and fades the
				                    	// dragon to alpha 0, only when isFrameOpen reports false;
				                    	// otherwise only a log line is written.
				                    	if(!detailsAnimator.isFrameOpen("detailsframe")){
				                    		detailsAnimator.startAnimation("detailsframe", 160);
					                    	//Fade out the dragon.
				                    		dragonView.spriteSorter.startFade(dragonView.sprites[dragonIndex], 0, 60);
	    									soundPlayer.play(soundPlayer.detailsSound, 0.7f);
				                    	}else{
				                    		Log.v("views is busy", "true");
				                    	}
				                    	break;
				                    case R.id.detailsexit:
				                    	// Uses the same animation call to take the frame away and
				                    	// fades the dragon back to full alpha.
				                    	if(!detailsAnimator.isFrameOpen("detailsframe")){
				                    		detailsAnimator.startAnimation("detailsframe", 160);
					                    	
					                    	//Fade the dragon back in.
				                    		dragonView.spriteSorter.startFade(dragonView.sprites[dragonIndex], 255, 40);
	    									soundPlayer.play(soundPlayer.soundClose, 0.7f);
				                    	}else{
				                    		Log.v("views is busy", "true");
				                    	}
				                    	break;
				                    case R.id.detailsparent:
				                    	if(!detailsAnimator.isFrameOpen("detailsframe")){
	    									soundPlayer.play(soundPlayer.infoSound, 0.7f);
				                    	}else{
				                    		Log.v("views is busy", "true");
				                    	}
	            						
				                    	break;
				                    case R.id.substat1:
				                    	if(!detailsAnimator.isFrameOpen("detailsframe")){
	    									soundPlayer.play(soundPlayer.infoSound, 0.7f);
				                    	}else{
				                    		Log.v("views is busy", "true");
				                    	}
	            						
				                    	break;
	                            }
	                		}
                		}
                	}
                	// This clears touchBusy even after setBusy(true) during the gesture; the lock
                	// then rests on upEnabled, which keeps later up events unhandled.
                	touchBusy = false;
                }else{
                	// Events not handled above are passed on by returning false.
                	return false;
                }
        	}
        	return false;
        }
	}
    
    @Override
    protected void onResume(){
    	// On first launch the connections do not exist yet and only the flags at the end are set;
    	// onWindowFocusChanged then builds everything because resumed is true.
    	super.onResume();
    	Log.v("onResume", "Called!");
    	
    	if(purchaseServer != null){
    		// Coming back, dragon data is requested and sent again before the purchase thread
    		// resumes.
    		requestDragonData();
    		
    		purchaseServer.queueRequest();
    		
			purchaseServer.resume();
    	}
        
        if(battleServer != null){
	        battleServer.resume();
	        
        	//Request the battle-monitoring again:
			battleServer.resetRequest("Request");
			battleServer.addGameLog();
			// Duel monitoring is restarted with flagRequest instead of queueRequest.
			battleServer.flagRequest();
        }
        
        if(needsRebuild){ //this gets set to true in openActivity();
        	//Reload the dragon information here.
        	SharedPreferences savedPrefs = getSharedPreferences("StoredInfo", 0);
        	BitmapScaler scaler = new BitmapScaler();
    		ImageLoader loader = new ImageLoader();
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = false;
    		options.inPreferredConfig = Bitmap.Config.RGB_565; //No alpha component.
        	 options.inDither = false;
    		options.inScaled = false;
        	 options.inMutable = false;
    		 
        	 Bitmap skinPattern;
        	 
            int patternType = savedPrefs.getInt("patterntype", 1);
        	int spriteBaseID = savedPrefs.getInt("race", 1);
        	
        	// The race sheet is decoded and scaled to 5376 by 160 dp, 24 frames of 224 dp each,
        	// into frame slot 0 of the dragon sprite.
        	Bitmap bitmap = loader.decodeResourceToSize(getResources().getIdentifier(("dragonrace"+String.valueOf(spriteBaseID)), "drawable", StartScreen.packageName), DensityUtil.toPx(5376), DensityUtil.toPx(160), options);
        	bitmap = scaler.scaleBitmapDp(bitmap, 5376, 160, true);
        	dragonView.sprites[dragonIndex].frames[0] = bitmap;
        	
        	// A pattern type above 0 refills frame slot 1 with the pattern sheet at the same size
        	// and activates it.
        	if(patternType > 0){
	        	skinPattern = loader.decodeResourceToSize(getResources().getIdentifier(("skinpattern"+String.valueOf(patternType)), "drawable", StartScreen.packageName), DensityUtil.toPx(5376), DensityUtil.toPx(160), options);
	        	skinPattern = scaler.scaleBitmapDp(skinPattern, 5376, 160, true);
	        	dragonView.sprites[dragonIndex].setFrameRange(1, 24);
	        	dragonView.sprites[dragonIndex].frames[1] = skinPattern;
	        	dragonView.sprites[dragonIndex].replaceFrame(1, skinPattern);
	        	dragonView.sprites[dragonIndex].resetFrameSize(1);
	        	dragonView.sprites[dragonIndex].setActive(1, true);
	        	dragonView.sprites[dragonIndex].resetFrames(0, 1);
        	}
        	
        	//Set the color filters again for the dragon:
        	skinColorFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(savedPrefs.getInt("skincolorbri", 1), savedPrefs.getInt("skincolorcon", 1), savedPrefs.getInt("skincolorsat", 1), savedPrefs.getInt("skincolorhue", 1));
    		// Filters are rebuilt from the stored brightness, contrast, saturation and hue values,
    		// 1 when a value is missing.
    		dragonView.sprites[dragonIndex].setColorFilterAt(0, skinColorFilter);
    		
    		if(patternType > 0){
        		skinColorFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(savedPrefs.getInt("patterncolorbri", 1), savedPrefs.getInt("patterncolorcon", 1), savedPrefs.getInt("patterncolorsat", 1), savedPrefs.getInt("patterncolorhue", 1));
        		dragonView.sprites[dragonIndex].setColorFilterAt(1, skinColorFilter);
    		}
    		
    		//Replace all other recycled Bitmaps
			int backgroundId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
			// One black background bitmap is shared by frame 0 of the three challenge sprites;
			// frame 1 of the popup gets the challenge image.
			Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), backgroundId, options);
    		dragonView.sprites[guiElementIndices[0]].frames[0] = tempBitmap;
    		dragonView.sprites[guiElementIndices[1]].frames[0] = tempBitmap;
    		dragonView.sprites[guiElementIndices[2]].frames[0] = tempBitmap;
    		
    		Bitmap tempBitmap2 = loader.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), options);
    		tempBitmap2 = scaler.scaleBitmapDp(tempBitmap2, 230, 130, true);
    		dragonView.sprites[guiElementIndices[0]].frames[1] = tempBitmap2;
			
    		// The purchase popup and silver frames are created again as in onWindowFocusChanged,
    		// since their bitmaps were recycled.
    		dragonView.createTextSprite(popupIndices[0], "popup_background_black", 4, 15);
			dragonView.setSpriteSize(popupIndices[0], 0, 0);
			dragonView.sprites[popupIndices[0]].setFrameSizeDp(0, Math.round(StartScreen.screenWidth * 0.6f), 120);
			dragonView.sprites[popupIndices[0]].setAlphaAt(0, 165);
			Bitmap tempBitmap3 = loader.decodeResourceToSize(getResources().getIdentifier("button_unlock", "drawable", StartScreen.packageName), DensityUtil.toPx(211), DensityUtil.toPx(70), options);
			tempBitmap3 = scaler.scaleBitmapDp(tempBitmap3, 211, 70, true);
			
			dragonView.sprites[popupIndices[0]].setBitmap(1, tempBitmap3);
			dragonView.sprites[popupIndices[0]].setActive(1, false);
			dragonView.sprites[popupIndices[0]].resetFrameSize(1);

			dragonView.sprites[popupIndices[0]].setBitmap(2, tempBitmap3);
			dragonView.sprites[popupIndices[0]].setActive(2, false);
			dragonView.sprites[popupIndices[0]].resetFrameSize(2);
			
			dragonView.sprites[popupIndices[0]].setBitmap(3, tempBitmap3);
			dragonView.sprites[popupIndices[0]].setActive(3, false);
			dragonView.sprites[popupIndices[0]].resetFrameSize(3);
			dragonView.sprites[popupIndices[0]].setOffsetDirect(1, ((dragonView.sprites[popupIndices[0]].widths[0] - dragonView.sprites[popupIndices[0]].widths[1]) / 2), dragonView.sprites[popupIndices[0]].lineOffsets[2]);
			dragonView.sprites[popupIndices[0]].setDrawAll(true);
			dragonView.sprites[popupIndices[0]].setDrawEnabled(false);
			
			for(int i = 0; i < 1; i++){
				//upper left corner:
				dragonView.createTextSprite(silverFrameIndices[i][0], "silverframe_corner_left_upper", 1, 1);
				dragonView.sprites[silverFrameIndices[i][0]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][0]].setDrawEnabled(false);
				
				//Upper border:
				dragonView.createTextSprite(silverFrameIndices[i][1], "silverframe_horizontal", 1, 1);
				dragonView.sprites[silverFrameIndices[i][1]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][1]].setDrawEnabled(false);
				
				//upper right corner:
				dragonView.createTextSprite(silverFrameIndices[i][2], "silverframe_corner_right_upper", 1, 1);
				dragonView.sprites[silverFrameIndices[i][2]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][2]].setDrawEnabled(false);
				
				//Right border:
				dragonView.createTextSprite(silverFrameIndices[i][3], "silverframe_vertical_right", 1, 1);
				dragonView.sprites[silverFrameIndices[i][3]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][3]].setDrawEnabled(false);
				
				//lower right corner:
				dragonView.createTextSprite(silverFrameIndices[i][4], "silverframe_corner_right_lower", 1, 1);
				dragonView.sprites[silverFrameIndices[i][4]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][4]].setDrawEnabled(false);
				
				//Bottom border:
				dragonView.createTextSprite(silverFrameIndices[i][5], "silverframe_horizontal_lower", 1, 1);
				dragonView.sprites[silverFrameIndices[i][5]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][5]].setDrawEnabled(false);
				
				//lower left corner:
				dragonView.createTextSprite(silverFrameIndices[i][6], "silverframe_corner_left_lower", 1, 1);
				dragonView.sprites[silverFrameIndices[i][6]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][6]].setDrawEnabled(false);

				//Left border:
				dragonView.createTextSprite(silverFrameIndices[i][7], "silverframe_vertical", 1, 1);
				dragonView.sprites[silverFrameIndices[i][7]].setAllSizeDp(20, 20);
				dragonView.sprites[silverFrameIndices[i][7]].setDrawEnabled(false);
			}
        	
			// Resets sprite state after the rebuild; needsRebuild is then cleared so the next
			// resume skips this block.
			dragonView.resetAllSprites();
    		
        	needsRebuild = false;
        }

        if(dragonView != null){
        	dragonView.resume();
        }
        
        if(detailsAnimator != null){
        	detailsAnimator.resume();
        }
        
        // Touch flags are reset so a lock left from before the pause does not block input.
        touchBusy = false;
        upEnabled = false;
        moveEnabled = false;
        resumed = true;
        
        if(StartScreen.soundManager != null){
        	// Music: plays the cave clip at 0.30 if it is not playing, otherwise fades it back up
        	// to 0.30 over 3.
        	if(!StartScreen.soundManager.isPlayingClip("music", "cave")){
        		StartScreen.soundManager.play("music","cave", 3f, 0.30f, false, 0);
        	}else{
        		StartScreen.soundManager.fadeVolume("music", 3.0f, 0.30f, false);
        	}
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Log.v("saveInstance!", "Called!");
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Billing readiness and errors need no action here; the purchase path checks isInitialized
     * before buying.
     */
    @Override
    public void onBillingReady(){
    }
    
    @Override
    public void onBillingError(int errorCode, Throwable error){
    }
    
    /**
     * Stores the purchase as a JSON array of product id, token, order id and purchase time in
     * pendingpurchases.txt, keyed by product id, then sends it as a PURCHASE request. It waits up
     * to 3000 ms in 10 ms steps for a pending request; if one is still pending, nothing is sent
     * and the stored record remains.
     */
    @Override
    public void onProductPurchased(String productId, PurchaseInfo details){
    	FileStore storage = new FileStore();
    	String purchaseJson = new Gson().toJson(new String[]{String.valueOf(details.productId), String.valueOf(details.purchaseToken), String.valueOf(details.orderId), String.valueOf(details.purchaseTime)});
    	//Keep the purchase until the server has verified it.
    	storage.saveFile(this, String.valueOf(productId), String.valueOf(purchaseJson), "pendingpurchases.txt");
    	Log.v("productId", String.valueOf(details.productId));
    	Log.v("orderId", String.valueOf(details.orderId));
    	Log.v("purchaseTime", String.valueOf(details.purchaseTime));
    	String[] purchases = {purchaseJson};
    	
    	//Wait for a pending request to finish (max. 3 seconds)
    	for(int waitTime = 3000; purchaseServer.pendingRequest && waitTime > 0; waitTime -= 10){
    		SystemClock.sleep(10);
    	}
    	
    	if(!purchaseServer.pendingRequest){
    		purchaseServer.resetRequest("Request");
    		purchaseServer.addCommand("PURCHASE");
    		purchaseServer.addPurchase(purchases);
    		purchaseServer.queueRequest();
    	}
    }
    
    @Override
    public void onPurchasesRestored(){
    }
    
    /**
     * true locks the screen: new down events are refused while a gesture is tracked, and up and
     * move events are not handled; false unlocks all three.
     */
    public void setBusy(boolean busy){
    	touchBusy = busy;
    	moveEnabled = busy;
    	upEnabled = busy;
    }
        
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Builds everything on the first focus event after onResume; hasFocus is not checked, so
    	// losing focus also builds while loaded is false. loaded is set only at the very end, so
    	// touches are ignored until the build finishes.
    	super.onWindowFocusChanged(hasFocus);
    	
    	if(resumed == true){
    		if(!loaded){
    			//Create the threads and objects we need
    			soundPlayer = new SoundPlayer(this, 10);
    			soundPlayer.load();
    			soundPlayer.start();
    			
    			purchaseServer = new ServerConnection(this, purchaseHandler);
    			purchaseServer.start();
    			
    			battleServer = new ServerConnection(this, triggerHandler);
    			battleServer.start();

    			//Initialize the dragonview
    			initGui();
    			dragonView.setBaseFPS(25);
    			dragonView.setHandler(timerHandler);
    			dragonView.setTransparentBackground(true);
    			
    			//Build up the dragon and all popups.
    			BitmapScaler scaler = new BitmapScaler();
	    		ImageLoader loader = new ImageLoader();
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inJustDecodeBounds = false;
	    		options.inPreferredConfig = Bitmap.Config.RGB_565; //No alpha component.
	        	 options.inDither = false;
	    		options.inScaled = false;
	        	 options.inMutable = false;
	    		 
	        	SharedPreferences savedPrefs = getSharedPreferences("StoredInfo", 0);
	        	int patternType = savedPrefs.getInt("patterntype", 1);
	        	
	    		//Base Frame
	        	Bitmap bitmap = loader.decodeResourceToSize(getResources().getIdentifier(("dragonrace"+String.valueOf(savedPrefs.getInt("race", 1))), "drawable", StartScreen.packageName), DensityUtil.toPx(5376), DensityUtil.toPx(160), options);
	        	bitmap = scaler.scaleBitmapDp(bitmap, 5376, 160, true);
    			// Frame slot 0 shows the race sheet with a frame range of 24.
    			dragonView.setSpriteBitmap(dragonIndex, bitmap, 2, 0);
				dragonView.sprites[dragonIndex].alpha = 255;
	    		dragonView.sprites[dragonIndex].setActive(0, true);
	    		dragonView.sprites[dragonIndex].setFrameRange(0, 24);
	    		dragonView.sprites[dragonIndex].resetFrameSize(0);
	    		
	    		//Skin Pattern Frame:
	        	if(patternType > 0){
		        	Bitmap skinPattern = loader.decodeResourceToSize(getResources().getIdentifier(("skinpattern"+String.valueOf(patternType)), "drawable", StartScreen.packageName), DensityUtil.toPx(5376), DensityUtil.toPx(160), options);
		        	skinPattern = scaler.scaleBitmapDp(skinPattern, 5376, 160, true);
		    		dragonView.sprites[dragonIndex].setBitmap(1, skinPattern);
		    		dragonView.sprites[dragonIndex].setActive(1, true);
		    		dragonView.sprites[dragonIndex].setFrameRange(1, 24);
		    		dragonView.sprites[dragonIndex].resetFrameSize(1);
	        	}else{
	        		int backgroundId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
	    			Bitmap tempBitmap2 = BitmapFactory.decodeResource(getResources(), backgroundId, options);
	    			dragonView.sprites[dragonIndex].setBitmap(1, tempBitmap2);
	    			dragonView.sprites[dragonIndex].setFrameSizeDp(1, 0, 0);
	    			dragonView.sprites[dragonIndex].setActive(1, false);
	    		}
				
	    		dragonView.sprites[dragonIndex].setFrameDelay(dragonView.fps, 25);
	    		// The dragon is centered horizontally and placed h / 2.8 above the screen middle:
	    		// a 280 px tall sprite on a 1080 px tall screen starts at y 440.
	    		dragonView.setSpriteSize(dragonIndex, StartScreen.screenWidth / 2 - dragonView.sprites[dragonIndex].getWidth2() / 2, StartScreen.screenHeight / 2 - Math.round(dragonView.sprites[dragonIndex].getHeight2() / 2.8f));
	    		dragonView.sprites[dragonIndex].setDrawEnabled(true);
	    		dragonView.sprites[dragonIndex].setDrawAll(true);
	    		dragonView.sprites[dragonIndex].resetFrames(0, 1);
	    		
	    		//Color filters of the skin and the pattern:
	    		skinColorFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(savedPrefs.getInt("skincolorbri", 1), savedPrefs.getInt("skincolorcon", 1), savedPrefs.getInt("skincolorsat", 1), savedPrefs.getInt("skincolorhue", 1));
	    		dragonView.sprites[dragonIndex].setColorFilterAt(0, skinColorFilter);
	    		
	    		if(patternType > 0){
		    		skinColorFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(savedPrefs.getInt("patterncolorbri", 1), savedPrefs.getInt("patterncolorcon", 1), savedPrefs.getInt("patterncolorsat", 1), savedPrefs.getInt("patterncolorhue", 1));
		    		dragonView.sprites[dragonIndex].setColorFilterAt(1, skinColorFilter);
	    		}
	    		
	    		//Challenge popup setup
				Bitmap tempBitmap = loader.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), options);
				tempBitmap = scaler.scaleBitmapDp(tempBitmap, 230, 130, true);
				
				dragonView.createTextSprite(guiElementIndices[0], "popup_background_black", 2, 20);
				dragonView.sprites[guiElementIndices[0]].setBitmap(1, tempBitmap);
				// The popup background in frame 0 matches the challenge image width, is 78% of its
				// height and is offset down by 22%: for a 390 px tall image it is 304 px tall and
				// 86 px down.
				dragonView.sprites[guiElementIndices[0]].setFrameSize(0, Math.round(dragonView.sprites[guiElementIndices[0]].getScaledWidth(1, 1)), dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) - Math.round(dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.22f)); //only the upper part
				// Parked above the screen at -10 dp minus its height, the y that every hide
				// animation returns to.
				dragonView.setSpriteSize(guiElementIndices[0], StartScreen.screenWidth / 2 - dragonView.sprites[guiElementIndices[0]].getScaledWidth(1, 1) / 2, -DensityUtil.toPx(10) - dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1));
				dragonView.sprites[guiElementIndices[0]].setOffset(0, 0, Math.round(dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.22f));
				dragonView.sprites[guiElementIndices[0]].setDrawAll(true);
				dragonView.sprites[guiElementIndices[0]].setAlphaAt(0, 0);
				dragonView.sprites[guiElementIndices[0]].setAllCentered(true);
				dragonView.sprites[guiElementIndices[0]].setDrawEnabled(true);
				
				//Battle points counter
				dragonView.createTextSprite(guiElementIndices[1], "popup_background_black", 1, 1);
				dragonView.setSpritePosition(guiElementIndices[1], 0 + DensityUtil.toPx(50), DensityUtil.toPx(10));
				// The counter is centered at 17.16% of the popup width and the timer starts at
				// 80.94%, both at the popup's y and shifted down by 12.92% of its height: a 690 px
				// wide popup puts the counter center 118 px from its left edge.
				dragonView.setSpriteSize(guiElementIndices[1], dragonView.sprites[guiElementIndices[0]].getX() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledWidth(1, 1) * 0.1716f) - dragonView.sprites[guiElementIndices[1]].getWidth2() / 2, dragonView.sprites[guiElementIndices[0]].getY());
				dragonView.sprites[guiElementIndices[1]].setOffsetY(0, Math.round(dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.1292f));
				dragonView.sprites[guiElementIndices[1]].addTextLine("1", Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
				dragonView.sprites[guiElementIndices[1]].setCentered(0, true);
				dragonView.sprites[guiElementIndices[1]].setDrawAll(true);
				dragonView.sprites[guiElementIndices[1]].setAlphaAt(0, 0);
				dragonView.sprites[guiElementIndices[1]].setDrawEnabled(true);
				
				//Countdown timer
				dragonView.createTextSprite(guiElementIndices[2], "popup_background_black", 1, 1);
				dragonView.setSpritePosition(guiElementIndices[2], 0 + DensityUtil.toPx(50), DensityUtil.toPx(10));
				dragonView.setSpriteSize(guiElementIndices[2], dragonView.sprites[guiElementIndices[0]].getX() + Math.round(dragonView.sprites[guiElementIndices[0]].getScaledWidth(1, 1) * 0.8094f), dragonView.sprites[guiElementIndices[0]].getY());
				dragonView.sprites[guiElementIndices[2]].setOffsetY(0, Math.round(dragonView.sprites[guiElementIndices[0]].getScaledHeight(1, 1) * 0.1292f));
				dragonView.sprites[guiElementIndices[2]].addTextLine("10", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0f, 0f);
				dragonView.sprites[guiElementIndices[2]].setDrawAll(true);
				dragonView.sprites[guiElementIndices[2]].setAlphaAt(0, 0);
				dragonView.sprites[guiElementIndices[2]].setDrawEnabled(true);
				
				//Popup windows & silver frames.
				dragonView.createTextSprite(popupIndices[0], "popup_background_black", 4, 15);
				dragonView.setSpriteSize(popupIndices[0], 0, 0);
				dragonView.sprites[popupIndices[0]].setFrameSizeDp(0, Math.round(StartScreen.screenWidth * 0.6f), 120);
				dragonView.sprites[popupIndices[0]].setAlphaAt(0, 165);
				Bitmap tempBitmap3 = loader.decodeResourceToSize(getResources().getIdentifier("button_unlock", "drawable", StartScreen.packageName), DensityUtil.toPx(211), DensityUtil.toPx(70), options);
				tempBitmap3 = scaler.scaleBitmapDp(tempBitmap3, 211, 70, true);
				
				dragonView.sprites[popupIndices[0]].setBitmap(1, tempBitmap3);
				dragonView.sprites[popupIndices[0]].setActive(1, false);
				dragonView.sprites[popupIndices[0]].resetFrameSize(1);

				dragonView.sprites[popupIndices[0]].setBitmap(2, tempBitmap3);
				dragonView.sprites[popupIndices[0]].setActive(2, false);
				dragonView.sprites[popupIndices[0]].resetFrameSize(2);
				
				dragonView.sprites[popupIndices[0]].setBitmap(3, tempBitmap3);
				dragonView.sprites[popupIndices[0]].setActive(3, false);
				dragonView.sprites[popupIndices[0]].resetFrameSize(3);
				dragonView.sprites[popupIndices[0]].setOffsetDirect(1, ((dragonView.sprites[popupIndices[0]].widths[0] - dragonView.sprites[popupIndices[0]].widths[1]) / 2), dragonView.sprites[popupIndices[0]].lineOffsets[2]);
				dragonView.sprites[popupIndices[0]].setDrawAll(true);
				dragonView.sprites[popupIndices[0]].setDrawEnabled(false);
				
				// Only one frame set exists, so the loop runs once; each piece is created at 20 by
				// 20 dp and hidden.
				for(int i = 0; i < 1; i++){
					//upper left corner:
					dragonView.createTextSprite(silverFrameIndices[i][0], "silverframe_corner_left_upper", 1, 1);
					dragonView.sprites[silverFrameIndices[i][0]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][0]].setDrawEnabled(false);
					
					//Upper border:
					dragonView.createTextSprite(silverFrameIndices[i][1], "silverframe_horizontal", 1, 1);
					dragonView.sprites[silverFrameIndices[i][1]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][1]].setDrawEnabled(false);
					
					//upper right corner:
					dragonView.createTextSprite(silverFrameIndices[i][2], "silverframe_corner_right_upper", 1, 1);
					dragonView.sprites[silverFrameIndices[i][2]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][2]].setDrawEnabled(false);
					
					//Right border:
					dragonView.createTextSprite(silverFrameIndices[i][3], "silverframe_vertical_right", 1, 1);
					dragonView.sprites[silverFrameIndices[i][3]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][3]].setDrawEnabled(false);
					
					//lower right corner:
					dragonView.createTextSprite(silverFrameIndices[i][4], "silverframe_corner_right_lower", 1, 1);
					dragonView.sprites[silverFrameIndices[i][4]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][4]].setDrawEnabled(false);
					
					//Bottom border:
					dragonView.createTextSprite(silverFrameIndices[i][5], "silverframe_horizontal_lower", 1, 1);
					dragonView.sprites[silverFrameIndices[i][5]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][5]].setDrawEnabled(false);
					
					//lower left corner:
					dragonView.createTextSprite(silverFrameIndices[i][6], "silverframe_corner_left_lower", 1, 1);
					dragonView.sprites[silverFrameIndices[i][6]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][6]].setDrawEnabled(false);

					//Left border:
					dragonView.createTextSprite(silverFrameIndices[i][7], "silverframe_vertical", 1, 1);
					dragonView.sprites[silverFrameIndices[i][7]].setAllSizeDp(20, 20);
					dragonView.sprites[silverFrameIndices[i][7]].setDrawEnabled(false);
				}

	    		dragonView.spriteSorter.setCount(20);
	    		
	    		//Request the dragon data.
	    		requestDragonData();
	    		// First dragon data request; its answer starts duel monitoring in PurchaseHandler.
	    		purchaseServer.queueRequest();
    		 	
	    		//Set up details-view showing stats data:
    		 	detailsAnimator = new RaceEngine(this, this.viewHandler);
    			// A first animator is started and released at once, and a second one with the same
    			// handler takes its place.
    			detailsAnimator.start();
    		    
      			detailsAnimator.release();
      			detailsAnimator = new RaceEngine(this, viewHandler);
				detailsAnimator.start();
    			detailsAnimator.frameInterval = 20;
      			
    	  		//Move the details screen up, out of sight.
    			findViewById(R.id.detailsframe).setY(-StartScreen.screenHeight);
      			
    			// The details frame starts one screen height above the top and is registered with
    			// the animator by its layout name; the engine's type list and count are then
    			// copied for ViewPositionHandler.
    			detailsAnimator.registerView("detailsframe", 120, 0.0f);
    						
    			detailViews[0] = findViewById(R.id.detailsframe);
    			viewTypes = detailsAnimator.getViewTypes();
    			viewCount = detailsAnimator.getViewCount();
      			
    			findViewById(R.id.detailsframe).setVisibility(View.VISIBLE);
    			findViewById(R.id.detailsframe).bringToFront();
    			findViewById(R.id.detailsexit).bringToFront();
    			findViewById(R.id.detailsparent).bringToFront();
    			
    			//Sort all elements.
    	   		dragonView.spriteSorter.resetAll();
    	    	dragonView.resetAllSprites();
    	    	
    	    	if(detailsAnimator != null){
    	        	detailsAnimator.resume();
    	        }
    	    	
    			//...restart the threads
        	    if(purchaseServer != null){
        			purchaseServer.resume();
        		}
        		
        		if(battleServer != null){
        			battleServer.resume();
        		}
    			
    			if(dragonView != null){
    				dragonView.resume();
    			}
    			
    			detailsAnimator.start();
    			
    			//Flag
    			purchaseServer.flagRequest();
    			// Both first requests are flagged; the purchase request was already queued above.
    			battleServer.flagRequest();
    			dragonView.enableDrawing();
    			
    			loaded = true;
	        }
    	}
    	Log.v("On window Focus", "true");
    }
}
