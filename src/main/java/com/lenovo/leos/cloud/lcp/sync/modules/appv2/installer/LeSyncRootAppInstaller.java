/*
 * Installs and uninstalls APKs by running pm commands as root through RootUtils. installApp throws
 * on empty arguments and returns -999 when the device is not rooted. Otherwise it runs the
 * install, mapping shell success to 1 and failure to -4. A reported success that
 * LocalAppUtils.isAppInstalled does not confirm for the given package and version becomes 5.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LeSyncRootAppInstaller implements AppInstaller {

    private Context mContext;

    private static final String INSTALL_LOCATION_CMD_AUTO = "pm set-install-location 0";
    private static final String INSTALL_LOCATION_CMD_EXTERNAL = "pm set-install-location 2";

    public LeSyncRootAppInstaller(Context context) {
        this.mContext = context;
    }

    @Override
    public int installApp(String apkPath, String packageName, String versioncode) {
        if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versioncode)) {
            throw new IllegalArgumentException();
        }
        int result;
        if (!isLeStoreSurpportSilentInstall()) {
            return -999;
        }
        result = doInstallByRoot(apkPath);

        // The shell result alone is not taken as proof; 5 marks a command that succeeded while the
        // expected version is not reported installed.
        if ((result == 1)
                && !LocalAppUtils.isAppInstalled(mContext, packageName, versioncode)) {

            result = 5;
        }
        return result;
    }

    private boolean isLeStoreSurpportSilentInstall() {
        // Only root access is checked here.
        return RootUtils.getInstance().isRooted();
    }

    // 将参数包在单引号中，避免被shell解释
    private static String quoteShellArg(String arg) {
        // Wraps the value in single quotes and rewrites each embedded quote as '\'' so the shell
        // sees one literal word; for example, a'b becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private static final String INSTALL_CMD_PREFIX = "pm install -r ";
    private static final String INSTALL_CMD_PREFIX_ALLOW_DOWNGRADE = "pm install -r -d ";

    private int doInstallByRoot(String apkPath) {
        String cmd;
        // From API 17 the -d flag is added so that a lower version can replace an installed one;
        // -r replaces the existing app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cmd = INSTALL_CMD_PREFIX_ALLOW_DOWNGRADE + quoteShellArg(apkPath);
        } else {
            cmd = INSTALL_CMD_PREFIX + quoteShellArg(apkPath);
        }
        boolean result = false;
        // Stays -4 unless a root command reports success.
        int ret = -4;
        try {
            List<String> commands = new ArrayList<String>();
            // The install location is switched to external for the install and set back to auto
            // afterwards; if that batch fails, the bare install command is tried on its own.
            commands.add(INSTALL_LOCATION_CMD_EXTERNAL);
            commands.add(cmd);
            commands.add(INSTALL_LOCATION_CMD_AUTO);
            result = RootUtils.getInstance().runRootCommands(commands);
            if (!result) {
                result = RootUtils.getInstance().runRootCommand(cmd);
            }
        } catch (IOException e) {
            LogUtil.e(e);
            result = false;
        }
        if (result) {
            ret = 1;
        }
        return ret;
    }

    private static final String UNINSTALL_CMD_PREFIX = "pm uninstall ";

    @Override
    public boolean unInstallApp(String packageName) throws IOException {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }
        boolean result;
        if (!isLeStoreSurpportSilentInstall()) {
            return false;
        }
        // Returns the root command's result; an IOException from it propagates to the caller.
        result = RootUtils.getInstance().runRootCommand(UNINSTALL_CMD_PREFIX + quoteShellArg(packageName));
        return result;
    }
}
