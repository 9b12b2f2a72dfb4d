/*
 * Clears all three touch flags of CreateStats each time the watched view tree scrolls, so the next
 * touch never sees flags left by a gesture the scroll cut off.
 */
package com.melvirex.dragonoverseer;

import android.view.ViewTreeObserver;

class CreateStatsScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    final CreateStats stats;

    CreateStatsScrollListener(CreateStats stats) {
        this.stats = stats;
    }

    @Override
    public void onScrollChanged() {

        //reset flags if scrolling
        stats.touchInProgress = false;
        stats.touchMoveIgnored = false;
        stats.touchUpIgnored = false;
    }

}
