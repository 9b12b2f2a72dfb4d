/*
 * Plays named sounds through one MediaPlayer per id, and a background thread fades their volumes
 * over time. play, setVolume2, pause2 and stop2 are synchronized on this object and keep the
 * players map in step with the ten-slot channels array. A channel whose name matches an id holds
 * that player's current volume, target volume and fade step per millisecond. run is started
 * through ensureRunning and wakes every 50 ms. Under the same lock it moves each named, unpaused
 * channel's volume by fadeStep times the elapsed milliseconds, sends it to the player, and stops
 * or pauses channels that reach zero or have stopped playing. Ids containing "music" follow the
 * music settings and all other ids follow the effects settings.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

public class AudioPlayer implements Runnable{


	//the following section handles audio timing by creating its own timing mechanism
	
	long deltaMs = 0;
	long lastTime = 0;
	long now = 0;
	long elapsedMs = 0;
	/**
	 * Measures wall-clock time since the previous call into deltaMs and adds it to elapsedMs. The
	 * first call only seeds lastTime, so it yields a delta of 0 rather than the whole epoch time.
	 */
	public void updateTiming()
	{
		now= (long) System.currentTimeMillis();
		if (lastTime == 0)
			lastTime = now;
		deltaMs = now - lastTime;
		elapsedMs += deltaMs;
		lastTime = now;
	}
	/**
	 * Volumes are percentages applied as a factor of value/100. Only the music pair is loaded from
	 * preferences in the constructor, so effects stay enabled at 100 unless set directly.
	 */
	boolean musicEnabled=true,effectsEnabled=true; int musicVolume=100, effectsVolume=100;
    int playerCount=0;

	/**
	 * Set to true when run begins and back to false when its loop exits.
	 */
	volatile Boolean running=false;
	
	/**
	 * Keyed by sound id. An entry exists from a successful play until stop2 releases it; pause2
	 * keeps the entry.
	 */
	HashMap<String,MediaPlayer> players = new HashMap<String, MediaPlayer>();
	
	/**
	 * The channels field initializer runs before this body even though it is declared further
	 * down, so the array already exists when the loop fills it with empty Channel objects.
	 */
	public AudioPlayer(Activity activity){
		this.activity=activity;
		SharedPreferences prefs = activity.getSharedPreferences("StoredInfo", 0);
		musicVolume=prefs.getInt("musicvolume", 100);
		musicEnabled=prefs.getBoolean("music", true);
        for(int ii=0;ii<channels.length;ii++){
			channels[ii]=new Channel();
		}
        Log.v("AudioPlayer called", "true");
	}
	
	/**
	 * Pauses the player and marks the first channel with that name as paused, so run skips it.
	 * Returns false if the id is unknown or the pause throws.
	 */
	public synchronized boolean pause2(String playerName){
		if(players.containsKey(String.valueOf(playerName))){
			try{
				players.get(String.valueOf(playerName)).pause();
				for(int ii=0;ii<channels.length;ii++){
					if(channels[ii].name.equals(String.valueOf(playerName))){
						channels[ii].paused=true;
						break;
					}
				}
			}catch(Exception e){e.printStackTrace(); return false;};
			return true;
		}else{
			Log.v("PlayerName doesnt exist","Nothing to pause");
			return false;
		}
	}
	
	/**
	 * For a playing id, starts a new fade from the channel's current volume toward targetVolume,
	 * scaled by the music or effects percentage as in play. If the player has already stopped, the
	 * channel is stopped (loop true) or paused instead, and true is still returned. Only an
	 * unknown id returns false.
	 */
	public synchronized boolean setVolume2(String id, float fadeTime, float targetVolume, boolean loop){
		if(id.contains("music")) targetVolume=targetVolume*Float.valueOf((float) musicVolume/100);
		if(!id.contains("music")) targetVolume=targetVolume*Float.valueOf((float) effectsVolume/100);
		if(players.containsKey(String.valueOf(id))){
			//condition when thread is running and music has stopped previously
			if(!players.get(String.valueOf(id)).isPlaying()){
				for(int ii=0;ii<channels.length;ii++){
					if(String.valueOf(channels[ii].name).equals(String.valueOf(id))){
						if(channels[ii].loop){
							// stop2 resets the slot to an empty Channel, so the loop finds no
							// further match for this id. The nested synchronized call works
							// because the lock is reentrant.
							stop2(String.valueOf(id));
						}else{
							pause2(String.valueOf(id));
						}
					}
			    }
				return true;
			}else{
				for(int ii=0;ii<channels.length;ii++){
					if(String.valueOf(channels[ii].name).equals(String.valueOf(id))){
						channels[ii].targetVolume=targetVolume;
						channels[ii].loop=loop;
						// Example: a move from volume 0.2 to target 0.6 over 2 s gives
						// (0.6-0.2)/2000 = 0.0002 per ms, about 0.01 per 50 ms tick.
						channels[ii].fadeStep=(float)(channels[ii].targetVolume-channels[ii].volume)/(1000*fadeTime);
						break;
					}
			    }
				return true;
			}
		}else{
			return false;
		}
	}


    /**
     * Returns false without playing when the id's category is disabled. A known id reuses its
     * MediaPlayer, resets it and loads the raw resource through an android.resource URI. An
     * unknown id gets a new player built from the raw resource identifier and claims the first
     * channel with an empty name. Either way playback starts at volume 0 and run fades it up to
     * the scaled target.
     */
    public synchronized boolean play(String id, String resourceName, float fadeinTime, float targetVolume, boolean loop, int startSeconds){
        if(id.contains("music")==true && musicEnabled==false){
            return false;
        }
        if(id.contains("music")==false && effectsEnabled==false){
            return false;
        }
        // Example: targetVolume 0.8 with musicVolume 50 becomes 0.8 * 0.5 = 0.4.
        if(id.contains("music")) targetVolume=targetVolume*Float.valueOf((float) musicVolume/100);
        if(id.contains("music")==false) targetVolume=targetVolume*Float.valueOf( (float) effectsVolume/100);
        if(players.containsKey(String.valueOf(id))){
            try {
                MediaPlayer player = players.get(String.valueOf(id));
                player.reset();
                Uri myUri = Uri.parse("android.resource://"+ this.activity.getPackageName() + "/raw/" + resourceName); // initialize Uri here
                player.setDataSource(this.activity.getApplicationContext(), myUri);
                player.setVolume(0.0f, 0.0f);
                // reset above returns the player to the idle state that setDataSource requires.
                // prepare is synchronous, so start runs only once the source is ready.
                player.prepare();
                player.start();
            } catch (Exception e){
                e.printStackTrace();
                return false;
            }

            // The reused channel restarts from 0 so the fade-in repeats. startSeconds is not
            // applied on this path.
            for(int ii=0;ii<channels.length;ii++){
                if(String.valueOf(channels[ii].name).equals(String.valueOf(id))){
                    channels[ii].volume=0.0f;
                    channels[ii].targetVolume=targetVolume;
                    channels[ii].loop=loop;
                    // A fadeinTime of 0 with a positive target gives an infinite step, so the
                    // first tick overshoots and snaps straight to the target.
                    channels[ii].fadeStep=(float)(channels[ii].targetVolume-channels[ii].volume)/(1000*fadeinTime);
                    channels[ii].paused=false;
                    break;
                }
            }

        }else {
            // MediaPlayer.create returns null when the resource cannot be loaded. The seekTo below
            // then throws, and the catch turns that into a false result with nothing stored in
            // players.
            MediaPlayer player = MediaPlayer.create(this.activity.getApplicationContext(), this.activity.getResources().getIdentifier(String.valueOf(resourceName), "raw", this.activity.getPackageName()));
            playerCount++;
            try {
                // startSeconds is converted to milliseconds for seekTo, e.g. 3 becomes 3000.
                player.seekTo(startSeconds * 1000);
                player.setVolume(0.0f, 0.0f);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            players.put(String.valueOf(id), player);
            //create a tuple of the id, and the current volume and the target volume for that id
            for (int ii = 0; ii < channels.length; ii++) {
                Log.v("Searching  SETTINGS", "fdg");
                // If all ten channels are already named, no slot takes this id, so run never
                // adjusts it and it keeps playing at volume 0.
                if (String.valueOf(channels[ii].name).equals("")) {
                    Log.v("ADDED SETTINGS", "");
                    channels[ii].name = String.valueOf(id);
                    channels[ii].volume = 0.0f;
                    channels[ii].targetVolume = targetVolume;
                    channels[ii].loop = loop;
                    channels[ii].fadeStep = (float) (channels[ii].targetVolume - channels[ii].volume) / (1000 * fadeinTime);
                    channels[ii].paused = false;
                    break;
                }
            }
        }
        return true;
    }

	/**
	 * Stops and releases the player, drops it from the map, and replaces its channel with a fresh
	 * Channel whose empty name frees the slot for play. If stop or release throws, the entry stays
	 * in place and false is returned.
	 */
	public synchronized boolean stop2(String id){
		if(players.containsKey(String.valueOf(id))){
			try{
				players.get(String.valueOf(id)).stop();
				players.get(String.valueOf(id)).release();
			}catch (Exception e){ e.printStackTrace(); return false;}
			players.remove(String.valueOf(id));
			for(int ii=0;ii<channels.length;ii++){
				if(channels[ii].name.equals(String.valueOf(id))){
					channels[ii] = new Channel();
					break;
				}
			}
			return true;
		}else{
			Log.v("PlayerName doesnt exist","Nothing to remove");
			return false;
		}
	}

	/**
	 * Fade state for one id, read and written under the AudioPlayer lock, with an empty name
	 * marking a free slot. loop decides what happens when the sound ends or fades to 0: true stops
	 * and releases the player, false pauses it and keeps the slot.
	 */
	class Channel{
		String name = "";
		float volume=0.0f, targetVolume=0.0f, fadeStep=0;
		boolean loop = true;
		boolean paused=false;
		public Channel(){name = ""; volume=0.0f; targetVolume=0.0f; fadeStep=0; loop = true;  paused=false;};
	}
	Channel[] channels = new Channel[10];
	/**
	 * Creates the worker at minimum priority. started must be true first, or run would return at
	 * once.
	 */
	private void startThread(){
		started=true;
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	/**
	 * Only sets the started flag; ensureRunning launches the thread.
	 */
	public void start(){
		Log.v("AudioPlayer", "start called");
		if(!started) started=true;
	}
	Boolean started = false;
	volatile Boolean stopRequested=false;

    /**
     * Starts the worker if none exists, or replaces a dead one, and leaves a live thread alone.
     * join on a finished thread returns at once, and the loop retries only if that wait is
     * interrupted.
     */
    public void ensureRunning(){
        if(thread==null){
            startThread();
        }else{
            if(thread.isAlive()==true){
                //do nothing
            }else{
                boolean threadStopped = false;
                while(threadStopped==false){
                    try{
                        thread.join(50);
                        thread=null;
                        threadStopped=true;
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
                startThread();
            }
        }
    }

	/**
	 * Loops while started is true and sleeps 50 ms per pass. Each pass holds the object lock, so
	 * play and stop calls cannot change players or channels mid-update.
	 */
	@Override
	public void run() {
		running=true;
		while(started){
			//channels are only updated once the flag has been set through requestStop
			if(stopRequested){
				//to accurately and simply handle audio timing this uses a Thread timer to increment at very short intervals
				//this allows for both pausing and volume fading
				//the following code handles volume fading
				updateTiming();
				synchronized(this){
				for(int ii=0;ii<channels.length;ii++){
					if(!String.valueOf(channels[ii].name).equals("") && !channels[ii].paused){
						if(!(channels[ii].fadeStep==0)){
							// Volume moves by fadeStep per millisecond times the time since the
							// last pass, e.g. 0.0002 * 50 = 0.01.
							channels[ii].volume=channels[ii].volume + channels[ii].fadeStep * deltaMs;
							// Overshoot in either direction is clamped to the target and the fade
							// ends. A fade that ends at 0 stops or pauses the channel and skips
							// the player update.
							if( ((channels[ii].fadeStep>0) && (channels[ii].volume>=channels[ii].targetVolume)) || ((channels[ii].fadeStep<0) && (channels[ii].volume<=channels[ii].targetVolume))){
								channels[ii].volume=channels[ii].targetVolume;
								channels[ii].fadeStep=0;
								if(channels[ii].volume==0){
									if(channels[ii].loop){stop2(channels[ii].name);}else{pause2(channels[ii].name);}
									continue;
								}
							}
							players.get(channels[ii].name).setVolume(channels[ii].volume, channels[ii].volume);
						}
						//detects when a track has stopped playing and then stops or pauses its channel
						if(!players.get(channels[ii].name).isPlaying()){
							if(channels[ii].loop){stop2(channels[ii].name);}else{pause2(channels[ii].name);}
							continue;
						}
					}
				}
				}
			}
			SystemClock.sleep(50);
		}
		running=false;
	}

	/**
	 * Sets the flag that run checks before it processes channels on each pass.
	 */
	public void requestStop(){
		stopRequested=true;
	}

	Activity activity;
	Thread thread=null;
}
