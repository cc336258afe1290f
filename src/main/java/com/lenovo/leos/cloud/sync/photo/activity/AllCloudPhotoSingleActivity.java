/*
 * A cloud gallery screen that gives its parent photo type 2.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

public class AllCloudPhotoSingleActivity extends CloudGalleryActivity{

	@Override
	public int getPhotoType() {
		return 2;
	}

}
