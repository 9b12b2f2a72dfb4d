/*
 * Subclassing Gson's TypeToken captures HashMap<String,float[]> as a runtime Type for
 * deserializing; the given HomeFeed touch listener is also kept.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class HomeFeedScoreType extends TypeToken<HashMap<String,float[]>> {

	final HomeFeed.HomeTouchListener listener;
	
	HomeFeedScoreType (HomeFeed.HomeTouchListener listener ) {
		
		super();
		this.listener = listener;

	}

}
