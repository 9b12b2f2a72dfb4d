package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class ActiveEffectsType extends TypeToken<HashMap<String,float[]>> {

	final CreateStats.TouchHandler listener;
	ActiveEffectsType (CreateStats.TouchHandler listener2 ) {
		
		super();
		this.listener = listener2;

	}

}
