package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Battle extends Activity {
	
	BattleCustomView view;
	boolean animating = false;
	boolean inputLocked = false;
	boolean challengeAccepted = false;
	boolean ready = false;
	
	boolean dirty = false;
	
	boolean awaitingResponse = false;
	
	DragonServerConnection connection;
	DragonServerConnection animThread;
	
	RotateAnimation loadingAnimation;
	
	int activeSlot;
	
	int actionCount;
	
	RaceEngine backgroundScroller;
	
	//flags
	boolean cancelled = false;
	boolean swapEntry = false;
	boolean battleStarted = false;
	boolean battleFinished = false;
	
	Boolean busy = false;
	
	int battleRound = 0;
	int currentTurn = 1;
	
	String battleMode = "DEFAULT";
	
	BattleStats playerStats = new BattleStats(this, "1101");
	BattleStats opponentStats = new BattleStats(this, "1101");
	
	String lastMessage = "";
	
	int damageMultiplier = 1;
	int healMultiplier = 1;
	int searchTier = 1;
	
	int dragonId = 0;
	
	ActivityScheduler battleEffects;
	
	
	SoundPlayer soundPlayer;
	
	float elapsed = 0;
	
	SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	//Handles the trigger messages posted by the battle scheduler
	private static class TriggerHandler extends Handler{
		
		/**
		 * A weak reference, so pending messages on this handler do not keep the activity from
		 * being collected.
		 */
		private final WeakReference<Battle> battleRef;
		
		public TriggerHandler(Battle battleIn){
			battleRef = new WeakReference<Battle>(battleIn);
		}
			
		@Override
		public void handleMessage(Message msg){
			Battle battle = battleRef.get();
			
			// Bundle.getInt returns 0 when the key is absent, so a message with no trigger is
			// handled as trigger 0.
			Integer trigger = msg.getData().getInt("trigger");
			
			if(Integer.valueOf(trigger) == 0){
				battle.clearSelection();
				
			}else if(Integer.valueOf(trigger) == 1){
				
				battle.hideSkillPanel();
				
			}
			else if(Integer.valueOf(trigger) == 2){
				
				if(battle.view != null && battle.view.sprites[battle.activeSlot] != null){
					
					 battle.view.sprites[battle.activeSlot].setDrawEnabled(true);
					 
				}

			}else if(Integer.valueOf(trigger) == 3){
				battle.awaitingResponse = false;
				battle.setGrayscale(true);
				  
			}else if(Integer.valueOf(trigger) == 4){
				
				battle.setGrayscale(true);
			  
			}else if(Integer.valueOf(trigger) == 5){
				
				battle.canAct = true;
					
			}
		}
	};
	
	private final TriggerHandler triggerHandler;
	private final DownloadHandler primaryHandler;
	private final SecondaryHandler animHandler;
	
	static boolean isLandscape = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Orientation is set up only when the activity is recreated with saved state.
		if(savedInstanceState != null && isLandscape){
    		AppInitializer.initialize(this,true);
    	}
		setContentView(R.layout.activity_battle);
		
		// Times are formatted in UTC, not the device zone.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		view = (BattleCustomView) findViewById(R.id.BattleCustomView);
		view.setMaxSprites(310);
		((TextView)findViewById(R.id.battle_title)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.battle_state)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.battle_opponent)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.battle_tips)).setTypeface(StartScreen.fontSemibold);
		
		// The pivot is at the view's centre. One full turn takes 1000 ms and repeats until
		// clearAnimation.
		loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    loadingAnimation.setDuration(1000);
	    loadingAnimation.setRepeatCount(Animation.INFINITE);
	    findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
			
		SharedPreferences settings = getSharedPreferences("StoredInfo", 0);
    	
    	dragonId = settings.getInt("dragonid", 0);
    	// Overwrites the initial turn value with the stored level, which defaults to 1.
    	currentTurn = settings.getInt("level", 1);
    	clearTextBuffers(); 
		// String.valueOf turns a missing mode into "null", which matches none of the mode branches
		// in onWindowFocusChanged.
		battleMode = String.valueOf(this.getIntent().getExtras().getString("mode"));
		
    	// Defaults to 0 when the extra is absent.
    	searchTier = this.getIntent().getExtras().getInt("BattlePoints");
    	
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
		if (id == R.id.action_settings) {
			// The settings item is consumed here with no further action.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		animating = false;
		StartScreen.soundManager.fadeVolume("music",1.5f,0f,false);
		int delay = 500;
		
		if(connection != null)connection.stopAll();
		if(animThread != null)animThread.stopAll();
		if(battleEffects != null)battleEffects.pause();
		if(backgroundScroller != null)backgroundScroller.pause();
		if(view != null)view.pause();

		//Wait up to 500 ms in total for the threads to end
		if(connection != null){
			// The wait loops share one 500 ms budget and it is not reset between them. If the
			// connection thread takes 300 ms to stop, the remaining threads get 200 ms between
			// them. The total is capped at 50 sleeps of 10 ms.
			while(connection.isRunning && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(animThread != null){
			while(animThread.isRunning && delay > 0){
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
		// Threads are stopped only after the first wait, so they get a chance to finish on their
		// own after stopAll and pause.
		if(connection != null)connection.stopServer();
		if(animThread != null)animThread.stopServer();
		if(battleEffects != null)battleEffects.shutdown();
		if(backgroundScroller != null)backgroundScroller.stop();
		if(view != null)view.resumeDrawing2();
		// The view is cleared only while it is visible. It is made invisible when the battle
		// screen is set up.
		if(view != null && view.getVisibility() == View.VISIBLE)view.clear();

		// A new 500 ms budget, used only for the two connection threads to finish after
		// stopServer.
		delay = 500;
		if(connection != null){
			while(connection.isRunning && delay > 0){
				SystemClock.sleep(10);
				delay -= 10;
			}
		}
		if(animThread != null){
			while(animThread.isRunning && delay > 0){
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
		if(connection != null)connection.resumeServer();
		if(animThread != null)animThread.resumeServer();
		if(backgroundScroller != null)backgroundScroller.resume();
		if(view != null)view.resume();
		
		// Resets the per-visit state: event 20 is cleared, the active sprite is deactivated and
		// input flags start over.
		if(battleEffects != null)battleEffects.clearTrigger(20);
		if(view != null && view.sprites[activeSlot] != null)view.sprites[activeSlot].setDrawEnabled(false);
		
		inputLocked = false;
		challengeAccepted = false;
		ready = false;
		
		animating = true;
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
    	super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// This runs only between onResume and onPause, since those set and clear animating. busy
		// is set at the end and is not cleared anywhere in this class, so the setup runs once per
		// activity instance.
		if(animating && !busy){
		      
		    	soundPlayer = new SoundPlayer(this,10);
		    	soundPlayer.load();
		    	soundPlayer.start();

        		connection = new DragonServerConnection(this,primaryHandler);
        		connection.startServer();
        		
        		animThread = new DragonServerConnection(this,animHandler);
        		animThread.startServer();
        		
        		battleEffects = new ActivityScheduler(this,triggerHandler);
        		battleEffects.start();
        		
        		SharedPreferences settings = getSharedPreferences("StoredInfo", 0);
    			
        		// The tip appears only with more than 1 stat point, so exactly 1 shows nothing.
        		if(settings.getFloat("statpoints", 0) > 1)
        		{
        			findViewById(R.id.battle_tips).setVisibility(View.VISIBLE);
        			((TextView)findViewById(R.id.battle_tips)).setText("Make sure to spend your statpoints before battles!");
        		}
        		
        		findViewById(R.id.BattleCustomView).setVisibility(View.INVISIBLE);
            	
        		//Only the modes that load data send a request to the server
        		findViewById(R.id.battle_button_tryagain).setVisibility(View.GONE);
            	// CHALLENGE only shows the challenge controls and stops the spinner. It sends no
            	// request.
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
            		
            		// Each loading mode rebuilds the request from scratch before waking the
            		// connection thread.
            		connection.resetCommand("Request");
        			connection.addMaturityKey();
        			connection.addArenaKey(healMultiplier,searchTier,damageMultiplier);
        			connection.wakeServer();
            	}
            	else if(String.valueOf(battleMode).equals("LOADBATTLE")){
    				((TextView)findViewById(R.id.battle_title)).setText("Battle");
    				((TextView)findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
            		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
            		((TextView)findViewById(R.id.battle_state)).setText("Loading...");
            		findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
            		
            		connection.resetCommand("Request");
        			connection.addMaturityKey();
        			connection.addDownloadBattleKey();
        			connection.wakeServer();
            	}
            	else if(String.valueOf(battleMode).equals("LOADBATTLECHALLENGE")){
    				((TextView)findViewById(R.id.battle_title)).setText("Friendly Challenge");
    				((TextView)findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
            		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
            		((TextView)findViewById(R.id.battle_state)).setText("Loading Battle...");
            		findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
            		
            		connection.resetCommand("Request");
        			connection.addMaturityKey();
        			connection.addDownloadBattleKey();
        			connection.wakeServer();
            	}else if(String.valueOf(battleMode).equals("LOADNPCBATTLE")){
            		((TextView)findViewById(R.id.battle_title)).setText("World boss encounter");
    				((TextView)findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
	    			((TextView)findViewById(R.id.battle_state)).setText("Loading Battle...");
		    		findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
		    		findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
		    		
		    		connection.resetCommand("Request");
        			connection.addMaturityKey();
        			connection.addDownloadBattleKey();
        			connection.wakeServer();
		    	}
			
        		// Both threads are resumed only after the request has been queued.
        		if(connection != null)connection.resumeServer();
				if(animThread != null)animThread.resumeServer();
				
				connection.markStartRequested();
				animThread.markStartRequested();
        		// Set last so that the focus changes caused by the setup above do not rerun it.
        		busy = true;
		}
	}

}
