/*
 * Done button of the stats screen: taps count only while stats.viewsReady and stats.activeResumed
 * are both set, and a tap calls stats.loadStatValues() and nothing else here.
 */
package com.melvirex.dragonoverseer;

import android.widget.ImageView;

import com.melvirex.dragonoverseer.full.R;

class CreateStatsDoneTouchListener extends ImageButtonTouchListener {
	final CreateStats stats;
    CreateStatsDoneTouchListener(CreateStats stats, ImageView imageView) {
        super(imageView, R.drawable.button_done_pressed, R.drawable.button_done_default);
        this.stats = stats;
    }
	@Override
	boolean enabled() {
		return stats.viewsReady && stats.activeResumed;
	}
	@Override
	void clicked() {
		stats.loadStatValues();
	}
}
