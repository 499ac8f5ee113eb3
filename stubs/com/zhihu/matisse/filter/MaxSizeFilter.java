package com.zhihu.matisse.filter;

import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Stand-in for Matisse's size filter: a picture passes when both its sides lie between minSide and
 * maxSide pixels and its file is at most maxSizeInBytes.
 */
public class MaxSizeFilter {
    private final int minSide;
    private final int maxSide;
    private final int maxSizeInBytes;

    public MaxSizeFilter(int minSide, int maxSide, int maxSizeInBytes) {
        this.minSide = minSide;
        this.maxSide = maxSide;
        this.maxSizeInBytes = maxSizeInBytes;
    }

    public boolean accept(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int min = Math.min(options.outWidth, options.outHeight);
        int max = Math.max(options.outWidth, options.outHeight);
        return new File(path).length() <= maxSizeInBytes && min >= minSide && max <= maxSide;
    }
}
