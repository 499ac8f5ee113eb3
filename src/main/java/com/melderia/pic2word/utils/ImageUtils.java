/*
 * Bitmap helpers: writing a bitmap to a JPEG file, rotating it, and raising its contrast pixel by
 * pixel.
 */
package com.melderia.pic2word.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具类
 */
public class ImageUtils {
    /**
     * 保存为jpg文件
     */
    public static void bitmap2file(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 95 of 100; any existing file at path is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            // A write failure is only printed, so the caller gets no signal and may be left with a
            // partial or missing file.
            e.printStackTrace();
        }
    }

    /**
     * 顺时针旋转
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on; for 90 or 270 degrees the result's width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 提高对比度：each channel moves away from the middle grey by half again
     */
    public static Bitmap contrast1(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, row after row, width*height in all.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Alpha is kept as is; only the colour channels are stretched.
            pixels[i] = Color.argb(Color.alpha(p), stretch(Color.red(p)), stretch(Color.green(p)), stretch(Color.blue(p)));
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static int stretch(int channel) {
        // Worked values: 200 gives 72*1.5+128 = 236; 40 gives -132+128 = -4, clamped to 0; 128
        // stays 128.
        return Math.max(0, Math.min(255, Math.round((channel - 128) * 1.5f + 128)));
    }
}
