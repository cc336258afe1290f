/*
 * Carries the result of a contact diff and passes it between Android components as a Parcelable.
 * It holds a flag for whether no contact has ever been backed up, plus three counts: new, changed
 * and deleted contacts. writeToParcel and the CREATOR must keep the same layout: the flag byte,
 * then the int array.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactDiffInfo implements Parcelable{
	
	public static final Parcelable.Creator<ContactDiffInfo> CREATOR = new Parcelable.Creator<ContactDiffInfo>() {
        @Override  
        public ContactDiffInfo createFromParcel(Parcel source) {  
            ContactDiffInfo data = new ContactDiffInfo();  
            // Fields are read back in the order writeToParcel wrote them, the flag byte first and
            // the counts second.
            data.setNeverBackup(source.readByte() != 0);
            // Fills the existing counts array in place, so new, changed and deleted land at
            // indices 0, 1 and 2.
            source.readIntArray(data.getDiffCount());
            return data;  
        }  
      
        @Override  
        public ContactDiffInfo[] newArray(int size) {  
            return new ContactDiffInfo[size];  
        } 
	};
	//new , changed, deleted
    private int[] diffCount = new int[3];
    /**
     * Defaults to true, so a fresh instance reports no backup until a caller sets it to false.
     */
    private boolean neverBackup = true;
    
    public boolean isNeverBackup() {
		return neverBackup;
	}
    public void setNewCount(int newCount){
        diffCount[0] = newCount;
    }
    public void setChangeCount(int changeCount){
        diffCount[1] = changeCount;
    }
    public void setDelCount(int delCount){
        diffCount[2] = delCount;
    }
    
    public void setNeverBackup(boolean everBackup) {
		this.neverBackup = everBackup;
	}
    /**
     * The count setters and toString index 0 to 2, so a replacement array needs at least three
     * elements.
     */
    public void setDiffCount(int[] diffCount){
        this.diffCount = diffCount;
    }
    public int[] getDiffCount(){
        return this.diffCount;
    }
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (neverBackup ? 1 : 0));
        dest.writeIntArray(diffCount);
	}
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("neverBackup:" + neverBackup);
	    sb.append(",newCount:" + diffCount[0]);
	    sb.append(",changeCount:" + diffCount[1]);
	    sb.append(",delCount:" + diffCount[2]);
		return sb.toString();
	}

}
