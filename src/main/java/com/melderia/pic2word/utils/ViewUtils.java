package com.melderia.pic2word.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

/**
 * 视图相关工具类
 */
public class ViewUtils {
    /**
     * Only clickPart inside text gets the click span and the colour; text without it stays plain.
     */
    public static SpannableString getClickableString(String text, String clickPart, int color, ClickableSpan clickableSpan) {
        SpannableString ss = new SpannableString(text);
        int start = text.indexOf(clickPart);
        if (start >= 0) {
            int end = start + clickPart.length();
            ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
}
