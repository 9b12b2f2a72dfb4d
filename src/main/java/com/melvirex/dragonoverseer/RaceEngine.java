package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Moves, resizes and counts up named views of a screen on its own thread. A view is found by its
 * resource entry name (getIdentifier(name, "id", package)) and gets the next slot; screens index
 * the reported arrays by that registration order. The views themselves are never touched here:
 * every frameInterval ms the thread posts what 1 to the screen's Handler with a Bundle holding, per
 * slot, boolean[] "ViewBusy" (reported until the screen calls setViewBusy(i, false)),
 * boolean[] "ViewSwitches" (true while the view is still on its way, the arriving step included),
 * int[] "CurrentViewPosX"/"Y",
 * "CurrentViewSizesX"/"Y", "CurrentNumber" and "CurrentFontSize", all in tenths (of a pixel, of a
 * count). Slot kinds: 1 moves, 2 resizes, 3 resizes and moves, 5 counts, 6 changes the font size.
 * Speeds are tenths of a dp per tick: 100 moves a view 10 dp every tick.
 */
public class RaceEngine implements Runnable {

	static final int MAX_VIEWS = 20;
	// Channels of a slot, in tenths: x, y, width, height, number, font size.
	private static final int POS_X = 0, POS_Y = 1, SIZE_X = 2, SIZE_Y = 3, NUMBER = 4, FONT = 5;

	Activity activity;
	Handler handler;
	Thread thread = null;
	float density = 1f;

	/** Milliseconds between two ticks. */
	int frameInterval = 25;
	/** True while the thread's loop runs; screens wait for it to turn false after pause or stop. */
	volatile boolean busy = false;
	// Set by start and kept over pause, so resume only continues what start began.
	volatile boolean started = false;
	private boolean looping = false;

	int viewCount = 0;
	String[] names = new String[MAX_VIEWS];
	View[] views = new View[MAX_VIEWS];
	int[] viewTypes = new int[MAX_VIEWS];
	int[] speeds = new int[MAX_VIEWS];
	// Open x or y of a kind 1 view, open height of a kind 2 frame (tenths of a pixel).
	float[] openTargets = new float[MAX_VIEWS];
	boolean[] open = new boolean[MAX_VIEWS];
	float[] closedX = new float[MAX_VIEWS];
	float[] closedY = new float[MAX_VIEWS];
	boolean[] viewBusy = new boolean[MAX_VIEWS];
	boolean[] viewSwitches = new boolean[MAX_VIEWS];
	float[][] current = new float[6][MAX_VIEWS];
	float[][] target = new float[6][MAX_VIEWS];
	float[][] step = new float[6][MAX_VIEWS];

	public RaceEngine(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		density = activity.getResources().getDisplayMetrics().density;
	}

	/** Empties the slots; views are registered after it. */
	public synchronized void initialize() {
		for (int i = 0; i < MAX_VIEWS; i++) {
			names[i] = null;
			views[i] = null;
			viewTypes[i] = 0;
			open[i] = false;
			viewBusy[i] = false;
			viewSwitches[i] = false;
			for (int c = 0; c < 6; c++) {
				current[c][i] = 0;
				target[c][i] = 0;
				step[c][i] = 0;
			}
		}
		viewCount = 0;
	}

	/** Starts the thread; views that move are reported from now on. */
	public void start() {
		started = true;
		launch();
	}

	/** Starts the thread again after pause or stop, once start has been called. */
	public void resume() {
		if (started) {
			launch();
		}
	}

	/** Ends the thread's loop; busy turns false within one tick. The views keep their state. */
	public synchronized void pause() {
		looping = false;
	}

	/** Ends the thread's loop and waits for the thread to end. */
	public void stop() {
		Thread running;
		synchronized (this) {
			looping = false;
			running = thread;
		}
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** Stops the thread and lets go of the screen, its handler and its views. */
	public void release() {
		stop();
		synchronized (this) {
			started = false;
			handler = null;
			activity = null;
			for (int i = 0; i < MAX_VIEWS; i++) {
				views[i] = null;
			}
		}
	}

	/** Stops every view where it is now; each reports its last step once more. */
	public synchronized void stopAnimations() {
		for (int i = 0; i < viewCount; i++) {
			for (int c = 0; c < 6; c++) {
				target[c][i] = current[c][i];
			}
		}
	}

	/** A view that slides between where it sits and openPos (x, or y for a view parked above the top). */
	public synchronized void registerView(String name, int speed, float openPos) {
		int i = slot(name, 1);
		speeds[i] = speed;
		openTargets[i] = openPos * 10f;
	}

	/** A frame that opens to the height its row has when registered and closes to 0; openSize is no height. */
	public synchronized void registerFrame(String name, int speed, int openSize) {
		int i = slot(name, 2);
		speeds[i] = speed;
		openTargets[i] = current[SIZE_Y][i];
	}

	public int[] getViewTypes() {
		return viewTypes;
	}

	public int getViewCount() {
		return viewCount;
	}

	/** The screen takes a slot out of the reports (false) or back in (true). */
	public synchronized void setViewBusy(int index, boolean value) {
		viewBusy[index] = value;
	}

	/** setViewBusy for the slot that holds view. */
	public synchronized void setViewEnabled(View view, boolean value) {
		for (int i = 0; i < viewCount; i++) {
			if (views[i] == view) {
				viewBusy[i] = value;
			}
		}
	}

	/** Puts slot index at x, y (pixels) at once; the slot goes on from there. */
	public synchronized void setPosition(int index, float x, float y) {
		if (index >= viewCount) {
			return;
		}
		current[POS_X][index] = target[POS_X][index] = x * 10f;
		current[POS_Y][index] = target[POS_Y][index] = y * 10f;
	}

	/** Slides the named view to x (pixels) at its registered speed. */
	public synchronized void slideTo(String name, float x) {
		int i = find(name);
		if (i < 0) {
			return;
		}
		readView(i);
		leaveRest(i);
		moveTo(i, POS_X, x * 10f, speeds[i]);
		viewBusy[i] = true;
	}

	/** Opens the named view: a slide goes to its open position, a frame to its open height. */
	public synchronized void showFrame(String name) {
		int i = find(name);
		if (i >= 0) {
			readView(i);
			openSlot(i);
		}
	}

	/** Closes the named view: back to where it sat before it opened, or a frame to height 0. */
	public synchronized void hideFrame(String name) {
		int i = find(name);
		if (i >= 0) {
			readView(i);
			closeSlot(i);
		}
	}

	/** Opens the named view if it is closed and closes it if it is open, at speed. */
	public synchronized void startAnimation(String name, int speed) {
		int i = find(name);
		if (i < 0) {
			return;
		}
		speeds[i] = speed;
		readView(i);
		if (open[i]) {
			closeSlot(i);
		} else {
			openSlot(i);
		}
	}

	/** True while the named view is on its way or its last step is not yet taken by the screen. */
	public synchronized boolean isFrameOpen(String name) {
		int i = find(name);
		return i >= 0 && viewBusy[i];
	}

	/** Counts the named TextView up from the number it shows to "to", pace tenths a tick (kind 5). */
	public synchronized void scheduleCount(String name, int pace, int to) {
		int i = slot(name, 5);
		viewTypes[i] = 5;
		current[NUMBER][i] = Float.parseFloat(((TextView) views[i]).getText().toString()) * 10f;
		target[NUMBER][i] = to * 10f;
		step[NUMBER][i] = Math.max(1f, pace);
		viewBusy[i] = true;
	}

	/** Changes the named TextView's font size to size pixels (kind 6). */
	public synchronized void scheduleFloat(String name, float size, int speed) {
		int i = slot(name, 6);
		viewTypes[i] = 6;
		readView(i);
		moveTo(i, FONT, size * 10f, speed);
		viewBusy[i] = true;
	}

	/** Moves the named view to x, y pixels (kind 1). */
	public synchronized void scheduleFloatPair(String name, float x, float y, int speed) {
		int i = slot(name, 1);
		viewTypes[i] = 1;
		readView(i);
		moveTo(i, POS_X, x * 10f, speed);
		moveTo(i, POS_Y, y * 10f, speed);
		viewBusy[i] = true;
	}

	/** Resizes the named view to width x height dp around its centre (kind 3). */
	public synchronized void scheduleSlide(String name, int width, int height, int speed) {
		int i = slot(name, 3);
		viewTypes[i] = 3;
		readView(i);
		float newWidth = width * density * 10f;
		float newHeight = height * density * 10f;
		moveTo(i, POS_X, current[POS_X][i] + (current[SIZE_X][i] - newWidth) / 2f, speed);
		moveTo(i, POS_Y, current[POS_Y][i] + (current[SIZE_Y][i] - newHeight) / 2f, speed);
		moveTo(i, SIZE_X, newWidth, speed);
		moveTo(i, SIZE_Y, newHeight, speed);
		viewBusy[i] = true;
	}

	/** Grows the named bar from startWidth pixels to width dp (kind 2). */
	public synchronized void animateBar(int width, String name, int startWidth, int speed) {
		int i = slot(name, 2);
		viewTypes[i] = 2;
		readView(i);
		current[SIZE_X][i] = startWidth * 10f;
		moveTo(i, SIZE_X, width * density * 10f, speed);
		viewBusy[i] = true;
	}

	/** Lets the named view run on to its target, also one held with setViewEnabled(view, false). */
	public synchronized void finish(String name) {
		int i = find(name);
		if (i >= 0) {
			viewBusy[i] = true;
		}
	}

	@Override
	public void run() {
		while (keepLooping()) {
			Bundle bundle = tick();
			Handler target = handler;
			if (bundle != null && target != null) {
				Message message = target.obtainMessage(1);
				message.setData(bundle);
				target.sendMessage(message);
			}
			// Thread.sleep rather than SystemClock.sleep, which under Robolectric only moves its clock.
			try {
				Thread.sleep(frameInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void launch() {
		looping = true;
		if (thread == null) {
			busy = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	private synchronized boolean keepLooping() {
		if (!looping) {
			thread = null;
			busy = false;
		}
		return looping;
	}

	// Advances every reported slot one step and returns the Bundle, or null when no slot is reported.
	private synchronized Bundle tick() {
		boolean any = false;
		for (int i = 0; i < viewCount; i++) {
			if (!viewBusy[i]) {
				continue;
			}
			any = true;
			boolean moving = false;
			for (int c = 0; c < 6; c++) {
				float distance = target[c][i] - current[c][i];
				if (Math.abs(distance) <= step[c][i]) {
					current[c][i] = target[c][i];
					// The step that arrives is still reported as on its way, so every run that
					// moves the view gives the screen at least one such report before its last.
					moving |= distance != 0;
				} else {
					current[c][i] += Math.signum(distance) * step[c][i];
					moving = true;
				}
			}
			viewSwitches[i] = moving;
		}
		if (!any) {
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putBooleanArray("ViewBusy", viewBusy.clone());
		bundle.putBooleanArray("ViewSwitches", viewSwitches.clone());
		bundle.putIntArray("CurrentViewPosX", rounded(POS_X));
		bundle.putIntArray("CurrentViewPosY", rounded(POS_Y));
		bundle.putIntArray("CurrentViewSizesX", rounded(SIZE_X));
		bundle.putIntArray("CurrentViewSizesY", rounded(SIZE_Y));
		bundle.putIntArray("CurrentNumber", rounded(NUMBER));
		bundle.putIntArray("CurrentFontSize", rounded(FONT));
		return bundle;
	}

	private int[] rounded(int channel) {
		int[] values = new int[MAX_VIEWS];
		for (int i = 0; i < MAX_VIEWS; i++) {
			values[i] = Math.round(current[channel][i]);
		}
		return values;
	}

	private int find(String name) {
		for (int i = 0; i < viewCount; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}

	// The named view's slot; a new name takes the next slot, even when no view has that name.
	private int slot(String name, int kind) {
		int i = find(name);
		if (i >= 0) {
			return i;
		}
		i = viewCount;
		viewCount++;
		names[i] = name;
		viewTypes[i] = kind;
		views[i] = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
		readView(i);
		closedX[i] = current[POS_X][i];
		closedY[i] = current[POS_Y][i];
		return i;
	}

	// Takes the view's present position, size and font size as the start of the next move.
	private void readView(int i) {
		View view = views[i];
		if (view == null) {
			return;
		}
		current[POS_X][i] = target[POS_X][i] = view.getX() * 10f;
		current[POS_Y][i] = target[POS_Y][i] = view.getY() * 10f;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int width = params != null && params.width >= 0 ? params.width : view.getWidth();
		int height = params != null && params.height >= 0 ? params.height : view.getHeight();
		current[SIZE_X][i] = target[SIZE_X][i] = width * 10f;
		current[SIZE_Y][i] = target[SIZE_Y][i] = height * 10f;
		if (view instanceof TextView) {
			current[FONT][i] = target[FONT][i] = ((TextView) view).getTextSize() * 10f;
		}
	}

	// Remembers where a view rests before it first leaves it.
	private void leaveRest(int i) {
		if (!open[i]) {
			closedX[i] = current[POS_X][i];
			closedY[i] = current[POS_Y][i];
			open[i] = true;
		}
	}

	private void openSlot(int i) {
		if (viewTypes[i] == 2) {
			moveTo(i, SIZE_Y, openTargets[i], speeds[i]);
			open[i] = true;
		} else {
			leaveRest(i);
			float height = current[SIZE_Y][i];
			// A view parked wholly above the top edge opens downwards, any other one sideways.
			if (height > 0 && closedY[i] + height <= 0) {
				moveTo(i, POS_Y, openTargets[i], speeds[i]);
			} else {
				moveTo(i, POS_X, openTargets[i], speeds[i]);
			}
		}
		viewBusy[i] = true;
	}

	private void closeSlot(int i) {
		if (viewTypes[i] == 2) {
			moveTo(i, SIZE_Y, 0f, speeds[i]);
		} else {
			moveTo(i, POS_X, closedX[i], speeds[i]);
			moveTo(i, POS_Y, closedY[i], speeds[i]);
		}
		open[i] = false;
		viewBusy[i] = true;
	}

	private void moveTo(int i, int channel, float value, int speed) {
		target[channel][i] = value;
		step[channel][i] = Math.max(1f, speed * density);
	}
}
