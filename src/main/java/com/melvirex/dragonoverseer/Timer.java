/*
 * Runs a background thread that, every 30 ms while active, checks for a read request, reads one
 * object from input into lastObject and then sets readReady. resume starts or revives that thread;
 * stop, requestStop and shutdown clear active so the loop ends at its next pass, and stop and
 * shutdown then wait briefly for it. The timing fields and the 30-slot timestamps and flags arrays
 * are set only by the constructor and resetState.
 */
package com.melvirex.dragonoverseer;

import android.os.SystemClock;
import android.util.Log;

import java.io.ObjectInputStream;
import java.net.SocketTimeoutException;

public class Timer implements Runnable {

    volatile Boolean running        = false;
    Thread worker                   = null;
    volatile Boolean active         = false;
    volatile Boolean stopped        = false;


    long	elapsedTime			= 0l;
    long	lastTime			= 0l;
    long	accumulated			= 0l;
    long    totalTime           = 0l;
    long    startOffset         = 0l;

    long[] timestamps           = new long[30];
    boolean[] flags             = new boolean[30];
    int sampleCount             = 0;

    volatile boolean readRequested  = false;
    volatile boolean readReady      = false;

    ObjectInputStream input;
    Object lastObject;



    public Timer() {
        super();
        for (int i=0; i<timestamps.length; i++) {
            timestamps[i] = -1; flags[i] = false;
        }
        Log.v("Timer constructor called", "true");
    }

    private void spawnThread() {
        active = true;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Waits at most 50 ms for the thread, and keeps the reference if it is still alive. State is
     * reset either way, and an interrupt repeats the wait.
     */
    public void stopWorker() {
        boolean waiting = true;
        while (waiting) {
            try {
                if (worker != null) { worker.join(50); if (!worker.isAlive()) worker = null; }
                resetState();
                waiting = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void requestStop() {
        active = false;
    }

    public void shutdown() {
        readRequested = false; readReady = false;
        active = false;
        stopWorker();
    }

    public void resetAccumulated() {
        accumulated = 0l;
    }


    public void resetState() {

        active = false;
        for (int i=0; i<timestamps.length; i++) {
            timestamps[i] = -1; flags[i] = false;
        }

        readRequested = false; readReady = false;
        elapsedTime = 0l;
        lastTime = 0l;
        accumulated	= 0l;
        totalTime = 0l;
        startOffset = 0l;

        stopped = false;
    }


    /**
     * A live thread is reused by setting active again; a finished one is joined and dropped before
     * a new one is spawned.
     */
    public void resume() {
        boolean waiting = true;
        readRequested = false; readReady = false;

        if (worker != null) {
            if (worker.isAlive()) { active = true; return; }
            else {
                while (waiting) {
                    try {
                        worker.join(50); worker = null;
                        waiting = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        spawnThread();
    }



    /**
     * Only sets active and starts no thread, so work happens only if a worker started by resume is
     * still alive.
     */
    public void start() {
        Log.v("Timer","start called");
        if (!active) {
            active = true;
        }
    }


    public void joinThread() {
        boolean waiting = true;
        while (waiting) {
            try {
                if (worker != null) { worker.join(50); if (!worker.isAlive()) worker = null; }
                waiting = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public void stop() {
        active = false;
        resetAccumulated();
        readRequested = false; readReady = false;
        joinThread();
    }



    @Override
    public void run() {
        running = true;

        while(active) {

            SystemClock.sleep(30);

            // Reads one object from the stream each time a read is requested
            if (readRequested == true) {
                // readReady is cleared first so a caller polling it cannot take the previous
                // result. With a null input it turns true without a read; after a timeout it stays
                // false, and any other failure sets lastObject to null.
                readReady = false;
                try {
                    if (input != null) {
                        lastObject = new Object();
                        lastObject = input.readObject();
                    }
                    readReady = true;
                } catch (SocketTimeoutException e) {
                    Log.v("Reading Timeout ", "Reading passed SO Timeout");
                }
                catch (Exception e){
                    lastObject = null;
                    Log.e("Timer", "Reading object failed", e);
                }
                // The request is cleared whatever the outcome, so each request gives at most one
                // read attempt.
                readRequested = false;
            }
        }
        running = false;
    }

}
