/*
 * Runs a small menu screen with Settings, Credits, Contribute and a two-step account registration,
 * switching between view groups according to the `mode` string. The "next" step checks the
 * username, password and email locally and asks the server to mail a passcode. The "confirm" step
 * sends the username, the hashed password, the email and that passcode. Server replies come back
 * through `TriggerHandler`, which retries, shows errors, advances the form or finishes it. Touch
 * input is ignored until `onResume` has set `resumed` and `onWindowFocusChanged` has built the
 * `SoundPlayer` and `ServerConnection` and set `initialized`. `busy` then blocks input while a
 * request is outstanding.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;

public class RequestForm extends Activity {
	
	/**
	 * Receives `ServerConnection` results as messages and applies them to the form. It holds the
	 * activity only through a `WeakReference`, so queued messages do not keep a finished activity
	 * reachable.
	 */
	private static class TriggerHandler extends Handler {

	    private final WeakReference<RequestForm> activity; 

	    public TriggerHandler (RequestForm activity) { 

	        this.activity = new WeakReference<>(activity); 
	    }

		@Override
	    public void handleMessage(Message msg){    
			
			// Everything below reads and writes the activity's fields directly: `busy`, the form
			// values and the connection's result fields.
			final RequestForm activity = this.activity.get();
			
			Bundle b = msg.getData();
			// The "trigger" string is classified by substring. "_passcode" or "_register" selects
			// the request type, "FAIL" marks a failure, and "FAIL_client", "FAIL_client_broken"
			// and "FAIL_server" say what kind of failure it was.
			String trigger = b.getString("trigger");
			
			//Response received, accept input again
			activity.busy = false;
			
			// Reply to the passcode request queued by the "next" button.
			if (trigger.contains("_passcode"))
			{
				if (trigger.contains("FAIL"))
				{					
					// On an authentication failure the same request is rebuilt and resent after a
					// delay that grows with the connection's retry count, `requestRetries * 0.45 +
					// 0.2`. For example, 0 retries gives 0.2, 2 gives 1.1 and 4 gives 2.0. From 5
					// retries on, the next branch is taken instead.
					if (String.valueOf(activity.connection.authResult).equals("AUTHENTICATION_FAILED") && activity.connection.requestRetries < 5)
					{
						// The request is rebuilt from the `username` and `email` stored when
						// "next" was tapped, not from the current text fields.
						activity.connection.resetRequest("Request");
						activity.connection.addPassCode(activity.username, activity.email);
						activity.connection.delayRequests((float)((float)activity.connection.requestRetries * 0.45f) + 0.2f, true);
						// Input stays blocked because another request is now in flight.
						activity.busy = true;
						return;
					}else if (String.valueOf(activity.connection.authResult).equals("AUTHENTICATION_FAILED") && activity.connection.requestRetries >= 5)
					{
						// Retries are exhausted, so the pending flag is cleared, the activity is
						// paused and the whole app is restarted.
						activity.connection.setPending(false);
						activity.onPause();
						AppRestarter.restartApp(activity);
						return;
					}else if (String.valueOf(activity.connection.passCodeResult).contains("ERROR"))
					{						
						activity.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
						
						if (String.valueOf(activity.connection.passCodeResult).contains("ERRORUSERNAME"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Username already taken");
						}else if (String.valueOf(activity.connection.passCodeResult).contains("ERROREMAIL"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Email adress already in use");
						}else if (String.valueOf(activity.connection.passCodeResult).contains("ERROREALREADYREGISTERED"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("You have already registered this dragon");
						}else if (String.valueOf(activity.connection.passCodeResult).contains("ERRORSENDEMAIL"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Failed to send mail, try again later..");	
						}
						else if (String.valueOf(activity.connection.passCodeResult).contains("ERRORCHARACTER"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Username must consist of only a-z and 0-9 characters");	
						}else
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Server error, try again later..");	
						}
					}else if (trigger.contains("FAIL_client"))
					{
						// Client-side failures resend the same passcode request. The "broken"
						// variant waits 0.5 and any other client failure waits 1.5, and `busy`
						// stays set until the next reply.
						activity.connection.resetRequest("Request");
						activity.connection.addPassCode(activity.username, activity.email);
						if (trigger.contains("FAIL_client_broken"))
							activity.connection.delayRequests(0.5f, true);
						else
							activity.connection.delayRequests(1.5f, true);
						activity.busy = true;
						return;
					}else if (!trigger.contains("FAIL_server"))
					{						
						return;
					}
				}else
				{
					// The server mailed a passcode. The username, password and email inputs are
					// hidden and made unclickable, the passcode input and instructions are shown,
					// and "next" is swapped for "confirm", which is the button that reads the
					// passcode.
					if (String.valueOf(activity.connection.passCodeResult).contains("SUCCESS"))
					{
						activity.findViewById(R.id.requestform_insertusername).setVisibility(View.GONE);
						
						activity.findViewById(R.id.requestform_insertedusername).setVisibility(View.GONE);
						activity.findViewById(R.id.requestform_insertedusername).setClickable(false);
						activity.findViewById(R.id.requestform_insertpassword).setVisibility(View.GONE);
						
						activity.findViewById(R.id.requestform_insertedpassword).setVisibility(View.GONE);
						activity.findViewById(R.id.requestform_insertedpassword).setClickable(false);
						activity.findViewById(R.id.requestform_insertmail).setVisibility(View.GONE);
						
						activity.findViewById(R.id.requestform_insertedmail).setVisibility(View.GONE);
						activity.findViewById(R.id.requestform_insertedmail).setClickable(false);
						
						((TextView)activity.findViewById(R.id.requestform_info)).setText("A verification passcode was sent to your email, please insert the code from your mail here to complete registration. (If you didn't get a mail within 5 min, your mail provider is removing it, please use another mail provider)");
						
						activity.findViewById(R.id.requestform_info).setVisibility(View.VISIBLE);
						activity.findViewById(R.id.requestform_insertpasscode).setVisibility(View.VISIBLE);
						activity.findViewById(R.id.requestform_insertedpasscode).setVisibility(View.VISIBLE);
						
						activity.findViewById(R.id.requestform_button_next).setVisibility(View.GONE);
						activity.findViewById(R.id.requestform_button_next).setClickable(false);
						activity.findViewById(R.id.requestform_button_confirm).setVisibility(View.VISIBLE);
					}else
					{
						activity.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
						((TextView)activity.findViewById(R.id.requestform_error)).setText("Unknown error, try again later..");	
					}
				}
				
				// Clearing the pending flag lets a later tap queue a new request, because both
				// submit buttons check `connection.pendingRequest` first.
				activity.connection.setPending(false);
			}else if (trigger.contains("_register"))
			{				
				if (trigger.contains("FAIL"))
				{					
					if (String.valueOf(activity.connection.authResult).equals("AUTHENTICATION_FAILED") && activity.connection.requestRetries < 5)
					{
						activity.connection.resetRequest("Request");
						// `password` here is already the hashed value stored by "confirm", so a
						// retry resends the same hash.
						activity.connection.addRegister(activity.username, activity.password, activity.email, activity.passcode);
						activity.connection.delayRequests((float)((float)activity.connection.requestRetries * 0.45f) + 0.2f, true);
						activity.busy = true;
						return;
					}else if (String.valueOf(activity.connection.authResult).equals("AUTHENTICATION_FAILED") && activity.connection.requestRetries >= 5)
					{
						activity.connection.setPending(false);
						AppRestarter.restartApp(activity);
						return;
					}else if (String.valueOf(activity.connection.registerResult).contains("ERROR"))
					{						
						activity.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
						
						// The registration error codes add "ERRORPASSCODE" for a wrong mailed
						// code, and an unrecognised code gets the generic "Failed to register"
						// message.
						if (String.valueOf(activity.connection.registerResult).contains("ERRORUSERNAME"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Username already taken");
						}else if (String.valueOf(activity.connection.registerResult).contains("ERROREMAIL"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Email adress already in use");
						}else if (String.valueOf(activity.connection.registerResult).contains("ERRORPASSCODE"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Wrong passcode");
						}else if (String.valueOf(activity.connection.registerResult).contains("ERROREALREADYREGISTERED"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("You have already registered this dragon");
						}else if (String.valueOf(activity.connection.registerResult).contains("ERRORCHARACTER"))
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Username must consist of only a-z and 0-9 characters");	
						}else
						{
							((TextView)activity.findViewById(R.id.requestform_error)).setText("Failed to register, try again later..");	
						}
					}else if (trigger.contains("FAIL_client"))
					{
						activity.connection.resetRequest("Request");
						activity.connection.addRegister(activity.username, activity.password, activity.email, activity.passcode);
						if (trigger.contains("FAIL_client_broken"))
							activity.connection.delayRequests(0.5f, true);
						else
							activity.connection.delayRequests(1.5f, true);
						activity.busy = true;
						return;
					}else if (!trigger.contains("FAIL_server"))
					{						
						return;
					}
				}else
				{
					if (String.valueOf(activity.connection.registerResult).contains("SUCCESS"))
					{
						// On success the username is saved under "name" in the "StoredInfo"
						// preferences and the email is saved through `FileStore`. `commit` writes
						// synchronously before the form closes.
						activity.prefsEditor.putString("name", activity.username);
						activity.prefsEditor.commit();					
						
						FileStore f = new FileStore();
						f.setStoredValue(activity, "email", String.valueOf(activity.email));
						
						((TextView)activity.findViewById(R.id.requestform_error)).setText("Registration Complete!");	
						((TextView)activity.findViewById(R.id.requestform_error)).setTextColor(activity.getResources().getColor(R.color.green));
						activity.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);		
						
						// The form closes two seconds later, so the message is drawn meanwhile.
						postDelayed(activity::closeForm, 2000);
						// Returning here skips `setPending(false)`, because `closeForm` halts and
						// stops the connection anyway.
						return;
					}else
					{
						activity.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
						((TextView)activity.findViewById(R.id.requestform_error)).setText("Unknown error, try again later..");	
					}
				}
				
				activity.connection.setPending(false);
			}
		}
	}
	
	/**
	 * Created when the activity is constructed and handed to `ServerConnection` in
	 * `onWindowFocusChanged`, so every server reply arrives through it.
	 */
	private final TriggerHandler handler = new TriggerHandler(this);
	
	/**
	 * Null until the first window focus after `onResume`. The touch listener only uses it once
	 * `initialized` is true.
	 */
	SoundPlayer animations;
	/**
	 * Created in `onWindowFocusChanged`, so the lifecycle methods null-check it because they can
	 * run before it exists.
	 */
	ServerConnection connection;
	
	/**
	 * Set true only after the sound player and connection exist, and set back to false in
	 * `onCreate` when the activity is restored in landscape so that both are built again.
	 */
	Boolean initialized = false;
	/**
	 * True from the moment a request is queued until `TriggerHandler` gets a reply or `onResume`
	 * runs. While it is true, DOWN, MOVE and UP events do nothing.
	 */
	boolean busy = false;
	/**
	 * True between `onResume` and `onPause`/`closeForm`. It gates both touch handling and the
	 * one-time setup in `onWindowFocusChanged`.
	 */
	boolean resumed = false;
	/**
	 * Selects which view group is shown. It takes the values "MENU", "REGISTER", "SETTINGS",
	 * "CREDITS" and "CONTRIBUTE" during use, and is replaced in `onCreate` by the intent's "mode"
	 * extra.
	 */
	String mode = "DEFAULT";

	/**
	 * Form values captured on the submit taps. `password` holds the typed text after "next" and
	 * its hash after "confirm".
	 */
	String email = "";
	String password = "";
	String username = "";
	String passcode = "";
	
	/**
	 * These defaults match the ones `onCreate` passes when reading the stored settings.
	 */
	int effectsVolume = 100;
	int musicVolume = 100;
	
	boolean effectsOn = true;
	boolean musicOn = true;
	boolean notifyPoints = false;
	boolean notifyChallenges = true;
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	FileStore userPrefs;
	
	/**
	 * Static, so the last known orientation survives recreation of the activity. `onCreate` reads
	 * it to decide whether to re-run `AppInitializer`.
	 */
	static boolean isLandscape = true;
	
	/**
	 * Called after every settings tap, so each change is stored at once. The values are written to
	 * the "StoredInfo" preferences, copied as strings into `FileStore`, and applied to the running
	 * `StartScreen.soundManager`.
	 */
	private void saveSettings(){
		
		// These keys are the same ones `onCreate` reads back.
		prefsEditor.putInt("effectsvolume", effectsVolume);
		prefsEditor.putInt("musicvolume", musicVolume);
		prefsEditor.putBoolean("effects", effectsOn);
		prefsEditor.putBoolean("music", musicOn);
		prefsEditor.putBoolean("notificationchallenges", notifyChallenges);
		prefsEditor.putBoolean("notificationpoints", notifyPoints);
		prefsEditor.commit();
		
		userPrefs.setStoredValue(this, "effects", String.valueOf(effectsOn));
		userPrefs.setStoredValue(this, "music", String.valueOf(musicOn));
		userPrefs.setStoredValue(this, "effectsvolume", String.valueOf(effectsVolume));
		userPrefs.setStoredValue(this, "musicvolume", String.valueOf(musicVolume));
		userPrefs.setStoredValue(this, "notificationchallenges", String.valueOf(notifyChallenges));
		userPrefs.setStoredValue(this, "notificationpoints", String.valueOf(notifyPoints));
		
		// Updating the live sound manager makes a volume or toggle change audible immediately,
		// without a restart.
		StartScreen.soundManager.soundEnabled = effectsOn;
        StartScreen.soundManager.musicEnabled = musicOn;
        
        StartScreen.soundManager.soundVolume = effectsVolume;
        StartScreen.soundManager.musicVolume = musicVolume;
	}
	
	 /**
	  * Shuts the form down in a fixed order: stop accepting input, halt the connection, wait for
	  * it to go idle, drop queued messages, stop the connection, then finish. It runs on the UI
	  * thread, so the wait can block it for up to a second.
	  */
	 protected  void closeForm() {
		 
		resumed = false;     
	    
		if (connection != null)
			connection.halt();
		
		// The wait polls every 10 ms and spends at most 1000 ms, which is about 100 checks,
		// whether the connection or its channel goes idle or not.
		int delay = 1000;
		
		//Wait up to a second for the connection to go idle
		if (connection != null)
			while ((connection.running || connection.channel.running) && delay > 0)
			{
				SystemClock.sleep(10);
				
				delay -= 10;
			}
		
		//Drop pending handler messages
		handler.removeMessages(1);
	    
		if (connection != null)
			connection.stopAndPause();
	       
	    finish();
	 }
	
	 /**
	  * Records the new orientation in the static flag. Any orientation other than portrait or
	  * landscape leaves the flag unchanged.
	  */
	 @Override 
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);

	     if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	          isLandscape = false;
	     }
	     else
	     if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	         isLandscape = true;
	     }
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// When restored from saved state while the last known orientation is landscape,
		// `AppInitializer` runs again before the layout below reads the `StartScreen` typefaces.
		if ((savedInstanceState != null))
			if (isLandscape)
				AppInitializer.initialize(this, true);
		
		// Every view starts from the layout's own visibility. The groups for the current mode are
		// shown later, in `onWindowFocusChanged`.
		setContentView(R.layout.activity_request_form);
		
		((TextView)findViewById(R.id.requestform_creditstext)).setTypeface(StartScreen.fontBold);
		
		((TextView)findViewById(R.id.requestform_title)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_insertusername)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_insertpassword)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_insertmail)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_insertpasscode)).setTypeface(StartScreen.fontPrimitive);
		
		((TextView)findViewById(R.id.requestform_settings_sound)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_settings_notifications)).setTypeface(StartScreen.fontPrimitive);
		
		((TextView)findViewById(R.id.requestform_settings_music)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_settings_musicvolume)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_settings_effects)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_settings_effectsvolume)).setTypeface(StartScreen.fontPrimitive);
		
		((TextView)findViewById(R.id.musicvolumevalue)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.effectsvolumevalue)).setTypeface(StartScreen.fontSemibold);
		
		((TextView)findViewById(R.id.requestform_insertedusername)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.requestform_insertedmail)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.requestform_insertedpassword)).setTypeface(StartScreen.fontSemibold);
		((TextView)findViewById(R.id.requestform_insertedpasscode)).setTypeface(StartScreen.fontSemibold);
		
		((TextView)findViewById(R.id.requestform_settings_whenchallenged)).setTypeface(StartScreen.fontPrimitive);
		((TextView)findViewById(R.id.requestform_settings_newpoints)).setTypeface(StartScreen.fontPrimitive);
		
		((TextView)findViewById(R.id.requestform_contributetext)).setTypeface(StartScreen.fontSemibold);
		
		// `String.valueOf` turns a missing "mode" string into "null". That value matches no branch
		// in `onWindowFocusChanged`, so no group is shown.
		mode = String.valueOf(getIntent().getExtras().getString("mode"));
		
		// The editor is kept in a field so that `saveSettings` and the registration success path
		// can write through it later.
		prefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		userPrefs = new FileStore();
		
		// Stored settings are loaded with the same defaults as the fields, then shown as
		// percentage text and checkbox images.
		effectsVolume = prefs.getInt("effectsvolume", 100);
		musicVolume = prefs.getInt("musicvolume", 100);
		
		effectsOn = prefs.getBoolean("effects", true);
		musicOn = prefs.getBoolean("music", true);
		
		notifyChallenges = prefs.getBoolean("notificationchallenges", true);
		notifyPoints = prefs.getBoolean("notificationpoints", false);
		
		((TextView)findViewById(R.id.effectsvolumevalue)).setText(String.valueOf(effectsVolume)+"%");
		((TextView)findViewById(R.id.musicvolumevalue)).setText(String.valueOf(musicVolume)+"%");
		
		if (effectsOn)
			((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_checked);
		else
			((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_empty);
		
		if (musicOn)
			((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_checked);
		else
			((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_empty);
		
		if (notifyChallenges)
			((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_checked);
		else
			((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_empty);
		
		if (notifyPoints)
			((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_checked);
		else
			((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_empty);
		
		// Each interactive view gets its own listener instance, but all instances run the same
		// code, which chooses the action from the view's id.
		findViewById(R.id.requestform_button_confirm).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_next).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_back).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_register).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_settings).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_credits).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_discord).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_contribute).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_button_contributefinal).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.buttonclose).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.buttoninfo).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.button_effectsvolume_add).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.button_effectsvolume_dec).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.button_musicvolume_add).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.button_musicvolume_dec).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_settings_button_effects).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_settings_button_music).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_settings_button_notifypoints).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.requestform_settings_button_whenchallenged).setOnTouchListener(new ButtonTouchListener());
		
		// After a landscape restore, `initialized` is cleared so that the next window focus
		// creates the sound player and the connection again.
		if ((savedInstanceState != null))
			if (isLandscape)
				initialized = false;
	}
	
	/**
	 * Treats a release inside the touched view as a tap. Views tagged "1" or "-1" swap to a
	 * pressed image on DOWN and back to the normal image on UP. A tag, if present, must be an
	 * integer string, because it is parsed with `Integer.parseInt`.
	 */
	public class ButtonTouchListener implements View.OnTouchListener {
		@Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	
	    	// Before setup or while paused, events fall through to the final `return true`, so
	    	// they are consumed and ignored.
	    	if (initialized)
				if (resumed)
				{
			    	if (event.getAction() == MotionEvent.ACTION_DOWN && !busy)
			    	{ 
			    		if (v.getTag() != null)
			    		{
			    			switch(Integer.parseInt((String) v.getTag()))
							{
								case 1:
									((ImageView)v).setImageResource(R.drawable.add_pressed);
									break;						
								case -1:
									((ImageView)v).setImageResource(R.drawable.sub_pressed);
									break;
							}
			    		}	
			    		// Returning true on DOWN claims the gesture, so this listener also
			    		// receives the MOVE and UP events that follow.
			    		return true;
			    	}
			    	else if (event.getAction() == MotionEvent.ACTION_MOVE && !busy)
			    	{
			    	   
			    		return true;
			    	}
			    	else if (event.getAction() == MotionEvent.ACTION_UP && !busy)
			    	{
			    		if (v.getTag() != null)
			    		{
			    			switch(Integer.parseInt((String) v.getTag()))
							{
								case 1:
									((ImageView)v).setImageResource(R.drawable.add_default);
									break;						
								case -1:
									((ImageView)v).setImageResource(R.drawable.sub_default);
									break;
							}
			    		}    		
			    		
			    		// The action fires only when the finger is released inside the view. On a
			    		// 100 px wide button, a release at x = 120 only restores the icon.
			    		if (event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight())
						{				
							switch (v.getId()) {
							
							case R.id.buttonclose:
								// The close button is darkened with a brightness filter of -255
								// before the form closes, so the press is visible while
								// `closeForm` blocks.
								ColorMatrixColorFilter filter = (ColorMatrixColorFilter) ColorFilters.createBrightnessFilter(-255.0f);
								((ImageView)findViewById(R.id.buttonclose)).setColorFilter(filter);
								
								animations.play(animations.clickSound, 0.7f);
								
								closeForm();
								
								break;
							case R.id.buttoninfo:
							{
								// Plays the info sound and opens a fixed help page through an
								// `ACTION_VIEW` intent.
								animations.play(animations.infoSound, 0.7f);
								
								String url = "http://game-info.example/modes/#settings";
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
								
								break;
							}
							case R.id.button_effectsvolume_add:
								animations.play(animations.clickSound, 0.7f);

								// Volumes move in steps of 10 and are clamped to the range 0 to
								// 100. For example, 95 + 10 = 105 is stored as 100, and 0 - 10 =
								// -10 is stored as 0. The new value is then displayed and saved.
								effectsVolume += 10;
								effectsVolume = Math.min(100, effectsVolume);
								((TextView)findViewById(R.id.effectsvolumevalue)).setText(String.valueOf(effectsVolume)+"%");
								
								saveSettings();
								
								break;		
							case R.id.button_effectsvolume_dec:
								animations.play(animations.clickSound, 0.7f);
								
								effectsVolume -= 10;
								effectsVolume = Math.max(0, effectsVolume);
								((TextView)findViewById(R.id.effectsvolumevalue)).setText(String.valueOf(effectsVolume)+"%");
								
								saveSettings();
								
								break;	
							case R.id.button_musicvolume_add:
								animations.play(animations.clickSound, 0.7f);
								
								musicVolume += 10;
								musicVolume = Math.min(100, musicVolume);
								((TextView)findViewById(R.id.musicvolumevalue)).setText(String.valueOf(musicVolume)+"%");
								
								saveSettings();
								
								break;		
							case R.id.button_musicvolume_dec:
								animations.play(animations.clickSound, 0.7f);
								
								musicVolume -= 10;
								musicVolume = Math.max(0, musicVolume);
								((TextView)findViewById(R.id.musicvolumevalue)).setText(String.valueOf(musicVolume)+"%");
								
								saveSettings();
								
								break;	
							case R.id.requestform_settings_button_effects:
								animations.play(animations.clickSound, 0.7f);
								
								// Each checkbox flips its flag, redraws its image from the new
								// value and saves every setting.
								effectsOn = !effectsOn;
								
								if (effectsOn)
									((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_checked);
								else
									((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_empty);
								
								saveSettings();
								
								break;	
							case R.id.requestform_settings_button_music:
								animations.play(animations.clickSound, 0.7f);
								
								musicOn = !musicOn;
								
								if (musicOn)
									((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_checked);
								else
									((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_empty);
								
								saveSettings();
								
								break;	
							case R.id.requestform_settings_button_whenchallenged:
								animations.play(animations.clickSound, 0.7f);
								
								notifyChallenges = !notifyChallenges;
								
								if (notifyChallenges)
									((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_checked);
								else
									((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_empty);
								
								saveSettings();
								
								break;	
							case R.id.requestform_settings_button_notifypoints:
								animations.play(animations.clickSound, 0.7f);
								
								notifyPoints = !notifyPoints;
								
								if (notifyPoints)
									((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_checked);
								else
									((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_empty);
								
								saveSettings();
								
								break;	
							case R.id.requestform_button_confirm:
								animations.play(animations.confirmSound, 0.7f);
								
								// Only acts in "REGISTER" mode. It rereads all four fields, so
								// edits made after "next" are the ones sent.
								if (String.valueOf(mode).equals("REGISTER"))
								{
									findViewById(R.id.requestform_error).setVisibility(View.GONE);
									
									username = ((TextView)findViewById(R.id.requestform_insertedusername)).getText().toString();
									// Only the hash of the typed password is kept and sent, never
									// the text itself.
									password = Hasher.hash(((TextView)findViewById(R.id.requestform_insertedpassword)).getText().toString());
									email = ((TextView)findViewById(R.id.requestform_insertedmail)).getText().toString();
									passcode = ((TextView)findViewById(R.id.requestform_insertedpasscode)).getText().toString();

									// Rejects any non-digit character, for example "12a4". An
									// empty passcode has no character to match, so it passes this
									// check.
									if (passcode.matches(".*[^0-9].*"))
									{
										findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
										((TextView)findViewById(R.id.requestform_error)).setText("Passcode consists of only numerical characters");	
										break;
									}
									
									// If a request is already pending, the tap only plays its
									// sound. Otherwise `busy` blocks further input until
									// `TriggerHandler` handles the reply.
									if (!connection.pendingRequest)
									{
										busy = true;
										
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedusername).getWindowToken(), 0);
										imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedpassword).getWindowToken(), 0);	
										
										// The request is built in three steps, in this order:
										// reset the request, add the registration fields, then
										// queue it.
										connection.resetRequest("Request");
										connection.addRegister(username, password, email, passcode);
										connection.queueRequest();
									}
								}	
								
								break;		
							case R.id.requestform_button_next:
								animations.play(animations.clickSound, 0.7f);
								
								if (String.valueOf(mode).equals("REGISTER"))
								{
									findViewById(R.id.requestform_error).setVisibility(View.GONE);
									
									username = ((TextView)findViewById(R.id.requestform_insertedusername)).getText().toString();
									email = ((TextView)findViewById(R.id.requestform_insertedmail)).getText().toString();
									password = ((TextView)findViewById(R.id.requestform_insertedpassword)).getText().toString();
									
									// Any character outside ASCII letters and digits rejects the
									// username, for example "dragon_1". The checks run in order,
									// and the first failure shows its message and stops.
									if (username.matches(".*[^a-zA-Z0-9].*"))
									{
										findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
										((TextView)findViewById(R.id.requestform_error)).setText("Username must consist of only a-z and 0-9 characters");	
										break;
									}
			
									// The username must be 6 to 14 characters inclusive. "abcde"
									// (5 characters) and a 15-character name are both rejected.
									if (String.valueOf(username).length() < 6 || String.valueOf(username).length() > 14)
									{
										findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
										((TextView)findViewById(R.id.requestform_error)).setText("Username must be between 6-14 characters");
										break;
									}
			
									// The typed password must be 6 to 40 characters inclusive, so
									// 41 characters are rejected. The email is not checked here,
									// and email problems come back as server error codes.
									if (String.valueOf(password).length() < 6 || String.valueOf(password).length() > 40)
									{
										findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
										((TextView)findViewById(R.id.requestform_error)).setText("Password must be atleast 6 characters");
										break;
									}
									
									if (!connection.pendingRequest)
									{
										busy = true;
										
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedusername).getWindowToken(), 0);
										imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedpassword).getWindowToken(), 0);	
										
										connection.resetRequest("Request");
										// The passcode request carries only the username and the
										// email. The password is read again from its field when
										// "confirm" is tapped.
										connection.addPassCode(username, email);
										connection.queueRequest();
									}
								}
								
								break;	
			
							// The four checks are separate `if` statements, not `else if`. Each
							// one sets `mode` to "MENU", which none of the later checks match, so
							// at most one runs. Tapping back in "MENU" mode does nothing.
							case R.id.requestform_button_back:
								animations.play(animations.clickSound, 0.7f);
								
								if (String.valueOf(mode).equals("REGISTER"))
								{
									findViewById(R.id.requestform_title).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_insertusername).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_insertedusername).setVisibility(View.GONE);
									findViewById(R.id.requestform_insertpassword).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_insertedpassword).setVisibility(View.GONE);
									findViewById(R.id.requestform_insertmail).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_insertedmail).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_next).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
									
									((TextView)findViewById(R.id.requestform_error)).setText("");
									findViewById(R.id.requestform_error).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
									
									mode = "MENU";
								}
								
								if (String.valueOf(mode).equals("CREDITS"))
								{
									findViewById(R.id.requestform_title).setVisibility(View.GONE);
									findViewById(R.id.requestform_credits).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
									
									mode = "MENU";
								}	
								
								if (String.valueOf(mode).equals("SETTINGS"))
								{
									findViewById(R.id.requestform_title).setVisibility(View.GONE);
									findViewById(R.id.requestform_settings).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
									
									mode = "MENU";
								}
								
								if (String.valueOf(mode).equals("CONTRIBUTE"))
								{
									((TextView)findViewById(R.id.requestform_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.toPx(22));
									
									findViewById(R.id.requestform_title).setVisibility(View.GONE);
									findViewById(R.id.requestform_contributescrollview).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_contributefinal).setVisibility(View.GONE);
									
									mode = "MENU";
								}
								
								break;
								
							// Register, Settings, Credits and Contribute act only in "MENU" mode.
							// Each shows its own group and the back button, hides the five menu
							// buttons and sets `mode` to match.
							case R.id.requestform_button_register:
								animations.play(animations.confirmSound, 0.7f);
								
								if (String.valueOf(mode).equals("MENU"))
								{
									((TextView)findViewById(R.id.requestform_title)).setText("Register Account");
									
									findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_insertusername).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_insertedusername).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_insertpassword).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_insertedpassword).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_insertmail).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_insertedmail).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_button_next).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
									
									mode = "REGISTER";
								}	
								break;
								
							case R.id.requestform_button_settings:
								animations.play(animations.confirmSound, 0.7f);
								
								if (String.valueOf(mode).equals("MENU"))
								{
									((TextView)findViewById(R.id.requestform_title)).setText("Settings");
									
									findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_settings).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
									
									mode = "SETTINGS";
								}	
								break;
								
							case R.id.requestform_button_credits:
								animations.play(animations.confirmSound, 0.7f);
								
								if (String.valueOf(mode).equals("MENU"))
								{
									((TextView)findViewById(R.id.requestform_title)).setText("Credits");
									
									findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
									findViewById(R.id.requestform_credits).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
									
									mode = "CREDITS";
								}	
								break;
								
							case R.id.requestform_button_discord:
							{
								animations.play(animations.confirmSound, 0.7f);

								if (!StartScreen.stringArrayCache.containsKey("discord"))
									break;

								String url = StartScreen.stringArrayCache.get("discord")[0];
								 
								if (!url.contains("https://"))
									break;

								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								
								startActivity(i);
								
								break;
							}
								
							case R.id.requestform_button_contributefinal:
							{
								// Plays two sounds, then opens the same cached link under the same
								// checks as the menu's discord button.
								animations.play(animations.confirmSound, 0.6f);
								animations.play(animations.contributeSound, 1.0f);

								if (!StartScreen.stringArrayCache.containsKey("discord"))
									break;

								String discord = StartScreen.stringArrayCache.get("discord")[0];
								 
								if (!discord.contains("https://"))
									break;

								Intent d = new Intent(Intent.ACTION_VIEW, Uri.parse(discord));
								
								startActivity(d);
								
								break;
							}
								
							case R.id.requestform_button_contribute:
								animations.play(animations.confirmSound, 0.7f);

								if (String.valueOf(mode).equals("MENU"))
								{
									((TextView)findViewById(R.id.requestform_title)).setText("Dragon Overseer needs your support!");
									
									findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
									((TextView)findViewById(R.id.requestform_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.toPx(19));
									
									findViewById(R.id.requestform_contributescrollview).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
									
									findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
									findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
									
									findViewById(R.id.requestform_button_contributefinal).setVisibility(View.VISIBLE);
									
									mode = "CONTRIBUTE";
								}
								break;
							}
						}
							
			    		// Every event that reaches this listener is consumed, whether or not it
			    		// triggered an action.
			    		return true;
			    	}
				}
	    	
	    	return true;
	    }
	}
	
	/**
	 * Halts the connection, waits up to 1000 ms for it to go idle, suspends it, and waits up to
	 * 1000 ms again. Pausing can therefore block for up to two seconds before the music fades to 0
	 * and `super.onPause` runs.
	 */
	@Override
	protected void onPause() {
		
		resumed = false;     
		
		if (connection != null)
			connection.halt();
		
		int delay = 1000;
		
		//Wait up to a second for the connection to go idle
		if (connection != null)
			while ((connection.running || connection.channel.running) && delay > 0)
			{
				SystemClock.sleep(10);
				
				delay -= 10;
			}
		
		if (connection != null)
			connection.suspend();
		
		delay = 1000;
		
		if (connection != null)
			while ((connection.running || connection.channel.running) && delay > 0)
			{
				SystemClock.sleep(10);
				
				delay -= 10;
			}
		
		if (StartScreen.soundManager != null)
			if (StartScreen.soundManager != null)
				StartScreen.soundManager.fadeVolume("music", 3, 0, false);
		
		super.onPause();
		
    }
	
	/**
	 * Resumes an existing connection. On the very first start the connection does not exist yet
	 * and is created later, in `onWindowFocusChanged`.
	 */
	@Override
	protected void onResume() {
		
		Log.v("onResume", "Called!");
		
		super.onResume();
		
		if (connection != null)
			connection.resume();
	       
		if (StartScreen.soundManager != null)
		{
			// Starts the "cave" music clip at volume 0.3 if it is not playing. Otherwise it fades
			// the current clip back to 0.3 after the fade to 0 in `onPause`.
			if (!StartScreen.soundManager.isPlayingClip("music", "cave"))
			{
				StartScreen.soundManager.play("music", "cave", 3, 0.3f, false, 0);
			}else
			{
				StartScreen.soundManager.fadeVolume("music", 3, 0.3f, false);
			}
		}
		
		// Input is unblocked on every resume, and `resumed` lets the next focus event run the
		// one-time setup.
		busy = false;
		resumed = true;
	}
	
	/**
	 * Setup runs once per instance, on the first window focus while resumed. A focus change before
	 * `onResume`, or any later one, does nothing here.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		
		super.onWindowFocusChanged(hasFocus);

		if (resumed)
		{
			if (!initialized)
			{
				// A `SoundPlayer` is created with 10 as its constructor argument, loaded and
				// started before any touch can use it.
				animations = new SoundPlayer(this, 10);
				animations.load();
				animations.start();
				animations.start();
			
				// The connection reports back through `handler`, which is what routes replies to
				// `TriggerHandler`.
				connection = new ServerConnection(this, handler);
			
				connection.start();
				
				// Builds the starting screen from the intent's mode. "REGISTER" opens straight
				// onto the registration fields, and "MENU" shows the five menu buttons.
				if (String.valueOf(mode).equals("REGISTER"))
				{
					((TextView)findViewById(R.id.requestform_title)).setText("Register Account");
					
					findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_insertusername).setVisibility(View.VISIBLE);
					
					findViewById(R.id.requestform_insertedusername).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_insertpassword).setVisibility(View.VISIBLE);
					
					findViewById(R.id.requestform_insertedpassword).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_insertmail).setVisibility(View.VISIBLE);
					
					findViewById(R.id.requestform_insertedmail).setVisibility(View.VISIBLE);
					
					findViewById(R.id.requestform_button_next).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
					
					findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
					findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
					findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
					findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
					findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
					
					mode = "REGISTER";
				}else if (String.valueOf(mode).equals("MENU"))
				{					
					findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
					findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
				}else if (String.valueOf(mode).equals("USERNAME") || String.valueOf(mode).equals("DRAGONNAME"))
				{
					
				}else if (String.valueOf(mode).equals("PASSWORD"))
				{
					
				}
				
				// The connection is resumed and flagged right after it is created. `initialized`
				// is set only after this, and that is what lets touches through.
				if (connection != null)
					connection.resume();
				
				connection.flagRequest();

				initialized = true;
			}
		}
	}
}
