/*
 * Holds a task's total count, success count and flow, set only by the constructor and read back
 * through getters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

public class LastTaskCount {
	private int totalCount;
	private int successCount;
	private long flow;
	
	public LastTaskCount(int totalCount,int successCount, long flow) {
		this.totalCount = totalCount;
		this.successCount = successCount;
		this.flow = flow;
	}

	public int getTotalCount() {
		return totalCount;
	}
	
	public int getSuccessCount() {
		return successCount;
	}

	public long getFlow() {
		return flow;
	}
}
