/*
 * Gson TypeToken capturing HashMap<String,float[]>, and holding the HomeTrain screen passed in.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

class HomeTrainMapType extends TypeToken<HashMap<String,float[]>> {

	final HomeTrain screen;	
	HomeTrainMapType (HomeTrain screen ) {
		
		super();
		this.screen = screen;

	}

}
