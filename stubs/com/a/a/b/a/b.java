package com.a.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Stand-in for Universal Image Loader's FailReason under its shortened name; a is its type.
 */
public class b {

    public final FailReason.FailType a;

    public b(FailReason.FailType type) {
        this.a = type;
    }
}
