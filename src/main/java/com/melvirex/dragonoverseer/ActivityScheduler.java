/*
 * Runs a background polling thread that keeps a millisecond elapsed-time counter and a table of 30
 * trigger times, where -1 marks an empty slot. Every 50 ms while ticking is armed, the thread
 * clears each trigger whose time has passed and, if notification is enabled, posts a Handler
 * message carrying the trigger index and the elapsed time. restart launches the thread, arm
 * enables ticking, and pause, reset or shutdown clear started so the loop exits. The synchronized
 * methods share eventTimes and elapsed between callers and the polling thread.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public class ActivityScheduler implements Runnable {
	
Activity activity;
volatile Boolean running=false;
volatile Boolean started=false;
volatile Boolean notifyEnabled=false;
volatile Boolean tickEnabled=false;

Thread thread=null;
long lastTick  = 0;
long delta = 0;
long baseTime = 0;
long now = 0;
long elapsed = 0;
/**
 * Times are milliseconds on the elapsed clock, so appendTrigger(1.5f) stores 1500.
 */
volatile long[] eventTimes = new long[30];
/**
 * Slot that appendTrigger writes next; it only counts up until resetState, so at most 30 appends
 * fit between resets.
 */
int nextSlot = 0;

Handler handler;

Message pendingMessage = null;
int messageCounter=12;
Bundle messageBundle = null;

public ActivityScheduler(Activity activity,Handler handler)
{
	this.activity = activity;
	this.handler = handler;
	
	for(int i=0;i<eventTimes.length;i++)
	{
		eventTimes[i]=-1;
	}
	Log.v("ActivityScheduler constructor called","true");
}

private void startThread()
{
    started=true;
    thread = new Thread(this);
    // Priority 1 is Thread.MIN_PRIORITY.
    thread.setPriority(1);
    thread.start();
}
private void resetState()
{
	activity=null;
	started=false;
	for(int i=0;i<eventTimes.length;i++)
	{
		eventTimes[i]=-1;
	}
	lastTick  = 0;
	delta = 0;
	baseTime = 0;
	now = 0;
	elapsed = 0;
	nextSlot = 0;
	tickEnabled = false;
	
	 pendingMessage = null;
	 messageCounter=12;
	 messageBundle = null;
}

public void start()
{
	Log.v("ActivityScheduler","start called");
	
	// This only sets the flag; restart starts the polling thread.
	if(!started)started=true;
}
public synchronized void appendTrigger(float time)
{
	eventTimes[nextSlot]= Math.round(time*1000);
	nextSlot+=1;
}
public void clearTrigger(int id)
{
	eventTimes[id]=-1;
}

public synchronized void setTrigger(int id, float elapse)
{
	// Unlike appendTrigger, this time is relative to the current elapsed time.
	eventTimes[id]=elapsed+Math.round(elapse*1000);

}
public void shutdown()
{

	started=false;
	clearBaseTime();
	joinThread();
}
public boolean isTriggerSet(int id)
{
	if(eventTimes[id]==-1)
	{
	return false;
	}
	return true;
}
public void reset()
{
	started=false;
	notifyEnabled=false;
	stopAndReset();
}
public void restart()
{
	this.notifyEnabled = true;
	// A live, started thread is reused; otherwise the old thread is fully joined first, so only
	// one polling loop runs.
	if(thread!=null)
	{
		if(thread.isAlive() && started)
		{
			return;
		}
	 else
	 {
	  boolean retry = true;
	  while (retry) { //retry until the join completes
		    try {
			   thread.join(); 
			   thread = null;
			   retry= false;
		    } catch (InterruptedException e) { 
			    retry = true;
			    e.printStackTrace();
		    }
	   }        
  	 }
	}
	
	this.startThread();
}
public void stopAndReset()
{
	boolean retry = true;
	while (retry) { //retry until the join completes
	    try {
	    	if (thread!=null)
	    	{
	        // Waits at most 50 ms, about one polling sleep, then resets whether or not the thread
	        // has ended.
	        thread.join(50); 
	    	} 
	        this.resetState();
	        retry= false;
	    } catch (InterruptedException e) {	 

	    	e.printStackTrace();
	    	
	    }
	}
}
public void joinThread()
{
	boolean retry = true;
	while (retry) { //retry until the join completes
	    try {
	    	if (thread!=null)
	    	{
	        thread.join(50); 
	    	} 
	        retry=false;


	    } catch (InterruptedException e) {	 
	    	retry = true;
	    	e.printStackTrace();
	    	
	    }
	}
}
public void pause()
{
	started=false;
}
public void clearBaseTime()
{
	baseTime = 0;
}
public synchronized void updateElapsed()
{
	
	now = System.currentTimeMillis();
	
	// After clearBaseTime the first call sees delta 0, so the pause is not added to elapsed.
	if(baseTime==0)baseTime = now;
	
	// With baseTime 1000 and now 1050, delta is 50 and elapsed grows by 50.
	delta = now - baseTime;
	
	elapsed+=delta;
	
	baseTime = now;
	
}
public void arm()
{
	tickEnabled=true;
}
private synchronized boolean takeDue(int i)
{
	// The comparison is strict, so a trigger at 1500 fires only once elapsed exceeds 1500.
	if(eventTimes[i]>=0&&elapsed>eventTimes[i])
	{
		eventTimes[i]=-1;
		return true;
	}
	return false;
}

// while ticking, every scheduled event whose time has passed is cleared and reported to the handler.
@Override
public void run()
{	
	running = true;
	
	while(started)
    {
		if(tickEnabled)
		{
			updateElapsed();
			// message ids start at 12 and increase per scheduled event whose time has passed.
			for(int i = 0;i<eventTimes.length;i++)
		    {
					
					if(takeDue(i))
					{
							messageCounter+=1;
							Message message = handler.obtainMessage(messageCounter);
							Bundle bundle = new Bundle();
							bundle.putInt("trigger", i);
							bundle.putLong("time", elapsed);
							message.setData(bundle);
							// Every trigger message leaves with what set to 1; the trigger index
							// travels in the bundle.
							message.what = 1;
							
							// A due trigger is cleared even when notification is off, so it is
							// dropped rather than delayed.
							if(notifyEnabled)handler.sendMessage(message);
					}
		
		
			}
		}

		// The loop checks started once per pass, so pause or shutdown takes effect within about 50
		// ms.
		SystemClock.sleep(50);
    }
	running = false;

}

}
