package com.daimajia.a.a;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Stand-in for AndroidViewAnimations' YoYo under its shortened name: plays the fade-in with the
 * platform's animator.
 */
public class c_2 {

    public static a a(b_2 technique) {
        return new a();
    }

    /** The animation composer; c is its duration in ms. */
    public static class a {
        public long c = 1000L;

        public void a(View view) {
            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(c).start();
        }
    }
}
