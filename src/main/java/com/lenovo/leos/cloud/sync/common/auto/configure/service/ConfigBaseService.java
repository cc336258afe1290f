/*
 * Base for services configured from a JSON object, where subclasses supply the parsing.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import org.json.JSONObject;

public abstract class ConfigBaseService {

    public abstract void resolveJson(JSONObject jsonObject);

    /**
     * Returns false unless a subclass overrides this method.
     */
    public boolean checkAndstart() {
	return false;
    }
}
