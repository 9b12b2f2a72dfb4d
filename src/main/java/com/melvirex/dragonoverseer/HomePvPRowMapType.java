package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class HomePvPRowMapType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final HomePvP.TouchListener listener;	
	HomePvPRowMapType (HomePvP.TouchListener listener2 ) {
		
		super();
		this.listener = listener2;

	}

}
