/*
 * Back button of the skin screen: it is enabled under the same three flags as the done button, so
 * neither answers once skin.leaving is set, and finishes with "back".
 */
package com.melvirex.dragonoverseer;

import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class CreateSkinTouchListener extends ImageButtonTouchListener {
	final CreateSkin skin;
    CreateSkinTouchListener(CreateSkin skin, ImageView imageView) {
        super(imageView, R.drawable.back_pressed, R.drawable.back_default);
        this.skin = skin;
    }
	@Override
	boolean enabled() {
		return skin.initialized && skin.ready && !skin.leaving;
	}
	@Override
	void clicked() {
		skin.finishWithResult("back");
	}
}
