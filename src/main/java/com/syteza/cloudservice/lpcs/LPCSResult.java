/*
 * Serves as the base Parcelable result of cloud-service calls: a success flag, an error code and
 * message, a cache flag, a numeric type tag and an opaque extra string holding a type-specific
 * payload. Writing goes through generateExtra, which subclasses override to serialize their own
 * fields. Reading through CREATOR always yields a base LPCSResult, and getResult then converts it
 * to the subclass selected by the type tag.
 */
package com.syteza.cloudservice.lpcs;

import android.os.Parcel;
import android.os.Parcelable;

public class LPCSResult implements Parcelable {
    /**
     * These tag values travel in the parcel and are the cases matched in getResult.
     */
    protected static final int TYPE_USAGE = 1;
    protected static final int TYPE_LPCSMEDIA = 2;
    protected static final int TYPE_DETAIL = 3;
    protected static final int TYPE_TRASHBIN = 4;
    protected static final int TYPE_CLOUDALBUMS = 5;

    private boolean success;
    private String errCode;
    private String errMsg;
    private boolean isCache;
    protected int type;
    protected String extra;

    public LPCSResult() {
        // -1 matches no tag, so getResult on a bare result returns the object itself.
        type = -1;
        success = false;
        errCode = "0";
        errMsg = "";
        isCache = false;
    }

    protected LPCSResult(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Builds the base class even when a subclass was written, so receivers call getResult to get
     * the typed object back.
     */
    public static final Creator<LPCSResult> CREATOR = new Creator<LPCSResult>() {
        @Override
        public LPCSResult createFromParcel(Parcel in) {
            return new LPCSResult(in);
        }

        @Override
        public LPCSResult[] newArray(int size) {
            return new LPCSResult[size];
        }
    };

    public String toString() {
        return super.toString() + "@" +
                "success:" + success +
                " errCode:" + errCode +
                " errMsg:" + errMsg +
                " isCache:" + isCache +
                " extra " + extra ;
    }

    /**
     * The base version returns the raw extra; subclasses rebuild it from their own fields.
     */
    protected String generateExtra() {
        return extra;
    }

    /**
     * Each typed branch builds a new object from this one's status fields and extra. For example,
     * type 3 parses the JSON extra through LPCSPhotoDetail.fromResult.
     */
    public LPCSResult getResult() {
        switch (type) {
            case TYPE_CLOUDALBUMS:
                return LPCSCloudAlbums.fromResult(this);
            case TYPE_USAGE:
                return LPCSUsage.fromResult(this);
            case TYPE_TRASHBIN:
                return LPCSTrashBin.fromResult(this);
            case TYPE_LPCSMEDIA:
                return LPCSMediaStore.fromResult(this);
            case TYPE_DETAIL:
                return LPCSPhotoDetail.fromResult(this);
            default:
                return this;
        }
    }

    /**
     * The read order must mirror writeToParcel exactly (int, byte, string, string, byte, string),
     * with each boolean read back as nonzero byte means true.
     */
    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
        success = (parcel.readByte() != 0);
        errCode = parcel.readString();
        errMsg = parcel.readString();
        isCache = (parcel.readByte() != 0);
        extra = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(errCode);
        dest.writeString(errMsg);
        dest.writeByte((byte) (isCache ? 1 : 0));
        // Takes the payload from generateExtra rather than the extra field, so a subclass's own
        // fields reach the parcel even though its extra stays unset.
        dest.writeString(generateExtra());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }
}
