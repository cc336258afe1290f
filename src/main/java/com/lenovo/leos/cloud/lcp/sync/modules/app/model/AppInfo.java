/*
 * Defines what the sync module reads from an app, local or cloud: identity, version, checksum,
 * size, JSON form, list index and icon loading.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.model;

import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Describe:
 */
public interface AppInfo {
    public String getName();

    public String getPackageName();

    public String getVersionName();

    public String getChecksum();

    public int getVersionCode();

    public int getIndex();

    public void setIndex(int index);

    public JSONObject asJson();

    public long getSize();

    public void loadIcon(ImageView image);

}
