package com.a.a.b.d;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Universal Image Loader's BaseImageDownloader under its shortened name.
 */
public class a extends BaseImageDownloader {

    public a(Context context) {
        super(context);
    }

    /** Opens the image stream of that uri. */
    public InputStream a(String imageUri, Object extra) throws IOException {
        return getStream(imageUri, extra);
    }
}
