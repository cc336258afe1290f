/*
 * Declares a single callback that returns a page name for reporting.
 */
package com.lenovo.leos.cloud.biz.trans;

public interface ISupportPageReport {
    public String pageNameReport();
}
