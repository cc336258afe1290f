package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 按应用名称排序（中文按拼音顺序），名称相同时按包名；没有名称的排在最后。
 */
public class AppInfoComparator implements Comparator<AppInfo> {
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(AppInfo a1, AppInfo a2) {
        String n1 = a1.getName();
        String n2 = a2.getName();
        boolean empty1 = n1 == null || n1.trim().length() == 0;
        boolean empty2 = n2 == null || n2.trim().length() == 0;
        if (empty1 != empty2) {
            return empty1 ? 1 : -1;
        }
        int result = empty1 ? 0 : collator.compare(n1.trim(), n2.trim());
        if (result != 0) {
            return result;
        }
        String p1 = a1.getPackageName() == null ? "" : a1.getPackageName();
        String p2 = a2.getPackageName() == null ? "" : a2.getPackageName();
        return p1.compareTo(p2);
    }
}
