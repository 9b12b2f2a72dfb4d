/*
 * Done button of the skin screen: it takes taps only while skin is initialized and ready and not
 * leaving, and a tap moves on through skin.proceedToNextScreen().
 */
package com.melvirex.dragonoverseer;

import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class CreateSkinDoneTouchListener extends ImageButtonTouchListener {
	final CreateSkin skin;
    CreateSkinDoneTouchListener(CreateSkin skin, ImageView imageView) {
        super(imageView, R.drawable.button_done_pressed, R.drawable.button_done_default);
        this.skin = skin;
    }
	@Override
	boolean enabled() {
		return skin.initialized && skin.ready && !skin.leaving;
	}
	@Override
	void clicked() {
		skin.proceedToNextScreen();
	}
}
