/*
 * Keeps a sprite's saved state (position, count, label, visibility, enablement, selection, lock
 * and two flags) and passes moves and bitmap swaps on to either an AnimatedSprite or a GuiElement.
 * State starts cleared, reset clears it again, and copyFrom copies one state into another.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Point;

public class SpriteState {
    Point position; int count; Boolean visible; Boolean enabled;
    boolean selected = false; String label; boolean[] flags = new boolean[2];
    Boolean locked = false;

    public SpriteState(AnimatedSprite sprite, int size, int offsetx, int offsety) {
        position    = new Point(0, 0);
        visible     = false;
        enabled     = false;
        flags[0]    = false;
        flags[1]    = false;
        locked		= false;
        count       = size;
    }

    public void reset() {
        flags[0]    = false;
        flags[1]    = false;
        visible     = false;
        enabled     = false;
        selected    = false;
        locked		= false;
    }

    public void moveSprite(AnimatedSprite sprite, int x, int y) {
        sprite.setPosition(x,y);
    }

    /**
     * Delegates to the AnimatedSprite constructor with null; neither constructor reads the sprite
     * or the offsets, so only size is kept, as count.
     */
    public SpriteState(GuiElement sprite, int size, int offsetx, int offsety) {
        this((AnimatedSprite) null, size, offsetx, offsety);
    }

    public void moveSprite(GuiElement sprite, int x, int y) {
        sprite.setPosition(x,y);
    }

    public boolean assignBitmap(int counter, GuiElement sprite, Bitmap populator) {
        sprite.replaceBitmap(counter, populator);
        return true;
    }



    /**
     * Copies count, label, visibility, enablement, both flags and position into this object's own
     * Point, so later changes to the source's Point do not reach it; selected and locked keep
     * their current values.
     */
    public void copyFrom(SpriteState srcstate) {
        this.count            = Integer.valueOf(srcstate.getCount());
        this.label            = srcstate.getLabel();
        this.visible          = srcstate.isVisible();
        this.enabled          = srcstate.isEnabled();
        this.flags[0]         = srcstate.flags[0];
        this.flags[1]         = srcstate.flags[1];
        this.position.x       = Integer.valueOf(srcstate.getPosition().x);
        this.position.y       = Integer.valueOf(srcstate.getPosition().y);
    }


    public boolean assignBitmap(int counter, AnimatedSprite sprite, Bitmap populator) {
        sprite.replaceFrame(counter, populator);
        return true;
    }


    public Point getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

}
