/*
 * Supplies a value of type T for a string key.
 */
package com.lenovo.leos.cloud.sync.replacement.provider;

public interface ResourceProvider<T> {

	public static final String KEY_RESOURCE_LOCAL_APP = "app";

	public T get(String key);
	
}
