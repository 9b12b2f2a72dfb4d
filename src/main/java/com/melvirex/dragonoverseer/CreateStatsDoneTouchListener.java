package com.melvirex.dragonoverseer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class CreateStatsDoneTouchListener implements View.OnTouchListener {
	final CreateStats stats;
    final ImageView imageView;
    CreateStatsDoneTouchListener(CreateStats stats, ImageView imageView) {
        this.stats = stats;
        this.imageView = imageView;
    }
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (stats.viewsReady && stats.activeResumed) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				imageView.setImageResource(R.drawable.button_done_pressed);
				return true;
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				imageView.setImageResource(R.drawable.button_done_default);
				if (event.getX() >= 0 && event.getX() <= imageView.getWidth()
        				&& event.getY() >= 0 && event.getY() <= imageView.getHeight()) {
        			stats.loadStatValues();
        		}
			}
		} 
		return false;
	}
}
