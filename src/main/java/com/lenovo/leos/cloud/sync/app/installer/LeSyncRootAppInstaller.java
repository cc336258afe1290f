/*
 * Installs an APK by writing "pm install -r" to a su shell, and treats output containing "Success"
 * as a successful install. A per-instance flag records a failed attempt, after which this instance
 * stops trying and returns -999. A helper thread destroys the shell after ten seconds.
 */
package com.lenovo.leos.cloud.sync.app.installer;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.utils.IOUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LeSyncRootAppInstaller implements AppInstaller {

    private Context context;
    /**
     * Starts at -1, which allows an attempt; doInstallByRoot sets it to 0 when the output never
     * contains "Success", and from then on installApp returns -999 without starting su.
     */
    private int leStoreSurpportFlag = -1;
    
    public LeSyncRootAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String packageFilePath, String packageName,
            String versionCode) {
        
        int result;
        try {
            // Empty arguments raise IllegalArgumentException, which the IOException catch below
            // does not handle, so it reaches the caller.
            if (TextUtils.isEmpty(packageFilePath)
                    || TextUtils.isEmpty(packageName)
                    || TextUtils.isEmpty(versionCode)) {
                throw new IllegalArgumentException();
            }

            if(!isLeStoreSurpportSilentInstall()) {
                result = -999;
            } else {
                result = doInstallByRoot(packageFilePath);
            }
        } catch (IOException e) {
            // An IOException from starting su, writing the script or reading its output becomes 6.
            e.printStackTrace();
            result = 6;
        }
        
        return result;
    }
    
    private boolean isLeStoreSurpportSilentInstall() {
        return leStoreSurpportFlag == -1 || leStoreSurpportFlag == 1;
    }

  /**
   * Runs "pm install" through a su shell and reads its output;
   * the install succeeded if the shell prints "Success".
   * Returns 1 on success, otherwise 6.
   */
    private int doInstallByRoot(String params) throws IOException{
        boolean result = false;
        DataOutputStream osShell = null;
        InputStream in = null;
        try {
            final String script = getInstallScript(params);
            Process p = Runtime.getRuntime().exec("su");
            osShell = new DataOutputStream(p.getOutputStream());
            osShell.writeBytes(script);
            osShell.flush();
            // read install result
            in = p.getInputStream();
            int len = 0;
            byte[] bs = new byte[256];
            String str = "";

            // Started after the script is written; ten seconds later the shell is destroyed
            // whether or not it finished, which ends a read that would otherwise keep waiting for
            // output.
            startTimeoutMonitor(p);

            while (-1 != (len = in.read(bs))) {
                str += new String(bs, 0, len);
                // Output is collected across reads; the install counts as success once the
                // collected output contains "Success".
                if (str.contains("Success")) {
                    result = true;
                    break;
                }
            }
            if(!result){
                leStoreSurpportFlag = 0; 
            }
        } finally {
            IOUtils.cleanup(osShell, in);
        }

        return result ? 1 : 6;
    }

    private void startTimeoutMonitor(final Process p) {
        Thread timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                p.destroy();
            }
        });
        timeoutThread.start();
    }
    
    /**
     * Builds one command line ending in a newline so the shell executes it; for example
     * /data/a'b.apk becomes pm install -r '/data/a'\''b.apk'. The -r flag lets pm replace an
     * already installed package.
     */
    private String getInstallScript(String packageFilePath) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("pm");
        strBuffer.append(" ");
        strBuffer.append("install");
        strBuffer.append(" -r");
        // quote the path so the shell treats it as a single literal argument
        strBuffer.append(" '").append(packageFilePath.replace("'", "'\\''")).append("'");
        strBuffer.append("\n");
        
        return strBuffer.toString();
    }

}
