/*
 * Runs as a single Robolectric test whose setup comes from system properties: optional qualifiers
 * and an offline flag, a url and name for the Wallpaper extra, and a comma-separated taps list. It
 * waits for loading to end and opens the button menu. Then for each tap it performs the tap, lets
 * the threads and main looper run with settle, and prints the visible state with show. show keeps
 * any crop-screen intent it sees, and a later crop tap builds the crop screen from it, so crop
 * needs an earlier step that started that screen.
 */
package ddt.destroyer.icon.pack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;

import ddt.destroyer.icon.pack.core.wallpaper.Wallpaper;
import ddt.destroyer.icon.pack.core.wallpaper.crop.CropImageActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part. It opens the wallpaper screen on -Durl and -Dname, lets the
 * image load, performs each of -Dtaps in order and prints what the user sees after each.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperLauncher {

    ActivityController<WallpaperFullActivity> controller;
    WallpaperFullActivity activity;
    /**
     * Last crop-screen intent captured by show; the crop tap builds its activity from it.
     */
    Intent crop;
    /**
     * Set by the crop tap; once set, show reads the message from the crop screen.
     */
    CropImageActivity cropActivity;

    @Test
    public void launch() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // Boolean.getBoolean reads the system property and is true only when it equals "true",
        // ignoring case.
        if (Boolean.getBoolean("offline")) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperFullActivity.class)
                .putExtra("wallpaper_activity_data", new Wallpaper(System.getProperty("url"), System.getProperty("name")));
        controller = Robolectric.buildActivity(WallpaperFullActivity.class, intent).setup();
        activity = controller.get();
        String taps = System.getProperty("taps", "");
        // Waits at most 300 settle rounds. It stops early once the image has loaded, the screen is
        // finishing, or the latest dialog is no longer the loading one. Taps starting with cancel
        // skip the wait, so the loading dialog is still open to cancel.
        for (int i = 0; i < 300 && !taps.startsWith("cancel") && activity.scaledBitmap == null
                && !activity.isFinishing() && ShadowDialog.getLatestDialog() == activity.loadingDialog; i++) {
            settle();
        }
        // The user opens the button menu
        activity.fabMenu.open(false);
        settle();
        show("start");
        // Empty entries, such as the default empty taps or a trailing comma, are skipped; the
        // others are trimmed.
        for (String tap : taps.split(",")) {
            if (!tap.isEmpty()) {
                tap(tap.trim());
                settle();
                show(tap);
            }
        }
    }

    void tap(String tap) {
        // Taken before the tap, so ok and cancel press whichever dialog was showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (tap) {
            case "apply":
                activity.findViewById(R.id.fab_apply).performClick();
                break;
            case "save":
                activity.findViewById(R.id.fab_save).performClick();
                break;
            case "back":
                activity.findViewById(R.id.fab_back).performClick();
                break;
            case "allow":
            case "deny":
                // Answers the latest request with its own code and permissions, granting them on
                // the app first when allowing so that the state matches the result.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean allow = tap.equals("allow");
                if (allow) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "ok":
            case "cancel":
                ((MaterialDialog) dialog).getActionButton(tap.equals("ok") ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
                break;
            case "rotate":
                // Rotation only ever goes to landscape.
                RuntimeEnvironment.setQualifiers("+land");
                controller.configurationChange();
                break;
            case "crop":
                // Depends on crop having been captured by show after an earlier step.
                cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
                cropActivity.findViewById(R.id.crop_done).performClick();
                break;
            default:
                // An unknown tap name fails the run.
                throw new IllegalArgumentException("unknown tap: " + tap);
        }
    }

    /** Lets the loader's and the tasks' threads and the main thread run for a while. */
    static void settle() throws InterruptedException {
        // Ten rounds of 10 ms real sleep for background threads, each followed by 100 ms of
        // main-looper time, so about 1 s of scheduled time in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    void show(String step) throws Exception {
        System.out.println("== " + step);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The latest dialog is cast to MaterialDialog to print its title.
            System.out.println("dialog: " + ((MaterialDialog) dialog).getTitleView().getText());
        }
        // The loading dialog is still printed after it is dismissed, marked as closed.
        if (activity.loadingDialog != null) {
            View view = activity.loadingDialog.getCustomView();
            System.out.println("download dialog: " + ((TextView) view.findViewById(R.id.current)).getText()
                    + " / " + ((TextView) view.findViewById(R.id.total)).getText()
                    + (activity.loadingDialog.isShowing() ? "" : " (closed)"));
        }
        // Once a crop screen exists, its message is shown instead of the wallpaper screen's.
        System.out.println("message: " + WallpaperFullActivityTest.message(cropActivity != null ? cropActivity : activity));
        FloatingActionButton button = (FloatingActionButton) activity.findViewById(R.id.fab_save);
        System.out.println("buttons: #" + Integer.toHexString(button.getColorNormal())
                + ", menu bottom margin "
                + ((ViewGroup.MarginLayoutParams) activity.fabMenu.getLayoutParams()).bottomMargin + "px");
        System.out.println("ad ready: " + (activity.interstitial != null && activity.interstitial.isReady()));
        // Drains every activity started since the last show. Those with no component print their
        // action. Those with a component are kept as crop and printed with their data and extras.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() == null) {
                System.out.println("started: " + started.getAction());
            } else {
                crop = started;
                System.out.println("started: " + started.getComponent().getShortClassName() + " " + started.getData()
                        + " " + started.getExtras());
            }
        }
        System.out.println("finished: " + activity.isFinishing());
        // Lists each file under external storage with its size, so written saves and crops show
        // up.
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("file: " + f + " " + f.toFile().length() + " bytes"));
        }
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        if (wallpaper != null) {
            System.out.println("device wallpaper: " + wallpaper.getWidth() + "x" + wallpaper.getHeight());
        }
        // Renders the window to target/screen.png only while an image is loaded and the screen is
        // still open.
        if (activity.scaledBitmap != null && !activity.isFinishing()) {
            View root = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
