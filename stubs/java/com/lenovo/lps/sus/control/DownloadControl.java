/* Stand-in for the self-update SDK (SUS; not served by any registry): keeps the download starter of the download screen. */
package com.lenovo.lps.sus.control;

import com.lenovo.lps.sus.download.DownloadStarter;

public class DownloadControl {
    private static volatile DownloadStarter starter;

    public static void setDownloadStarter(DownloadStarter downloadStarter) {
        starter = downloadStarter;
    }
}
