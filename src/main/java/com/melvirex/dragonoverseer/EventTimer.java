package com.melvirex.dragonoverseer;

import android.os.SystemClock;
import android.util.Log;

/**
 * Timer that runs on its own thread. Every 50 ms it marks an event slot fired once the elapsed
 * time passes that slot's deadline. There are 30 slots, numbered 0 to 29.
 */
public class EventTimer implements Runnable {

	volatile Boolean isRunning = false;
	Thread thread = null;		//the timer thread
	volatile Boolean active = false;		//Is the timer ticking and events triggering
	volatile Boolean paused = false;

	long totalTime = 0;
	long delta = 0;			//time between now and lastStamp
	long lastStamp = 0;		//used to calculate delta and elapsed
	long now=0;				//track now
	volatile long elapsed = 0;
	/**
	 * A deadline of -1 means the slot is not set. Any other value is the elapsed milliseconds
	 * after which the slot fires.
	 */
	volatile long[] deadlines = new long[30];
	volatile boolean[] fired = new boolean[30];
	int count = 0;

	public EventTimer (){
		//set up alarms
		for (int i=0; i<deadlines.length; i++){
			deadlines[i]=-1;
			fired[i] = false;
		}
		Log.v("Timer constructor called", "true");
	} //end constructor

	//starts a new timer thread
	private void startThread(){
		this.active = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void stopAndJoin(){
		boolean joined = false;
		while (!joined){
			try {
				if(this.thread!=null) {
					this.thread.join(50); 	//If thread doesn't die in 50ms waits time out, try again.
					if (this.thread.isAlive()) continue;
					this.thread = null; 	//cleaning up
				}
				this.reset();
				joined = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	//turn off an event, manually
	public void cancel(int num){
		deadlines[num] = -1;
		fired[num] = false;
	}

	// turn on an event
	public void schedule (int eventNumber, float seconds){
		this.fired[eventNumber] = false;
		// The deadline counts from the current elapsed time. For example, elapsed 2000 and 1.5
		// seconds gives a deadline of 3500.
		this.deadlines[eventNumber] = this.elapsed + Math.round(seconds*1000);	//convert seconds to msecs
	}

	public void tick(){
		this.now = System.currentTimeMillis();
		// The first tick after a reset or resetLastTime measures from now, so its delta is 0.
		if (this.lastStamp == 0) this.lastStamp = this.now;
		this.delta = this.now - this.lastStamp;
		this.elapsed = this.elapsed + this.delta;
		this.lastStamp = this.now;
	}

	public boolean hasFired(int eventNumber){
		return fired[eventNumber];
	}

	/**
	 * The run loop exits once active is false, so the thread ends. resume only sets the flag, and
	 * restart is needed to run again.
	 */
	public void pause(){
		//stops the thread but holds deadlines and elapsed time
		this.active = false;
	}

	public void halt(){
		this.active = false;
		this.stopAndJoin();
	}

	public void resetLastTime(){
		//Clears the last stamp so the next tick does not count
		//the time spent paused
		this.lastStamp = 0;
	}

	// reset all timer state to defaults, just as new
	public void reset(){
		this.active = false;
		for (int i=0; i<deadlines.length; i++){
			deadlines[i]=-1;
			fired[i] = false;
		}
		this.totalTime = 0;
		this.delta = 0;			//time between now and lastStamp
		this.lastStamp = 0;		//used to calculate delta and elapsed
		this.now=0;				//track now
		this.elapsed = 0;
		this.paused = false;
	}

	public void restart(){
		// A running thread is left running. Otherwise the old one is joined and a new thread starts.
		if (this.thread != null){
			if (this.thread.isAlive() && this.active){
				//Thread still running, dont restart
				return;
			}
			else{
				boolean joined = false;
				while (!joined){
					try {
						this.thread.join();
						this.thread = null; 	//cleaning up
						joined = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		this.startThread();
	}

	public void resume (){
		Log.v("Timer", "start called");
		if (this.active == false){
			this.active = true;
		}
	}

	public void joinThread (){
		boolean joined = false;

		while (!joined){
			try {
				if(this.thread!=null) {
					this.thread.join(50); 	//If thread doesn't die in 50ms waits time out, try again.
					if (this.thread.isAlive()) continue;
					this.thread = null; 	//cleaning up
				}
				joined = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike halt, this keeps deadlines and elapsed time.
	 */
	public void shutdown(){
		active = false;
		this.resetLastTime();
		this.joinThread();
	}

	@Override
	public void run() {
		isRunning = true;
		while (active){
			tick();
			for (int i=0; i<deadlines.length; i++){
				// The check is strict, so a deadline equal to elapsed fires on a later pass.
				// Clearing the deadline makes each schedule fire once, and fired stays true until
				// cancel, schedule or reset.
				if (deadlines[i] >= 0 && elapsed > deadlines[i]) {
					deadlines[i] = -1;		// flip dial back to "not set"
					fired[i] = true;
				}
			}
			SystemClock.sleep(50);
		} //end of while loop
		isRunning = false;
	} //end run

} //end class
