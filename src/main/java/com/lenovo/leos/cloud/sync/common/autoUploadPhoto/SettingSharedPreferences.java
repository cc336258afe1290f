/*
 * Wraps one private preferences file, named by SETTING, which holds the photo and data upload
 * switches, the service start and close flags, photo quality, network modes, device-find scope and
 * a login prompt flag. The synchronized getInstance keeps one instance bound to the first context
 * passed. Every setter writes through its own editor and commits synchronously, so a following
 * getter sees the value. A few getters store a default the first time their key is missing, so
 * reading can also write.
 */
package com.lenovo.leos.cloud.sync.common.autoUploadPhoto;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingSharedPreferences {
	public static final String SETTING = "setting";
	public static final String setting_key_up = "upload_photo";
	public static final String setting_key_ud = "upload_data";
	public static final String setting_key_ss = "start_serv";
	public static final String setting_key_cs = "close_serv";
	public static final String setting_key_photo = "photo_quality";
	public static final String setting_key_net = "net_mode";
	public static final String setting_key_upload_data_net = "upload_data_net_mode";
	public static final String setting_key_find = "device_find";
	public static final String setting_key_login = "dont_show_again";

	/**
	 * Values stored under setting_key_find; getDeviceFind stores setting_value_find_all when the
	 * key is absent.
	 */
	public static final int setting_value_find_account = 1;
	public static final int setting_value_find_all = 2;

	/**
	 * Returned by the int getters when their key has never been written, meaning no choice has
	 * been made yet.
	 */
	public static final int setting_value_empty = 0;
	public static final int setting_value_photo_raw = 1;
	public static final int setting_value_photo_compress = 2;
	public static final int setting_value_net_wifi = 1;
	public static final int setting_value_net_3gorwifi = 2;
	public static final int setting_value_dont_show_again = 1; //no show again


	/**
	 * Stays at setting_cloud_statistics_info_normal until changedCloudStatisticsInfo stores the
	 * change value; no method here writes it back.
	 */
	public static final String setting_cloud_statistics_info = "setting_cloud_statistics_info";
	public static final int setting_cloud_statistics_info_normal = 1;
	public static final int setting_cloud_statistics_info_change = 2;

	public static final String isUploading = "isUploading";
	public static final String lastUploadTime = "lastUploadTime";

	private static SettingSharedPreferences instance;
	private Context context;
	private SharedPreferences sp;

	private SettingSharedPreferences(Context con) {
		this.context = con;
		sp = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the context from the first
	 * call is kept in the static field.
	 */
	public static synchronized SettingSharedPreferences getInstance(Context con) {
		if (instance == null) {
			instance = new SettingSharedPreferences(con);
		}
		return instance;
	}

	public void setUploadData(boolean b) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(SettingSharedPreferences.setting_key_ud, b);
		ed.commit();
	}

	public boolean isUploadData() {
		return sp.getBoolean(SettingSharedPreferences.setting_key_ud, false);
	}

	public void setIsUploading(boolean b) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(SettingSharedPreferences.isUploading, b);
		ed.commit();
	}

	public boolean isUploading() {
		return sp.getBoolean(SettingSharedPreferences.isUploading, false);
	}

	/**
	 * Synchronized on the instance, as are the photo quality and network mode accessors;
	 * getLastUploadTime returns null until a time is stored.
	 */
	public synchronized void setLastUploadTime(String time) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(SettingSharedPreferences.lastUploadTime, time);
		ed.commit();
	}

	public synchronized String getLastUploadTime() {
		return sp.getString(SettingSharedPreferences.lastUploadTime, null);
	}

	public void setStartServer(boolean b) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(SettingSharedPreferences.setting_key_ss, b);
		ed.commit();
	}

	/**
	 * On a fresh file this stores true before reading, so the first read returns true and the key
	 * exists from then on.
	 */
	public boolean isStartServer() {
		if(!sp.contains(setting_key_ss)) {
			setStartServer(true);
		}
		return sp.getBoolean(SettingSharedPreferences.setting_key_ss, false);
	}

	public void setCloseServer(boolean b) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(SettingSharedPreferences.setting_key_cs, b);
		ed.commit();
	}

	/**
	 * Same first-read behaviour as isStartServer: a missing key is stored as true.
	 */
	public boolean isCloseServer() {
		if(!sp.contains(setting_key_cs)) {
			setCloseServer(true);
		}
		return sp.getBoolean(SettingSharedPreferences.setting_key_cs, false);
	}

	public void setUploadPhoto(boolean b) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(SettingSharedPreferences.setting_key_up, b);
		ed.commit();
	}

	public boolean isUploadPhoto() {
		return sp.getBoolean(SettingSharedPreferences.setting_key_up, false);
	}

	/**
	 * The named values are setting_value_photo_raw and setting_value_photo_compress, but any int
	 * is stored unchecked.
	 */
	public synchronized void setPhotoQuality(int photoQuality) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SettingSharedPreferences.setting_key_photo, photoQuality);
		ed.commit();
	}

	public synchronized int getPhotoQuality() {
		return sp.getInt(SettingSharedPreferences.setting_key_photo, setting_value_empty);
	}

	/**
	 * Named values are setting_value_net_wifi and setting_value_net_3gorwifi; getNetMode returns
	 * setting_value_empty until one is stored.
	 */
	public synchronized void setNetMode(int netMode) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SettingSharedPreferences.setting_key_net, netMode);
		ed.commit();
	}

	public synchronized void setDataUploadNetMode(int netMode) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SettingSharedPreferences.setting_key_upload_data_net, netMode);
		ed.commit();
	}

	public synchronized int getNetMode() {
		return sp.getInt(SettingSharedPreferences.setting_key_net, setting_value_empty);
	}

	public synchronized int getDataUploadNetMode() {
		return sp.getInt(SettingSharedPreferences.setting_key_upload_data_net, setting_value_empty);
	}

	public void setDeviceFind(int deviceFind) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SettingSharedPreferences.setting_key_find, deviceFind);
		ed.commit();
	}

	/**
	 * A missing key is stored as setting_value_find_all, so the first read returns that value
	 * rather than setting_value_empty.
	 */
	public int getDeviceFind() {
		if(!sp.contains(setting_key_find)) {
			setDeviceFind(setting_value_find_all);
		}
		return sp.getInt(SettingSharedPreferences.setting_key_find, setting_value_empty);
	}

	public void setNeverLogin(int neverlogin) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SettingSharedPreferences.setting_key_login, neverlogin);
		ed.commit();
	}

	/**
	 * Returns setting_value_empty until setNeverLogin stores a value such as
	 * setting_value_dont_show_again.
	 */
	public int getNeverLogin() {
		return sp.getInt(SettingSharedPreferences.setting_key_login, setting_value_empty);
	}

	/**
	 * A missing key reads as the normal value, so this returns false until
	 * changedCloudStatisticsInfo runs; any stored value other than normal counts as changed.
	 */
	public boolean hasChangeCloudStatisticsInfo() {
		return !(sp.getInt(SettingSharedPreferences.setting_cloud_statistics_info, SettingSharedPreferences.setting_cloud_statistics_info_normal) == setting_cloud_statistics_info_normal);
	}

	public void changedCloudStatisticsInfo() {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SettingSharedPreferences.setting_cloud_statistics_info, SettingSharedPreferences.setting_cloud_statistics_info_change);
		ed.commit();
	}
}
