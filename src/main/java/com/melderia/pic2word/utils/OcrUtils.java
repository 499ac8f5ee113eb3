/*
 * Turns a delimited string of numbers into a long or float array, for settings written as text.
 */
package com.melderia.pic2word.utils;

/**
 * 本地识别参数解析
 */
public class OcrUtils {
    public static long[] parseLongsFromString(String string, String delimiter) {
        // delimiter is a regular expression for String.split, so "." or "|" would need escaping.
        // Trailing empty pieces are dropped.
        String[] pieces = string.split(delimiter);
        long[] values = new long[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            // Each piece is trimmed, so "1, 3, 960" with "," gives {1, 3, 960}; an empty or
            // non-numeric piece throws NumberFormatException.
            values[i] = Long.parseLong(pieces[i].trim());
        }
        return values;
    }

    public static float[] parseFloatsFromString(String string, String delimiter) {
        String[] pieces = string.split(delimiter);
        float[] values = new float[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            values[i] = Float.parseFloat(pieces[i].trim());
        }
        return values;
    }
}
