/*
 * Receives a result code and the prepared contact lists, keyed by group name, when an operation
 * finishes.
 */
package com.lenovo.leos.cloud.sync.contact.service;

import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.util.List;
import java.util.Map;

public interface PrepareOperationListener {
	void onFinish(int result,Map<String, List<PrepareOperationContact>> resultMetadata);
}
