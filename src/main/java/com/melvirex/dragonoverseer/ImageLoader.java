/*
 * Decodes drawable resources with one reusable BitmapFactory.Options set to RGB_565, then can
 * resize each result through a BitmapScaler. The scaleType string picks the resize: one containing
 * "PX" passes pixel sizes, "DP" passes dp sizes, and "PC" passes the raw floats to
 * BitmapScaler.scale. An empty string skips resizing, except in loadScaledBitmapByName, which then
 * scales the image's own size by screen height. Every load call rewrites the shared options' flags
 * and the bitmap and resourceId fields, so each call leaves its settings behind for the next one.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoader
{
    /**
     * Shared by all load calls; each call sets inDither and inScaled again before decoding.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap bitmap;
    BitmapScaler scaler;
    int resourceId;

    public ImageLoader()
    {
        this.options.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel and has no alpha channel, so transparency in a
        // drawable is not kept.
        this.options.inPreferredConfig = Bitmap.Config.RGB_565;
        this.options.inMutable = false;
        this.scaler = new BitmapScaler();
    }

	/**
	 * Looks up the drawable by name in StartScreen's package, decodes it, then resizes it by
	 * scaleType; PX and DP truncate scaleX and scaleY to int, so 99.9 becomes 99.
	 */
	public Bitmap loadBitmapByName(String resourceName, boolean doDither, boolean doScale, float scaleX, float scaleY, String scaleType, boolean filteredScale)
	{
	    this.options.inDither = doDither;
        // With inScaled true, BitmapFactory also rescales from the resource's density folder to
        // the screen density before any scaleType resizing.
        this.options.inScaled = doScale;
        // getIdentifier returns 0 when no drawable has this name.
        this.resourceId = StartScreen.appResources.getIdentifier(resourceName, "drawable", StartScreen.packageName);
        this.bitmap = BitmapFactory.decodeResource(StartScreen.appResources, this.resourceId, this.options);

        // check if this image should be scaled
        if (scaleType.length() > 0)
        {
            // compute image parameters
            if (scaleType.contains("PX"))
            {
                // Tags are matched with contains in the order PX, DP, PC, so a string holding
                // several takes the first; a non-empty string with none of them returns the
                // decoded bitmap unresized.
                this.bitmap = this.scaler.scaleBitmapPx(this.bitmap, (int) scaleX, (int) scaleY, filteredScale);
            }
            else if (scaleType.contains("DP"))
            {
                this.bitmap = this.scaler.scaleBitmapDp(this.bitmap, (int)scaleX, (int)scaleY, filteredScale);
            }
            else if (scaleType.contains("PC"))
            {
                this.bitmap = this.scaler.scale(this.bitmap, scaleX, scaleY, filteredScale);
            }
        }

        return this.bitmap;
	}

    /**
     * Like loadBitmapByName, but sizes scale with screen height relative to 768 pixels. On a 1080-pixel
     * screen the ratio is 1.40625, so a 100x50 request becomes 140x70 after truncation. The ratio
     * multiplies PC values too.
     */
    public Bitmap loadScaledBitmapByName(String resourceName, boolean doDither, boolean doScale, float scaleX, float scaleY, String scaleType, boolean filteredScale)
    {
        this.options.inDither = doDither;
        this.options.inScaled = doScale;
        // density scale (to adjust for different types of screens)
        float screenRatio;


        this.resourceId = StartScreen.appResources.getIdentifier(resourceName, "drawable", StartScreen.packageName);
        this.bitmap = BitmapFactory.decodeResource(StartScreen.appResources, this.resourceId, this.options);



        if (scaleType.length() > 0)
        {

            screenRatio = StartScreen.screenHeight / 768.0f;
            // The ratio is applied before the int casts, so PX and DP values are truncated once,
            // after multiplying.
            scaleX = scaleX * screenRatio;
            scaleY = scaleY * screenRatio;


            // compute image parameters
            if (scaleType.contains("PX"))
            {

                this.bitmap = this.scaler.scaleBitmapPx(this.bitmap, (int) scaleX, (int) scaleY, filteredScale);
            }
            else if (scaleType.contains("DP"))
            {
                this.bitmap = this.scaler.scaleBitmapDp(this.bitmap, (int)scaleX, (int)scaleY, filteredScale);
            }
            else if (scaleType.contains("PC"))
            {
                this.bitmap = this.scaler.scale(this.bitmap, scaleX, scaleY, filteredScale);
            }
        }
        else
        {
            // With no scaleType, the decoded size (after any inScaled density change) is
            // multiplied instead: a 200x100 bitmap on a 1080-pixel screen becomes 281x140.
            screenRatio = StartScreen.screenHeight / 768.0f;

            this.bitmap = this.scaler.scaleBitmapPx(this.bitmap, (int) (this.bitmap.getWidth() * screenRatio),
                    (int)(this.bitmap.getHeight() * screenRatio), filteredScale);

        }

        return this.bitmap;
    }

    /**
     * Like loadBitmapByName, for a resource id.
     */
    public Bitmap loadBitmap(int resourceId, boolean doDither, boolean doScale, float scaleX, float scaleY, String scaleType, boolean filteredScale)
    {
        this.options.inDither = doDither;
        this.options.inScaled = doScale;
        this.resourceId = resourceId;
        this.bitmap = BitmapFactory.decodeResource(StartScreen.appResources, this.resourceId, this.options);

        if (scaleType.length() > 0)
        {
            if (scaleType.contains("PX"))
            {
                this.bitmap = this.scaler.scaleBitmapPx(this.bitmap, (int) scaleX, (int) scaleY, filteredScale);
            }
            else if (scaleType.contains("DP"))
            {
                this.bitmap = this.scaler.scaleBitmapDp(this.bitmap, (int)scaleX, (int)scaleY, filteredScale);
            }
            else if (scaleType.contains("PC"))
            {
                this.bitmap = this.scaler.scale(this.bitmap, scaleX, scaleY, filteredScale);
            }
        }

        return this.bitmap;
    }

    /**
     * Decodes a resource subsampled by the largest power of two that keeps it at least
     * reqWidth x reqHeight, with the caller's options (their inSampleSize and inJustDecodeBounds are
     * overwritten). Callers scale the result to its exact size afterwards.
     */
    public Bitmap decodeResourceToSize(int resId, int reqWidth, int reqHeight, BitmapFactory.Options decodeOptions)
    {
        decodeOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds true, this pass only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeResource(StartScreen.appResources, resId, decodeOptions);

        int sampleSize = 1;
        // Doubles while the next step still meets both minimums: a 2000x1000 image with a 300x200
        // request stops at 4, because 2000/8 = 250 is under 300, so the result is 500x250.
        while ((decodeOptions.outWidth / (sampleSize * 2)) >= reqWidth && (decodeOptions.outHeight / (sampleSize * 2)) >= reqHeight)
        {
            sampleSize *= 2;
        }
        decodeOptions.inSampleSize = sampleSize;
        // Must be cleared, or the second decode would again return only bounds and no bitmap.
        decodeOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(StartScreen.appResources, resId, decodeOptions);
    }

    // Same, with this loader's options (RGB_565)
    public Bitmap decodeResourceToSize(int resId, int reqWidth, int reqHeight)
    {
        // Restored afterwards so later load calls on the shared options decode at full size;
        // inJustDecodeBounds already ends false.
        int previousSampleSize = this.options.inSampleSize;
        Bitmap result = decodeResourceToSize(resId, reqWidth, reqHeight, this.options);
        this.options.inSampleSize = previousSampleSize;
        return result;
    }
}
