/*
 * Serializable message body holding five string fields (imei, cvern, cverc, cpkg, chid) and a
 * nested Data that carries a list of package names. Each string field starts as an empty string
 * and data starts as a fresh Data, so a new instance has no null top-level fields. Data's list
 * stays null until it is set.
 */
package com.lenovo.leos.cloud.sync.appv2.model;

import java.io.Serializable;
import java.util.List;

public class ApksBackupMessagePost implements Serializable {

    private String imei = "";

    private String cvern = "";

    private String cverc = "";

    private String cpkg = "";

    private String chid = "";

    private Data data = new Data();

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCvern() {
        return cvern;
    }

    public void setCvern(String cvern) {
        this.cvern = cvern;
    }

    public String getCverc() {
        return cverc;
    }

    public void setCverc(String cverc) {
        this.cverc = cverc;
    }

    public String getCpkg() {
        return cpkg;
    }

    public void setCpkg(String cpkg) {
        this.cpkg = cpkg;
    }

    public String getChid() {
        return chid;
    }

    public void setChid(String chid) {
        this.chid = chid;
    }

    public Data getData() {
        return data;
    }

    /**
     * Accepts null; toString would then print the text "null" for data.
     */
    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Data does not override toString, so this prints Data's default identity text rather than
        // the package names in its list.
        return "ApksBackupMessagePost [imei = " + imei + ", cvern = " + cvern + ", cverc = " +
                cverc + ", cpkg = " + cpkg + ", chid =" + chid + ",data= " + data + "]";
    }

    public static class Data {
        /**
         * Has no initializer, so getPkgslist returns null until setPkgslist is called.
         */
        private List<String> pkgslist;

        public List<String> getPkgslist() {
            return pkgslist;
        }

        public void setPkgslist(List<String> pkgslist) {
            this.pkgslist = pkgslist;
        }
    }
}
