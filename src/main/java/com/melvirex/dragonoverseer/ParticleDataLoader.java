package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given screen.
 */
class ParticleDataLoader extends TypeToken<HashMap<String,float[]>> {

	final ParticleEffectDemo screen;
	ParticleDataLoader (ParticleEffectDemo screen ) {
		
		super();
		this.screen = screen;

	}

}
