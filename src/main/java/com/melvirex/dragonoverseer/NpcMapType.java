package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, int[]> as the type argument and keeps the given connection.
 */
class NpcMapType extends TypeToken<HashMap<String,int[]>> {

	final ServerConnection connection;
	
	NpcMapType (ServerConnection connection ) {
		
		super();
		this.connection = connection;

	}

}
