/*
 * Gson TypeToken subclass capturing HashMap<String,int[]> for deserializing, which also stores the
 * given TrainScoreScreen.ResultHandler.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class TrainScoreScreenEntryMapType extends TypeToken<HashMap<String,int[]>> {

	final TrainScoreScreen.ResultHandler handler;
	
	TrainScoreScreenEntryMapType (TrainScoreScreen.ResultHandler handler ) {
		
		super();
		this.handler = handler;

	}

}
