/*
 * Makes transformed copies of a bitmap with Bitmap.createBitmap and a scale Matrix. It supports
 * free scale factors, target sizes in density units or in pixels, and a left-to-right mirror. Each
 * method returns the input bitmap unchanged when creation throws, so callers get a bitmap back
 * either way. The two Recycling variants also recycle the source once a different bitmap has been
 * made.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapScaler {
	public Bitmap scale(Bitmap bm, float scaleWidth, float scaleHeight, boolean filter){
		 Bitmap returnBitmap = bm;
		 try{
		  Matrix matrix = new Matrix();
		  matrix.postScale(scaleWidth, scaleHeight);
		  returnBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, filter);
		 }catch(Exception e){ /* bitmap creation fail */}
		 return returnBitmap;
	}
	
	/**
	 * Sizes are converted with DensityUtil.toPx, then divided by the source size to get the scale
	 * factors.
	 */
	public Bitmap scaleBitmapDp(Bitmap bm, int destinationWidth, int destinationHeight, boolean filter){
		 Bitmap returnBitmap = bm;
		 try{
		  float scaleWidth = ( (float) DensityUtil.toPx(destinationWidth)) / bm.getWidth();
		  float scaleHeight = ( (float) DensityUtil.toPx(destinationHeight)) / bm.getHeight();
		  Matrix matrix = new Matrix();
		  matrix.postScale(scaleWidth, scaleHeight);
		  returnBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, filter);
		 }catch(Exception e){ /* bitmap creation fail */}
		 return returnBitmap;
	}
	
	/**
	 * A scale of -1 on x about the centre flips the image left to right and keeps its size. The
	 * centre uses integer division.
	 */
	public Bitmap mirror(Bitmap bm, boolean filter){
		 Bitmap returnBitmap = bm;
		 try{
		  Matrix matrix = new Matrix();
		  matrix.postScale(-1f, 1f, bm.getWidth()/2,bm.getHeight()/2);
		  returnBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, filter);
		 }catch(Exception e){ /* bitmap creation fail */}
		 return returnBitmap;
	}
	
	public Bitmap scaleBitmapPx(Bitmap bm, int destinationWidth, int destinationHeight, boolean filter){
		 Bitmap returnBitmap = bm;
		 try{
		  // Example: a 200x100 bitmap scaled to 50x50 gives factors 0.25 and 0.5.
		  float scaleWidth = ( (float) destinationWidth) / bm.getWidth();
		  float scaleHeight = ( (float) destinationHeight) / bm.getHeight();
		  Matrix matrix = new Matrix();
		  matrix.postScale(scaleWidth, scaleHeight);
		  returnBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, filter);
		 }catch(Exception e){ /* bitmap creation fail */}
		 return returnBitmap;
	}
	
	public Bitmap scaleToSizeRecycling(Bitmap bm, int destinationWidth, int destinationHeight, boolean filter){
		 Bitmap returnBitmap = bm;
		 try{
		  float scaleWidth = ( (float) DensityUtil.toPx(destinationWidth)) / bm.getWidth();
		  float scaleHeight = ( (float) DensityUtil.toPx(destinationHeight)) / bm.getHeight();
		  Matrix matrix = new Matrix();
		  matrix.postScale(scaleWidth, scaleHeight);
		  returnBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, filter);
		  // createBitmap can return the source itself when nothing changes, so the source is
		  // recycled only when a new bitmap was made. After this the caller must not use bm.
		  if (returnBitmap != bm) bm.recycle();
		 }catch(Exception e){ /* bitmap creation fail */ return bm;}
		 return returnBitmap;
	}
	
	/**
	 * Same as scaleBitmapPx but recycles the source on success. On failure the source is returned
	 * without being recycled.
	 */
	public Bitmap scaleByPixelsRecycling(Bitmap bm, int destinationWidth, int destinationHeight, boolean filter){
		 Bitmap returnBitmap = bm;
		 try{
		  float scaleWidth = ( (float) destinationWidth) / bm.getWidth();
		  float scaleHeight = ( (float) destinationHeight) / bm.getHeight();
		  Matrix matrix = new Matrix();
		  matrix.postScale(scaleWidth, scaleHeight);
		  returnBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, filter);
		  if (returnBitmap != bm) bm.recycle();
		 }catch(Exception e){ /* bitmap creation fail */ return bm;}
		 return returnBitmap;
	}

}
