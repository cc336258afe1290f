/*
 * Resolves an absolute path to a built-in Chinese display name for well-known folders under the
 * device storage root, or returns null. init fills the table once during class initialization from
 * EMMC_ROOT_PATH. getDirectoryName only trims and looks up, so it matches exact, case-sensitive
 * paths only.
 */
package com.lenovo.leos.cloud.sync.clouddisk.controller;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.EnvironmentUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DirectoryInfo {
    private static final String TAG = "DirectoryInfo";
    
    /**
     * Computed once. An empty or null value makes init skip every entry and also disables the
     * prefix check below, so every lookup then returns null.
     */
    private static final String EMMC_ROOT_PATH = EnvironmentUtils.getExternalChildPath("/");
    private static Map<String, String> sMap = new HashMap<String, String>();

    static {
        init();
    }

    public static String getDirectoryName(Context context, String path, IStorage.Name storageName) {
        String directoryName = null;

        // path 不在emmc下
        if (path == null
                || (!TextUtils.isEmpty(EMMC_ROOT_PATH) && !path.startsWith(EMMC_ROOT_PATH))) {
            return directoryName;
        }
        
        // Drops one trailing separator so that root + "DCIM/" finds the same entry as root +
        // "DCIM". A path ending in two separators keeps one of them and misses.
        if(path.endsWith(File.separator)){
            path = path.substring(0,path.length()-1);
        }
        directoryName = sMap.get(path);

        return directoryName;
    }

    private static void init() {
        if(TextUtils.isEmpty(EMMC_ROOT_PATH)){
            return;
        }

        // Each key is the root string joined directly to the relative name, and nested folders
        // such as DCIM/Camera use '/'. A lookup hits only a path spelled exactly that way.
        sMap.put(EMMC_ROOT_PATH + ".filemanager", "文件管理"); // 文件管理
        sMap.put(EMMC_ROOT_PATH + ".gameworld", "游戏世界"); // 游戏世界
        sMap.put(EMMC_ROOT_PATH + "safecenter.safe", "安全中心"); // 安全中心
        sMap.put(EMMC_ROOT_PATH + "Alarms", "闹钟"); // 闹钟
        sMap.put(EMMC_ROOT_PATH + "Android", "安卓系统"); // 安卓系统
        sMap.put(EMMC_ROOT_PATH + "Audio", "音频"); // 音频
        sMap.put(EMMC_ROOT_PATH + "Bluetooth", "蓝牙"); // 蓝牙
        sMap.put(EMMC_ROOT_PATH + "Contacts", "联系人"); // 联系人
        sMap.put(EMMC_ROOT_PATH + "DCIM", "相册"); // 相册
        sMap.put(EMMC_ROOT_PATH + "Document", "文档"); // 文档
        sMap.put(EMMC_ROOT_PATH + "Download", "系统下载"); // 系统下载
        sMap.put(EMMC_ROOT_PATH + "Movies", "视频"); // 视频
        sMap.put(EMMC_ROOT_PATH + "Music", "音乐"); // 音乐
        sMap.put(EMMC_ROOT_PATH + "Notifications", "通知"); // 通知
        sMap.put(EMMC_ROOT_PATH + "Others", "其他"); // 其他
        sMap.put(EMMC_ROOT_PATH + "Pictures", "图片"); // 图片
        sMap.put(EMMC_ROOT_PATH + "Podcasts", "播客"); // 播客
        sMap.put(EMMC_ROOT_PATH + "Ringtones", "铃声"); // 铃声
        sMap.put(EMMC_ROOT_PATH + "Sound_recorder", "录音"); // 录音
        sMap.put(EMMC_ROOT_PATH + "Sound_recorder/Phone_recorder", "通话录音"); // 通话录音
        sMap.put(EMMC_ROOT_PATH + "DCIM/Camera", "相机"); // 相机
        sMap.put(EMMC_ROOT_PATH + "Pictures/Screenshots", "屏幕截图"); // 屏幕截图
        sMap.put(EMMC_ROOT_PATH + "Pictures/screenrecorder", "屏幕录制"); 
        
        sMap.put(EMMC_ROOT_PATH + "sina/weibo", "微博");
    }
}
