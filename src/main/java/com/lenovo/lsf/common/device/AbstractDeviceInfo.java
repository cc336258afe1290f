/*
 * Reads per-SIM telephony data for two slots through abstract hooks that subclasses implement.
 * When the local answer is missing, it falls back to a wrapped DeviceInfo. IMSI, IMEI and SMS
 * center are fetched on every call. Cell data is read once, lazily, by init() on the first
 * cell-related getter, which fills parallel two-element arrays for slots 0 and 1. Missing values
 * are marked by sentinels: Unknown.STRING, -1, Integer.MAX_VALUE or PHONE_TYPE_NONE. Each getter
 * delegates to the wrapped instance only when it sees its sentinel, so instances can be chained.
 */
package com.lenovo.lsf.common.device;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public abstract class AbstractDeviceInfo implements DeviceInfo {
	/**
	 * Fallback source asked when this instance has no value; null ends the chain and the sentinel
	 * or null is returned instead.
	 */
	DeviceInfo deviceInfo = null;
	
	/**
	 * Zero-filled, which equals TelephonyManager.PHONE_TYPE_NONE, so a slot whose cell location
	 * was null reads as having no network.
	 */
	protected int[] phoneTypes = new int[2];
	protected String[] systemIDs = new String[] { Unknown.STRING, Unknown.STRING };
	protected int[] locationIDs = new int[] { -1, -1 };
	protected int[] cellIDs = new int[] { -1, -1 };
	/**
	 * Integer.MAX_VALUE means no coordinate; only a CDMA location overwrites it.
	 */
	protected int[] latitudes = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE };
	protected int[] longitudes = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE };
	private boolean initialized = false;
	
	public AbstractDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo  = deviceInfo;
	}

	/**
	 * Runs initialize for both slots once. The arrays hold only indexes 0 and 1, so a sim outside
	 * that range throws ArrayIndexOutOfBoundsException in the getters.
	 */
	private void init(){
		if (!initialized){
			initialize(0);
			initialize(1);
			initialized = true;
		}
	}

	/**
	 * A null location leaves the slot's defaults untouched; any location that is not CDMA is cast
	 * to GsmCellLocation.
	 */
	protected void initialize(int sim) {
		CellLocation cellLocation = getCellLocation(sim);
		if (cellLocation != null) {
			if (cellLocation instanceof CdmaCellLocation) {
				phoneTypes[sim] = TelephonyManager.PHONE_TYPE_CDMA;
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
				// A system ID of -1 is stored as the Unknown.STRING object itself, so getSystemID
				// sees it as missing and delegates.
				systemIDs[sim] = cdmaCellLocation.getSystemId() == -1 ? Unknown.STRING: cdmaCellLocation.getSystemId() + "";
				locationIDs[sim] = cdmaCellLocation.getNetworkId();
				cellIDs[sim] = cdmaCellLocation.getBaseStationId();
				latitudes[sim] = cdmaCellLocation.getBaseStationLatitude();
				longitudes[sim] = cdmaCellLocation.getBaseStationLongitude();
			} else {
				phoneTypes[sim] = TelephonyManager.PHONE_TYPE_GSM;
				// For GSM the system ID is the operator string from the subclass; latitude and
				// longitude keep their MAX_VALUE defaults.
				systemIDs[sim] = getNetworkOperator(sim);
				GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
				locationIDs[sim] = gsmCellLocation.getLac();
				cellIDs[sim] = gsmCellLocation.getCid();
			}
		}
	}

	/** 返回IMSI号码 */
	public String getIMSI(int sim) { /*添加真机上获取IMSI返回null的处理方式*/
		String imsi =  getSubscriberId(sim);
		// Only null or empty triggers the fallback, and the wrapped instance's answer is returned
		// unchecked.
		if ((imsi == null) || "".equals(imsi)){
			if (deviceInfo != null){
				imsi =  deviceInfo.getIMSI(sim);
			}
		}
		return imsi;
	}

	/** 返回IMEI号码 */
	public String getIMEI(int sim) {
		String imei = getDeviceId(sim);
		if ((imei == null) || "".equals(imei)){
			if (deviceInfo != null){
				imei =  deviceInfo.getIMEI(sim);
			}
		}
		return imei;
	}

	/** 返回短信中心号码 */
	public String getSMC(int sim) {
		String smc = getSMSCentor(sim);
		if ((smc == null) || "".equals(smc)){
			if (deviceInfo != null){
				smc =  deviceInfo.getSMC(sim);
			}
		}
		return smc;
	}

	/** 返回手机型号 */
	public String getPhoneModel() {
		// There is no local source for the model, so this returns the wrapped instance's value, or
		// null when there is none.
		if (deviceInfo != null){
			return deviceInfo.getPhoneModel();
		}else{
			return null;
		}
	}

	/** 返回软件版本号 */
	public String getSWVersion() {
		if (deviceInfo != null){
			return deviceInfo.getSWVersion();
		}else{
			return null;
		}
	}

	/** 返回系统标识 */
	public String getSystemID(int sim) {
		init();
		// Compared by reference, so only the Unknown.STRING object counts as missing; an equal
		// string built elsewhere does not.
		if (systemIDs[sim] == Unknown.STRING){
			if (deviceInfo != null){
				return deviceInfo.getSystemID( sim);
			}
		}
		return systemIDs[sim];// CDMA表示SID号,GMS表示String型的运营商号型
	}

	/** 返回位置标识 */
	public int getLocationID(int sim) {
		init();
		// -1 is the unset default, but a location that really reports -1 also leads to delegation.
		if (locationIDs[sim] == -1){
			if (deviceInfo != null){
				return deviceInfo.getLocationID(sim);
			}
		}
		return locationIDs[sim];// CDMA表示NID号,GSM表示Lac区域号
	}

	/** 返回基站标识 */
	public int getCellID(int sim) {
		init();
		if (cellIDs[sim] == -1){
			if (deviceInfo != null){
				return deviceInfo.getCellID(sim);
			}
		}
		return cellIDs[sim];// CDMA表示BID号，GSM表示CID号
	}

	/**
	 * 返回基站纬度 CDMA表示基站维度, <br>
	 * 如果返回值为整型最大值表示无效或不存在
	 */
	public int getLatitude(int sim) {
		init();
		if (latitudes[sim] == Integer.MAX_VALUE){
			if (deviceInfo != null){
				return deviceInfo.getLatitude(sim);
			}
		}
		return latitudes[sim];
	}

	/**
	 * 返回基站经度 CDMA表示基站经度, <br>
	 * 如果返回值为整型最大值表示无效或不存在
	 */
	public int getLongitude(int sim) {
		init();
		if (longitudes[sim] == Integer.MAX_VALUE){
			if (deviceInfo != null){
				return deviceInfo.getLongitude(sim);
			}
		}
		return longitudes[sim];
	}

	/** 是否为CDMA网络 */
	public boolean isCDMANetwork(int sim) {
		init();
		// Delegates only when no cell location was seen for the slot; otherwise the recorded type
		// decides, e.g. a CdmaCellLocation in slot 1 makes isCDMANetwork(1) true.
		if (phoneTypes[sim] == TelephonyManager.PHONE_TYPE_NONE){
			if (deviceInfo != null){
				return deviceInfo.isCDMANetwork(sim);
			}
		}
		return phoneTypes[sim] == TelephonyManager.PHONE_TYPE_CDMA;
	}

	/** 网络连接是否正常 */
	public boolean isNetworkAvailable(int sim) {
		init();
		// Availability means only that a cell location existed for the slot at the first init; it
		// is never rechecked afterwards.
		if (phoneTypes[sim] == TelephonyManager.PHONE_TYPE_NONE){
			if (deviceInfo != null){
				return deviceInfo.isNetworkAvailable(sim);
			}
		}
		return phoneTypes[sim] != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** @see TelephonyManager#getCellLocation() */
	protected abstract CellLocation getCellLocation(int sim);
	
	/** @see TelephonyManager#getDeviceId() */
	protected abstract String getDeviceId(int sim);

	/** @see TelephonyManager#getSubscriberId() */
	protected abstract String getSubscriberId(int sim);
	
	/** 返回短信中心号码 */
	protected abstract String getSMSCentor(int sim);

	/** @see TelephonyManager#getNetworkOperator() */
	protected abstract String getNetworkOperator(int sim);
}
