package ddt.destroyer.icon.pack;

import android.app.Application;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the billing client and sets up the image loader, caching on disk by
 * default, since the wallpaper screen reads and saves from that cache.
 */
public class ThemeApp extends Application {

    public static BillingProcessor billing;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static so any screen can reach it; it stays null until this onCreate has run.
        billing = new BillingProcessor();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();
        // The image loader is set up here, before any screen loads an image.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }
}
