/*
 * Holds the localized labels used as download status values; AppProgressBarButton.setStatus picks
 * its display branch by comparing the text it receives with these strings.
 */
package com.lenovo.leos.cloud.sync.common.widget.progressbutton;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.sync.R;

public final class DownloadStatus {
    /**
     * Each constant is read from string resources through TheApp.getApp() when the class is first
     * loaded, so the application object must exist by then, and the values keep the language in
     * effect at that moment.
     */
    public final static String DOWNLOAD = TheApp.getApp().getString(R.string.app_download);
    public final static String WAIT_DOWNLOAD = TheApp.getApp().getString(R.string.waiting_download);
    public final static String DOWNLOADING = TheApp.getApp().getString(R.string.app_downloading);
    public final static String WAIT_INSTALL = TheApp.getApp().getString(R.string.app_wait_install);
    public final static String RESTORE_FINISH = TheApp.getApp().getString(R.string.app_restore_finish);
    public final static String WAIT = TheApp.getApp().getString(R.string.app_wait);
    public final static String PAUSE = TheApp.getApp().getString(R.string.app_pause);
    public final static String PAUSING = TheApp.getApp().getString(R.string.app_pausing);
    public final static String INSTALL = TheApp.getApp().getString(R.string.app_install_immediately);
    public final static String PREPAREING = TheApp.getApp().getString(R.string.app_prepareing);
    public final static String INSTALLING = TheApp.getApp().getString(R.string.app_installing);
    public final static String PERFORM = TheApp.getApp().getString(R.string.app_perform);
    public final static String CONTINUE = TheApp.getApp().getString(R.string.app_continue);
    public final static String UPDATE_MANNUL = TheApp.getApp().getString(R.string.app_manual_update);
    public final static String APP_INCOMPATIBLE = TheApp.getApp().getString(R.string.app_incompatible);
    /**
     * The private constructor keeps the class a holder of constants that is never instantiated.
     */
    private DownloadStatus() {
        
    }
}
