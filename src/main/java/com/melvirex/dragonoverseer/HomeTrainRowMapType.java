package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class HomeTrainRowMapType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final HomeTrain.TouchListener listener;	
	HomeTrainRowMapType (HomeTrain.TouchListener listener2 ) {
		
		super();
		this.listener = listener2;

	}

}
