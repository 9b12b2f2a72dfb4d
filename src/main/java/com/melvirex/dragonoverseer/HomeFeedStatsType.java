package com.melvirex.dragonoverseer;

import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class HomeFeedStatsType extends b.b.a.c.a_2<HashMap<String,float[]>> {

	final HomeFeed.HomeTouchListener listener;

	HomeFeedStatsType (HomeFeed.HomeTouchListener listener ) {
		
		super();
		this.listener = listener;

	}

}
