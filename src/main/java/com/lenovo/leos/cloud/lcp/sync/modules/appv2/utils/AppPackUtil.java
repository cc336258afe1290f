/*
 * Builds, in order, the shell commands that back up one app's data into tar archives and then
 * compress them into a single package in the target directory. SD card data, found by walking the
 * app's comma-separated data directory list, is archived first. Then come the app's private data
 * directory and, if it exists, its Android/data directory, followed by one bundle tar, gzip, and
 * removal of the loose tars. Several commands use relative paths that depend on the preceding cd,
 * so the list only works when run in sequence in a single shell.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation", "unused"})
public class AppPackUtil {
    private static final String EXTERNAL_NAME = "externalDataDir";
    private static final String INTERNAL_NAME = "internalDataDir";

    // The returned order matters: SD card tars, then the internal tar, then the optional external
    // tar, the bundle, gzip, cleanup, and a final id command.
    public static List<String> buildBackupCommands(LocalAppInfo appItem, String targetPackPath) {
        Context context = ContextUtil.getContext();
        List<String> cmds = new ArrayList<String>();

        String appBackupSpace = context.getFilesDir().getAbsolutePath();
        // Every tar, gzip and rm command runs this busybox binary from the app's files directory,
        // not the system tools.
        String busyboxPath = appBackupSpace + "/" + "busybox";
        String internalPath = Environment.getDataDirectory().getAbsolutePath();
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // These paths are relative, because tar runs after cd into their parent. For package com.x
        // the internal archive holds data/com.x under the data directory.
        String internalMPath = "data/" + appItem.getPackageName();
        String externalMPath = "Android/data/" + appItem.getPackageName();

        /**
         * 外置存储数据部分
         * */
        List<String> oCmds = buildSDcardDataCommands(appItem, busyboxPath, targetPackPath);
        // This is null when the app has no data directory list. In that case no SD card tar
        // commands are added.
        if (oCmds != null) {
            cmds.addAll(oCmds);
        }
        // The two SD card tar names are always added to the bundle command, whether or not any SD
        // card command was generated.
        String env = appItem.getPackageName() + "." + EXTERNAL_NAME + ".tar " + appItem.getPackageName() + "." + INTERNAL_NAME + ".tar ";

        // 内置存储
        cmds.add("cd " + internalPath);
        // For package com.x and target /t this gives "busybox tar cpf /t/com.x.internal.tar
        // --exclude data/com.x/lib --exclude data/com.x/cache data/com.x". The lib and cache
        // subfolders are left out.
        cmds.add(busyboxPath + " tar cpf " + targetPackPath + "/" + appItem.getPackageName() + ".internal.tar --exclude " + internalMPath
                + "/lib --exclude " + internalMPath + "/cache " + internalMPath);
        // Existence is checked while the commands are built, not when they run.
        if (new File(externalPath + "/" + externalMPath).exists()) {
            // 外置存储
            cmds.add("cd " + externalPath);
            cmds.add(busyboxPath + " tar cpf " + targetPackPath + "/" + appItem.getPackageName() + ".external.tar --exclude " + externalMPath
                    + "/lib --exclude " + externalMPath + "/cache " + externalMPath);
            cmds.add("cd " + targetPackPath);
            cmds.add(busyboxPath + " tar cpf " + appItem.getPackageName() + ".tar " + appItem.getPackageName() + ".internal.tar "
                    + appItem.getPackageName() + ".external.tar " + env);
        } else {
            cmds.add("cd " + targetPackPath);
            cmds.add(busyboxPath + " tar cpf " + appItem.getPackageName() + ".tar " + appItem.getPackageName() + ".internal.tar "
                    + env);
        }
        // gzip turns com.x.tar into com.x.tar.gz. The rm that follows still runs in
        // targetPackPath, so it removes only the plain tar files there and keeps the compressed
        // package.
        cmds.add(busyboxPath + " gzip " + appItem.getPackageName() + ".tar");
        cmds.add(busyboxPath  + " rm -f *.tar");
        cmds.add("id");
        return cmds;
    }

    // Returns null for an empty data directory string. Otherwise it returns a list, possibly
    // empty, filled by the visitor for each unique valid directory.
    private static List<String> buildSDcardDataCommands(final LocalAppInfo appItem, final String busyboxPath, final String targetPackPath) {
        final List<String> cmds = new ArrayList<String>();
        ContextUtil.getContext();
        String dataDir = appItem.getDataDir();
        if (TextUtils.isEmpty(dataDir)) {
            return null;
        }
        AppUtil.traverseValidatedDataDir(dataDir, new AppUtil.Visitor() {

            @Override
            public void visit(String dir) {
                // Both card paths are looked up again on every visit.
                String ESdCardPath = ExternalStorage.getExternalSDCard();
                // 备份外置sd卡数据
                if (!TextUtils.isEmpty(ESdCardPath)) {
                    buildExternalDataDirCmd(cmds, appItem, dir, busyboxPath, targetPackPath, ESdCardPath);
                }
                String innerSdCardPath = ExternalStorage.getInnerSDCard();
                // 备份内置sd卡数据
                if (!TextUtils.isEmpty(innerSdCardPath) && !innerSdCardPath.equals(ESdCardPath)) {
                    buildInternalDataDirCmd(cmds, appItem, dir, busyboxPath, targetPackPath, innerSdCardPath);
                }

            }
        });
        return cmds;
    }

    private static void buildExternalDataDirCmd(List<String> ls, LocalAppInfo appItem, String dir, String busyboxPath, String targetPackPath, String ESdCardPath) {
        buildDataDirCmd(EXTERNAL_NAME, ls, appItem, dir, busyboxPath, targetPackPath, ESdCardPath);
    }

    private static void buildInternalDataDirCmd(List<String> ls, LocalAppInfo appItem, String dir, String busyboxPath, String targetPackPath, String iSdCardPath) {
        buildDataDirCmd(INTERNAL_NAME, ls, appItem, dir, busyboxPath, targetPackPath, iSdCardPath);
    }

    // All directories from one card go into a single tar. If a command for this card's archive
    // name already exists, the directory is appended to it; otherwise a cd to the card plus a new
    // tar command is added. For example, directories a and b on the external card give one command
    // ending in "externalDataDir.tar 'a' 'b'". An empty card path adds nothing.
    private static void buildDataDirCmd(String sdcardName, List<String> ls, LocalAppInfo appItem, String dir, String busyboxPath, String targetPackPath, String iSdCardPath) {
        if (TextUtils.isEmpty(iSdCardPath)) {
            return;
        }
        String packageName = appItem.getPackageName();
        String dirPath = iSdCardPath + File.separator +  dir;
        if (new File(dirPath.trim()).exists()) {
            String tarCmd = busyboxPath + " tar cpf " + targetPackPath + "/" + packageName + "." + sdcardName + ".tar ";
            for (int i = 0; i < ls.size(); i++) {
                // An existing command is recognised by its prefix, which embeds busybox, the
                // target path, the package name and the card name.
                if (ls.get(i).startsWith(tarCmd)) {
                    ls.set(i, ls.get(i) + " " + shellQuote(dir.trim()));
                    return;
                }
            }
            ls.add("cd " + shellQuote(iSdCardPath));
            ls.add(tarCmd + shellQuote(dir.trim()));
        }
    }

    // Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
    // reads it literally. For example, it's becomes 'it'\''s'.
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

}
