/*
 * Captures HashMap<String,int[]> as a Gson TypeToken, and holds the TrainScoreScreen passed in.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class TrainScoreScreenIntMapType extends TypeToken<HashMap<String,int[]>> {

	final TrainScoreScreen screen;
	
	TrainScoreScreenIntMapType (TrainScoreScreen screen ) {
		
		super();
		this.screen = screen;

	}

}
