package com.lenovo.leos.cloud.sync.clouddisk;

import androidx.core.content.FileProvider;

/**
 * Hands out content URIs for local files the cloud-disk screens share or open with other apps,
 * under the app's package name as authority (declared in the manifest with its paths).
 */
public class ShareProvider extends FileProvider {
}
