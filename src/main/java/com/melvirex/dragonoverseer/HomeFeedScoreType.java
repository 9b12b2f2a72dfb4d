package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class HomeFeedScoreType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final HomeFeed.HomeTouchListener listener;
	
	HomeFeedScoreType (HomeFeed.HomeTouchListener listener ) {
		
		super();
		this.listener = listener;

	}

}
