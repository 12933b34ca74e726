/*
 * Shows one wallpaper full screen from a URL passed in the intent, and lets the user apply it
 * through a crop screen or save it to external storage. Once the image loads, onCreate picks a
 * target size from the screen size and density and keeps a scaled copy; ApplyWallpaperTask writes
 * that copy to a PNG and starts CropImageActivity, while saveWallpaper copies the original
 * downloaded bytes. Both actions first check the storage permission on Android M and later. When
 * ThemeApp.billing.a("pro_version") returns false, a ready interstitial is shown first, and
 * onInterstitialDismissed runs the action recorded in saveAfterAd. The fields shared across these
 * callbacks are the loaded bitmaps, the target size, the download flag and its dialog.
 */
package ddt.destroyer.icon.pack;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import ddt.destroyer.icon.pack.core.wallpaper.ConnectionUtil;
import ddt.destroyer.icon.pack.core.wallpaper.Wallpaper;
import ddt.destroyer.icon.pack.core.wallpaper.WallpaperSize;
import ddt.destroyer.icon.pack.core.wallpaper.WallpaperZoom;
import ddt.destroyer.icon.pack.core.wallpaper.crop.Crop;
import ddt.destroyer.icon.pack.core.wallpaper.crop.CropImageActivity;
import ddt.destroyer.icon.pack.util.DisplayUtil;
import ddt.destroyer.icon.pack.util.ScreenUtil;
import ddt.destroyer.icon.pack.util.ThemeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Full image view of a wallpaper with option to set/save a wallpaper
 */

public class WallpaperFullActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener {

    /**
     * Target size chosen in onLoadingComplete from the screen size and density; prepareFiles
     * copies it into WallpaperSize so the crop screen uses it as aspect ratio and maximum size.
     */
    int targetWidth;
    int targetHeight;

    /**
     * Zoomable view that receives the wallpaper; it is also the key for cancelling the image
     * loader's display task.
     */
    public PhotoView wallpaperImage;
    /**
     * Bitmap exactly as the image loader delivered it; set in onLoadingComplete.
     */
    Bitmap originalBitmap;
    /**
     * Bitmap written by ApplyWallpaperTask; stays null until loading completes, which prepareFiles
     * checks before writing anything.
     */
    Bitmap scaledBitmap;

    FloatingActionMenu fabMenu;
    /**
     * Download progress dialog; built only when the image is not in the disk cache, so it is used
     * only while downloading is true.
     */
    MaterialDialog loadingDialog;

    /**
     * Created in onCreate only when ThemeApp.billing.a("pro_version") returns false; every branch
     * that reads it is guarded by the same check.
     */
    public MoPubInterstitial interstitial;

    /**
     * Records which action an interstitial interrupted: true resumes with saveWallpaper, false
     * with ApplyWallpaperTask, in onInterstitialDismissed.
     */
    Boolean saveAfterAd = false;
    /**
     * True only between the start of a network download and its completion or failure; it gates
     * every use of loadingDialog.
     */
    Boolean downloading = false;

    /**
     * Wallpaper passed by the launching intent under "wallpaper_activity_data"; its url is loaded
     * and its name names the saved files.
     */
    private Wallpaper wallpaperData;
    /**
     * Folder under external storage built from three string resources; created on demand by both
     * the apply and save paths.
     */
    private File wallpaperDir;

    /**
     * Wires the three buttons, reads the wallpaper from the intent, starts loading the
     * interstitial when needed, then either reports no connection or starts the image load whose
     * listeners do the rest.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the directory for saved wallpapers
        wallpaperDir = new File(Environment.getExternalStorageDirectory(), super.getResources().getString(R.string.main_external_storage_folder)
                + "/" + super.getResources().getString(R.string.theme_external_storage_folder)
                + "/" + super.getResources().getString(R.string.wallpaper_external_storage_folder));

        setContentView(R.layout.activity_wallpaper_full);

        fabMenu = (FloatingActionMenu) findViewById(R.id.fab_main);
        final FloatingActionButton applyButton = (FloatingActionButton) findViewById(R.id.fab_apply);
        // Apply flow: on Android M and later the write permission comes first; once it is held, an
        // interstitial may be shown before ApplyWallpaperTask runs.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android M, storage permissions are granted at install time, so the branch
                // skips the runtime check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(WallpaperFullActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Request code 3 routes the answer to the apply branch of
                        // onRequestPermissionsResult, which repeats the same ad-or-apply decision.
                        ActivityCompat.requestPermissions(WallpaperFullActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    } else {
                        // Only when this returns false does an ad get a chance to run before the
                        // action.
                        if (!ThemeApp.billing.a("pro_version")) {
                            if (interstitial.isReady()) {
                                interstitial.show();
                                // The task is not started here; onInterstitialDismissed starts it
                                // after the user closes the ad.
                                saveAfterAd = false;
                            } else {
                                // No ad is ready yet, so the user is not kept waiting and the
                                // wallpaper is applied at once.
                                ApplyWallpaperTask applyTask = new ApplyWallpaperTask();
                                applyTask.execute();
                            }
                        } else {
                            ApplyWallpaperTask applyTask = new ApplyWallpaperTask();
                            applyTask.execute();
                        }

                    }
                } else {
                    if (!ThemeApp.billing.a("pro_version")) {
                        if (interstitial.isReady()) {
                            interstitial.show();
                            saveAfterAd = false;
                        } else {
                            ApplyWallpaperTask applyTask = new ApplyWallpaperTask();
                            applyTask.execute();
                        }
                    } else {
                        ApplyWallpaperTask applyTask = new ApplyWallpaperTask();
                        applyTask.execute();
                    }
                }
            }
        });
        final FloatingActionButton saveButton = (FloatingActionButton) findViewById(R.id.fab_save);
        // Save flow mirrors the apply flow, but uses request code 2 and sets saveAfterAd to true
        // so the dismissed ad resumes with saveWallpaper.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(WallpaperFullActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallpaperFullActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    } else {

                        if (!ThemeApp.billing.a("pro_version")) {
                            if (interstitial.isReady()) {
                                interstitial.show();
                                saveAfterAd = true;
                            } else {
                                saveWallpaper();
                            }
                        } else {
                            saveWallpaper();
                        }
                    }
                } else {
                    if (!ThemeApp.billing.a("pro_version")) {
                        if (interstitial.isReady()) {
                            interstitial.show();
                            saveAfterAd = true;
                        } else {
                            saveWallpaper();
                        }
                    } else {
                        saveWallpaper();
                    }
                }
            }
        });
        // Closes this screen without applying or saving.
        final FloatingActionButton backButton = (FloatingActionButton) findViewById(R.id.fab_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperFullActivity.this.finish();
            }
        });

        wallpaperImage = (PhotoView) findViewById(R.id.wp_image);
        // CENTER_CROP fills the view and crops the overflow before the user zooms.
        wallpaperImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        wallpaperData = (Wallpaper) getIntent().getSerializableExtra("wallpaper_activity_data");
        assert wallpaperData != null;

        // Loading starts now so the ad can be ready by the time a button is pressed; isReady
        // decides later whether it is shown.
        if (!ThemeApp.billing.a("pro_version")) {
            interstitial = new MoPubInterstitial(WallpaperFullActivity.this, getString(R.string.ad_walls));
            interstitial.setInterstitialAdListener(this);
            interstitial.load();
        }

        // Without a connection nothing is loaded; the dialog's OK button records an analytics
        // event and closes the activity.
        if (!ConnectionUtil.isConnected(this)) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.noconnection))
                    .content(getString(R.string.noconnection_msg))
                    .positiveText(R.string.okay)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            AnalyticsHelper.getInstance()
                                    .getTracker(AnalyticsHelper.TrackerName.APP)
                                    .send(new HitBuilders.EventBuilder("Event", "open")
                                            .setLabel("No Connection")
                                            .build());
                            dialog.dismiss();
                            WallpaperFullActivity.this.finish();

                        }
                    })
                    .theme(getDialogTheme())
                    .build()
                    .show();

        } else {
            // The image loader runs the listener below through start, progress and then either
            // failure or completion; the progress listener updates the dialog while bytes arrive.
            final ImageLoader imageLoader = ImageLoader.getInstance();
            String imageUrl = wallpaperData.url;
            PhotoView imageView = wallpaperImage;
            SimpleImageLoadingListener imageListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(final String imageUri, View wallpaperView) {
                    // A file in the loader's disk cache means the image will come from disk, so no
                    // download dialog is needed.
                    File image = ImageLoader.getInstance().getDiskCache().get(imageUri);
                    final Boolean exists;
                    if (image != null && image.exists()) {
                        exists = true;
                    } else {
                        exists = false;
                    }

                    // Only a real download sets the flag and shows a dialog; a cached image loads
                    // with no dialog at all.
                    if (!exists) {
                        downloading = true;
                        loadingDialog = new MaterialDialog.Builder(WallpaperFullActivity.this)
                                .title(R.string.wallpaper_dialog_downloading)
                                .negativeText(R.string.cancel)
                                .customView(R.layout.dialog_loading_full, false)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    // Cancel stops the pending display task for wallpaperImage and
                                    // closes the screen, so no half-loaded image remains.
                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                        imageLoader.cancelDisplayTask(wallpaperImage);
                                        WallpaperFullActivity.this.finish();
                                    }
                                })
                                .cancelable(false)
                                .theme(getDialogTheme())
                                .build();

                        View view = loadingDialog.getCustomView();
                        final ProgressBar progressBarHorizontal = (ProgressBar) view.findViewById(R.id.progressHorizontal);
                        // Starts the bar at zero; the progress listener shows it and fills it as
                        // bytes arrive.
                        progressBarHorizontal.setProgress(0);
                        loadingDialog.show();
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View wallpaperView, FailReason failReason) {
                    // The image will not come: close the downloading dialog and tell the user
                    if (downloading) {
                        loadingDialog.dismiss();
                        downloading = false;
                    }
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.wallpaper_error),
                            Snackbar.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    // Closes the download dialog only if one was opened in onLoadingStarted.
                    if (downloading) {
                        loadingDialog.dismiss();
                        downloading = false;
                    }

                    // Palette runs in the background; when the bitmap has no vibrant swatch, the
                    // buttons keep their existing colors.
                    Palette.generateAsync(loadedBitmap, new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                            if (vibrantSwatch != null) {
                                applyButton.setColorNormal(vibrantSwatch.getRgb());
                                backButton.setColorNormal(vibrantSwatch.getRgb());
                                saveButton.setColorNormal(vibrantSwatch.getRgb());
                            }
                        }
                    });

                    Context mContext = WallpaperFullActivity.this;

                    // The four size pairs come from integer resources; which pair is used depends
                    // on the table below.
                    int maxWidth = mContext.getResources().getInteger(R.integer.wall_max_width);
                    int maxHeight = mContext.getResources().getInteger(R.integer.wall_max_height);
                    int largeWidth = mContext.getResources().getInteger(R.integer.wall_large_width);
                    int largeHeight = mContext.getResources().getInteger(R.integer.wall_large_height);
                    int mediumWidth = mContext.getResources().getInteger(R.integer.wall_medium_width);
                    int mediumHeight = mContext.getResources().getInteger(R.integer.wall_medium_height);
                    int smallWidth = mContext.getResources().getInteger(R.integer.wall_small_width);
                    int smallHeight = mContext.getResources().getInteger(R.integer.wall_small_height);

                    // The unscaled bitmap is kept even when a scaled copy is made below.
                    originalBitmap = loadedBitmap;

                    // Size table: small or normal screens at hdpi/mdpi use the small size, normal
                    // xhdpi and large/xlarge hdpi use medium, normal xxhdpi and large/xlarge
                    // xhdpi/xxhdpi use large. The max size without scaling is used for xxxhdpi and
                    // for every other combination.
                    if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("small")
                            && (ScreenUtil.getDensity(mContext).equalsIgnoreCase("hdpi")
                            || ScreenUtil.getDensity(mContext).equalsIgnoreCase("mdpi"))) {
                        targetHeight = smallHeight;
                        targetWidth = smallWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, smallWidth, smallHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("normal")
                            && (ScreenUtil.getDensity(mContext).equalsIgnoreCase("hdpi")
                            || ScreenUtil.getDensity(mContext).equalsIgnoreCase("mdpi"))) {
                        targetHeight = smallHeight;
                        targetWidth = smallWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, smallWidth, smallHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("normal")
                            && ScreenUtil.getDensity(mContext).equalsIgnoreCase("xhdpi")) {
                        targetHeight = mediumHeight;
                        targetWidth = mediumWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, mediumWidth, mediumHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("normal")
                            && ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxhdpi")) {
                        targetHeight = largeHeight;
                        targetWidth = largeWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, largeWidth, largeHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("normal")
                            && ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxxhdpi")) {
                        targetHeight = maxHeight;
                        targetWidth = maxWidth;
                        // At the max size the original bitmap is reused as is, so scaledBitmap and
                        // originalBitmap are the same object.
                        scaledBitmap = originalBitmap;
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("large")
                            && ScreenUtil.getDensity(mContext).equalsIgnoreCase("hdpi")) {
                        targetHeight = mediumHeight;
                        targetWidth = mediumWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, mediumWidth, mediumHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("large")
                            && (ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxhdpi")
                            || ScreenUtil.getDensity(mContext).equalsIgnoreCase("xhdpi"))) {
                        targetHeight = largeHeight;
                        targetWidth = largeWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, largeWidth, largeHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("large")
                            && (ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxxhdpi")
                            || ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxhdpi"))) {
                        targetHeight = maxHeight;
                        targetWidth = maxWidth;
                        scaledBitmap = originalBitmap;
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("xlarge")
                            && ScreenUtil.getDensity(mContext).equalsIgnoreCase("hdpi")) {
                        targetHeight = mediumHeight;
                        targetWidth = mediumWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, mediumWidth, mediumHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("xlarge")
                            && (ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxhdpi")
                            || ScreenUtil.getDensity(mContext).equalsIgnoreCase("xhdpi"))) {
                        targetHeight = largeHeight;
                        targetWidth = largeWidth;
                        scaledBitmap = scaleBitmap(originalBitmap, largeWidth, largeHeight);
                    } else if (ScreenUtil.getScreenSize(mContext).equalsIgnoreCase("xlarge")
                            && (ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxxhdpi")
                            || ScreenUtil.getDensity(mContext).equalsIgnoreCase("xxhdpi"))) {
                        targetHeight = maxHeight;
                        targetWidth = maxWidth;
                        scaledBitmap = originalBitmap;
                    } else {
                        // Fallback for any size and density not listed above, including unknown
                        // strings from ScreenUtil.
                        targetHeight = maxHeight;
                        targetWidth = maxWidth;
                        scaledBitmap = originalBitmap;
                    }

                    // Fade image into the view rather than instant
                    YoYo.AnimationComposer fadeIn = YoYo.with(Techniques.FadeIn);
                    // The image fades in over 500 ms.
                    fadeIn.duration(500L);
                    fadeIn.playOn(wallpaperImage);
                }
            };

            // Progress callbacks fire while the image is being fetched; they change the dialog
            // only when a download was detected in onLoadingStarted.
            ImageLoadingProgressListener progressListener = new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View wallpaperView, int current, int total) {
                    if (downloading) {

                        // The dialog's custom view holds the byte counters, the horizontal bar and
                        // the spinner.
                        final View view = loadingDialog.getCustomView();
                        final TextView currentText = (TextView) view.findViewById(R.id.current);
                        final TextView totalText = (TextView) view.findViewById(R.id.total);
                        final TextView slashText = (TextView) view.findViewById(R.id.slash);
                        final ProgressBar progressBarHorizontal = (ProgressBar) view.findViewById(R.id.progressHorizontal);

                        currentText.setVisibility(View.VISIBLE);
                        totalText.setVisibility(View.VISIBLE);
                        slashText.setVisibility(View.VISIBLE);
                        progressBarHorizontal.setVisibility(View.VISIBLE);

                        // Percentage from bytes: 250000 of 1000000 gives Math.round(25.0) = 25.
                        progressBarHorizontal.setProgress(Math.round(100.0f * current / total));

                        // Theme 0 is the light dialog theme (see getDialogTheme), so the counters
                        // get the dark text color; any other theme gets the light one.
                        if (ThemeUtil.getTheme(WallpaperFullActivity.this) == 0) {
                            currentText.setTextColor(getResources().getColor(R.color.mat_text_dark));
                            totalText.setTextColor(getResources().getColor(R.color.mat_text_dark));
                        } else {
                            currentText.setTextColor(getResources().getColor(R.color.mat_text_light));
                            totalText.setTextColor(getResources().getColor(R.color.mat_text_light));
                        }

                        // Integer division by 1000 truncates: 250999 bytes shows as 250 KB.
                        int currentDivided = current / 1000;
                        int totalDivided = total / 1000;

                        currentText.setText(Integer.toString(currentDivided) + " KB");
                        totalText.setText(Integer.toString(totalDivided) + " KB");

                        final ProgressBar progressSpinner = (ProgressBar) view.findViewById(R.id.wall_progressSpinner);

                        // The spinner is hidden once more than 5 bytes have arrived, leaving the
                        // bar as the only indicator.
                        if (current > 5) {
                            progressSpinner.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            };

            // Null display options mean the loader's default options apply; ImageViewAware lets
            // the loader set the bitmap and cancel by view.
            imageLoader.displayImage(imageUrl, new ImageViewAware(imageView), null, imageListener, progressListener);
        }
    }

    /**
     * Theme 0 maps to the light dialog theme; any other value maps to dark.
     */
    private Theme getDialogTheme() {
        if (ThemeUtil.getTheme(this) == 0) {
            return Theme.LIGHT;
        }
        return Theme.DARK;
    }

    /**
     * Sends a "UX"/"open" analytics event labelled "wallpaperfull" each time the activity becomes
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.getInstance().getTracker(AnalyticsHelper.TrackerName.APP)
                .send(new HitBuilders.EventBuilder("UX", "open")
                        .setLabel("wallpaperfull")
                        .build());
    }

    /**
     * Destroys the interstitial under the same condition that created it in onCreate and clears
     * the field.
     */
    @Override
    public void onDestroy() {
        if (!ThemeApp.billing.a("pro_version")) {
            if (interstitial != null) {
                interstitial.destroy();
                interstitial = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Android calls this only for configuration changes the activity handles itself; it moves the
     * FAB menu's bottom margin to 24dp in landscape and 64dp in portrait, and leaves other
     * orientations unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) fabMenu.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, DisplayUtil.dpToPx(this, 24));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, DisplayUtil.dpToPx(this, 64));
        }
    }

    /**
     * Scales srcBitmap so its width matches deviceWidth, grows it further if the height still
     * falls short of deviceHeight, then crops the height to deviceHeight when it is taller. The
     * aspect ratio is kept by applying one percentage change to both sides.
     */
    static Bitmap scaleBitmap(Bitmap srcBitmap, int deviceWidth, int deviceHeight) {

        int desiredScreenWidth = deviceWidth;
        int desiredScreenHeight = deviceHeight;
        int actualBitmapWidth = srcBitmap.getWidth();
        int actualBitmapHeight = srcBitmap.getHeight();

        // ratioX is the percentage change in width, and ratioY applies it to the height. For a
        // 1000x2000 source and a 1080x1920 target: ratioX = 8, ratioY = 160, so the new size is
        // 1080x2160.
        float ratioX = (float) (desiredScreenWidth - actualBitmapWidth) / actualBitmapWidth * 100.0f;
        float ratioY = (actualBitmapHeight * ratioX) / 100.0f;

        float newWidth = desiredScreenWidth;
        float newHeight = actualBitmapHeight + ratioY;

        // If matching the width leaves the height short, the missing height is added as a further
        // percentage of the source height. For a 1000x500 source and a 1080x1920 target: the
        // height first becomes 540, heightDiff is 276, ratioX becomes 284, and the result is
        // 3840x1920.
        if (newHeight < desiredScreenHeight) {
            float heightDiff = (desiredScreenHeight - newHeight) / actualBitmapHeight * 100.0f;

            ratioX = ratioX + heightDiff;
            newWidth = (actualBitmapWidth + (actualBitmapWidth * ratioX) / 100.0f);
            newHeight = actualBitmapHeight + (actualBitmapHeight * ratioX) / 100.0f;
        }

        // Casting to int truncates fractions, so sizes can land one pixel under the float result.
        int mheight = (int) newHeight;
        int mWidth = (int) newWidth;

        // zoomType is fixed to FULL here, so the CENTER_CROP branch below never runs and the whole
        // source is always drawn into dstRect.
        int zoomType = WallpaperZoom.Type.FULL;
        Rect srcRect;

        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        if (zoomType == WallpaperZoom.Type.CENTER_CROP) {
            // Take the centered part of the bitmap that matches the target aspect ratio
            float screenRatio = (float) mWidth / (float) mheight;
            if ((float) srcWidth / srcHeight > screenRatio) {
                int cropWidth = (int) (srcHeight * screenRatio);
                int left = (srcWidth - cropWidth) / 2;
                srcRect = new Rect(left, 0, cropWidth + left, srcHeight);
            } else {
                int cropHeight = (int) (srcWidth / screenRatio);
                int top = (srcHeight - cropHeight) / 2;
                srcRect = new Rect(0, top, srcWidth, cropHeight + top);
            }
        } else {
            srcRect = new Rect(0, 0, srcWidth, srcHeight);
        }
        // The destination rectangle sets the size of the new bitmap; drawing into it with the
        // filter flag scales the source smoothly.
        Rect dstRect = new Rect(0, 0, mWidth, mheight);

        Bitmap tempBitmap = Bitmap.createBitmap(dstRect.width(),
                dstRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        canvas.drawBitmap(srcBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

        int scaledHeight = tempBitmap.getHeight();

        // Only the height is trimmed, and the crop is centred on both axes. In the 1000x2000
        // example the 1080x2160 bitmap gets offset (2160 - 1920) / 2 = 120 and x (1080 - 1080) / 2
        // = 0, giving 1080x1920.
        if (scaledHeight > desiredScreenHeight) {
            int offset = (tempBitmap.getHeight() - desiredScreenHeight) / 2;
            return Bitmap.createBitmap(tempBitmap,
                    (tempBitmap.getWidth() - deviceWidth) / 2, offset,
                    deviceWidth,
                    desiredScreenHeight);
        } else {
            // When the height already fits, the bitmap is returned even if it is wider than
            // deviceWidth, as in the 3840x1920 example.
            return tempBitmap;
        }
    }

    /**
     * Resumes the action whose button asked for the permission: code 2 saves and code 3 applies,
     * with the same interstitial decision the buttons make.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An interrupted request returns an empty grantResults array, and this length
                // check treats that case as denied.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!ThemeApp.billing.a("pro_version")) {
                        if (interstitial.isReady()) {
                            interstitial.show();
                            saveAfterAd = true;
                        } else {
                            saveWallpaper();
                        }
                    } else {
                        saveWallpaper();
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            "Permission was Denied",
                            Snackbar.LENGTH_LONG).show();
                }
                break;
            }
            case 3: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!ThemeApp.billing.a("pro_version")) {
                        if (interstitial.isReady()) {
                            interstitial.show();
                            saveAfterAd = false;
                        } else {
                            ApplyWallpaperTask applyTask = new ApplyWallpaperTask();
                            applyTask.execute();
                        }
                    } else {
                        ApplyWallpaperTask applyTask = new ApplyWallpaperTask();
                        applyTask.execute();
                    }
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            "Permission was Denied",
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Writes the scaled wallpaper to disk in the background and then hands the file to the crop
     * screen; the dialog opened in onPreExecute is closed in onPostExecute.
     */
    final class ApplyWallpaperTask extends AsyncTask<Void, Void, List<Uri>> {

        /**
         * Opened in onPreExecute and dismissed in onPostExecute or by its Cancel button.
         */
        MaterialDialog progressDialog;

        @Override
        protected List<Uri> doInBackground(Void... params) {

            return prepareFiles();
        }

        @Override
        protected void onPostExecute(List<Uri> uris) {
            // The dialog is closed first, whether or not files were written.
            progressDialog.dismiss();
            // Nothing to crop when the files could not be written
            if (uris.size() < 2) {
                return;
            }

            // The crop screen reads the written PNG and writes its result to the second URI;
            // aspect and maximum size come from WallpaperSize, which prepareFiles has just set
            // from the target size.
            Crop crop = new Crop(uris.get(0));
            crop.intent.putExtra("output", uris.get(1));
            crop.intent.putExtra("aspect_x", WallpaperSize.width);
            crop.intent.putExtra("aspect_y", WallpaperSize.height);
            crop.intent.putExtra("max_x", WallpaperSize.width);
            crop.intent.putExtra("max_y", WallpaperSize.height);
            Activity activity = WallpaperFullActivity.this;
            // Points the crop intent at CropImageActivity in this app.
            crop.intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(crop.intent, 6709);
            // This screen closes right after starting the crop screen.
            WallpaperFullActivity.this.finish();
        }

        /**
         * Shows a blocking progress dialog before the background work starts; its Cancel button
         * cancels the task.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new MaterialDialog.Builder(WallpaperFullActivity.this)
                    .title(R.string.wallpaper_dialog_apply)
                    .negativeText(getString(R.string.cancel))
                    .customView(R.layout.dialog_loading, false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            progressDialog.dismiss();
                            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
                            // the crop screen is not started.
                            cancel(true);
                        }
                    })
                    .cancelable(false)
                    .theme(getDialogTheme())
                    .build();
            progressDialog.show();
        }

        /**
         * Returns [source, crop output] on success, or an empty list when anything fails;
         * onPostExecute relies on this size to decide whether to crop.
         */
        private List<Uri> prepareFiles() {
            List<Uri> uris = new ArrayList<>();
            OutputStream outputStream;
            try {
                // scaledBitmap is set only once the image has loaded; before that there is nothing
                // to apply, and no file is touched
                if (scaledBitmap == null) {
                    throw new IOException("The wallpaper has not loaded");
                }
                if (!wallpaperDir.exists()) {
                    wallpaperDir.mkdirs();
                }
                File wallpaperFile = new File(wallpaperDir, wallpaperData.name + ".png");
                File wallpaperFileCrop = new File(wallpaperDir, wallpaperData.name + "_crop.png");
                // An earlier apply or save leaves name.png behind; the crop file is removed with
                // it only when the PNG exists.
                if (wallpaperFile.exists()) {
                    wallpaperFile.delete();
                    wallpaperFileCrop.delete();
                }

                // get an output stream to write the image
                outputStream = new FileOutputStream(wallpaperFile);

                // PNG is lossless, so the quality argument has no effect on the output.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                // close the output stream
                outputStream.flush();
                outputStream.close();

                // Both URIs use the file scheme with absolute paths, and the crop screen opens
                // them directly.
                Uri source = Uri.parse("file://" + wallpaperFile.toString());
                Uri output = Uri.parse("file://" + wallpaperFileCrop.toString());

                uris.add(0, source);
                uris.add(1, output);
                // The static size is set only after the file is written, so a failed write leaves
                // the previous values in place.
                WallpaperSize.height = targetHeight;
                WallpaperSize.width = targetWidth;
            } catch (IOException e) {
                // This runs in the background: the message is made and shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.wallpaper_error),
                                Snackbar.LENGTH_SHORT)
                                .show();
                    }
                });
                // The failure is printed and reported to Crashlytics; the empty list then stops
                // onPostExecute.
                e.printStackTrace();
                Crashlytics
                        .getInstance()
                        .core
                        .logException(e);
            }
            return uris;
        }
    }

    /**
     * Saves the original downloaded bytes, not scaledBitmap. It prefers the image loader's disk
     * cache and downloads again only when no cached file exists. It then asks the media scanner to
     * index the saved file. The work runs off the UI thread, which Android keeps from the network.
     */
    public final void saveWallpaper() {
        // AsyncTask.execute(Runnable) runs on the shared serial executor, so this work queues
        // behind any running AsyncTask.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!wallpaperDir.exists()) {
                    wallpaperDir.mkdirs();
                }
                File wallpaperFile = new File(wallpaperDir, wallpaperData.name + ".png");
                // Saving replaces any file of the same name, including one written by the apply
                // path.
                if (wallpaperFile.exists()) {
                    wallpaperFile.delete();
                }

                try {
                    final String imageUrl = wallpaperData.url;
                    // The disk cache maps the URL to its cached file, or returns null when the
                    // image is not cached.
                    File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUrl);
                    // Use the cached file when there is one, else download it again
                    try (InputStream is = (imageFile != null && imageFile.exists()
                            ? new FileInputStream(imageFile)
                            : new BaseImageDownloader(WallpaperFullActivity.this).getStream(imageUrl, null))) {
                        // The copy and its confirmation happen only when a stream was opened.
                        if (is != null) {
                            try (OutputStream outputStream = new FileOutputStream(wallpaperFile)) {
                                // Copies the original bytes as fetched, so the file keeps its
                                // original format even though it is named .png.
                                IoUtils.copyStream(is, outputStream, null);
                                // The message is a view, so it is made and shown on the UI thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(getWindow().findViewById(android.R.id.content), getString(R.string.wallpaper_toast_saved) + wallpaperFile.toString(), Snackbar.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                } catch (IOException | NullPointerException e) {
                    // Failures are printed and sent to Crashlytics; the user gets no message, and
                    // the media scan below still runs.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // Android 4.3 and lower
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Older releases rescan the whole folder by broadcasting a media-mounted
                    // intent for it.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + wallpaperDir.toString()));
                    sendBroadcast(scanIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // KitKat and later scan just the saved file.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + wallpaperFile.toString()));
                    sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Load, failure, shown and clicked events need no handling; the ad matters only when it is
     * dismissed.
     */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    /**
     * Runs the action the ad interrupted, as recorded by saveAfterAd when the ad was shown.
     */
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (saveAfterAd) {
            saveWallpaper();
        } else {
            ApplyWallpaperTask applyTask = new ApplyWallpaperTask();
            applyTask.execute();
        }
    }
}
