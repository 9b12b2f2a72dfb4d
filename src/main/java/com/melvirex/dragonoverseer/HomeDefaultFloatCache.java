/*
 * A Gson TypeToken that records HashMap<String, float[]> so the generic type survives erasure, and
 * it holds its owning touch listener.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class HomeDefaultFloatCache extends TypeToken<HashMap<String, float[]>> {

    final HomeDefault.TouchListener owner;

    HomeDefaultFloatCache(HomeDefault.TouchListener owner) {
        this.owner = owner;
    }

}
