package com.lenovo.leos.cloud.sync.common.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers for list rows and dialogs: emptiness checks, shortening, spans and dates.
 */
public class TextUtil {
    private static final String ELLIPSIS = "...";

    public static boolean isNullOrEmptyWithTrim(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    public static boolean isNullOrEmptyWithoutTrim(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return the text cut to maxLength characters, with "..." added when cut and withEllipsis
     */
    public static String getSubSequence(CharSequence s, int maxLength, boolean withEllipsis) {
        if (s == null) {
            return "";
        }
        String text = s.toString();
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength)) + (withEllipsis ? ELLIPSIS : "");
    }

    /**
     * Like getSubSequence, but a shorter text is padded with spaces to maxLength characters so that
     * rows line up; a cut text keeps maxLength characters and the "..." after them.
     */
    public static String getFixedSequence(CharSequence s, int maxLength, boolean withEllipsis) {
        String text = getSubSequence(s, maxLength, withEllipsis);
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < maxLength) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static SpannableStringBuilder setTextSize(CharSequence text, int start, int end, int sizePx) {
        SpannableStringBuilder builder = text instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        builder.setSpan(new AbsoluteSizeSpan(sizePx), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder foregroundColorForText(CharSequence text, int start, int end, int color) {
        SpannableStringBuilder builder = text instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static String convertTimestampToDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
