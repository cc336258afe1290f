/*
 * Carries an SMS selection across Android components as a Parcelable: a select-all flag, an
 * optional time range, the chosen messages, an optional keyword and the size of the full list.
 * Both constructors copy the given list into a new ArrayList. writeToParcel and CREATOR must write
 * and read the fields in the same order, which matches the six-argument constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.util.ArrayList;
import java.util.List;

public class SmsChooseResult implements Parcelable {
    
    private Boolean isSelectedAll;
    private ArrayList<Sms> smsList;
    private Long startTime;
    private Long endTime;
    private String keyword;
    private int allSmsListSize;
    
    public SmsChooseResult(boolean isSelectedAll, Long startTime, Long endTime, List<Sms> smsList, int allSmsListSize) {
        this.isSelectedAll = isSelectedAll;
        this.startTime = startTime;
        this.endTime = endTime;
        // Copying into an ArrayList keeps the list Serializable for writeToParcel; a null smsList
        // throws NullPointerException here.
        this.smsList = new ArrayList<Sms>(smsList);
        this.allSmsListSize = allSmsListSize;
    }
    
    public SmsChooseResult(boolean isSelectedAll, Long startTime, Long endTime, List<Sms> smsList, String keyword, int allSmsListSize) {
        this.isSelectedAll = isSelectedAll;
        this.startTime = startTime;
        this.endTime = endTime;
        this.smsList = new ArrayList<Sms>(smsList);
        this.keyword = keyword;
        this.allSmsListSize = allSmsListSize;
    }

    public int getAllSmsListSize() {
		return allSmsListSize;
	}

	public void setAllSmsListSize(int allSmsListSize) {
		this.allSmsListSize = allSmsListSize;
	}

	public boolean isSelectedAll() {
        return isSelectedAll;
    }

    public List<Sms> getSmsList() {
        return smsList;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.isSelectedAll);

        // Null times are written as 0, so an unset range comes back as 0 rather than null after
        // unparcelling.
        if (this.startTime == null) {
            dest.writeLong(0l);
        } else {
            dest.writeLong(this.startTime);
        }
        if (this.endTime == null) {
            dest.writeLong(0l);
        } else {
            dest.writeLong(this.endTime);
        }
        dest.writeSerializable(this.smsList);

        // A null keyword is written as an empty string, so it reads back as "" rather than null.
        if (this.keyword == null) {
            dest.writeString("");
        } else {
            dest.writeString(this.keyword);
        }
        
        dest.writeInt(allSmsListSize);
    }

    public static final Parcelable.Creator<SmsChooseResult> CREATOR = new Parcelable.Creator<SmsChooseResult>() {

        @SuppressWarnings("unchecked")
        @Override
        public SmsChooseResult createFromParcel(Parcel source) {
            // Reads in exactly the write order: flag, start, end, list, keyword, full-list size.
            return new SmsChooseResult((Boolean) source.readSerializable(), source.readLong(),
                    source.readLong(), (List<Sms>) source.readSerializable(), source.readString(),
                    source.readInt());
        }

        @Override
        public SmsChooseResult[] newArray(int size) {
            return new SmsChooseResult[size];
        }
    };
}
