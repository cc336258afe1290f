/*
 * Local gallery screen that adds nothing to LocalGalleryActivity.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

public class LocalPhotosSingleActivity extends LocalGalleryActivity {
}
