/*
 * Converts dp to pixels and back using StartScreen's density over the 160-dpi baseline, rounding
 * each result.
 */
package com.melvirex.dragonoverseer;

public class DensityUtil
{
    public static int toPx(int dp) {
        int px = Math.round(dp * (StartScreen.screenDensityDpi / 160f));
        return px;
    }

    public static int toDp(int px) {
        int dp = Math.round(px / (StartScreen.screenDensityDpi / 160f));
        return dp;
    }
}
