/*
 * Caches common dp sizes as pixel ints. The fields stay 0 until init() has run, so it must be
 * called before they are read.
 */
package com.sylelia.feltcards.util;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;

public class DPs {

    public static void init() {
        dp1 = toPixel(1);

        dp2 = toPixel(2);

        dp5 = toPixel(5);

        dp10 = toPixel(10);

        dp15 = toPixel(15);

        dp20 = toPixel(20);

        dp30 = toPixel(30);

        dp40 = toPixel(40);

        dp60 = toPixel(60);

        dp75 = toPixel(75);

        dp200 = toPixel(200);

        dp800 = toPixel(800);

        dp900 = toPixel(900);

        // These come from dimension resources, rounded to whole pixels by getDimensionPixelSize,
        // rather than from the density formula.
        scaled_dp1= dimen(R.dimen.scaled_1_dp);

        scaled_dp2= dimen(R.dimen.scaled_2_dp);

        scaled_dp5= dimen(R.dimen.scaled_5_dp);

    }

    public static int dimen(int resId) {
        return MainApplication.getContext().getResources().getDimensionPixelSize(resId);
    }

    public static int toPixel(float dp) {
        // Multiplies by densityDpi/160 and truncates. At 480 dpi the factor is 3, so 15 dp gives
        // 45 pixels; at 420 dpi, 15 × 2.625 = 39.375 truncates to 39.
        return (int) (dp * ((float) MainApplication.getContext().getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int dp1;

    public static int dp2;

    public static int dp5;

    public static int dp10;

    public static int dp15;

    public static int dp20;

    public static int dp30;

    public static int dp40;

    public static int dp60;

    public static int dp75;

    public static int dp200;

    public static int dp800;

    public static int dp900;

    public static int scaled_dp1;

    public static int scaled_dp2;

    public static int scaled_dp5;
}
