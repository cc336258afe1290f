package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WLanBackupUtil {
    
    /**
     * Builds one busybox tar command that archives the Wi-Fi config into path. The -p flag keeps
     * permissions, and path is inserted into the command line as is.
     */
    public static List<String> buildBackupCmd(Context context, String path) {
        final String busybox = context.getFilesDir().getAbsolutePath() + "/busybox";
        List<String> cmds = new ArrayList<String>();
        cmds.add(busybox + " tar -cpf " + path + " /data/misc/wifi/wpa_supplicant.conf ");

        return cmds;
    }

    public static List<String> buildRestoreCmd(Context context, String path) {
        final String busybox = context.getFilesDir().getAbsolutePath() + "/busybox";
        List<String> cmds = new ArrayList<String>();
        // Runs before extraction, since tar writes entries relative to the working directory.
        cmds.add(busybox + " cd / ");
        cmds.add(busybox + " tar -xf " + path);
        return cmds;
    }
    
    /**
     * 备份原生无线信息到sd卡根目录下
     */
    public static void backupWifi(Context context) {
        // The archive path is fixed. The result is only printed, and the caller learns nothing of
        // success or failure.
        try {
            List<String> cmds = buildBackupCmd(context, "/storage/sdcard0/wpa.tar");
            boolean result = RootUtils.getInstance().runRootCommands(cmds);
            System.out.println("result:"+result);
        } catch (IOException e) {
        	ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 从sd卡根目录恢复原生无线信息
     */
    public static void restoreWifi(Context context) {
        try {
            List<String> cmds = buildRestoreCmd(context, "/storage/sdcard0/wpa.tar");
            boolean result = RootUtils.getInstance().runRootCommands(cmds);
            System.out.println("result:"+result);
        } catch (IOException e) {
        	ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Always returns null.
     */
    public static String readWlanScanAlwaysParam(Context context){
    	return null;
    }

}
