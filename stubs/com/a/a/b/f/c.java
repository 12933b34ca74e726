package com.a.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Stand-in for Universal Image Loader's ImageLoadingListener under its shortened name: a started,
 * a failed, a complete.
 */
public abstract class c implements ImageLoadingListener {

    public abstract void a(String imageUri);

    public abstract void a(com.a.a.b.a.b failReason);

    public abstract void a(View view, Bitmap loadedImage);

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        a(imageUri);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(new com.a.a.b.a.b(failReason.getType()));
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(view, loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
