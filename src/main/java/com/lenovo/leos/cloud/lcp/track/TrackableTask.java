/*
 * Task that times each run and reports its TrackEvent to the Trackable hooks when it starts and
 * when it finishes.
 */
package com.lenovo.leos.cloud.lcp.track;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.task.Task;
import com.lenovo.leos.cloud.lcp.track.inter.Trackable;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

public abstract class TrackableTask extends Task implements Trackable {
    private long startTimeStamp;
    private TrackEvent event=null;
    protected long cost;
    public void setEvent(TrackEvent event){
        this.event=event;
    }

    @Override
    protected void notifyStart() {
        super.notifyStart();
        startTimeStamp = System.currentTimeMillis();
        trackEventStart(event);
    }

    @Override
    protected void notifyFinish() {
        // Elapsed milliseconds since notifyStart, computed before the parent's finish handling
        // runs.
        cost = System.currentTimeMillis() - startTimeStamp;
        super.notifyFinish();
        trackEventEnd(event);
    }

    @Override
    public String getTrackEvent() {
        return event!=null ? event.toString(): null;
    }
    
    /**
     * Both outcomes return false; a failure while resolving the track type is kept only as the
     * RESULT_TRACK_ERROR result.
     */
    protected boolean execute() {
        try{
        	this.resolveTrackType(event);
        }catch(Exception e){
        	this.setResult(ResultCode.RESULT_TRACK_ERROR);
        }
    	return false;
    }
}
