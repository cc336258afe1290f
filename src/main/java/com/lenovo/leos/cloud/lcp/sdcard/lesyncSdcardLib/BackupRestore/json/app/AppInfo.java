/*
 * Holds one installed app's backup record and converts it to and from JSON. The constructor fills
 * the fields from an ApplicationInfo. pack writes them under the key constants, together with a
 * fixed backup_type of "type_app". unpack reads the same keys back, so renaming a key stops unpack
 * from reading what pack wrote.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IPackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IUnpackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements IPackable, IUnpackable , IEntity{
     // app名称
	 public static final String LABEL = "label";
	 public static final String NAME = "name";
	 public static final String SOURCE_DIR = "source dir";
	 public static final String DATA_DIR = "data_dir";
	 public static final String IS_IN_SDCARD = "is_in_sdcard";
     private String label;
     // 包名
     private String pkgName;
     // apk的路径
     private String sourceDir;

     // data路径
     private String dataDir;

     /**
      * Stays 0 unless the constructor finds FLAG_EXTERNAL_STORAGE set or unpack reads "1".
      */
     private int isInSdCard = 0;

     public int getIsInSdCard() {
		return isInSdCard;
	}
	public void setIsInSdCard(int isInSdCard) {
		this.isInSdCard = isInSdCard;
	}
	/**
	 * With a null appinfo every field keeps its default, which is how AppIterpreter builds an
	 * empty instance before unpack fills it.
	 */
	public AppInfo(ApplicationInfo appinfo,Context context) {
    	if (appinfo!=null) {
    		label = FileUtils.getLabel(context, appinfo);
    		pkgName = appinfo.packageName;
    		dataDir = appinfo.dataDir;
    		sourceDir = appinfo.sourceDir;

    		// The mask keeps one bit: flags containing FLAG_EXTERNAL_STORAGE give 1, and any other
    		// flags give 0.
    		boolean isSdCard = (appinfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
    		isInSdCard = isSdCard ? 1:0;
		}
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public String getSourceDir() {
		return sourceDir;
	}
	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}
	public String getDataDir() {
		return dataDir;
	}
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

    @Override
	public JSONObject pack() {
		JSONObject jsónobj = new JSONObject();
		FileUtils.putNotNullJsonValue(jsónobj,"backup_type","type_app");
		FileUtils.putNotNullJsonValue(jsónobj, NAME, getPkgName());
		FileUtils.putNotNullJsonValue(jsónobj, SOURCE_DIR, getSourceDir());
		FileUtils.putNotNullJsonValue(jsónobj, DATA_DIR, getDataDir());
		FileUtils.putNotNullJsonValue(jsónobj, LABEL, getLabel());
		// The flag is stored as the text "1" or "0", which unpack compares back as a string.
		String string = null;
		try {
			string = String.valueOf(getIsInSdCard());
		} catch (Exception e) {
		}
		if (string!=null) {
			FileUtils.putNotNullJsonValue(jsónobj, IS_IN_SDCARD, string);
		}
		return jsónobj;
	}

	@Override
	public boolean unpack(String json) {
		boolean success = false;
		try {
			// Malformed input makes this constructor throw before any setter runs, so the fields
			// keep their earlier values and false is returned.
			JSONObject jsonObject = new JSONObject(json);
			setPkgName(FileUtils.getValueFromJson(jsonObject, NAME));
			setSourceDir(FileUtils.getValueFromJson(jsonObject, SOURCE_DIR));
			setDataDir(FileUtils.getValueFromJson(jsonObject, DATA_DIR));
			setLabel(FileUtils.getValueFromJson(jsonObject, LABEL));
			String string = FileUtils.getValueFromJson(jsonObject, IS_IN_SDCARD);
			// Only "1", ignoring case, means the app is on external storage; a missing key, "0" or
			// other text such as "2" all give 0.
			boolean inSdCard = (string == null) ?false:string.equalsIgnoreCase("1");
			setIsInSdCard(inSdCard?1:0);
			success = true;
		} catch (JSONException e) {
			success = false;
			LogUtil.e("AppInfo->unpack failed!cause:"+e.getMessage());
		}

		return success;
	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.APP;
	}

}
