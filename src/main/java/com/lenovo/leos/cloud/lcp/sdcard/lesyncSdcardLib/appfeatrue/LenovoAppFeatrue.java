/*
 * Holds one mutable static project name; the private constructor prevents instances.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue;

public final class LenovoAppFeatrue {

	public static String mProject = "a820";

	private LenovoAppFeatrue() {

	}
}
