/*
 * Upload object whose part writes go to the object's own location.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import com.lenovo.leos.cloud.lcp.file.pilot2.CosObject;

public class CosObjectV5 extends CosObject {
	@Override
	public String getPartWriteLocation() {
		return getLocation();
	}
}
