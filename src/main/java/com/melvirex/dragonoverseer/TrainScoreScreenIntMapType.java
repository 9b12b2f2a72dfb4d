package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, int[]> as the type argument and keeps the given screen.
 */
class TrainScoreScreenIntMapType extends b.b.a.c.a_2<HashMap<String,int[]>> {

	final TrainScoreScreen screen;
	
	TrainScoreScreenIntMapType (TrainScoreScreen screen ) {
		
		super();
		this.screen = screen;

	}

}
