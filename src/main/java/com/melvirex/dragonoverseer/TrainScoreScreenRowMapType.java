package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class TrainScoreScreenRowMapType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final TrainScoreScreen.ButtonTouchListener listener;
	
	TrainScoreScreenRowMapType (TrainScoreScreen.ButtonTouchListener listener ) {
		
		super();
		this.listener = listener;

	}

}
