package app.bitmap.provider;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapLoader {
    /**
     * Loads the bitmap for the given resource id, using the given context.
     */
    Bitmap loadBitmap(Context context, int resId);
}
