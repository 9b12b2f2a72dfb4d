/*
 * Back button of the head screen: taps count only after the static CreateHead.setupDone is set and
 * while head is resumed, and a tap calls head.exitScreen().
 */
package com.melvirex.dragonoverseer;

import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class CreateHeadTouchListener extends ImageButtonTouchListener {
	final CreateHead head;
    CreateHeadTouchListener(CreateHead head, ImageView imageView) {
        super(imageView, R.drawable.back_pressed, R.drawable.back_default);
        this.head = head;
    }
	@Override
	boolean enabled() {
		return CreateHead.setupDone && head.resumed;
	}
	@Override
	void clicked() {
		head.exitScreen();
	}
}
