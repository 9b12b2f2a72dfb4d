/*
 * Gson type token for byte[] that also keeps a reference to a HomeDefault.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.reflect.TypeToken;
class HomeDefaultCallback extends TypeToken<byte[]>{
	final HomeDefault home;
	HomeDefaultCallback(HomeDefault home){
		this.home = home;
	}
}
