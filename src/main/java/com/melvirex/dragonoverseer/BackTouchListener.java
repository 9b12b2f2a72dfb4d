/*
 * Back button of the race screen: it takes taps only once the static CreateRace.initialized is set
 * and this race screen is resumed, then finishes it with result "create_dragon".
 */
package com.melvirex.dragonoverseer;

import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class BackTouchListener extends ImageButtonTouchListener {
	final CreateRace race;
    BackTouchListener(CreateRace race, ImageView imageView) {
        super(imageView, R.drawable.back_pressed, R.drawable.back_default);
        this.race = race;
    }
	@Override
	boolean enabled() {
		return CreateRace.initialized && race.resumed;
	}
	@Override
	void clicked() {
		race.finishWithResult("create_dragon");
	}
}
