/*
 * Subclassing TypeToken records HashMap<String,float[]> as a runtime Type for Gson; the
 * constructor also keeps the given TrainScoreScreen.ButtonTouchListener.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class TrainScoreScreenRowMapType extends TypeToken<HashMap<String,float[]>> {

	final TrainScoreScreen.ButtonTouchListener listener;
	
	TrainScoreScreenRowMapType (TrainScoreScreen.ButtonTouchListener listener ) {
		
		super();
		this.listener = listener;

	}

}
