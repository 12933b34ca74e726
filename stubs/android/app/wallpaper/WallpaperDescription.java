package android.app.wallpaper;

/**
 * Stand-in for the SDK 36 class that Robolectric's wallpaper shadow names and android-all 35
 * lacks: empty, so that WallpaperManager loads.
 */
public class WallpaperDescription {
}
