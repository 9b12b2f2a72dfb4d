package com.melvirex.dragonoverseer;

public class Vector2 {	
	public static final Vector2 ZERO = new Vector2 (0f,0f);
	public float x = 0.0f;
	public float y = 0.0f;

	public Vector2() {

	}

	public Vector2 (float x, float y){
		this.x = x;
		this.y = y;
	}

	/** @return Tangent angle as a double.  Of note, treats the vector as being facing EAST
	 */
	public double angle (){

		// A zero x is treated as 0.000001 locally; this vector is not changed.
		float x = this.x;
		if ((new Float(x)).equals(0f)){
			x = 0.000001f; //prevents divide by zero errors when calculating the tangent
		}
		// A negative x is shifted by -π, so (-1, 0) gives -π.
		if (x < 0){
			return Math.atan(this.y/x)-Math.toRadians(180);
		}
		else return Math.atan(this.y/x);
	}

	public void add (float dx, float dy){
		this.x += dx;
		this.y += dy;
	}

	public void set (float x, float y){
		this.x = x;
		this.y = y;
	}

	public void set (Vector2 other){
		this.x = other.x;
		this.y = other.y;
	}

	public float length (){
		return (float) Math.sqrt (this.x*this.x+this.y*this.y);
	}

	public void setXY (float x, float y){
		this.x = x;
		this.y = y;
	}


}
