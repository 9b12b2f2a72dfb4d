package com.melvirex.dragonoverseer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.bitmap.provider.BitmapLoader;

/**
 * ScrollingImageViewDO's default loader: decodes the resource as it is.
 */
public class DefaultImageLoader implements BitmapLoader {
    @Override
    public Bitmap loadBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
