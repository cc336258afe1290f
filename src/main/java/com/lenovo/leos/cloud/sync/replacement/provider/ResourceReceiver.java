/*
 * Callback that accepts values of type T.
 */
package com.lenovo.leos.cloud.sync.replacement.provider;

public interface ResourceReceiver<T> {
	
	public void recive(T key);
	
}
