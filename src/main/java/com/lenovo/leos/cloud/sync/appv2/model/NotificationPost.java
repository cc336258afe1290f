/*
 * Serializable message body with six string fields (imei, cvern, cverc, cpkg, chid, model) that
 * start empty. It also holds two nested sections: ContactBackup with a name and a count, and
 * PhotoBackup with a count and album names. The nested setters return their own object so calls
 * can be chained. toString flattens every field, including both sections, into one line.
 */
package com.lenovo.leos.cloud.sync.appv2.model;

import java.io.Serializable;
import java.util.Arrays;

public class NotificationPost implements Serializable {
    private String imei = "";
    private String cvern = "";
    private String cverc = "";
    private String cpkg = "";
    private String chid = "";
    private String model = "";

    /**
     * Both sections start as fresh objects whose own fields are null until set.
     */
    private ContactBackup contactBackup = new ContactBackup();
    private PhotoBackup photoBackup = new PhotoBackup();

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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public ContactBackup getContactBackup() {
        return contactBackup;
    }

    public void setContactBackup(ContactBackup contactBackup) {
        this.contactBackup = contactBackup;
    }

    public PhotoBackup getPhotoBackup() {
        return photoBackup;
    }

    public void setPhotoBackup(PhotoBackup photoBackup) {
        this.photoBackup = photoBackup;
    }

    @Override
    public String toString() {
        // Calls toString on contactBackup and photoBackup directly, so both must be non-null when
        // this runs.
        return "NotificationPost [imei = " + imei+ ", cvern = " + cvern +  ", cverc = " +
                cverc + ", cpkg = " + cpkg + ", chid =" + chid + ", model = " +
                model + ", contactBackup= " + contactBackup.toString() + ", photoBackup= "
                + photoBackup.toString() + "]" ;
    }

    public static class ContactBackup {
        private String name;
        /**
         * The count is kept as a string, not a number; no parsing is done here.
         */
        private String count;
        public String getName() {
            return name;
        }
        /**
         * Returns this, so calls chain, for example new ContactBackup().setName(n).setCount(c).
         */
        public ContactBackup setName(String name) {
            this.name = name;
            return this;
        }
        public String getCount() {
            return count;
        }
        public ContactBackup setCount(String count) {
            this.count = count;
            return this;
        }
        @Override
        public String toString(){
            // Fields that were never set print as "null".
            return " name = " + name + " count = " + count;
        }
    }
    public static class PhotoBackup {
        private String count;
        private String[] albumNames;

        public String getCount() {
            return count;
        }

        public PhotoBackup setCount(String count) {
            this.count = count;
            return this;
        }

        public String[] getAlbumNames() {
            return albumNames;
        }

        /**
         * Stores the caller's array reference as is, so later changes to that array show up here.
         */
        public PhotoBackup setAlbumNames(String[] albumNames) {
            this.albumNames = albumNames;
            return this;
        }

        @Override
        public String toString(){
            // Arrays.toString prints "null" for a null array and "[a, b]" for two names.
            return " count = " + count + " albumNames = " + Arrays.toString(albumNames);
        }
    }

}
