package com.a.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Stand-in for Universal Image Loader's ImageLoader under its shortened name, handing on to the
 * real loader.
 */
public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    /** The loader's disk cache. */
    public a e() {
        return new a();
    }

    /** Cancels a pending display into the view. */
    public void a(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }

    public void a(String uri, com.a.a.b.e.b imageAware, DisplayImageOptions options,
                  com.a.a.b.f.c listener, com.a.a.b.f.b progressListener) {
        ImageLoader.getInstance().displayImage(uri, imageAware, options, listener, progressListener);
    }

    /** Stand-in for the loader's DiskCache. */
    public static class a {
        /** The cache file of that uri. */
        public File a(String uri) {
            return ImageLoader.getInstance().getDiskCache().get(uri);
        }
    }
}
