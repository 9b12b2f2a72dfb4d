/*
 * Subclassing TypeToken lets Gson see HashMap<String,float[]> at runtime; the constructor also
 * keeps the given HomeTrain.TouchListener.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class HomeTrainRowMapType extends TypeToken<HashMap<String,float[]>> {

	final HomeTrain.TouchListener listener;	
	HomeTrainRowMapType (HomeTrain.TouchListener listener2 ) {
		
		super();
		this.listener = listener2;

	}

}
