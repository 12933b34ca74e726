package ddt.destroyer.icon.pack.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * Converts dp to pixels with the display's density.
     */
    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 24 dp at density 1.5 gives 36 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
