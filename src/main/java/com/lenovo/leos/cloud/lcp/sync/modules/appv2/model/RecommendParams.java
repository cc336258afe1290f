/*
 * Collects client and device values through chained setters, each of which returns this.
 * createParams formats them into the query string of a recommendation request.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RecommendParams {
    /**
     * Defaults to "android" unless setOstype replaces it.
     */
    private String ostype = "android";
    private String cvern;
    private String cverc;
    private String cpkg;
    private String chid;
    private String model;
    private String mfr;
    private String osver;

    private String mac;
    private String imei;

    public RecommendParams setMac(final String mac) {
        this.mac = mac;
        return this;
    }

    public RecommendParams setImei(final String imei) {
        this.imei = imei;
        return this;
    }

    public RecommendParams setCvern(final String cvern) {
        this.cvern = cvern;
        return this;
    }

    public RecommendParams setCverc(final String cverc) {
        this.cverc = cverc;
        return this;
    }

    public RecommendParams setCpkg(final String cpkg) {
        this.cpkg = cpkg;
        return this;
    }

    public RecommendParams setChid(final String chid) {
        this.chid = chid;
        return this;
    }

    public RecommendParams setModel(final String model) {
        this.model = model;
        return this;
    }

    public RecommendParams setMfr(final String mfr) {
        this.mfr = mfr;
        return this;
    }

    public RecommendParams setOstype(final String ostype) {
        this.ostype = ostype;
        return this;
    }

    public RecommendParams setOsver(final String osver) {
        this.osver = osver;
        return this;
    }

    /**
     * Only model is URL-encoded, into a local copy, so the stored value stays the same between
     * calls. Other values are inserted as they are, and null ones (model included) appear
     * as "null".
     */
    public String createParams() {
        // For example, the model "A B+1" becomes "A+B%2B1", which gives model=A+B%2B1 in the
        // result.
        String encodedModel = model;
        try {
            if (model != null) {
                encodedModel = URLEncoder.encode(model, "utf-8");
            }
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Field order is fixed. With only cvern "1.0" and model "X" set, the result is
        // ?cvern=1.0&cverc=null&cpkg=null&chid=null&model=X&mfr=null&ostype=android&osver=null.
        return String.format("?cvern=%s&cverc=%s&cpkg=%s&chid=%s&model=%s&mfr=%s&ostype=%s&osver=%s", cvern, cverc, cpkg,
            chid, encodedModel, mfr, ostype, osver);
    }

}
