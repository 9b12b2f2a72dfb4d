package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, int[]> as the type argument and keeps the given handler.
 */
class TrainScoreScreenEntryMapType extends b.b.a.c.a_2<HashMap<String,int[]>> {

	final TrainScoreScreen.ResultHandler handler;
	
	TrainScoreScreenEntryMapType (TrainScoreScreen.ResultHandler handler ) {
		
		super();
		this.handler = handler;

	}

}
