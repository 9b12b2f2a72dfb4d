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
				return true;
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				imageView.setImageResource(defaultImage);
				if (event.getX() >= 0 && event.getX() <= imageView.getWidth()
        				&& event.getY() >= 0 && event.getY() <= imageView.getHeight()) {
        			clicked();
        		}
			}
		} 
		return false;
	}
}
