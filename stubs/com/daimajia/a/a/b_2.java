package com.daimajia.a.a;

/**
 * Stand-in for AndroidViewAnimations' Techniques under its shortened name: the fade-in only.
 */
public enum b_2 {
    FadeIn
}
