package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.melvirex.dragonoverseer.billing.BillingHelper.BillingListener;

import java.lang.ref.WeakReference;

public class HomeFeed extends Activity implements BillingListener
{
	public static boolean debugMode;

	ImageView backgroundImage;
	static boolean active = true;
	
	boolean started = false;
    /**
     * These flags are volatile so that a write on one thread is visible to the others.
     */
    public volatile boolean running = false;
    volatile boolean running2 = true;
	float offsetX = 0, scrollY = 0, scale = 1f;
	int[] slotIndices = new int[5]; 
	String mode = "Choose";
	boolean inTransition = false;
	volatile boolean cancelled = false;
	int[] buttonSlots = new int[15];
	int[] choiceSlots = new int[20];
	int[] buffIconIds = new int[20];
	int[][] gridCells;
	
	int cellWidth, cellHeight, feedHeight, animIndex, effectCount;
	int backgroundId; //background image sprite index
	int selectedSlot;
	float fadeAlpha;
	
	InventoryItem movingItem, effectsPanel;
	SoundPlayer animator; //animation controller
	ActivityScheduler actionHandler; //action handler
	FullCustomView customView;
	ServerConnection backgroundLoader, serverRequest;
	
	boolean dragging;
	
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
			
			msg.getData().getString("trigger");

    		// Integer division truncates toward zero, so the countdown shows 0 until delayTimer
    		// reaches -1000. For example, -800 gives 0 and -1500 gives -1. The value is taken
    		// before the clamp below, so the clamp only affects the next tick.
    		int displayedTimer = feed.customView.delayTimer / 1000;
    		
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
    		
        	// This branch runs only on a tick where delayTimer was at most -1000 before clamping.
        	// The clamp then sets it to 0, so the hide and the new request run once per expiry,
        	// not on every later tick.
        	if(displayedTimer < 0)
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
}
