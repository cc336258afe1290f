/*
 * Holds a contact's raw id, photo id, display name and joined phone numbers, with equality based
 * on their values. A new object starts with a null raw id, a photo id of -1 and empty strings.
 * equals and hashCode both use all four fields, so objects that are equal also hash alike and work
 * as map keys or set members.
 */
package com.lenovo.leos.cloud.sync.combine.service.entity;

import android.text.TextUtils;

public class ContactSimpleInfo {

    private Integer rawContactId;

    /**
     * -1 stands for no photo until setPhotoId is called.
     */
    private Integer photoId = -1;

    private String name = "";

    private String allPhoneNumber = "";

    public Integer getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(Integer rawContactId) {
        this.rawContactId = rawContactId;
    }

    public Integer getPhotoId() {
        return photoId;
    }

    public void setPhotoId(Integer photoId) {
        this.photoId = photoId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAllPhoneNumber() {
        return allPhoneNumber;
    }

    public void setAllPhoneNumber(String allPhoneNumber) {
        this.allPhoneNumber = allPhoneNumber;
    }

    @Override
    public String toString() {
        return "ContactSimpleInfo [rawContactId=" + rawContactId + ", photoId=" + photoId
                + ", name=" + name + ", allPhoneNumber=" + allPhoneNumber + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes rather than using instanceof means an instance of a subclass is never
        // equal to a plain ContactSimpleInfo.
        if (getClass() != obj.getClass())
            return false;
        ContactSimpleInfo other = (ContactSimpleInfo) obj;
        if (rawContactId == null) {
            if (other.rawContactId != null)
                return false;
        } else if (!rawContactId.equals(other.rawContactId))
            return false;
        if (photoId == null) {
            if (other.photoId != null)
                return false;
        } else if (!photoId.equals(other.photoId))
            return false;
        // TextUtils.equals treats two nulls as equal, which matches the null handling of the
        // Integer fields above.
        if (!TextUtils.equals(name, other.name) || !TextUtils.equals(allPhoneNumber, other.allPhoneNumber)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Chains the fields with multiplier 31 and uses 0 for a null field; with all four null the
        // result is 1, 31, 961, 29791, then 923521.
        int result = 1;
        result = 31 * result + (rawContactId == null ? 0 : rawContactId.hashCode());
        result = 31 * result + (photoId == null ? 0 : photoId.hashCode());
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (allPhoneNumber == null ? 0 : allPhoneNumber.hashCode());
        return result;
    }

}
