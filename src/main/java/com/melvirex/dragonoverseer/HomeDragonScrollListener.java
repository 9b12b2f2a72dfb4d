/*
 * On any scroll in the observed view tree, clears three touch-state flags on the HomeDragon it
 * holds, so a scroll cancels those touch states.
 */
package com.melvirex.dragonoverseer;

import android.view.ViewTreeObserver;

class HomeDragonScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    final HomeDragon dragon;

    HomeDragonScrollListener(HomeDragon dragon) {
        this.dragon = dragon;
    }

    @Override
    public void onScrollChanged() {

        //reset flags if scrolling
        dragon.touchBusy = false;
        dragon.moveEnabled = false;
        dragon.upEnabled = false;
    }

}
