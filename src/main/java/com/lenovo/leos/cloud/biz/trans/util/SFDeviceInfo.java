/*
 * Describes one peer device: identity, status, address, network details, the services it offers
 * and its MAC list. The whole record can be carried through an Android Parcel. readFromParcel and
 * writeToParcel must handle the same fields in the same order, with the service and MAC lists sent
 * last as parcelable arrays. The register methods keep the service list free of duplicate service
 * ids, matching each incoming service to an existing one by id.
 */
package com.lenovo.leos.cloud.biz.trans.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;
import java.util.Vector;

public class SFDeviceInfo implements Parcelable {
	public static final String NETTYPE_LAN ="LAN";
	public static final String NETTYPE_3G = "3G";
	public static final String NETTYPE_WIFI= "WiFi";
	public static final String NETTYPE_UNKNOWN= "UNKNOWN";
	
	/**
	 * The values 1, 2 and 4 each occupy a separate bit.
	 */
	public static final int CONNECT_TYPE_WAN = 1;
	public static final int CONNECT_TYPE_LAN = 2;
	public static final int CONNECT_TYPE_USB = 4;

	public static final String OFFLINE = "offline";
	public static final String ONLINE = "online";
	public static final String PC = "pc";
	public static final String PHONE = "phone";
	public static final String PAD = "pad";
	
	public static final String LEAVE = "leave";
	public static final String BUSY = "busy";

	public String m_pUserUid;
	public String m_pDeviceType;//phone,pad,pc
	public String m_pStatus;
	public String m_pDeviceId;
	public String m_pLenovoId;
	public String m_pModel;
	public String m_deviceAlias;
	public String m_downloadPath;
	public String m_devicePublicIp;
	public String m_deviceNetType;
	public String m_deviceLongitude;
	public String m_deviceLatitude;
	public String m_protocolType;
	public String m_protocolVersion;
	/**
	 * Default used only for a device built with the no-argument constructor; a parcel read
	 * overwrites it.
	 */
	public int m_LanPort = 20000;

	public String m_desc;

	
	public String m_ip;
	public String m_port;
	public String buildVersion;
	/**
	 * Both lists start empty at construction, so a parcel read appends to empty collections.
	 */
	public List<SFServiceInfo> m_pServiceList = new Vector<SFServiceInfo>();
	public Vector<MacsInfo> m_Macs = new Vector<MacsInfo>();
	
	/**
	 * 0 matches none of the CONNECT_TYPE constants until setConnectMethod is called.
	 */
	private int m_ConnectType = 0;

	public SFDeviceInfo(){
		
	}
	public SFDeviceInfo( Parcel in) {
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must mirror writeToParcel field for field, including the two ints in between
	 * the strings; one mismatch shifts every later value.
	 */
	private void readFromParcel(Parcel in) {
        m_pUserUid = in.readString();
        m_pDeviceType = in.readString();
        m_pStatus = in.readString();
        m_pDeviceId = in.readString();
        m_pLenovoId= in.readString();
        m_pModel = in.readString();
        m_ip = in.readString();
        m_port = in.readString();
        m_desc=in.readString();
        m_deviceAlias=in.readString();
        m_downloadPath=in.readString();
        m_protocolType=in.readString();
        m_devicePublicIp=in.readString();
        m_deviceNetType=in.readString();
        m_protocolVersion=in.readString();
        m_deviceLongitude=in.readString();
        m_deviceLatitude=in.readString();
        m_ConnectType = in.readInt();
        buildVersion = in.readString();
        m_LanPort = in.readInt();
        
        // The class loader is needed to find SFServiceInfo.CREATOR; each element is cast back
        // before being appended.
        Parcelable array[] = in.readParcelableArray(SFServiceInfo.class.getClassLoader());
        for(Parcelable p: array){
        	SFServiceInfo servicesinfo = (SFServiceInfo)p;
        	m_pServiceList.add(servicesinfo);
        }
        
        
        Parcelable [] macarray = in.readParcelableArray(MacsInfo.class.getClassLoader());
        for(Parcelable p:macarray){
        	MacsInfo macsInfo = (MacsInfo)p;
        	m_Macs.add(macsInfo);
        }
        
        
    }
   
	 /**
	  * Strings, then connect type, build version and LAN port, then the service array and finally
	  * the MAC array.
	  */
	 public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(m_pUserUid);
	        dest.writeString(m_pDeviceType);
	        dest.writeString(m_pStatus);
	        dest.writeString(m_pDeviceId);
	        dest.writeString(m_pLenovoId);
	        dest.writeString(m_pModel);
	        dest.writeString(m_ip);
	        dest.writeString(m_port);
	        dest.writeString(m_desc);
	        dest.writeString(m_deviceAlias);
	        dest.writeString(m_downloadPath);
	        dest.writeString(m_protocolType);
	        dest.writeString(m_devicePublicIp);
	        dest.writeString(m_deviceNetType);
	        dest.writeString(m_protocolVersion);
	        dest.writeString(m_deviceLongitude);
	        dest.writeString(m_deviceLatitude);
	        dest.writeInt(m_ConnectType);
	        dest.writeString(buildVersion);
	        dest.writeInt(m_LanPort);
	        // Lists are copied into Parcelable arrays because writeParcelableArray takes an array,
	        // not a List.
	        Parcelable [] serviceArray = m_pServiceList.toArray(new Parcelable[m_pServiceList.size()]);
	        dest.writeParcelableArray(serviceArray, flags);
	        
	        Parcelable [] macArray= m_Macs.toArray(new Parcelable[m_Macs.size()]);        
	        dest.writeParcelableArray(macArray,flags);	
	  }
	
	 public void setNetType(String type){
		 m_deviceNetType = type;
	 }
	
	 public void setStatus(String status){
		 this.m_pStatus = status;
	 }

	 public void setDeviceType(String type){
		 this.m_pDeviceType = type;
	 }

	 /**
	  * Skips a null service or one with an empty id. If the id is already present the call
	  * returns, so the first registered entry is kept and the new object is dropped.
	  */
	 public void registerService(SFServiceInfo SvcChildint) {
		 if(SvcChildint ==null) return;
		 
		 String serviceID = SvcChildint.getServiceId();
		 
		 if(TextUtils.isEmpty(serviceID)) return;

		 for(SFServiceInfo info : m_pServiceList){
			 String id = info.getServiceId();
			 if(serviceID.equals(id)) return;
		 }
	     m_pServiceList.add(SvcChildint);
	 }
	 
	 /**
	  * For an existing id only the status is copied onto the stored entry, and the incoming
	  * object's other fields are ignored. An unknown id is appended as a new entry.
	  */
	 public void registerUpdateService(SFServiceInfo SvcChildint){
		 if(SvcChildint==null) return ;
		 
		 String serviceID = SvcChildint.getServiceId();
		 if(TextUtils.isEmpty(serviceID)) return;
		 
		 for(SFServiceInfo info: m_pServiceList){
			 String id = info.getServiceId();
			 if(serviceID.equals(id)){
				 String status = SvcChildint.getStatus();
				 info.setStatus(status);
				 return;
			 }
		 }
		 m_pServiceList.add(SvcChildint);
	 }

	 /**
	  * Removes at most one entry, the first whose id matches.
	  */
	 public void unregisterService(SFServiceInfo SvcChildint) {
		 if(SvcChildint ==null) return;
		 
		 String serviceID = SvcChildint.getServiceId();
		 
		 if(TextUtils.isEmpty(serviceID)) return;

		 for(SFServiceInfo info : m_pServiceList){
			 String id = info.getServiceId();
			 if(serviceID.equals(id)) {
				 // The break right after removal is required: continuing the for-each over the
				 // modified Vector would throw ConcurrentModificationException.
				 m_pServiceList.remove(info);
				 break;
			 }
		 }
	    return ;
	 }

	 public String getAliasName(){ return this.m_deviceAlias ;}
	 
	 public String getStatus(){ return this.m_pStatus; }
	 
	 /**
	  * Returns the live list itself, with no filtering by status.
	  */
	 public List<SFServiceInfo> getOnlineService(){
	        return m_pServiceList;
	 }
	 
	 /**
	  * Returns the same list as getOnlineService.
	  */
	 public List<SFServiceInfo> getOfflineService(){
		 return m_pServiceList;
	 }
	 
	 public void setConnectMethod(int type){
		 this.m_ConnectType = type;
	 }
	 
	 public int getConnectMethod(){
		 return m_ConnectType;
	 }
	 
	 public String getNetType(){
		 return this.m_deviceNetType;
	 }
	 
	 
	 /**
	  * Rebuilds an SFDeviceInfo through the parcel constructor.
	  */
	 public static final Parcelable.Creator<SFDeviceInfo> CREATOR = new Parcelable.Creator<SFDeviceInfo>() {
         public SFDeviceInfo createFromParcel(Parcel in) {
             return new SFDeviceInfo(in);
         }

         public SFDeviceInfo[] newArray(int size) {
             return new SFDeviceInfo[size];
         }
           
     };
}
