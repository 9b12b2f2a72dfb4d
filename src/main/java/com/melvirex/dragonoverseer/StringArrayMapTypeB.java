package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, String[]> as the type argument and keeps the given connection.
 */
class StringArrayMapTypeB extends TypeToken<HashMap<String,String[]>> {

	final ServerConnection connection;
	
	StringArrayMapTypeB (ServerConnection connection ) {
		
		super();
		this.connection = connection;

	}

}
