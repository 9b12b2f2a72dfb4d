/*
 * Builds Android ColorMatrix color filters for brightness, contrast, hue rotation and saturation.
 * Each apply method clamps its input to a symmetric range and returns early on zero, leaving the
 * matrix unchanged. Otherwise it postConcats a 5x5 matrix, so adjustments take effect in the order
 * they are applied. The create methods start from an identity ColorMatrix, apply one or more
 * adjustments and wrap the result in a ColorMatrixColorFilter.
 */
package com.melvirex.dragonoverseer;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class  ColorFilters {
	/**
	 * Contrast multipliers indexed by contrast 0 to 100; entry 0 is 0, entry 50 is 1.0 and entry
	 * 100 is 10.
	 */
	private static double[] contrastTable = { 0, .01, .02, .04, .05, .06, .07, .08, .1, .11, .12, .14, .15, .16, .17, .18, .20, .21, .22, .24, .25, .27, .28, .3, .32, .34, .36, .38, .4, .42, .44, .46, .48, .5, .53, .56, .59, .62, .65, .68, .71, .74, .77, .8, .83, .86, .89, .92, .95, .98, 1.0, 1.06,1.12,1.18,1.24,1.30,1.36,1.42,1.48,1.54,1.60,1.66,1.72,1.78,1.84,1.90,1.96,2.0, 2.12,2.25,2.37,2.50,2.62,2.75,2.87,3.0, 3.2, 3.4, 3.6, 3.8, 4.0, 4.3, 4.7, 4.9, 5.0, 5.5, 6, 6.5, 6.8, 7, 7.3, 7.5, 7.8, 8, 8.4, 8.7, 9, 9.4, 9.6, 9.8, 10 };
	
	/**
	 * Limits value to [-max, max]; for example, clamp(150, 100) is 100 and clamp(-150, 100) is
	 * -100.
	 */
	protected static float clamp(float value, float max) {
		return Math.min(max, Math.max(-max, value));
	}
	
	public static ColorFilter createBrightnessFilter(float brightness)
	{
		ColorMatrix cmatrix = new ColorMatrix();
		applyBrightness(cmatrix, brightness);
		return new ColorMatrixColorFilter(cmatrix);
	}
	
	public static ColorFilter createCombinedFilter(int brightness, int contrast, int saturation, int hue)
	{
		ColorMatrix cmatrix = new ColorMatrix();
		// Hue goes first, then contrast, brightness and saturation, because each postConcat acts
		// on the output of the step before it.
		applyHueRotation(cmatrix, hue);
		applyContrast(cmatrix, contrast);
		applyBrightness(cmatrix, brightness);
		applySaturation(cmatrix, saturation);
		return new ColorMatrixColorFilter(cmatrix);
	}
	
	public static void applyBrightness(ColorMatrix cmatrix, float brightness) {
		// The value is added to the R, G and B translation column on the 0 to 255 scale, so 100
		// lifts every color channel by 100 while alpha is untouched.
		brightness = clamp(brightness, 100);
		if (brightness == 0){
			return;
		}
		cmatrix.postConcat(new ColorMatrix(new float[] {
            1, 0, 0, 0, brightness,
            0, 1, 0, 0, brightness,
            0, 0, 1, 0, brightness,
            0, 0, 0, 1, 0,
            0, 0, 0, 0, 1 }));
	}

	public static void applyContrast(ColorMatrix cmatrix, int contrast) {
		// Only 1 to 100 reach the table lookup below; negative values map linearly onto c.
		contrast = (int) clamp(contrast, 100);
		if (contrast == 0)
			return;
		float c;
		if (contrast < 0) {
			// Example: -50 gives c = 63.5, a gain of 0.5 and an offset of 31.75.
			c = (contrast / 100f) * 127 + 127;
		} else {
			float cfactor = (contrast % 1);
			if (cfactor == 0.0f) {
				// Example: 50 reads 1.0, so c is 254, the gain c/127 is 2 and the offset
				// 0.5*(127-c) is -63.5.
				c = (float) contrastTable[contrast] * 127 + 127;
			} else {
				c = ((float) contrastTable[(contrast << 0) + 1] * cfactor + (float) contrastTable[(contrast << 0)] * (1 - cfactor)) * 127 + 127;
			}
		}
		float[] matrix = new float[25];
		// R, G and B are each multiplied by c/127 and shifted by 0.5*(127-c); the alpha row stays
		// identity.
		matrix[0] = c / 127f;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[3] = 0;
		matrix[4] = 0.5f * (127f - c);
		matrix[5] = 0;
		matrix[6] = c / 127f;
		matrix[7] = 0;
		matrix[8] = 0;
		matrix[9] = matrix[4];
		matrix[10] = 0;
		matrix[11] = 0;
		matrix[12] = c / 127f;
		matrix[13] = 0;
		matrix[14] = matrix[4];
		matrix[15] = 0;
		matrix[16] = 0;
		matrix[17] = 0;
		matrix[18] = 1;
		matrix[19] = 0;
		matrix[20] = 0;
		matrix[21] = 0;
		matrix[22] = 0;
		matrix[23] = 0;
		matrix[24] = 1;
		cmatrix.postConcat(new ColorMatrix(matrix));
	}
	
	public static ColorFilter createHueFilter(float hue)
	{
		ColorMatrix cmatrix = new ColorMatrix();
		applyHueRotation(cmatrix, hue);
		return new ColorMatrixColorFilter(cmatrix);
	}
	
	public static void applyHueRotation(ColorMatrix cmatrix, float hue) {
		// Degrees clamped to ±180 become radians; for example, 90 gives pi/2.
		hue = clamp(hue, 180f) / 180f * (float) Math.PI;
		if (hue == 0)
			return;
		float cosVal = (float) Math.cos(hue);
		float sinVal = (float) Math.sin(hue);
		// These weights sum to 1, and each row's sine and cosine terms cancel for equal inputs, so
		// gray pixels stay gray under any rotation.
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		float[] mat = new float[25];
		mat[0] = lumR + cosVal * (1 - lumR) + sinVal * (-lumR);
		mat[1] = lumG + cosVal * (-lumG) + sinVal * (-lumG);
		mat[2] = lumB + cosVal * (-lumB) + sinVal * (1 - lumB);
		mat[3] = 0;
		mat[4] = 0;
		mat[5] = lumR + cosVal * (-lumR) + sinVal * (0.143f);
		mat[6] = lumG + cosVal * (1 - lumG) + sinVal * (0.140f);
		mat[7] = lumB + cosVal * (-lumB) + sinVal * (-0.283f);
		mat[8] = 0;
		mat[9] = 0;
		mat[10] = lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR));
		mat[11] = lumG + cosVal * (-lumG) + sinVal * (lumG);
		mat[12] = lumB + cosVal * (1 - lumB) + sinVal * (lumB);
		mat[13] = 0;
		mat[14] = 0;
		mat[15] = 0;
		mat[16] = 0;
		mat[17] = 0;
		mat[18] = 1;
		mat[19] = 0;
		mat[20] = 0;
		mat[21] = 0;
		mat[22] = 0;
		mat[23] = 0;
		mat[24] = 1;
		cmatrix.postConcat(new ColorMatrix(mat));
	}
	
	public static ColorFilter createSaturationFilter(float saturation)
	{
		ColorMatrix cmatrix = new ColorMatrix();
		applySaturation(cmatrix, saturation);
		return new ColorMatrixColorFilter(cmatrix);
	}
	
	public static void applySaturation(ColorMatrix cmatrix, float saturation) {
		saturation = clamp(saturation, 100);
		if (saturation == 0)
			return;
		// Positive input is tripled before scaling, so the factor runs from 1 to 4 upward and from
		// 1 down to 0. Example: 50 gives 2.5, -50 gives 0.5, and -100 gives 0, where every row
		// becomes the luminance weights and the image turns gray.
		if (saturation > 0)
			saturation *= 3;
		saturation = (saturation / 100) + 1;
		// Each row mixes in the luminance weights times one minus the factor; the weights sum to
		// 1, so gray stays gray.
		float invSat = 1.0f - saturation;
		float invLumR = 0.3086f * invSat;
        float invLumG = 0.6094f * invSat;
        float invLumB = invSat * 0.082f; 
		 float[] matrix = new float[25];
		 
	        matrix[0] =  invLumR + saturation;
	        matrix[1] =  invLumG;
	        matrix[2] =  invLumB;
	        matrix[3] =  0;
	        matrix[4] =  0;

	        matrix[5] =  invLumR;
	        matrix[6] =  invLumG + saturation;
	        matrix[7] =  invLumB;
	        matrix[8] =  0;
	        matrix[9] =  0;

	        matrix[10] = invLumR;
	        matrix[11] = invLumG;
	        matrix[12] = invLumB + saturation;
	        matrix[13] = 0;
	        matrix[14] = 0;

	        matrix[15] = 0;
	        matrix[16] = 0;
	        matrix[17] = 0;
	        matrix[18] = 1;
	        matrix[19] = 0;

	        matrix[20] = 0;
	        matrix[21] = 0;
	        matrix[22] = 0;
	        matrix[23] = 0;
	        matrix[24] = 1;
		cmatrix.postConcat(new ColorMatrix(matrix));
	}
}
