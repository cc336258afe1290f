/* Stand-in for the self-update SDK (SUS; not served by any registry): one row of the download screen: state 1 running, 2 done, 3 failed. */
package com.lenovo.lps.sus.download;

public class DownloadProgressItem {
    public int state;
    public int progress;
    public String filePath;
}
