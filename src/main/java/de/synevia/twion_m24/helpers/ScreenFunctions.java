/*
 * Converts between pixels and density-independent pixels using the display density, and reports
 * the screen size in either unit. Each conversion adds 0.5 before the int cast, which rounds to
 * nearest for non-negative results; the Context overloads read the metrics from the context's
 * resources.
 */
package de.synevia.twion_m24.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenFunctions
{
    /**
     * Example: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    public static int pxFromDp(final int dps, DisplayMetrics metrics)
    {
        final float scale = metrics.density;
        return (int) (dps * scale + 0.5f);
    }

    public static int pxFromDp(final int dps, Context context)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }
    /**
     * Example: 1080 px at density 2.625 gives 411.43 + 0.5 = 411.93, truncated to 411 dp.
     */
    public static int DpFromPx(final int px, DisplayMetrics metrics)
    {
        final float scale = metrics.density;
        return (int) (px / scale + 0.5f);
    }

    public static int DpFromPx(final int px, Context context)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * The height and width from DisplayMetrics are converted with the same metrics object, so both
     * come from one density reading.
     */
    public static int getScreenHeightDPs(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return DpFromPx(metrics.heightPixels, metrics);
    }

    public static int getScreenWidthDPs(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return DpFromPx(metrics.widthPixels, metrics);
    }

    public static int getScreenHeightPxl(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getScreenWidthPxl(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
