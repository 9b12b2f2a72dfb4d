/*
 * Plays and crossfades named audio channels backed by MediaPlayer instances, with a low-priority
 * background thread that moves each channel's volume toward a target about every 50 ms. Callers
 * give a channel name and a raw resource name; play creates or reuses the player stored under that
 * name and claims a slot in tracks for its fade state. fadeVolume retargets a fade; when a fade
 * ends near silence, or the player has stopped, run settles the channel through stop2 or pause2.
 * Settling can trigger a queued replay. All shared state is guarded by this object's monitor,
 * which the public methods and the update tick both take.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Channel names containing "music" use the music enable flag and volume, and all other names use
 * the sound ones.
 */
public class MusicPlayer implements Runnable{
    Activity activity;

    /**
     * Set true when run begins and false when its loop exits.
     */
    volatile Boolean running = false;
    Thread thread = null;
    Boolean started = false;
    /**
     * Set by requestUpdate and not cleared anywhere shown, so once set, every later tick of run
     * applies fades.
     */
    volatile Boolean updatePending = false;

    /**
     * MediaPlayer per channel name; a channel with a player normally also has a slot in tracks
     * under the same key.
     */
    HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();
    /**
     * Playback position in ms per resource name, written by pause2 and read by play; entries are
     * only added or overwritten, so a resource once paused restarts from its latest paused
     * position.
     */
    HashMap<String, Integer> resumePositions = new HashMap<String, Integer>();

    /**
     * Fixed pool of fade slots; a slot whose key is the empty string is free.
     */
    Track[] tracks;//this array needs to be as large as our largest number of simultaneous tracks
    final int MAX_TRACKS = 10;

    /**
     * Clock state for updateClock; elapsedDelta is the ms since the previous tick and scales each
     * volume step.
     */
    long elapsedDelta = 0;
    long lastTime = 0;
    long currentTime = 0;
    long totalElapsed = 0;

    boolean musicEnabled=true;
    boolean soundEnabled=true;
    /**
     * Percentages from 0 to 100; play and fadeVolume multiply the requested volume by them, so 0.8
     * at 50 becomes 0.4.
     */
    int musicVolume=100;
    int soundVolume=100;
    int oneShotCounts=0;


    /**
     * Fills every slot with an empty Track so loops can read keys without null checks, then loads
     * the music settings from preferences; the sound settings keep their defaults.
     */
    public MusicPlayer (Activity _activity ) {
        tracks = new Track[MAX_TRACKS];
        activity=_activity;
        SharedPreferences prefs=activity.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        musicVolume=prefs.getInt("musicvolume", 100);
        musicEnabled=prefs.getBoolean("music", true);
        for (int i=0;i<tracks.length;i++)
            tracks[i]=new Track();
        Log.v("AudioPlayer called", "true");
    }

    /**
     * The first call sees lastTime at zero, so it reports a delta of 0 instead of the whole epoch
     * time.
     */
    public void updateClock(){
        currentTime=System.currentTimeMillis();
        if (lastTime==0)
            lastTime=currentTime;
        elapsedDelta=currentTime-lastTime;
        totalElapsed+=elapsedDelta;
        lastTime=currentTime;
    }

    public void requestUpdate(){
        updatePending=true;
    }

    /**
     * Sets started before starting the thread so the loop in run does not exit at once.
     */
    private void startThread(){
        started=true;
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }


    // Start the thread
    public void start(){
        // A live thread is left alone. A finished one is joined briefly, and the join is retried
        // if interrupted, before a new thread replaces it.
        if (thread != null) {
            //we had one before; if it is still running, leave it
            if (thread.isAlive()) {
                return;
            }
            boolean retry = true;
            while (retry) {
                try {
                    thread.join(50);
                    thread = null;
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Kick off the loop thread
        startThread();
    }

    public void enable(){
        Log.v("AudioPlayer", "start called");

        // Only ever turns the flag on, which lets a later start run its loop.
        if (!started) {
            //make sure we are on!
            started = true;
        }
    }

    // Play a Sound...
    public synchronized boolean play(String playerName, String resource, float speed, float max_volume, boolean loop, int startPosition) {

        // Don't play music if music is disabled
        if (playerName.contains("music") && musicEnabled == false) return false;

        // Don't play sounds if sound is disabled
        if (!playerName.contains("music") && soundEnabled == false) return false;

        // The unscaled volume is kept for any queued replay, because play scales the volume again
        // when it runs.
        float requestedVolume = max_volume;

        // Sound type volumes
        if (playerName.contains("music")) max_volume *= ((float)(musicVolume) / 100.0f);
        if (!playerName.contains("music")) max_volume *= ((float)(soundVolume) / 100.0f);

        // Resource paused, continue from where we left off
        if (resumePositions.containsKey(String.valueOf(resource))) {
            // A resource paused earlier overrides the caller's start position, whatever channel it
            // is played on.
            startPosition = Integer.valueOf(resumePositions.get(String.valueOf(resource)));
        }

        Track currentTrack;

        // Do we already have a player for this item?
        if (players.containsKey(String.valueOf(playerName))) {

            // Should play, but is already playing?  Change of music maybe?  Fade out then change!
            MediaPlayer thePlayer = players.get(String.valueOf(playerName));
            // A channel already playing is not cut. It fades to zero over one second, and the new
            // request is stored in its slot so that run replays it once the fade ends.
            if (thePlayer.isPlaying()) {

                fadeVolume(String.valueOf(playerName), 1.0f, 0.0f, false);

                // Find the old entry
                for (int j = 0; j < tracks.length; j++) {
                    if (String.valueOf(tracks[j].key).equals(String.valueOf(playerName))) {
                        tracks[j].pendingResource = String.valueOf(resource);
                        tracks[j].pendingFade = speed;
                        tracks[j].pendingLoop = loop;
                        tracks[j].pendingPosition = startPosition;
                        tracks[j].pendingVolume = requestedVolume;
                        tracks[j].pendingReplay = true;
                        // A stop would have replaced this slot with a fresh Track and lost the
                        // queued request. A pause keeps the slot, and its key, for the replay.
                        tracks[j].stopAtEnd = false;            //ensure that we dont stop at zero, but play our track
                    }
                }

                return true;
            } else {

                // Reset existing and restart
                try {
                    MediaPlayer mp = players.get(String.valueOf(playerName));

                    mp.reset();

                    // An idle existing player is reused. It is reset and loaded by URI, then
                    // started at zero volume so run can fade it in.
                    final Uri contentUri = Uri.parse("android.resource://"+activity.getPackageName()+"/raw/" + resource);
                    mp.setDataSource(activity.getApplicationContext(), contentUri);

                    mp.setVolume(0.0f, 0.0f);
                    mp.prepare();
                    mp.seekTo(startPosition);
                    mp.start();

                    // Find the old entry
                    for (int i = 0; i < tracks.length; i++) {
                        if (String.valueOf(tracks[i].key).equals(String.valueOf(playerName))) {
                            // Update to the new resource name
                            currentTrack = tracks[i];

                            currentTrack.volume = 0.0f;
                            currentTrack.targetVolume = max_volume;
                            // The loop argument lands in stopAtEnd, so it decides whether the
                            // channel is stopped and released or merely paused when it settles.
                            currentTrack.stopAtEnd = loop;
                            // The step is volume per millisecond, and speed is the fade time in
                            // seconds. A target of 0.8 from 0 with speed 2 gives 0.8/2000 = 0.0004
                            // per ms, which is +0.02 per 50 ms tick, reaching 0.8 after about 40
                            // ticks. A speed of zero gives an infinite step that reaches the
                            // target on the first tick.
                            currentTrack.volumeStep = (currentTrack.targetVolume - currentTrack.volume) / (speed * 1000.0f);
                            currentTrack.paused = false;
                            currentTrack.resource = String.valueOf(resource);

                            return true;
                        }
                    }

                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {

            // If it doesn't exist, create a new Player
            MediaPlayer mp = MediaPlayer.create(activity.getApplicationContext(), activity.getResources().getIdentifier(String.valueOf(resource), "raw", activity.getPackageName()));
            oneShotCounts++;
            mp.setOnCompletionListener(new PlayerCompletionListener(this));

            try {
                mp.seekTo(startPosition);
                mp.setVolume(0.0f, 0.0f);

                // Start the track
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Store the player
            players.put(String.valueOf(playerName), mp);

            // Find an empty entry
            for (int i = 0; i < tracks.length; i++) {
                Log.v("Searching  SETTINGS", "fdg");
                // Takes the first free slot. Slots are scanned in order, so a channel reuses the
                // lowest freed index.
                if (String.valueOf(tracks[i].key).equals("")) {
                    // We have the empty one!
                    currentTrack = tracks[i];
                    Log.v("ADDED SETTINGS", "");
                    currentTrack.key = String.valueOf(playerName);
                    currentTrack.volume = 0.0f;
                    currentTrack.targetVolume = max_volume;
                    currentTrack.stopAtEnd = loop;
                    currentTrack.volumeStep = (currentTrack.targetVolume - currentTrack.volume) / (speed * 1000.0f);
                    currentTrack.paused = false;

                    // Save the resource name
                    currentTrack.resource = String.valueOf(resource);

                    return true;
                }
            }
            return true;
        }
    }

    /**
     * True only when the channel exists, is playing, and its slot records the same resource name.
     */
    public synchronized boolean isPlayingClip(String playerName, String resource) {
        if (players.containsKey(String.valueOf(playerName))) {
            MediaPlayer p = players.get(String.valueOf(playerName));
            if (p.isPlaying()) {
                //already playing, are we playing the right sound?
                for (int i = 0; i < tracks.length; i++) {
                    if (String.valueOf(tracks[i].key).equals(String.valueOf(playerName))) {
                        if (String.valueOf(tracks[i].resource).equals(String.valueOf(resource))) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns false only when no player exists for the channel. A playing channel gets a new
     * target and step while keeping its current volume. A channel that is not playing is settled
     * at once by stop2 or pause2, chosen by its stored stopAtEnd flag.
     */
    public synchronized boolean fadeVolume(String playerName, float speed, float max_volume, boolean stopAtEnd) {

        // Sound type volumes
        if (playerName.contains("music")) max_volume*=((float)(musicVolume)/100.0f);
        if (!playerName.contains("music")) max_volume*=((float)(soundVolume)/100.0f);

        // Set the target volume
        if (players.containsKey(String.valueOf(playerName))) {
            MediaPlayer thePlayer = players.get(String.valueOf(playerName));

            if (thePlayer.isPlaying()) {
                // Find the old entry
                for (int i = 0; i < tracks.length; i++) {
                    if (String.valueOf(tracks[i].key).equals(String.valueOf(playerName))) {
                        // Update to the new target and speed
                        tracks[i].targetVolume = max_volume;
                        tracks[i].stopAtEnd = stopAtEnd;
                        // The step is computed from the current volume, so a fade interrupted
                        // halfway still takes the full speed seconds to reach the new target.
                        tracks[i].volumeStep = (tracks[i].targetVolume - tracks[i].volume) / (speed * 1000.0f);
                        return true;
                    }
                }
                return true;
            } else {
                // If we stopped a sound, retrieve and stop/pause it

                // Find the old entry
                for (int i = 0; i < tracks.length; i++) {
                    if (String.valueOf(tracks[i].key).equals(String.valueOf(playerName))) {
                        if (tracks[i].stopAtEnd) {
                            stop2(String.valueOf(playerName));
                        } else {
                            pause2(String.valueOf(playerName));
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Pauses the player but keeps it and its slot. It marks the slot paused so run skips it, and
     * saves the position under the resource name so the next play of that resource resumes there.
     */
    public synchronized boolean pause2(String playerName) {

        if (players.containsKey(String.valueOf(playerName))) {
            try {
                MediaPlayer pausedPlayer = players.get(String.valueOf(playerName));
                pausedPlayer.pause();

                // Find the old entry and remember where its resource was paused
                for (int i = 0; i < tracks.length; i++) {
                    if (tracks[i].key.equals(String.valueOf(playerName))) {
                        tracks[i].paused = true;
                        // The position is stored by resource rather than by channel, so any
                        // channel that later plays this resource picks it up.
                        resumePositions.put(String.valueOf(tracks[i].resource), players.get(String.valueOf(playerName)).getCurrentPosition());
                        return true;
                    }
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.v("PlayerName doesnt exist", "Nothing to pause");
        }
        return false;
    }

    /**
     * Releases the player and drops it from the map, then resets its slot to an empty Track so the
     * slot can be claimed again. If stop or release throws, the channel is left in place and false
     * is returned.
     */
    public synchronized boolean stop2(String playerName) {

        if (players.containsKey(String.valueOf(playerName))) {
            try {
                players.get(String.valueOf(playerName)).stop();
                players.get(String.valueOf(playerName)).release();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            players.remove(String.valueOf(playerName));

            // Remove the track as well
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].key.equals(String.valueOf(playerName))) {
                    tracks[i]=new Track();
                    break;
                }
            }
            return true;
        } else {
            Log.v("PlayerName doesnt exist", "Nothing to remove");
        }
        return false;
    }

    @Override
    public void run() {
        running=true;
        long millisecs=0;

        // The loop runs until started is false. Each pass takes the monitor for the update and
        // then sleeps outside it, so callers can get in between ticks.
        while (started) {
            // If we have a clock request, action it
            synchronized (this) {
            if (updatePending) {
                updateClock();

                // update all the entities
                for (int i=0; i<tracks.length; i++) {
                    if (!String.valueOf(tracks[i].key).equals("") &&			// key blank means there is no music there to play
                            tracks[i].paused == false) {

                        //update fade volume
                        if (tracks[i].volumeStep!=0.0f) {								// step zero means no fade in progress
                            // Each tick adds the step times the elapsed ms. An overshoot is
                            // clamped to the target below, and the step is then zeroed so the fade
                            // ends.
                            tracks[i].volume+=tracks[i].volumeStep*elapsedDelta;

                            // Clamp it
                            if ((tracks[i].volumeStep>0.0f && tracks[i].volume>=tracks[i].targetVolume) ||
                                    (tracks[i].volumeStep<0.0f && tracks[i].volume<=tracks[i].targetVolume)) {
                                tracks[i].volume = tracks[i].targetVolume;
                                tracks[i].volumeStep = 0.0f;

                                // Once a fade lands at or below 0.02 the channel is settled
                                // instead of kept at near silence. The continue skips setVolume,
                                // which would otherwise reach a player that stop2 may already have
                                // released and removed.
                                if (tracks[i].volume <= 0.02f) {									// Too quiet to hear
                                    if (tracks[i].stopAtEnd) {
                                        stop2(tracks[i].key);
                                    } else {
                                        pause2(tracks[i].key);
                                    }

                                    // This is where a crossfade queued by play is carried out. The
                                    // settled channel is started again with the stored resource,
                                    // fade, volume and position.
                                    if (tracks[i].pendingReplay) {
                                        play(String.valueOf(tracks[i].key), String.valueOf(tracks[i].pendingResource), tracks[i].pendingFade, tracks[i].pendingVolume, tracks[i].pendingLoop, tracks[i].pendingPosition);
                                        tracks[i].pendingReplay = false;
                                    }

                                    continue;
                                }
                            }

                            // Set the mixer levels
                            MediaPlayer mp = players.get(tracks[i].key);
                            mp.setVolume(tracks[i].volume, tracks[i].volume);
                        }

                        // This catches players that stopped on their own, for example at the end
                        // of a resource, and settles them with the same stop-or-pause rule.
                        if (!players.get(tracks[i].key).isPlaying()) {
                            if (tracks[i].stopAtEnd) {
                                stop2(tracks[i].key);
                            } else {
                                pause2(tracks[i].key);
                            }
                        }
                    }
                }
            }
            }

            // The 50 ms sleep sets the tick rate at about 20 updates per second, but fades use the
            // measured delta, so their length does not depend on the exact tick timing.
            millisecs=50;		// Do updates at 20 per second
            SystemClock.sleep(millisecs);
        }

        running=false;
    }

    /**
     * Fade and replay state for one channel. The pending fields hold a play request made while the
     * channel was playing, and they are used only when pendingReplay is set.
     */
    class Track {
        public Track () {
            key="";
            volume=0.0f;
            targetVolume=0.0f;
            volumeStep=0.0f;
            stopAtEnd=true;
            paused=false;
            pendingReplay=false;
            pendingResource="";
            pendingFade=0.0f;
            pendingVolume=0.0f;
            pendingLoop=false;
            pendingPosition=0;

        }
        String resource="";
        /**
         * The channel name this slot belongs to; the empty string marks the slot free.
         */
        String key="";

        float volume=0.0f;
        float targetVolume=0.0f;
        /**
         * Volume change per millisecond; zero means no fade is in progress.
         */
        float volumeStep=0.0f;
        boolean stopAtEnd=true;
        boolean paused=false;
        boolean pendingReplay=false;
        String pendingResource;
        float pendingFade;
        float pendingVolume;
        boolean pendingLoop;
        int pendingPosition;
    }

}
