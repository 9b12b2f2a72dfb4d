package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, String[]> as the type argument and keeps the given connection.
 */
class GameManualType extends TypeToken<HashMap<String,String[]>> {

	final ServerConnection connection;
	
	GameManualType (ServerConnection connection ) {
		
		super();
		this.connection = connection;

	}

}
