/*
 * Declares what a persisted task exposes: identity, type, group, result, extra data, and a status
 * that moves between the numbered states below through changeStatus.
 */
package com.lenovo.leos.cloud.lcp.dao;

public interface PersistentTask {
	
	/**
	 * TaskInfoV6Dao compares these values numerically in its range queries, so renumbering them
	 * changes which tasks those queries match.
	 */
	public static final int INIT_STATUS    = 0;
	public static final int ADD_STATUS     = 1;
	public static final int RUNNING_STATUS = 2;
	public static final int PAUSE_STATUS   = 3;
	public static final int FINISH_STATUS  = 4;
	public static final int PENDING_STATUS  = 5;
	public static final int CANCEL_STATUS  = 6;

	public int getHolderType();
	public String getUUID();
	public int getTaskType();
	public boolean isAuto();
	public String getGroup();
	public int getTaskId();
	public boolean needPersisted();
	
	public int getResult();
	public String getExtra();
	public boolean changeStatus(int from, int to);
	public int getCurrentStatus();
	
	public String getTrackEvent();

	public String getParentUUID();
	
}
