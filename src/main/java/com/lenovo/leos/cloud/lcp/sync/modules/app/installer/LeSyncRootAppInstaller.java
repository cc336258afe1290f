/*
 * Installs an APK through a root shell. It starts su, writes a pm install -r command for the
 * quoted path, and reads the shell's output until it contains "Success" or the stream ends. A
 * separate thread destroys the shell after 10 seconds. When output ends without "Success", the
 * failure is remembered in leStoreSurpportFlag, and after that this instance answers -999 without
 * trying again.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.installer;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LeSyncRootAppInstaller implements AppInstaller {

    /**
     * -1 and 1 both allow a root attempt; doInstallByRoot sets 0 when the output ends without
     * "Success".
     */
    private int leStoreSurpportFlag = -1;

    @Override
    public int installApp(String filePath, String packageName, String versionCode) {
        int returnResult = -999;
        try {
            // This IllegalArgumentException is not caught here and reaches the caller.
            if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {
                throw new IllegalArgumentException();
            }
            if (!isLeStoreSurpportSilentInstall()) {
                // root方式已确认不支持静默安装
                return returnResult;
            } else {
                returnResult = doInstallByRoot(filePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // I/O errors map to INSTALL_RESULT_FAILED_SECURITY (6) and leave the flag unchanged,
            // so root is tried again on the next call.
            returnResult = INSTALL_RESULT_FAILED_SECURITY;
        }
        return returnResult;
    }

    /**
     * root方式是否可用于静默安装
     * @return
     */
    private boolean isLeStoreSurpportSilentInstall() {
        boolean state = false;
        if (leStoreSurpportFlag == -1 || leStoreSurpportFlag == 1) {
            state = true;
        }
        return state;
    }

    private int doInstallByRoot(String filePath) throws IOException {
        Process proc = null;
        DataOutputStream osShell = null;
        boolean isSuccess = false;
        InputStream in = null;
        try {
            String cmd = getInstallScript(filePath);
            proc = Runtime.getRuntime().exec("su");
            osShell = new DataOutputStream(proc.getOutputStream());
            osShell.writeBytes(cmd);
            osShell.flush();
            in = proc.getInputStream();
            byte[] buffer = new byte[256];
            startTimeoutMonitor(proc);
            String output = "";
            while (true) {
                // Reads in 256-byte chunks; -1 at end of stream ends the loop without success.
                int len = in.read(buffer);
                if (-1 != len) {
                    // Output is collected across reads; success once it contains "Success".
                    output += new String(buffer, 0, len, "UTF-8");
                    if (output.contains("Success")) {
                        isSuccess = true;
                        break;
                    }
                } else {
                    break;
                }
            }

            if (!isSuccess) {
                leStoreSurpportFlag = 0;
            }
        } finally {
            IOUtil.close(osShell, in);
        }
        return isSuccess ? INSTALL_RESULT_SUCCESS : INSTALL_RESULT_FAILED_SECURITY;
    }

    private void startTimeoutMonitor(final Process process) {
        // 10秒后结束进程
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Destroys the process after 10 s even when the install has already finished; an
                // interrupt of the sleep is only logged.
                process.destroy();
            }
        }).start();
    }

    /**
     * 用root方式安装应用的脚本
     * @param apkPath 应用文件地址
     * @return
     */
    private String getInstallScript(String apkPath) {
        // Example: for /sdcard/a'b.apk this yields pm install -r '/sdcard/a'\''b.apk' and a
        // newline. Each inner quote closes the quoted text, adds an escaped quote and reopens it.
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("pm");
        strBuffer.append(" ");
        strBuffer.append("install");
        strBuffer.append(" " + "-r");
        // 路径用单引号包起，避免被shell解释
        strBuffer.append(" " + "'" + apkPath.replace("'", "'\\''") + "'");
        strBuffer.append("\n");
        return strBuffer.toString();
    }
}
