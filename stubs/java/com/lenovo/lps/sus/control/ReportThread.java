/* Stand-in for the self-update SDK (SUS; not served by any registry): sends a download report (a GET of the report URL) and ignores the answer. */
package com.lenovo.lps.sus.control;

import com.lenovo.lps.sus.util.NetUtil;

public class ReportThread extends Thread {
    private final String url;

    public ReportThread(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        NetUtil.request(url, true, 5000);
    }
}
