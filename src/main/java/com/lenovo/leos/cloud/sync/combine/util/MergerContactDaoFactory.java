/*
 * Keeps one shared MergeContactDao for the process. The first call builds it from the given
 * context, and each later call passes the new context to refreshDaoForUsername on the existing
 * DAO. setTaskListener only reaches an existing DAO, so a listener set before the first
 * getMergeContactDao is dropped.
 */
package com.lenovo.leos.cloud.sync.combine.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.impl.MergeContactDaoImpl;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;

public class MergerContactDaoFactory {

    private static MergeContactDao mergeContactDao;

    public static MergeContactDao getMergeContactDao(Context context) {
        if( mergeContactDao == null ) {
            synchronized( MergerContactDaoFactory.class ) {
                if( mergeContactDao == null ) {
                    mergeContactDao = new MergeContactDaoImpl( context );
                }
            }
        }
        else {
            mergeContactDao.refreshDaoForUsername( context );
        }

        return mergeContactDao;
    }

    public static void setTaskListener(ProgressListener listener) {
        if (mergeContactDao != null) {
            mergeContactDao.setTaskListener(listener);
        }
    }
}
