package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given screen.
 */
class HomePvPMapType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final HomePvP screen;
	
	HomePvPMapType (HomePvP screen ) {
		
		super();
		this.screen = screen;

	}

}
