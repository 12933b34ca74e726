package ddt.destroyer.icon.pack.core.wallpaper;

/**
 * How a wallpaper is fitted to its target size.
 */
public class WallpaperZoom {

    public static class Type {
        /**
         * Plain int codes, so any other int is no known type.
         */
        public static final int FULL = 0;
        public static final int CENTER_CROP = 1;
    }
}
