package com.a.a.c;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Universal Image Loader's IoUtils under its shortened name.
 */
public class b {

    public static void a(InputStream is, OutputStream os) throws IOException {
        IoUtils.copyStream(is, os, null);
    }
}
