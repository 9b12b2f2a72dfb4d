package com.melvirex.dragonoverseer;

import com.melvirex.dragonoverseer.full.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

public class TextViewShadowDips extends android.support.v7.widget.AppCompatTextView {

    public TextViewShadowDips(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.TextViewShadowDips);

        // The resolved text size in sp, so "18sp" gives 18.
        float size = getTextSize() / getResources().getDisplayMetrics().scaledDensity;

        // larger text gets larger shadow defaults
        int defaultRadius;
        int defaultOffset;
        // defaultRadius is used as raw pixels, while defaultOffset is converted with toPx when
        // read below.
        if (size > 16 && size <= 22) {
            defaultRadius = DensityUtil.toPx(2);
            defaultOffset = 2;
        } else if (size > 22) {
            defaultRadius = DensityUtil.toPx(3);
            defaultOffset = 3;
        } else {
            defaultRadius = 1;
            defaultOffset = 1;
        }

        // radius is capped at 25
        // second param is default value in pixels if no value passed in attrs
        float shadowRadius = Math.min(typedArray.getDimension(3, defaultRadius), 25.0f);
        float shadowX = typedArray.getDimension(1, DensityUtil.toPx(defaultOffset));
        float shadowY = typedArray.getDimension(2, DensityUtil.toPx(defaultOffset));
        int shadowColor = typedArray.getColor(0, 0xFF1F1F1F);
        // A transparent color clears the shadow. An unset color falls back to 0xFF1F1F1F.
        if (shadowColor != Color.TRANSPARENT) {
                this.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
        } else {
                this.getPaint().clearShadowLayer();
        }
        typedArray.recycle();
    } // end constructor
}
