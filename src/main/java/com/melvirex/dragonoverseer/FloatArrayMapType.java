package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given connection.
 */
class FloatArrayMapType extends TypeToken<HashMap<String,float[]>> {

	final ServerConnection connection;
	
	FloatArrayMapType (ServerConnection connection ) {
		
		super();
		this.connection = connection;

	}

}
