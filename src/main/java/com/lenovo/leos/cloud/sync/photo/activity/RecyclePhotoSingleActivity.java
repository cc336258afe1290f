/*
 * Subclasses RecycleGalleryActivity without adding or overriding any member.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

public class RecyclePhotoSingleActivity extends RecycleGalleryActivity {
}
