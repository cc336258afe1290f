/*
 * Base type for services that parse a server JSON configuration; subclasses implement resolveJson.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto.configure.service;

import org.json.JSONObject;

/**
 * 配置文件解析
 */
public abstract class ConfigBaseService {
    public boolean checkAndstart(){
        return false;
    }

    public abstract void resolveJson(JSONObject jsonobject);
}
