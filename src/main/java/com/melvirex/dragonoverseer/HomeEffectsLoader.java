package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

// Keeps the generic type HashMap<String, float[]> available at runtime
class HomeEffectsLoader extends TypeToken<HashMap<String, float[]>> {
    /**
     * The HomeEffects passed at construction; it is final and never replaced.
     */
    final HomeEffects effects;

    HomeEffectsLoader(HomeEffects effects) {
        this.effects = effects;
    }
}
