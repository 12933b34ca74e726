/*
 * Opens on the image file named by the launching intent and shows it. Cancel only finishes the
 * screen. Confirm reads its parameters from intent extras and crops, downscales, writes and
 * applies the image. Each size extra falls back to the source's own dimensions. So a missing
 * aspect keeps the whole image, and a missing maximum skips the scaling.
 */
package ddt.destroyer.icon.pack.core.wallpaper.crop;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import ddt.destroyer.icon.pack.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the source image. Confirm crops its largest centred region of the asked aspect, scales it
 * down to at most max_x by max_y, writes it to output and sets it as the device wallpaper.
 */
public class CropImageActivity extends AppCompatActivity {

    Bitmap source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        // The intent data must be a local file path; the decoded bitmap is kept because
        // setWallpaper reads its size and pixels.
        source = BitmapFactory.decodeFile(getIntent().getData().getPath());
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);

        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper();
            }
        });
    }

    void setWallpaper() {
        int aspectX = getIntent().getIntExtra("aspect_x", source.getWidth());
        int aspectY = getIntent().getIntExtra("aspect_y", source.getHeight());
        int maxX = getIntent().getIntExtra("max_x", source.getWidth());
        int maxY = getIntent().getIntExtra("max_y", source.getHeight());
        Uri output = getIntent().getParcelableExtra("output");

        // The largest centred region of the source with the asked aspect
        int width = source.getWidth();
        int height = source.getHeight();
        // Compares the two aspect ratios by cross-multiplying in long, so large sizes cannot
        // overflow int. Example: a 300x300 source with aspect 960:800 gives 300*800=240000, which
        // is not above 300*960=288000. So height becomes 300*800/960=250, and the crop is 300x250
        // starting 25 rows down.
        if ((long) width * aspectY > (long) height * aspectX) {
            width = (int) ((long) height * aspectX / aspectY);
        } else {
            height = (int) ((long) width * aspectY / aspectX);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);

        // The scale is capped at 1, so images are only ever shrunk. Continuing the example, max
        // 96x80 gives min(96/300, 80/250)=0.32, and the result is exactly 96x80.
        float scale = Math.min(1f, Math.min((float) maxX / width, (float) maxY / height));
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.round(width * scale),
                    Math.round(height * scale), true);
        }

        // The file is written before the wallpaper is set. An IOException from either step skips
        // the success message, and the error message and log are used instead.
        try (OutputStream outputStream = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            WallpaperManager.getInstance(this).setBitmap(cropped);
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.crop_wallpaper_set),
                    Snackbar.LENGTH_SHORT).show();
        } catch (IOException e) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.wallpaper_error),
                    Snackbar.LENGTH_SHORT).show();
            Crashlytics.logException(e);
        }
        // Reached on success and on failure alike, so the screen always closes after confirm.
        finish();
    }
}
