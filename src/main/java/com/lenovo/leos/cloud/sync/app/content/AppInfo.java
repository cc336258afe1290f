/*
 * Common contract for an app entry, whether from the cloud or the device: identity, size, version,
 * checksum, icon loading and a JSON form. It extends Serializable so entries can be serialized.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.widget.ImageView;

import java.io.Serializable;

import org.json.JSONObject;

public interface AppInfo extends Serializable{
   
    public int getIndex();

    public void setIndex(int index);
    
    public String getName();//App名称
    
    public String getPackageName();//App包名
    
    public long getSize();//安装包的大小
    
    public void loadIcon(ImageView image);//加载图标
    
    public int getVersionCode();//版本号
    
    public String getVersionName();//版本名称 
    
    public String getChecksum();//安装包校验值
    
    public JSONObject asJson();
    
}
