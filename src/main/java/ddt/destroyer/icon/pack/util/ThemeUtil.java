package ddt.destroyer.icon.pack.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class ThemeUtil {

    /**
     * The app's theme from the default preferences: 0 light (the default), 1 dark.
     */
    public static int getTheme(Context context) {
        // Stored as an int under "theme". A value stored there with another type makes getInt
        // throw.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0);
    }
}
