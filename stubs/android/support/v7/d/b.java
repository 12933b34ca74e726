package android.support.v7.d;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support library's Palette: works out the vibrant swatch from the bitmap's own
 * pixels, the most common strongly saturated colour of middle lightness.
 */
public class b {

    /** The listener that receives the palette (Palette.PaletteAsyncListener). */
    public interface c {
        void a(b palette);
    }

    /** A swatch; a is its RGB colour. */
    public static class d {
        public final int a;

        d(int rgb) {
            this.a = rgb;
        }
    }

    private final d vibrant;

    private b(d vibrant) {
        this.vibrant = vibrant;
    }

    /** The vibrant swatch, or null when the image has none. */
    public d a() {
        return vibrant;
    }

    public static void a(Bitmap bitmap, c listener) {
        int step = Math.max(1, (int) Math.sqrt(bitmap.getWidth() * (double) bitmap.getHeight() / 10000));
        Map<Integer, Integer> counts = new HashMap<>();
        Integer best = null;
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                // Colours are counted with their low bits dropped, so near shades add up
                int rgb = bitmap.getPixel(x, y) & 0xF8F8F8;
                if (isVibrant(rgb)) {
                    int count = counts.merge(rgb, 1, Integer::sum);
                    if (best == null || count > counts.get(best)) {
                        best = rgb;
                    }
                }
            }
        }
        listener.a(new b(best == null ? null : new d(0xFF000000 | best)));
    }

    private static boolean isVibrant(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int bl = rgb & 0xFF;
        float max = Math.max(r, Math.max(g, bl)) / 255f;
        float min = Math.min(r, Math.min(g, bl)) / 255f;
        float lightness = (max + min) / 2;
        float saturation = max == min ? 0 : (max - min) / (1 - Math.abs(2 * lightness - 1));
        return saturation >= 0.35f && lightness >= 0.3f && lightness <= 0.7f;
    }
}
