/*
 * Done button of the race screen: it takes taps under the same test as the back button,
 * CreateRace.initialized and race.resumed, and opens the skin screen through race.
 */
package com.melvirex.dragonoverseer;

import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class ConfirmTouchListener extends ImageButtonTouchListener {
	final CreateRace race;
    ConfirmTouchListener(CreateRace race, ImageView imageView) {
        super(imageView, R.drawable.button_done_pressed, R.drawable.button_done_default);
        this.race = race;
    }
	@Override
	boolean enabled() {
		return CreateRace.initialized && race.resumed;
	}
	@Override
	void clicked() {
		race.openSkinScreen();
	}
}
