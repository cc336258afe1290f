/*
 * Builds report type names by putting the app's label in place of DEFAULT. The label comes from
 * the PackageManager of the context that ContextUtil supplies, and it is trimmed and stripped of
 * ideographic spaces before use.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public final class TrackUtil {
	private TrackUtil() {
	};

	/**
	 * 构建汇报类型
	 * 
	 * @param defaultTrackType
	 *            带default 的汇报类型
	 * @return 应用名替换default的类型，如果不包含default或者应用名为空，返回原始汇报类型
	 */
    public static String buildDefaultTrackType(String defaultTrackType) {
        CharSequence appname = getAppName();
        // A null or empty label, including an empty result from filtrationChar, returns the input
        // unchanged; otherwise every DEFAULT is replaced.
        if (TextUtils.isEmpty(defaultTrackType) || TextUtils.isEmpty(appname)) {
            return defaultTrackType;
        }
        return defaultTrackType.replace("DEFAULT", appname);
    }
    
    /**
     * 获取当前应用的应用名(应用label)
     * 
     * @return 过滤后的应用名，没有Context时返回null
     */
    public static CharSequence getAppName() {
        CharSequence appname = null;

        Context context = ContextUtil.getContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            appname = filtrationChar(pm.getApplicationLabel(info));
        }

        return appname;
    }
    
    /**
     * 去掉首尾空白及中文空格
     * @param para
     * @return
     */
    private static String filtrationChar(CharSequence para) {
        String result = "";
        if (TextUtils.isEmpty(para)) {
            return result;
        }
        String inputStr = para.toString().trim();
        char[] ch = inputStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (char c : ch) {
            // Both branches append, so any character other than 12288 is kept and the loop drops
            // only that ideographic space.
            if (c <= 255 && ((c >= 48 && c <= 57) || (c >= 65 && c <= 90) || (c >= 97 && c <= 122))) {
                sb.append(c);
            } else if (c != 12288) {
                // 跳过中文空格
                sb.append(c);
            }
        }
        // The second trim removes whitespace exposed once an edge ideographic space is dropped,
        // e.g. "Foo " followed by an ideographic space ends as "Foo".
        if (sb.length() != 0) {
            result = sb.toString().trim();
        }
        return result;
    }
}
