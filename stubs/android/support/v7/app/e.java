package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base (AppCompatActivity): a platform Activity.
 */
public class e extends Activity {
}
