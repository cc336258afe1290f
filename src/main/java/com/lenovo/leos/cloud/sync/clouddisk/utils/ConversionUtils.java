/*
 * Converts raw values into display strings: byte counts into sized units, epoch milliseconds into
 * local date text, and density-independent pixels into pixels and back.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConversionUtils {
    public static final String DATE_FORMAT_DAY = "yyyy-M-d";
    protected static final String DATE_FORMAT = "yyyy-M-d H:mm";

    /**
     * Each size branch first divides by one fewer 1024 than its unit needs, then one shared
     * division finishes it. For example, 1536 bytes with digits 2 gives 1536/1024 = 1.5, formatted
     * "1.50" plus the KB string. Results of 100 or more are truncated to whole numbers: 150000
     * bytes gives 146.48, shown as "146" plus KB. A negative size matches none of the ranges and
     * reaches the TB branch.
     */
    public static String formatFileSize(Context context, long fileSize,int digits) {
        String fractionFormat = "%." + digits + "f";
        if (fileSize >= 0 && fileSize < 1024) {
            return fileSize + context.getString(R.string.B);
        } else {
            String unit;
            double size;
            if (fileSize >= 1024 && fileSize < 1024 * 1024){
                size = fileSize;
                unit = context.getString(R.string.KB);
            }
            else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {
                size = fileSize / 1024.0;
                unit = context.getString(R.string.MB);
            } else if (fileSize >= 1024 * 1024 * 1024 && fileSize < 1024l * 1024 * 1024 * 1024) {
                size = fileSize / 1024.0 / 1024.0;
                unit = context.getString(R.string.GB);
            } else {
                size = fileSize / 1024.0 / 1024.0 / 1024.0;
                unit = context.getString(R.string.TB);
            }
            size = size / 1024.0;

            if (size >= 100.00)
                return (int)(size) + unit;
            else{
                return String.format(fractionFormat, size)+ unit;
            }
        }
    }

    public static String millisToUTCDate(Long millis){
        return millisToUTCDate(millis, ConversionUtils.DATE_FORMAT);
    }
    //将long型时间转为时间格式
    public static String millisToUTCDate(Long millis, String format) {
        if(millis == null) {
            return null;
        }

        Date date = new Date(millis);
        SimpleDateFormat df = new SimpleDateFormat(format,Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        return df.format(date);
    }

    public static int dp2px(Context context, float dpValue) {
        // 获取当前手机的像素密度（1个dp对应几个px）
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds non-negative values to nearest. For example, 10 dp
        // at density 2.75 gives 27.5 + 0.5, so 28 px.
        return (int) (dpValue * scale + 0.5f); // 四舍五入取整
    }

    //px根据当前像素密度转换为dp
    public static int px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same rounding in reverse. For example, 28 px at density 2.75 gives 10.18 + 0.5,
        // so 10 dp.
        return (int) (pxValue / scale + 0.5f);
    }
}
