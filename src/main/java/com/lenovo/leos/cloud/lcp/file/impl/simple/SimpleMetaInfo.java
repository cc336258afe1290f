/*
 * Stores meta information as a string-to-string map, which set fills and getData exposes for
 * LCPFileAPIImpl's upload path.
 */
package com.lenovo.leos.cloud.lcp.file.impl.simple;

import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 可实例化的{@link com.lenovo.leos.cloud.lcp.file.entity.MetaInfo}实现。<br>
 * <p>
 * 为了使调着自由的决定需要上传的META信息，内部使用Map来保存所有的Key-Value信息。
 * </p>
 */
public class SimpleMetaInfo implements MetaInfo {

	protected Map<String, String> storage = new HashMap<String, String>();
	
	@Override
	public void set(String field, Object value) {
		// Values go through String.valueOf, so a null value is stored as the text "null" and a
		// repeated field overwrites the earlier value.
		storage.put(field, String.valueOf(value));
	}

	public Map<String, String> getData() {
		// Returns the live map rather than a copy, so changes made through it alter this meta
		// info.
		return storage;
	}
}
