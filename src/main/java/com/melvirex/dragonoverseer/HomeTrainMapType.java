package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given screen.
 */
class HomeTrainMapType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final HomeTrain screen;	
	HomeTrainMapType (HomeTrain screen ) {
		
		super();
		this.screen = screen;

	}

}
