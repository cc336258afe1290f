package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.os.Environment;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用数据的打包与还原（需要 root）：每个线程在存储目录下的 appdata/&lt;线程 id&gt;/ 中放临时文件，
 * 数据包是 &lt;包名&gt;[_后缀].tar.gz，其中包含 /data/data/&lt;包名&gt;（不含 lib 和 cache）和外部存储上的
 * Android/data/&lt;包名&gt;。
 */
public class BackupUtils {
    private static final String DATA_SUFFIX = ".tar.gz";

    private final File baseDir;

    public BackupUtils(String storagePath) {
        this.baseDir = new File(storagePath, "appdata");
    }

    private File threadDir() {
        File dir = new File(baseDir, String.valueOf(Thread.currentThread().getId()));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getDataFile(String packageName) {
        return new File(threadDir(), packageName + DATA_SUFFIX);
    }

    public File getDataFile(String packageName, String suffix) {
        return new File(threadDir(), packageName + "_" + suffix + DATA_SUFFIX);
    }

    /** A downloaded installer goes to the app's download folder, where the install card and screens find it. */
    public File getApkFile(String packageName) {
        return LocalAppUtils.getDownloadFileApp(packageName);
    }

    /**
     * 还原失败的数据包移到这里保存，下次可以再试。
     */
    public File getFailedDataFile(AppInfo appInfo) {
        File dir = new File(baseDir, "failed");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, appInfo.getPackageName() + DATA_SUFFIX);
    }

    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 打包应用的内部和外部数据到 getDataFile(包名, 后缀)。
     */
    public boolean backupDataToSD(AppInfo appInfo, String suffix) throws IOException {
        String packageName = appInfo.getPackageName();
        File target = getDataFile(packageName, suffix);
        String internalRoot = Environment.getDataDirectory().getAbsolutePath();
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        List<String> cmds = new ArrayList<String>();
        StringBuilder tar = new StringBuilder("tar czf ").append(quote(target.getAbsolutePath()))
                .append(" -C ").append(quote(internalRoot))
                .append(" --exclude ").append(quote("data/" + packageName + "/lib"))
                .append(" --exclude ").append(quote("data/" + packageName + "/cache"))
                .append(' ').append(quote("data/" + packageName));
        if (new File(externalRoot, "Android/data/" + packageName).exists()) {
            tar.append(" -C ").append(quote(externalRoot)).append(' ').append(quote("Android/data/" + packageName));
        }
        cmds.add(tar.toString());
        return RootUtils.getInstance().runRootCommands(cmds);
    }

    public boolean restoreDataFromSD(String packageName, int uid) throws IOException {
        return restore(packageName, getDataFile(packageName), uid);
    }

    public boolean restoreDataFromSD(AppInfo appInfo, File dataFile, int uid) throws IOException {
        return restore(appInfo.getPackageName(), dataFile, uid);
    }

    /**
     * 解开数据包：内部数据回到 /data，外部数据回到外部存储，再把内部数据的属主改回应用的 uid。
     */
    private boolean restore(String packageName, File dataFile, int uid) throws IOException {
        if (dataFile == null || !dataFile.exists()) {
            return false;
        }
        String internalRoot = Environment.getDataDirectory().getAbsolutePath();
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String archive = quote(dataFile.getAbsolutePath());
        List<String> cmds = new ArrayList<String>();
        cmds.add("am force-stop " + quote(packageName));
        cmds.add("tar xzpf " + archive + " -C " + quote(internalRoot) + " " + quote("data/" + packageName));
        cmds.add("tar xzf " + archive + " -C " + quote(externalRoot) + " " + quote("Android/data/" + packageName)
                + " 2>/dev/null; true");
        String dataPath = quote(internalRoot + "/data/" + packageName);
        cmds.add("mkdir -p " + dataPath + "/cache");
        cmds.add("chown -R " + uid + ":" + uid + " " + dataPath);
        cmds.add("chmod 771 " + dataPath + "/cache");
        return RootUtils.getInstance().runRootCommands(cmds);
    }

    /**
     * 数据已还原，删除数据包。
     */
    public void recycleDataFile(AppInfo appInfo, File dataFile) {
        if (dataFile != null && dataFile.exists()) {
            dataFile.delete();
        }
    }

    /**
     * 删除当前线程的临时目录。
     */
    public void recycleThreadDir() {
        deleteAll(new File(baseDir, String.valueOf(Thread.currentThread().getId())));
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /**
     * 中止正在执行的 root 命令。
     */
    public void abort() {
        ShellInterface shell = RootUtils.getInstance().getShell();
        if (shell != null) {
            shell.abort();
        }
    }
}
