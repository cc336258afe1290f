/*
 * Describes one service on a device: name, id, type, status and two port numbers. It is parceled
 * as four strings followed by two ints. SFDeviceInfo stores these in its service list, matching
 * entries by service id.
 */
package com.lenovo.leos.cloud.biz.trans.util;

import android.os.Parcel;
import android.os.Parcelable;

public class SFServiceInfo implements Parcelable {
	
	private String m_pServiceName;
	private String m_pServiceId;
	private String m_pServiceType;
	private String m_pStatus;
	private int dataport = 0;
	private int commandport = 0;
	
	/**
	 * The parcel must hold data in writeToParcel's layout.
	 */
	public SFServiceInfo( Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Ports stay 0 until set.
	 */
	public SFServiceInfo(){
		dataport = 0;
		commandport = 0;
	}

    public int describeContents() {
    	return 0;
    }
  
    /**
     * The order is name, id, type, status, data port, command port; it must match writeToParcel
     * exactly.
     */
    private void readFromParcel(Parcel in) {
    	m_pServiceName = in.readString();
    	m_pServiceId = in.readString();
    	m_pServiceType = in.readString();
    	m_pStatus = in.readString();
    	dataport = in.readInt();
    	commandport = in.readInt();
    	
	}
    
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_pServiceName);
		dest.writeString(m_pServiceId);
		dest.writeString(m_pServiceType);
		dest.writeString(m_pStatus);
		dest.writeInt(dataport);
		dest.writeInt(commandport);
	}
	

	public String getServiceName() {
		return m_pServiceName;
	}

	public void setServiceName(String serviceName) {
		m_pServiceName = serviceName;
	}

	public String getServiceId() {
		return m_pServiceId;
	}

	public void setServiceId(String serviceId) {
		m_pServiceId = serviceId;
	}

	public String getServiceType() {
		return m_pServiceType;
	}

	public void setServiceType(String serviceType) {
		m_pServiceType = serviceType;
	}

	public String getStatus(){
		return m_pStatus;
	}
	
	public void setStatus(String status){
		m_pStatus = status;
	}
	
	public int getDataPort(){
		return dataport;
	}
	
	public void setDataPort(int port){
		dataport = port;
	}
	
	public int getCommandPort(){
		return commandport;
	}
	
	public void setCommandPort(int port){
		commandport =port;
	}
	
	/**
	 * Looked up through SFServiceInfo's class loader when SFDeviceInfo reads its service array.
	 */
	public static final Parcelable.Creator<SFServiceInfo> CREATOR = new Parcelable.Creator<SFServiceInfo>() {
        public SFServiceInfo createFromParcel(Parcel in) {
            return new SFServiceInfo(in);
        }

        public SFServiceInfo[] newArray(int size) {
            return new SFServiceInfo[size];
        }
          
    };
}
