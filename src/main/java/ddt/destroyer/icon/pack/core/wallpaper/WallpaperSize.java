package ddt.destroyer.icon.pack.core.wallpaper;

/**
 * The target wallpaper size of this device, set when a wallpaper is prepared for cropping.
 */
public class WallpaperSize {

    /**
     * Both stay 0 until first set, so read them only after that.
     */
    public static int width;
    public static int height;
}
