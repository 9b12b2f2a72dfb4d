package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;

/**
 * Binds String[][] as the type argument and keeps the given connection.
 */
class StringGridType extends TypeToken<String[][]> {

	final ServerConnection connection;
	
	StringGridType (ServerConnection connection ) {
		
		super();
		this.connection = connection;

	}

}
