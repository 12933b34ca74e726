/*
 * Turns the display's configuration into bucket names. Screen size is read from the layout size
 * bits. Density is the first standard threshold the dpi does not exceed.
 */
package ddt.destroyer.icon.pack.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtil {

    /**
     * The screen size bucket: "small", "normal", "large", "xlarge", or "undefined".
     */
    public static String getScreenSize(Context context) {
        // Masking keeps only the size bits of screenLayout and drops the other flags packed into
        // it.
        switch (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * The density bucket, from "ldpi" to "xxxhdpi", that the display's density dpi falls in.
     */
    public static String getDensity(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Thresholds are inclusive upper bounds checked in rising order, so a dpi between two
        // buckets goes to the higher one. For example, 200 dpi is above 160 (medium) but not above
        // 240 (high), which gives hdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        // Every dpi above the extra-extra-high threshold lands here.
        return "xxxhdpi";
    }
}
