package ddt.destroyer.icon.pack.core.wallpaper.crop;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent that opens the crop screen on a source image.
 */
public class Crop {

    public final Intent intent = new Intent();

    public Crop(Uri source) {
        // The source travels as the intent's data; CropImageActivity reads only its path, so it
        // must be a file URI.
        intent.setData(source);
    }
}
