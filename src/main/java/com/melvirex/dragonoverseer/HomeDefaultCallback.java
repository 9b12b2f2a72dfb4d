package com.melvirex.dragonoverseer;

/**
 * Keeps the HomeDefault it was created for. The field is final.
 */
class HomeDefaultCallback extends b.b.a.c.a_2<byte[]>{
	final HomeDefault home;
	HomeDefaultCallback(HomeDefault home){
		this.home = home;
	}
}
