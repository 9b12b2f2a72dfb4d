/*
 * Makes an ImageView act as a done button for a CreateHead screen, showing a pressed image while
 * touched and calling the screen's exit hook on release.
 */
package com.melvirex.dragonoverseer;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class DoneButtonTouchListener implements View.OnTouchListener {
	final CreateHead head;
    final ImageView imageView;
    DoneButtonTouchListener(CreateHead head, ImageView imageView) {
        this.head = head;
        this.imageView = imageView;
    }
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are ignored until setup is done and the screen is resumed.
		if (CreateHead.setupDone && head.resumed) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				imageView.setImageResource(R.drawable.button_done_pressed);
				// Returning true on down keeps the later up event coming to this listener.
				return true;
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				imageView.setImageResource(R.drawable.button_done_default);
				// Only a release inside the view's bounds counts as a click.
				if (event.getX() >= 0 && event.getX() <= imageView.getWidth()
        				&& event.getY() >= 0 && event.getY() <= imageView.getHeight()) {
        			head.onExitHook();
	        		Log.v("Clicked:"," true");
        		}
			}
		} 
		return false;
	}
}
