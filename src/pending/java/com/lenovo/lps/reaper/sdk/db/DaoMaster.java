/*
 * Builds the greenDAO master for schema version 14: the constructor registers the analysis, event
 * and session DAO classes, which fills daoConfigMap, and each factory method hands that map to a
 * new DaoSession. The no-argument factories use a per-session identity scope, while
 * newSession(type) lets the caller choose the scope.
 */
package com.lenovo.lps.reaper.sdk.db;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 14): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster{
    
    public static final int SCHEMA_VERSION = 14;
    
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AnalysisDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(SessionDao.class);
    }
 
    public DaoSession newDaoSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
}

	@Override
	public AbstractDaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}
    @Override
	public AbstractDaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
}
