package com.melvirex.dragonoverseer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class CreateSkinTouchListener implements View.OnTouchListener {
	final CreateSkin skin;
    final ImageView imageView;
    CreateSkinTouchListener(CreateSkin skin, ImageView imageView) {
        this.skin = skin;
        this.imageView = imageView;
    }
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (skin.initialized && skin.ready && !skin.leaving) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				imageView.setImageResource(R.drawable.back_pressed);
				return true;
			} else if (event.getAction()==MotionEvent.ACTION_UP) {
				imageView.setImageResource(R.drawable.back_default);
				if (event.getX() >= 0 && event.getX() <= imageView.getWidth()
        				&& event.getY() >= 0 && event.getY() <= imageView.getHeight()) {
        			skin.finishWithResult("back");
        		}
			}
		} 
		return false;
	}
}
