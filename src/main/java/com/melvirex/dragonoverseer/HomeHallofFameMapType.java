/*
 * A TypeToken subclass that records HashMap<String,float[]> as a runtime Type for Gson, also
 * holding the given HomeHallofFame.FameTouchListener.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class HomeHallofFameMapType extends TypeToken<HashMap<String,float[]>> {

	final HomeHallofFame.FameTouchListener listener;	
	HomeHallofFameMapType (HomeHallofFame.FameTouchListener listener ) {
		
		super();
		this.listener = listener;

	}

}
