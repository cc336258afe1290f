/*
 * Keeps one process-wide set of shared services: the application Context, a LenovoId, a
 * LenovoPsService and a TrackService. init() builds the single instance on first use, and the
 * setters then replace the PS or track service for every later reader.
 */
package com.lenovo.leos.cloud.lcp;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.DefaultLenovoPsService;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.track.TrackService;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public final class LcpConfigHub {

    private LenovoId lenovoId;

    private LenovoPsService lenovoPsService;

    /**
     * The constructor leaves this null, so getTrackService returns null until setTrackService is
     * called.
     */
    private TrackService trackService;

    private Context context;

    private LcpConfigHub() {
        this.inited = true;
        this.context = ContextUtil.getContext();
        lenovoId = new LenovoId.LenovoIdImpl();
        lenovoPsService = new DefaultLenovoPsService();
    }

    public Context getContext() {
        return context;
    }

    public LenovoPsService getLenovoPsService() {
        return lenovoPsService;
    }

    public void setLenovoPsService(LenovoPsService lenovoPsService) {
        this.lenovoPsService = lenovoPsService;
    }

    public TrackService getTrackService() {
        return trackService;
    }

    public void setTrackService(TrackService trackService) {
        this.trackService = trackService;
    }

    public LenovoId getLenovoId() {
        return lenovoId;
    }

    private static volatile LcpConfigHub instance;
    /**
     * Java runs this initializer before the constructor body, so the constructor's assignment of
     * true wins and init() keeps an existing instance.
     */
    private boolean inited = false;

    public static LcpConfigHub init() {
        // The first check skips the lock once an instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if (instance == null || !instance.inited) {
            synchronized(LcpConfigHub.class) {
                if (instance == null || !instance.inited) {
                    instance = new LcpConfigHub();
                }
            }
        }
        return instance;
    }

}
