/* Stand-in for the self-update SDK (SUS; not served by any registry): the events a SUSListener is told. */
package com.lenovo.lps.sus;

public enum EventType {
    SUS_QUERY_RESP,
    SUS_DOWNLOADSTART,
    SUS_DOWNLOADPROGRESS,
    SUS_DOWNLOADCOMPLETE,
    SUS_FINISH,
    SUS_FAIL_NETWORKUNAVAILABLE,
    SUS_FAIL_INSUFFICIENTSTORAGESPACE,
    SUS_FAIL_DOWNLOAD_EXCEPTION,
    SUS_FAIL_NOTFOUND
}
