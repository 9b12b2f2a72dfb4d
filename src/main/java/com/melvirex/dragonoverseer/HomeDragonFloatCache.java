/*
 * A Gson TypeToken that records HashMap<String, float[]> so the generic type survives erasure, and
 * it holds its owning dragon touch listener.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class HomeDragonFloatCache extends TypeToken<HashMap<String, float[]>> {

    final HomeDragon.DragonTouchListener owner;

    HomeDragonFloatCache(HomeDragon.DragonTouchListener owner) {
        this.owner = owner;
    }

}
