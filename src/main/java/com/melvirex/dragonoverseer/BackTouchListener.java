package com.melvirex.dragonoverseer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class BackTouchListener implements View.OnTouchListener {
	final CreateRace race;
    final ImageView imageView;
    BackTouchListener(CreateRace race, ImageView imageView) {
        this.race = race;
        this.imageView = imageView;
    }
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (CreateRace.initialized && race.resumed) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				imageView.setImageResource(R.drawable.back_pressed);
				return true;
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				imageView.setImageResource(R.drawable.back_default);
				if (event.getX() >= 0 && event.getX() <= imageView.getWidth()
        				&& event.getY() >= 0 && event.getY() <= imageView.getHeight()) {
        			race.finishWithResult("create_dragon");
        		}
			}
		} 
		return false;
	}
}
