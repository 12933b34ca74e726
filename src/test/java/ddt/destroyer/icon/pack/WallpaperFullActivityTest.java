/*
 * Robolectric tests that drive the full-size wallpaper screen and the crop screen as a user would.
 * Each test starts the screen with a Wallpaper extra pointing at a generated PNG and waits for
 * loading by polling while idling the main looper. It then taps buttons and answers permission
 * requests by hand. It checks dialogs, snackbar text, the file saved under external storage,
 * media-scan broadcasts and the system wallpaper. The helpers share one temporary folder and one
 * expected save path, and waitFor and message are also used by the launcher.
 */
package ddt.destroyer.icon.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import ddt.destroyer.icon.pack.core.wallpaper.Wallpaper;
import ddt.destroyer.icon.pack.core.wallpaper.crop.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperFullActivityTest {

    /**
     * Opaque colour used for the test images; one test expects the save button to take it on.
     */
    static final int RED = 0xFFD02020;
    /**
     * The permission granted on the app before saving or applying, and passed back in permission
     * results.
     */
    static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A PNG of that colour with every tenth row random grey, so that it weighs over 1000 bytes. */
    File png(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // A fixed seed makes the grey noise, and so the PNG bytes and size, identical on every
        // run.
        Random random = new Random(1);
        for (int y = 0; y < height; y += 10) {
            for (int x = 0; x < width; x++) {
                int grey = random.nextInt(256);
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Polls at most 1000 times, 10 ms apart (about 10 s in all), idling the main looper each round
     * so that posted results are delivered. The final assert fails the test if the condition never
     * became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static ActivityController<WallpaperFullActivity> start(File image) {
        return start("file://" + image);
    }

    static ActivityController<WallpaperFullActivity> start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperFullActivity.class)
                .putExtra("wallpaper_activity_data", new Wallpaper(url, "wall"));
        // setup() takes the screen through create, start and resume, so loading has begun by the
        // time this returns.
        return Robolectric.buildActivity(WallpaperFullActivity.class, intent).setup();
    }

    static WallpaperFullActivity view(File image) throws InterruptedException {
        final WallpaperFullActivity activity = start(image).get();
        // The test treats the screen as loaded once scaledBitmap is set.
        waitFor(() -> activity.scaledBitmap != null);
        return activity;
    }

    /**
     * Checks that the screen asked with the expected request code, and grants the permission on
     * the app only for a grant. It then delivers the result, so the permission state and the
     * callback agree.
     */
    static void answer(WallpaperFullActivity activity, int requestCode, int grant) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        }
        activity.onRequestPermissionsResult(requestCode, WRITE, new int[]{grant});
    }

    /** The media scanner broadcasts so far: each save ends with one. */
    static List<Intent> scans() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** The text of the message on the screen once the main thread has shown it, or null. */
    static String message(Activity activity) {
        // Idling first lets a pending snackbar show; if no snackbar text view exists, the result
        // is null.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static File saved() {
        // A save of the wallpaper named "wall" used by start() is expected to land here.
        return new File(android.os.Environment.getExternalStorageDirectory(), "IconPack/Theme/Wallpapers/wall.png");
    }

    @Test
    public void viewDownloadsShowsTintsAndScales() throws Exception {
        File image = png(120, 100, RED);
        WallpaperFullActivity activity = start(image).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(activity.loadingDialog, dialog);
        assertNotNull(activity.interstitial);
        // The screen opening is expected to be the first entry logged under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.equals("UX/open/wallpaperfull"));

        // After loading, the dialog must be closed and its total must show the file size in whole
        // KB. The division is integer, so 1999 bytes reads "1 KB".
        waitFor(() -> activity.scaledBitmap != null);
        assertFalse(dialog.isShowing());
        TextView total = activity.loadingDialog.getCustomView().findViewById(R.id.total);
        assertEquals(image.length() / 1000 + " KB", total.getText().toString());
        assertNotNull(activity.wallpaperImage.getDrawable());
        FloatingActionButton save = (FloatingActionButton) activity.findViewById(R.id.fab_save);
        // The save button is expected to take the image's colour, RED, which fills nine rows in
        // ten.
        assertEquals(RED, save.getColorNormal());
        // Height 800 matches the target height, and width 960 keeps the 6:5 ratio of the 120x100
        // source.
        assertEquals(960, activity.scaledBitmap.getWidth());
        assertEquals(800, activity.scaledBitmap.getHeight());
    }

    @Test
    public void cancelDownloadClosesTheScreen() throws Exception {
        WallpaperFullActivity activity = start(png(120, 100, RED)).get();
        // The loading dialog's negative button is expected to stop loading and finish the screen.
        activity.loadingDialog.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConnectionDialogClosesTheScreen() throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Removing the active network puts the device offline; the screen should then show a
        // dialog whose positive button closes it.
        shadowOf(manager).setActiveNetworkInfo(null);
        WallpaperFullActivity activity = start(png(120, 100, RED)).get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("Event/open/No Connection")));
    }

    @Test
    public void saveRunsAfterTheAdThenAtOnce() throws Exception {
        File image = png(120, 100, RED);
        WallpaperFullActivity activity = view(image);
        activity.findViewById(R.id.fab_save).performClick();
        answer(activity, 2, PackageManager.PERMISSION_GRANTED);
        // Nothing is written right after the grant; the test then waits for the scan broadcast
        // that ends each save.
        assertFalse(saved().exists());
        waitFor(() -> scans().size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The saved file must match the source byte for byte, not a re-encoded bitmap.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved().toPath()));
        assertEquals("Wallpaper saved to " + saved(), message(activity));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans().get(0).getAction());

        // The ad has been seen: the next save runs at once
        saved().delete();
        activity.findViewById(R.id.fab_save).performClick();
        waitFor(() -> scans().size() == 2);
        assertTrue(saved().exists());
    }

    @Test
    public void saveDownloadsAnUncachedImageOffTheScreensThread() throws Exception {
        byte[] bytes = Files.readAllBytes(png(120, 100, RED).toPath());
        Uri uri = Uri.parse("content://walls/wall");
        List<Thread> readers = new CopyOnWriteArrayList<>();
        // Records the thread of every read of the content URI, so the test can count reads and see
        // where they ran.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            readers.add(Thread.currentThread());
            return new ByteArrayInputStream(bytes);
        });
        WallpaperFullActivity activity = start(uri.toString()).get();
        waitFor(() -> activity.scaledBitmap != null);
        // Emptying the disk cache forces the save to read the URI again rather than the cached
        // copy.
        ImageLoader.getInstance().clearDiskCache();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.findViewById(R.id.fab_save).performClick();
        waitFor(() -> scans().size() == 1);
        assertArrayEquals(bytes, Files.readAllBytes(saved().toPath()));
        // Two reads are expected, one to display and one to save, and the second must not run on
        // the main thread.
        assertEquals(2, readers.size());
        assertNotSame(Looper.getMainLooper().getThread(), readers.get(1));
    }

    @Test
    public void applyOpensTheCropScreen() throws Exception {
        WallpaperFullActivity activity = view(png(120, 100, RED));
        activity.findViewById(R.id.fab_apply).performClick();
        // Request code 3 belongs to apply, as 2 belongs to save.
        answer(activity, 3, PackageManager.PERMISSION_GRANTED);
        waitFor(activity::isFinishing);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen receives the saved file as input and a sibling file ending in _crop.png
        // as output. Its aspect and max extras are both the 960x800 target.
        assertEquals(Uri.fromFile(saved()), crop.getData());
        assertEquals(Uri.parse(crop.getData().toString().replace(".png", "_crop.png")), crop.getParcelableExtra("output"));
        assertEquals(960, crop.getIntExtra("aspect_x", 0));
        assertEquals(800, crop.getIntExtra("aspect_y", 0));
        assertEquals(960, crop.getIntExtra("max_x", 0));
        assertEquals(800, crop.getIntExtra("max_y", 0));
        Bitmap source = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(960, source.getWidth());
    }

    @Test
    public void applyBeforeTheImageLoadsKeepsTheScreen() throws Exception {
        // A file that does not exist never loads, so scaledBitmap stays null throughout.
        WallpaperFullActivity activity = start(new File(tmp.getRoot(), "missing.png")).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.findViewById(R.id.fab_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shown after tapping apply must close even with nothing loaded, and the screen
        // must stay open.
        Dialog preparing = ShadowDialog.getLatestDialog();
        waitFor(() -> !preparing.isShowing());
        assertNull(activity.scaledBitmap);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        WallpaperFullActivity activity = view(png(120, 100, RED));
        activity.findViewById(R.id.fab_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationMovesTheMenu() throws Exception {
        ActivityController<WallpaperFullActivity> controller = start(png(120, 100, RED));
        // Landscape is expected to give the menu a 24 px bottom margin and portrait 64 px. The
        // params are fetched once, so the change is expected on that same object.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) controller.get().fabMenu.getLayoutParams();
        assertEquals(24, params.bottomMargin);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(64, params.bottomMargin);
    }

    @Test
    public void proUserSeesNoAd() throws Exception {
        // With the pro item bought before opening, no interstitial is created and a save completes
        // right after the tap.
        ThemeApp.billing.purchase("pro_version");
        WallpaperFullActivity activity = view(png(120, 100, RED));
        assertNull(activity.interstitial);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.findViewById(R.id.fab_save).performClick();
        waitFor(() -> scans().size() == 1);
        assertTrue(saved().exists());
    }

    @Test
    public void cropScreenCropsScalesAndSetsTheWallpaper() throws Exception {
        File output = new File(tmp.getRoot(), "wall_crop.png");
        // A 300x300 source with aspect 960:800 crops to 300x250; max 96x80 then scales it by 0.32
        // to exactly 96x80, both on file and as the system wallpaper.
        Intent intent = new Intent().setData(Uri.fromFile(png(300, 300, RED)))
                .putExtra("output", Uri.fromFile(output))
                .putExtra("aspect_x", 960).putExtra("aspect_y", 800)
                .putExtra("max_x", 96).putExtra("max_y", 80);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        crop.findViewById(R.id.crop_done).performClick();
        assertTrue(crop.isFinishing());
        Bitmap written = BitmapFactory.decodeFile(output.getPath());
        assertEquals(96, written.getWidth());
        assertEquals(80, written.getHeight());
        WallpaperManager manager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(96, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

        // A fresh crop screen from the same intent checks that cancel only finishes.
        crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        crop.findViewById(R.id.crop_cancel).performClick();
        assertTrue(crop.isFinishing());
    }

    @Test
    public void scaleBitmapCoversWideAndTrimsTall() {
        // A wide 400x100 image is expected back at 400x100 for a 100x100 target.
        Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        Bitmap scaled = WallpaperFullActivity.scaleBitmap(wide, 100, 100);
        assertEquals(400, scaled.getWidth());
        assertEquals(100, scaled.getHeight());

        // Red bands of 100 rows above and below 200 blue rows: the trim keeps the blue
        Bitmap tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        tall.eraseColor(RED);
        Canvas canvas = new Canvas(tall);
        canvas.clipRect(0, 100, 100, 300);
        canvas.drawColor(Color.BLUE);
        // A 100x400 image scaled to a 100x200 target is expected to keep its middle 200 rows. Blue
        // covers rows 100 to 299 of the source, so rows 0 and 199 of the result are both blue.
        scaled = WallpaperFullActivity.scaleBitmap(tall, 100, 200);
        assertEquals(200, scaled.getHeight());
        assertEquals(Color.BLUE, scaled.getPixel(50, 0));
        assertEquals(Color.BLUE, scaled.getPixel(50, 199));
    }

    @Test
    public void screenSizeAndDensityPickTheBucket() throws Exception {
        File image = png(120, 100, RED);
        // Each row gives the qualifiers, then the expected target width and height.
        String[][] cases = {
                {"small-mdpi", "960", "800"}, {"normal-xhdpi", "1440", "1280"},
                {"large-xxhdpi", "2160", "1920"}, {"xlarge-xxxhdpi", "2880", "2560"},
                {"small-xhdpi", "2880", "2560"}};
        for (String[] bucket : cases) {
            RuntimeEnvironment.setQualifiers(bucket[0]);
            WallpaperFullActivity activity = view(image);
            assertEquals(bucket[0], Integer.parseInt(bucket[1]), activity.targetWidth);
            assertEquals(bucket[0], Integer.parseInt(bucket[2]), activity.targetHeight);
            // At the 2880-wide target, the original bitmap is expected to be used as is; otherwise
            // the scaled height must equal the target height.
            if (activity.targetWidth == 2880) {
                assertSame(activity.originalBitmap, activity.scaledBitmap);
            } else {
                assertEquals(activity.targetHeight, activity.scaledBitmap.getHeight());
            }
        }
    }

    @Test
    public void cachedImageShowsNoDialogAndSavesFromTheCache() throws Exception {
        File image = png(120, 100, RED);
        byte[] bytes = Files.readAllBytes(image.toPath());
        // The first view puts the image in the disk cache. Deleting the source then shows that the
        // second view skips the loading dialog and that the save is served from the cache.
        view(image);
        image.delete();
        WallpaperFullActivity activity = view(image);
        assertNull(activity.loadingDialog);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.findViewById(R.id.fab_save).performClick();
        waitFor(() -> scans().size() == 1);
        assertArrayEquals(bytes, Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void refusedPermissionWritesNothing() throws Exception {
        WallpaperFullActivity activity = view(png(120, 100, RED));
        activity.findViewById(R.id.fab_save).performClick();
        // A denied save shows the denial message.
        answer(activity, 2, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission was Denied", message(activity));
        // The message goes once its time is up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(message(activity));
        activity.findViewById(R.id.fab_apply).performClick();
        answer(activity, 3, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission was Denied", message(activity));
        // Neither denial may create the save folder or finish the screen.
        assertFalse(saved().getParentFile().exists());
        assertFalse(activity.isFinishing());
    }
}
