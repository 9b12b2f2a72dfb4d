package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

// Keeps the generic type HashMap<String, float[]> available at runtime
class EffectsKeyLoader extends TypeToken<HashMap<String, float[]>> {
    /**
     * The listener passed at construction; it is final and never replaced.
     */
    final HomeEffects.HomeTouchListener effects;

    EffectsKeyLoader(HomeEffects.HomeTouchListener effects) {
        this.effects = effects;
    }
}
