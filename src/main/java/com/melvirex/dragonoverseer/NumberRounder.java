/*
 * Rounds a float to a number of decimal places by scaling by a power of ten, rounding, then
 * scaling back.
 */
package com.melvirex.dragonoverseer;

public class NumberRounder {

    public NumberRounder() {
    }

    public static float round(float v, int digits) {
        float multi=1;
        // Outside 1..20, multi stays 1, so the value rounds to a whole number.
        if (digits>=1&&digits<=20) {
            for (int i = 0; i < digits; i++) {
                multi = multi*10;
            }
        }
        v = v*multi;
        v = Math.round((double) v);
        return v/multi;
    }

}
