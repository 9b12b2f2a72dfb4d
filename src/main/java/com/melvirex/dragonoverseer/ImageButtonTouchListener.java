/*
 * Subclasses pass in the pressed and default images and supply enabled(), the screen's readiness
 * test, and clicked(), the action. onTouch asks enabled() on every event, swaps the image on down
 * and on lift, and calls clicked() at most once per gesture.
 */
package com.melvirex.dragonoverseer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A button image of the creation screens: it shows its pressed image while held and acts when the
 * finger lifts inside it, while its screen takes taps.
 */
abstract class ImageButtonTouchListener implements View.OnTouchListener {
    final ImageView imageView;
    final int pressedImage;
    final int defaultImage;
    /**
     * Set while the pressed image shows, so a lift or cancel after the screen turns disabled still
     * restores the default image.
     */
    private boolean pressed;
    ImageButtonTouchListener(ImageView imageView, int pressedImage, int defaultImage) {
        this.imageView = imageView;
        this.pressedImage = pressedImage;
        this.defaultImage = defaultImage;
    }
	abstract boolean enabled();
	abstract void clicked();
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (enabled()) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				imageView.setImageResource(pressedImage);
				pressed = true;
				return true;
			} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
				imageView.setImageResource(defaultImage);
				pressed = false;
				// Only a lift inside the view's own bounds clicks: on a 100-pixel-wide button, a
				// lift at x = 120 restores the image without acting.
				if (event.getAction()==MotionEvent.ACTION_UP
						&& event.getX() >= 0 && event.getX() <= imageView.getWidth()
        				&& event.getY() >= 0 && event.getY() <= imageView.getHeight()) {
        			clicked();
        		}
			}
		} else if (pressed && (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)) {
			imageView.setImageResource(defaultImage);
			pressed = false;
		}
		// Only an enabled down returns true, claiming the gesture; every other event goes on to
		// the view.
		return false;
	}
}
