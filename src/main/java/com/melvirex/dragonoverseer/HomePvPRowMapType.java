/*
 * Captures HashMap<String,float[]> as a Gson TypeToken through subclassing, and keeps the given
 * HomePvP.TouchListener in a final field.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class HomePvPRowMapType extends TypeToken<HashMap<String,float[]>> {

	final HomePvP.TouchListener listener;	
	HomePvPRowMapType (HomePvP.TouchListener listener2 ) {
		
		super();
		this.listener = listener2;

	}

}
