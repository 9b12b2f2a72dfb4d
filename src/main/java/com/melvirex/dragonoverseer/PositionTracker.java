/*
 * Tracks where a sprite sits on screen and on a grid, and times short speed and scale changes. The
 * placement methods keep corner (top-left) and center in step, with center equal to corner plus
 * half the sprite's size, and placeSprite also moves the sprite itself. update must be called with
 * the elapsed time so changes made by applyBoost and applyEffect run out and are undone.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.util.Log;

// Class that helps object handle common spatial and time related tasks
public class PositionTracker {

    public Point gridPosition = new Point(0,0);
    public Point offset = new Point(0,0);
    public Point center = new Point(0,0);
    public Point corner = new Point(0,0);
    public Point anchor = new Point(0,0);
    public Point target = new Point(0,0);
    public Point pivot = new Point(0,0);

    int slot;
    float baseSpeed = 2f;
    float speed = 2f;
    int hitCount = 0;
    int missCount = 0;
    int frameCount = 0;
    float spin = 0;
    float slope = 0;
    float scale = 1;

    float boostTime		= 0.0f;
    float boostAmount	= 0.0f;
    float effectTime	= 0.0f;
    float effectAmount	= 0.0f;

    public PositionTracker(int slot) {
        this.slot = slot;
    }



    /**
     * Cancels a boost at once; speed goes straight back to baseSpeed instead of subtracting
     * boostAmount.
     */
    public void resetBoost() {
        boostAmount = 0.0f;
        boostTime = 0.0f;
        speed = baseSpeed;
    }


    /**
     * Counts both timers down by delta and undoes each change when its timer reaches zero.
     * Example: speed 2 becomes 5 after applyBoost(3, 1.5); updates summing to 1.5 bring it back to
     * 2, and later updates leave it alone because boostTime is then 0.
     */
    public void update(float delta) {

        if (boostTime > 0.0f) {
            boostTime -= delta;
            if (boostTime<=0) {
                boostTime = 0;
                speed = speed-boostAmount;
            }
        }

        if (effectTime > 0.0f) {
            effectTime -= delta;
            if (effectTime<=0) {
                effectTime = 0;
                scale = scale - effectAmount/100f;
            }
        }
    }


    public void applyBoost(float amount, float time) {
        if (time > 0f) {
            boostAmount = amount;
            boostTime = time;
            speed = speed+boostAmount;
        }
    }

    public void setOrigin(int x, int y) {
        offset.x	= x;
        offset.y	= y;
    }

    /**
     * Puts the sprite's center on anchor: with anchor (100, 80) and a 40 by 20 sprite the corner
     * becomes (80, 70). The halves use integer division, so an odd size rounds down.
     */
    public void centerOn(AnimatedSprite destin) {
        corner.x = anchor.x - (destin.getWidth2()/2);
        corner.y = anchor.y - (destin.getHeight2()/2);

        placeSprite(destin,(anchor.x - (destin.getWidth2()/2)),(anchor.y - (destin.getHeight2()/2)));
    }


    /**
     * index picks a saved position on the sprite and must be valid for both savedX and savedY.
     */
    public synchronized void setFrame(AnimatedSprite sprite, int index) {

        sprite.restorePosition(index);
        corner.x	= sprite.savedX[index];
        corner.y	= sprite.savedY[index];
        center.x	= sprite.savedX[index] + (sprite.getWidth2()/2);
        center.y	= sprite.savedY[index] + (sprite.getHeight2()/2);
    }


    public void placeAt(AnimatedSprite destin,int x, int y) {
        anchor.x = x + (destin.getWidth2()/2);
        anchor.y = y + (destin.getHeight2()/2);

        placeSprite(destin,x,y);
    }


    /**
     * Scans rows up to dimension.x and columns up to dimension.y, maps each cell through matrix to
     * a sprite index, and keeps the first cell whose scaled sprite contains center; if none does,
     * gridPosition keeps its old value.
     */
    public void findGridPosition(AnimatedSprite[] sprites, Point dimension, int[][] matrix, float scalex, float scaley) {

        lblrow:
        for (int row = 0; row < dimension.x; row++) {
            for (int column = 0; column < dimension.y; column++) {

                if (sprites[matrix[row][column]].containsPointScaled(center.x, center.y, scalex,scaley)) {
                    gridPosition.x = row;
                    gridPosition.y = column;
                    break lblrow;
                }
            }
        }
        Log.v("GridPosition:", String.valueOf(gridPosition.x)+String.valueOf(gridPosition.y));
    }


    public void applyEffect(float amount, float time) {
        // Only effects lasting longer than 1 start; amount is in hundredths of scale, so 50 adds
        // 0.5.
        if (time > 1f) {
            effectAmount = amount;
            effectTime = time;
            scale = scale + effectAmount/100f;
        }
    }

    public void setTarget(int x, int y) {
        target.x = x;
        target.y = y;
    }


    public boolean placeSprite(AnimatedSprite destin, int x, int y) {
        corner.x	= x;
        corner.y	= y;

        destin.setPosition(x, y);
        center.x	= x + (destin.getWidth2()/2);
        center.y	= y + (destin.getHeight2()/2);
        return true;
    }


    public void syncCenter(AnimatedSprite sprite, int x, int y) {
        corner.x    = x;
        corner.y    = y;
        center.x    = x + (sprite.getWidth2() / 2);
        center.y    = y + (sprite.getHeight2() / 2);
    }

}
