/*
 * Detects device traits once per process from system properties and the contacts provider, and
 * caches them in static flags that static getters return. Every getter first calls instance(). Its
 * first call creates the singleton and runs init(), so the flags are filled before they are first
 * read. refresh() runs init() again to recompute them. Calendar support is tracked on its own by
 * initSupportCalendar(), which does not go through instance().
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupportByApp;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupportByPlatform;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy.SystemPropertiesProxy;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public final class AppFeatrue {

	private AppFeatrue() {
	}

	/**
	 * Non-null means init() has already run at least once.
	 */
	private static AppFeatrue mIncetance;
	private static boolean mIsMtkPlatform = false;
	private static boolean mIsQcom = false;
	private static boolean mIsCmcc = false;
	private static boolean MISINDICATE_PHONE_OR_SIM_CONTACT = false;
	private static boolean mIsSupportDrm = false;
	private static final String COLUMN_INDICATE_PHONE_OR_SIM_CONTACT = "indicate_phone_or_sim_contact";
	/**
	 * Calendar check state: 0 means not yet checked, 1 means supported, 2 means not supported. It
	 * is set by initSupportCalendar().
	 */
	private static int supportCalendar = 0;

	public static final String PRO_CMCC_OPEN_UPPER = "OPEN";
	public static final String PRO_CMCCOPEN_RUKU_UPPER = "CMCCOPEN";
	public static final String PRO_CMCCOPEN_RUKU_LOWER = "cmccopen";

	public static final String PRO_CMCC_RUKU_UPPER = "CMCC";
	public static final String PRO_CMCC_OPEN_LOWER = "open";
	public static final String PRO_CMCC_RUKU_LOWER = "cmcc";

	public static final String HARDWARE_QCOM = "qcom";
	public static final String HARDWARE_MTK = "mt";
	public static final String HARDWARE_INTEL2 = "redhook";
	public static final String HARDWARE_INTEL = "ctp";

	// 联通
	public static final String OPERATOR_CU = "OP02";
	// 电信
	public static final String OPERATOR_CT = "OP03";
	// 移动
	public static final String OPERATOR_CMCC = "OP01";
	// orange
	public static final String OPERATOR_ORANGE = "orange";

	/**
	 * 是否手机支持双SIM卡
	 */
	public static final boolean GEMINI_SUPPORT = true;

	// 是否支持联想記事本
	public static final boolean LENOVO_NOTEPAD_SUPPORT = false;

	public static final boolean JSON_BACKUP_PACKAGE_SUPPORT = true;

	/**
	 * 是否兼容老版zip压缩的pc同步包
	 */
	public static final boolean ZIP_PC_SYNC_PACKAGE_SUPPORT = true;

	/**
	 * 是否兼容老包zip压缩的备份包
	 */
	public static final boolean ZIP_BACKUP_PACKAGE_SUPPORT = true;

	/**
	 * mIsCmcc starts true only when ro.operator.optr equals OPERATOR_CMCC. It is then narrowed by
	 * the project property. A null project leaves it true.
	 */
	private static void init() {
		Context context = ContextUtil.getContext();
		String operator = SystemPropertiesProxy.get(context,
				"ro.operator.optr");
		String hardware = SystemPropertiesProxy.get(context, "ro.hardware");
		if (hardware != null && hardware.startsWith(HARDWARE_MTK)) {
			mIsMtkPlatform = true;
		}
		mIsCmcc = operator != null && (operator.equals(OPERATOR_CMCC));
		if (mIsCmcc) {
			String project = SystemPropertiesProxy.get(context,
					"ro.lenovo.project");
			if (project != null) {
				// The tokens are tested in order with contains. A project such as "CMCCOPEN"
				// matches "CMCC" first and stays true, so the OPEN branch clears the flag only
				// when no CMCC token is present.
				if (project.contains(PRO_CMCC_RUKU_UPPER)
						|| project.contains(PRO_CMCC_RUKU_LOWER)
						|| project.contains(PRO_CMCCOPEN_RUKU_UPPER)
						|| project.contains(PRO_CMCCOPEN_RUKU_LOWER)) {
					mIsCmcc = true;
				} else if ((project.contains(PRO_CMCC_OPEN_UPPER) || project
						.contains(PRO_CMCC_OPEN_LOWER))) {
					mIsCmcc = false;
				}
			}
		}
		if (hardware != null && hardware.startsWith(HARDWARE_QCOM)) {
			mIsQcom = true;
		}

		// For HARDWARE_MTK-prefixed hardware, both flags are forced true without a query.
		// Otherwise only the contacts probe runs, and mIsSupportDrm keeps its current value.
		if (mIsMtkPlatform) {
			MISINDICATE_PHONE_OR_SIM_CONTACT = true;
			mIsSupportDrm = true;
		} else {
			setIndicatePhoneOrSimContact();
		}
	}

	/**
	 * Only the call that finds mIncetance null runs init(). Later calls return the cached instance
	 * without rechecking anything.
	 */
	public static AppFeatrue instance() {
		if (mIncetance == null) {
			mIncetance = new AppFeatrue();
			init();
		}
		return mIncetance;
	}

	public static boolean isQcom() {
		instance();
		return mIsQcom;
	}

	public static boolean isCmcc() {
		instance();
		return mIsCmcc;
	}

	/**
	 * Calling instance() first means the lazy init() cannot later overwrite this value. A later
	 * refresh() still recomputes mIsCmcc from the properties.
	 */
	public static void setCmcc(boolean isCmcc) {
		instance();
		mIsCmcc = isCmcc;
	}

	public static boolean isMtkPlatform() {
		instance();
		return mIsMtkPlatform;
	}

	public static boolean getIndicatePhoneOrSimContact() {
		instance();
		return MISINDICATE_PHONE_OR_SIM_CONTACT;
	}

	/**
	 * The query uses a null projection, so the cursor exposes every column of the contacts table.
	 * The flag becomes true only when the indicator column exists. A null cursor or any exception
	 * sets it false. An absent column leaves the earlier value unchanged.
	 */
	private static void setIndicatePhoneOrSimContact() {
		Context context = ContextUtil.getContext();
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					null);
			if (cur != null) {
				if (-1 != cur
						.getColumnIndex(COLUMN_INDICATE_PHONE_OR_SIM_CONTACT))
					MISINDICATE_PHONE_OR_SIM_CONTACT = true;
			} else {
				MISINDICATE_PHONE_OR_SIM_CONTACT = false;
			}
		} catch (Exception e) {
			MISINDICATE_PHONE_OR_SIM_CONTACT = false;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	public static boolean getIsSupportDrm() {
		instance();
		return mIsSupportDrm;
	}

	/**
	 * Recomputes every flag from the current properties and the contacts provider, so any value
	 * set through setCmcc() is replaced.
	 */
	public static void refresh() {
		instance();
		init();
	}

	/**
	 * Only the first call probes. Later calls return the cached answer, including a cached 2. On
	 * API 14 and above, the platform provider is selected directly. Below that,
	 * android.provider.CalendarContract is loaded by reflection to pick CalendarSupportByPlatform.
	 */
	public static boolean initSupportCalendar(Context context) {
		if (supportCalendar == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				supportCalendar = 1;
				CalendarSupportByPlatform.initCanlendarSupport();
			} else {
				try {
					Class clz = Class
							.forName("android.provider.CalendarContract");
					if (clz != null) {
						supportCalendar = 1;
						CalendarSupportByPlatform.initCanlendarSupport();
					}
				} catch (ClassNotFoundException e) {

				}
				// Fallback when the class is absent: a non-null cursor from
				// CalendarSupportByApp.CALANDEREVENTURI selects the app provider. A null cursor or
				// an exception records 2, so the probe is not repeated.
				if (supportCalendar != 1) {
					Cursor cur = null;
					try {
						cur = context.getContentResolver()
								.query(CalendarSupportByApp.CALANDEREVENTURI,
										null, null, null, null);
						if (cur != null) {
							supportCalendar = 1;
							CalendarSupportByApp.initCanlendarSupport();
						} else {
							supportCalendar = 2;
						}
					} catch (Exception e) {
						LogUtil.d("AppFeatrue.isSupportCalendar",
								"query content://com.android.calendar/events",
								e);
						supportCalendar = 2;
					} finally {
						if (cur != null) {
							cur.close();
						}
					}
				}
			}
			LogUtil.d("AppFeatrue.isSupportCalendar",
					String.valueOf(supportCalendar == 1));
		}
		return supportCalendar == 1;
	}
}
