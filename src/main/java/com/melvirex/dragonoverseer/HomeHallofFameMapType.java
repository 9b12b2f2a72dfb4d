package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class HomeHallofFameMapType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final HomeHallofFame.FameTouchListener listener;	
	HomeHallofFameMapType (HomeHallofFame.FameTouchListener listener ) {
		
		super();
		this.listener = listener;

	}

}
