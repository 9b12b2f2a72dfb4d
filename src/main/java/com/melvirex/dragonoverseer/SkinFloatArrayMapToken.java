package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
import java.util.HashMap;

/**
 * Binds HashMap<String, float[]> as the type argument and keeps the given listener.
 */
class SkinFloatArrayMapToken extends TypeToken<HashMap<String,float[]>> {

	final CreateSkin.SkinTouchListener listener;
	SkinFloatArrayMapToken (CreateSkin.SkinTouchListener listener2 ) {
		
		super();
		this.listener = listener2;

	}

}
