/*
 * Holds one network interface name and its MAC address, and carries the pair across Android
 * parcels as two strings in a fixed order, read back by the parcel constructor.
 */
package com.lenovo.leos.cloud.biz.trans.util;

import android.os.Parcel;
import android.os.Parcelable;

public class MacsInfo implements Parcelable {
	private String interfaceName;
	private String macAddress;
	
	public MacsInfo(){
		
	}
	
	/**
	 * Fills both fields from the parcel, so the parcel must be positioned at data written by
	 * writeToParcel.
	 */
	public MacsInfo( Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}
	/**
	 * Interface name goes first, then MAC; readFromParcel reads in this same order, so reordering
	 * either side swaps the values.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(interfaceName);
		dest.writeString(macAddress);
	}

	 public void setInterface(String _interface){
		 interfaceName = _interface;
	 }

	 public String getInterface(){
		 return interfaceName;
	 }
	 
	 public void setMacAddress(String mac){
		 macAddress = mac;
	 }
	   
	 public String getMacAddress(){
		 return macAddress;
	 }
	 
		private void readFromParcel(Parcel in) {
			interfaceName = in.readString();
			macAddress = in.readString();
	    }
	   
	  /**
	   * Used by Parcel readers, including SFDeviceInfo's array read, to rebuild instances.
	   */
	  public static final Parcelable.Creator<MacsInfo> CREATOR = new Parcelable.Creator<MacsInfo>() {
	          public MacsInfo createFromParcel(Parcel in) {
	              return new MacsInfo(in);
	          }

	          public MacsInfo[] newArray(int size) {
	              return new MacsInfo[size];
	          }
	            
	      };
}
