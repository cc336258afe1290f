package com.lenovo.leos.cloud.lcp.sync.modules.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.track.TrackExceptionUtil;
import com.lenovo.leos.cloud.lcp.common.track.TrackService;

import java.util.Locale;

/**
 * Base of the sync tasks. It holds the listener and resolver the dispatcher hands over, measures
 * the run, and when the task finishes reports a task event: its name (trackType) comes from the
 * resolver's "PROBLEM_RESOVLER_TRACK_TYPE" answer, else from getDefaultTrackType(); with it go
 * the result, the time taken and the number of items changed.
 */
public abstract class TrackableTask implements Task {

	public static final String PROBLEM_RESOVLER_TRACK_TYPE = "PROBLEM_RESOVLER_TRACK_TYPE";

	protected ProgressListener progressListener;
	protected ProblemResolver problemResolver;
	/** Event reported on finish; subclasses may refine it while they run. */
	protected String trackType;
	private boolean trackTypeFromCaller;
	private long trackStartTime;
	private volatile boolean forceContinued;

	@Override
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	@Override
	public void setProblemResolver(ProblemResolver resolver) {
		this.problemResolver = resolver;
	}

	/**
	 * Subclasses call this first. Tasks run on pooled threads, so the exception a former task left
	 * on this thread is cleared here.
	 */
	@Override
	public void start() {
		trackStartTime = System.currentTimeMillis();
		TrackExceptionUtil.currentTaskException(null);
		trackType = resolveTrackType();
	}

	private String resolveTrackType() {
		if (problemResolver != null) {
			Object type = problemResolver.resolve(PROBLEM_RESOVLER_TRACK_TYPE, null);
			if (type instanceof String && !TextUtils.isEmpty((String) type)) {
				trackTypeFromCaller = true;
				return (String) type;
			}
		}
		trackTypeFromCaller = false;
		return getDefaultTrackType();
	}

	/**
	 * Event name when the caller names none, e.g. "V1_CONTACT_BACKUP_DEFAULT_FINISH" for the
	 * contact backup id; null for a task without an id.
	 */
	protected String getDefaultTrackType() {
		TaskID id = getTaskId();
		if (!(id instanceof Enum)) {
			return null;
		}
		String kind = id instanceof TaskID.BackupTaskID ? "BACKUP" : id instanceof TaskID.RestoreTaskID ? "RESTORE" : "SYNC";
		return "V1_" + ((Enum<?>) id).name().toUpperCase(Locale.US) + "_" + kind + "_DEFAULT_FINISH";
	}

	/** Tasks report their finish when a caller asked for it; subclasses may always report. */
	protected boolean isTrackEvent() {
		return trackTypeFromCaller;
	}

	/** Items the task added or updated, as its params report them. */
	protected int getChangeNumber() {
		Bundle params = getParams();
		if (params == null) {
			return 0;
		}
		return params.getInt("countOfAdd", 0) + params.getInt("countOfUpdate", 0);
	}

	/** Time since start(); tasks with their own clock override it. */
	@Override
	public long getTimeCost() {
		return trackStartTime == 0 ? 0 : System.currentTimeMillis() - trackStartTime;
	}

	/**
	 * Records that the user lets the task go on over any network. Tasks that wait for Wi-Fi
	 * override this to wake their wait as well.
	 */
	@Override
	public void forceContinue() {
		if (!isCancelled()) {
			forceContinued = true;
		}
	}

	protected boolean isForceContinued() {
		return forceContinued;
	}

	/**
	 * Subclasses call this last, once the result is final.
	 */
	protected void notifyFinish() {
		if (isTrackEvent() && !TextUtils.isEmpty(trackType)) {
			trackEvent();
		}
	}

	/** Reports the finished task to the analytics service. */
	public void trackEvent() {
		TrackService trackService = LcpConfigHub.init().getTrackService();
		if (trackService != null) {
			trackService.trackTaskEvent(trackType, getResult(), (int) getTimeCost(), getChangeNumber());
		}
	}
}
