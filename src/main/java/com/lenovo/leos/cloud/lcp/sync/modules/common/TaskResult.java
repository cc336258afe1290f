package com.lenovo.leos.cloud.lcp.sync.modules.common;

import java.io.Serializable;

/**
 * Outcome of a task or a step: its result code and how many items it added, updated and deleted.
 */
public class TaskResult implements Serializable {
	private static final long serialVersionUID = 3913363277125182409L;
	public int result;
	public int opAdd;
	public int opUpdate;
	public int opDelete;

	@Override
	public String toString() {
		return "result:" + result + ",add:" + opAdd + ",update:" + opUpdate + ",delete:" + opDelete;
	}
}
