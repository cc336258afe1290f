/*
 * Plain holder for one session record: a numeric key, a session number, three view timestamps and
 * a visit count. Fields are boxed so the boxed setters can store null, while every getter returns
 * a primitive, so reading a field after it was set to null throws NullPointerException on
 * unboxing. The constructors differ in where the key comes from and which fields they fill; unset
 * fields keep 0, and visits keeps 1.
 */
package com.lenovo.lps.reaper.sdk.db;

public class Session 
{
	private long Id;
	private Integer sessionId = 0;
	private Long firstView = 0L;
	private Long previousView = 0L;
	private Long currentView = 0L;
	/**
	 * Starts at 1 rather than 0, so the no-argument and key-only constructors yield a session
	 * already counted as one visit.
	 */
	private Integer  visits = 1;

	public Session () {
		
	}
	
	public Session(long Id, int sessionId, long firstView, long previousView,
			long currentView, int visits) {
		super();
		this.Id = Id;
		this.sessionId = sessionId;
		this.firstView = firstView;
		this.previousView = previousView;
		this.currentView = currentView;
		this.visits = visits;
	}

	public Session(int sessionId, long firstView, long previousView,
			long currentView, int visits) {
		super();
		// The key is the current wall-clock time in milliseconds, so two sessions built in the
		// same millisecond get the same key.
		this.Id = System.currentTimeMillis();
		this.sessionId = sessionId;
		this.firstView = firstView;
		this.previousView = previousView;
		this.currentView = currentView;
		this.visits = visits;
	}
	
	public Session(long Id) {
		this.Id = Id;
	}

	public Session(long id, Integer sessionId, Long firstView,
			Long previousView, Long currentView, Integer visits) {
		super();
		Id = id;
		this.sessionId = sessionId;
		this.firstView = firstView;
		this.previousView = previousView;
		this.currentView = currentView;
		this.visits = visits;
	}

	public long getCurrentView() {
		return currentView;
	}

	public long getFirstView() {
		return firstView;
	}

	public long getId() {
		return Id;
	}

	public long getPreviousView() {
		return previousView;
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getVisits() {
		return visits;
	}

	public void setCurrentView(long currentView) {
		this.currentView = currentView;
	}
	
	public void setCurrentView(Long currentView) {
		this.currentView = currentView;
	}

	public void setFirstView(long firstView) {
		this.firstView = firstView;
	}
	
	public void setFirstView(Long firstView) {
		this.firstView = firstView;
	}

	public void setId(long id) {
		Id = id;
	}

	public void setId(Long id) {
		Id = id;
	}

	public void setPreviousView(long previousView) {
		this.previousView = previousView;
	}
	
	public void setPreviousView(Long previousView) {
		this.previousView = previousView;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	public void setVisits(int visits) {
		this.visits = visits;
	}
	
	public void setVisits(Integer visits) {
		this.visits = visits;
	}
	
}
