package com.lenovo.leos.cloud.sync.app.installer;

/**
 * One way of installing a restored package (silently, through root, or with the system
 * screen). installApp returns the result code, 1 for success; the silent ways wait for the
 * result in steps of INSTALL_WAIT_STEP_TIME ms, at most INSTALL_WAIT_COUNT times.
 */
public interface AppInstaller {
    int INSTALL_WAIT_STEP_TIME = 100;
    int INSTALL_WAIT_COUNT = 600;

    int installApp(String packageFilePath, String packageName, String versionCode);
}
