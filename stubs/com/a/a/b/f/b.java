package com.a.a.b.f;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

/**
 * Stand-in for Universal Image Loader's ImageLoadingProgressListener under its shortened name:
 * a(current, total) in bytes.
 */
public abstract class b implements ImageLoadingProgressListener {

    public abstract void a(int current, int total);

    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        a(current, total);
    }
}
