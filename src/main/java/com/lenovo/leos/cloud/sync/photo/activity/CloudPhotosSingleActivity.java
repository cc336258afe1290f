/*
 * Adds nothing to CloudGalleryActivity; CloudPhotosActivity starts it to show one photo.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

public class CloudPhotosSingleActivity extends CloudGalleryActivity {

}
