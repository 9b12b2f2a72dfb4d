/*
 * Back button of the stats screen: it shares the done button's test, viewsReady and activeResumed,
 * and a tap finishes stats with result "back".
 */
package com.melvirex.dragonoverseer;

import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class CreateStatsTouchListener extends ImageButtonTouchListener {
	final CreateStats stats;
    CreateStatsTouchListener(CreateStats stats, ImageView imageView) {
        super(imageView, R.drawable.back_pressed, R.drawable.back_default);
        this.stats = stats;
    }
	@Override
	boolean enabled() {
		return stats.viewsReady && stats.activeResumed;
	}
	@Override
	void clicked() {
		stats.finishWithResult("back");
	}
}
