/*
 * Holds one self-upgrade answer and carries it between components. The JSON constructor maps
 * server keys such as pkg, verc, vern, dldUrl and evts onto fields. writeToParcel and the Parcel
 * constructor write and read the same fields in the same fixed order. attach puts the object into
 * an Intent or Bundle under one key, and detach reads it back from an Intent under that same key.
 */
package com.lenovo.leos.cloud.sync.common.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.base.lib.util.JavaTypeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自升数据结构
 */
public class SelfUpgradeInfo implements Parcelable {

	/**
	 * Shared key for attach and detach; changing it on one side only makes detach return null.
	 */
	private static final String TAG_NAME = "SelfUpgradeInfo";

	private boolean upgrade;
	private boolean force;
	private String packageName;
	private String appName;
	private int appVersioncode;
	private String appVersionName;
	private String upgradeDesc;
	private long apkSize;
	private String apkUrl;
	/**
	 * Never reassigned, so getEvent returns this same non-null list; a caller that edits it
	 * changes this object.
	 */
	private List<Integer> event = new ArrayList<Integer>();
	/**
	 * Not read from JSON; it is set only through setSource, but it is still written to and read
	 * from the parcel.
	 */
	private int source;

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public boolean isUpgrade() {
		return upgrade;
	}

	public boolean isForce() {
		return force;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppName() {
		return appName;
	}

	public int getAppVersioncode() {
		return appVersioncode;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	public String getUpgradeDesc() {
		return upgradeDesc;
	}

	public long getApkSize() {
		return apkSize;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public List<Integer> getEvent() {
		return event;
	}

	public void setAppVersioncode(int versionCode) {
		appVersioncode = versionCode;
	}

	public void setApkSize(long size) {
		apkSize = size;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public void setForce(boolean b) {
		this.force = b;
	}

	public SelfUpgradeInfo() {
	}

	/**
	 * A null json leaves every field at its default; missing keys give false, an empty string or 0
	 * through the opt* calls.
	 */
	public SelfUpgradeInfo(JSONObject json) {
		if (json != null) {
			upgrade = json.optBoolean("upgrade");
			force = json.optBoolean("force");
			packageName = json.optString("pkg");
			appName = json.optString("appName");
			// "verc" is read as text and converted, with 0 passed as the fallback.
			appVersioncode = JavaTypeUtils.convertInteger(json.optString("verc"), 0);
			appVersionName = json.optString("vern");
			upgradeDesc = json.optString("upgradeDesc");
			apkSize = json.optLong("size");
			apkUrl = json.optString("dldUrl");
			event.clear();
			JSONArray jeventsArr = json.optJSONArray("evts");
			if (jeventsArr != null) {
				for (int i = 0; i < jeventsArr.length(); i++) {
					// optInt coerces numeric strings and yields 0 for anything else, so ["3","x"]
					// becomes [3, 0].
					event.add(jeventsArr.optInt(i));
				}
			}
		}
	}

	/**
	 * Must read in exactly the order writeToParcel writes; adding or moving a field on one side
	 * only shifts every later read.
	 */
	private SelfUpgradeInfo(Parcel in) {
		// Each boolean takes one byte, and any nonzero byte counts as true.
		upgrade = in.readByte() != 0x00;
		force = in.readByte() != 0x00;
		packageName = in.readString();
		appName = in.readString();
		appVersioncode = in.readInt();
		appVersionName = in.readString();
		upgradeDesc = in.readString();
		apkSize = in.readLong();
		apkUrl = in.readString();
		// Appends into the already empty initial list rather than replacing it.
		in.readList(event, Integer.class.getClassLoader());
		source = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (upgrade ? 0x01 : 0x00));
		dest.writeByte((byte) (force ? 0x01 : 0x00));
		dest.writeString(packageName);
		dest.writeString(appName);
		dest.writeInt(appVersioncode);
		dest.writeString(appVersionName);
		dest.writeString(upgradeDesc);
		dest.writeLong(apkSize);
		dest.writeString(apkUrl);
		dest.writeList(event);
		dest.writeInt(source);
	}

	/**
	 * Parcelable requires this creator so that getParcelable in detach can rebuild the object.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<SelfUpgradeInfo> CREATOR = new Parcelable.Creator<SelfUpgradeInfo>() {
		@Override
		public SelfUpgradeInfo createFromParcel(Parcel in) {
			return new SelfUpgradeInfo(in);
		}

		@Override
		public SelfUpgradeInfo[] newArray(int size) {
			return new SelfUpgradeInfo[size];
		}
	};

	/**
	 * A null target is ignored silently, in this overload and in the Bundle one.
	 */
	public void attach(Intent intent) {
		if (intent != null) {
			intent.putExtra(TAG_NAME, this);
		}
	}

	public void attach(Bundle bundle) {
		if (bundle != null) {
			bundle.putParcelable(TAG_NAME, this);
		}
	}

	/**
	 * Returns null when the intent, its extras or the keyed entry is absent.
	 */
	public static SelfUpgradeInfo detach(Intent intent) {
		SelfUpgradeInfo s = null;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				s = bundle.getParcelable(TAG_NAME);
			}
		}
		return s;
	}
}
