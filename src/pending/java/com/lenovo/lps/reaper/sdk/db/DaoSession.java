/*
 * Per-session container that gives each of the three DAOs its own copy of the master's config,
 * sets that copy's identity scope, builds the DAO on it and registers it under its entity class.
 * The getters return those DAOs, all bound to this session.
 */
package com.lenovo.lps.reaper.sdk.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig analysisConfig;
    private final DaoConfig eventConfig;
    private final DaoConfig sessionConfig;

    private final AnalysisDao analysisDao;
    private final EventDao eventDao;
    private final SessionDao sessionDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from changing the entry shared in daoConfigMap. A DAO
        // class the master never registered yields null here, and the clone call then throws
        // NullPointerException.
        analysisConfig = daoConfigMap.get(AnalysisDao.class).clone();
        analysisConfig.initIdentityScope(type);

        eventConfig = daoConfigMap.get(EventDao.class).clone();
        eventConfig.initIdentityScope(type);

        sessionConfig = daoConfigMap.get(SessionDao.class).clone();
        sessionConfig.initIdentityScope(type);

        analysisDao = new AnalysisDao(analysisConfig, this);
        eventDao = new EventDao(eventConfig, this);
        sessionDao = new SessionDao(sessionConfig, this);

        // Registering maps the entity class to its DAO so the session's generic entity methods can
        // find it.
        registerDao(Analysis.class, analysisDao);
        registerDao(Event.class, eventDao);
        registerDao(Session.class, sessionDao);
    }
    
    public AnalysisDao getAnalysisDao() {
        return analysisDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

}
