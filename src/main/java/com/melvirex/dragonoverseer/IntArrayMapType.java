package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, int[]> as the type argument and keeps the given connection.
 */
class IntArrayMapType extends TypeToken<HashMap<String,int[]>> {

	final ServerConnection connection;
	
	IntArrayMapType (ServerConnection connection ) {
		
		super();
		this.connection = connection;

	}

}
