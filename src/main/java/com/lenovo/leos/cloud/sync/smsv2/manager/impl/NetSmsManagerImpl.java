/*
 * Singleton that starts SMS backup or restore through the cloud LCPSyncAPI, registering the
 * caller's ProgressListener and a ProblemResolver under the same SMS task ID before starting the
 * task. The varargs params are untyped: each helper scans them and takes the first value of one
 * type, whether a Boolean auto flag, an Integer task type, an SmsChooseResult, a List of
 * conversations or a caller ProblemResolver. getProblemResolver picks one of four resolvers from
 * these; each answers its own keys and passes the others to the caller's resolver, or gives null
 * if there is none.
 */
package com.lenovo.leos.cloud.sync.smsv2.manager.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.RestoreTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NetSmsManagerImpl implements LcpSyncManager {

    private static final LcpSyncManager SMS_MANAGER = new NetSmsManagerImpl();

    /**
     * Written by every getProblemResolver call and read by select-all resolvers when they run, so
     * a newer start call on this shared instance changes what an older resolver answers for
     * "isAutoTask".
     */
    private boolean isAutoTask;

    private NetSmsManagerImpl() {
        // 私有化构造函数，单例
    }

    public static LcpSyncManager getInstance() {
        return SMS_MANAGER;
    }

    @Override
    public LCPSyncAPI startBackup(Context context, ProgressListener progressListener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
        api.setProgressListenter(BackupTaskID.SMS, progressListener);

        api.setProblemResolver(BackupTaskID.SMS, getProblemResolver(BackupTaskID.SMS, params));
        api.backup(BackupTaskID.SMS);
        return api;
    }

    @Override
    public LCPSyncAPI startRestore(Context context, ProgressListener progressListener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
        api.setProgressListenter(RestoreTaskID.SMS, progressListener);
        api.setProblemResolver(RestoreTaskID.SMS, getProblemResolver(RestoreTaskID.SMS, params));
        // Restore follows the same steps as backup, keyed by RestoreTaskID.SMS, so the built
        // resolvers report operate type 3 or 4 instead of 1 or 2.
        api.restore(RestoreTaskID.SMS);
        return api;

    }

    private ProblemResolver getProblemResolver(TaskID taskId, final Object[] params) {
        // The select-all resolver reads this field rather than a captured copy; with no Boolean in
        // params it becomes false.
        isAutoTask = getIsAutoTask(params);
        ProblemResolver uiProblemResolver = getUIProblemResolver(params);
        // task type 1 selects by conversation
        if (getTaskType(params).intValue() != 1) {
            // Any other value, including the default 0 when no Integer is passed, goes to
            // per-message selection; params holding only a resolver yield 0 and land here.
            return getSmsItemProblemResolver(taskId, uiProblemResolver, params);
        } else {
            return getContactProblemResolver(uiProblemResolver, params);
        }
    }

    /**
     * Returns the first Boolean in params; a null array or no Boolean gives false.
     */
    private Boolean getIsAutoTask(Object[] params) {
        if (params != null) {
            for (Object param : params) {
                if (param instanceof Boolean) {
                    return (Boolean) param;
                }
            }
        }
        return false;
    }

    /**
     * No SmsChooseResult means all messages; a chooser with select-all and no keyword or time
     * bounds means all messages minus an exclusion list; anything else hands over the chooser
     * itself. Select-all with keyword "x" still takes the third path because the keyword is not
     * empty.
     */
    private ProblemResolver getSmsItemProblemResolver(final TaskID taskId, final ProblemResolver tempSolver,
            final Object[] params) {
        final SmsChooseResult smsChooser = getSmsChooseResult(params);
        if (smsChooser == null) {
            return getSelectAllSmsResolver(taskId, tempSolver);
        } else if ((TextUtils.isEmpty(smsChooser.getKeyword()) && smsChooser.getStartTime() == null
                && smsChooser.getEndTime() == null && smsChooser.isSelectedAll())) {
            return getSelectAllAndExcludeSmsIdsResolver(smsChooser, tempSolver);
        } else {
            return getSmsItemResolver(taskId, smsChooser, tempSolver);
        }
    }

    /**
     * Operate type is 2 for backup and 4 for any other task ID, so a restore gets 4; the chooser
     * is returned as is under PROBLEM_GET_SMS_CHOOSE_RESULT.
     */
    private ProblemResolver getSmsItemResolver(final TaskID taskId, final SmsChooseResult smsChooser,
            final ProblemResolver tempResolver) {
        return new ProblemResolver() {
            @Override
            public Object resolve(String key, Map<String, Object> params) {
                if ("PROBLEM_GET_SMS_OPERATE_TYPE".equals(key)) {
                    return taskId instanceof BackupTaskID ? 2 : 4;
                } else if ("PROBLEM_GET_SMS_CHOOSE_RESULT".equals(key)) {
                    return smsChooser;
                } else {
                    if (tempResolver != null) {
                        return tempResolver.resolve(key, params);
                    }
                    return null;
                }
            }
        };
    }

    /**
     * Used when the task type is 1; answers PROBLEM_GET_SMS_CONVERSATION with the first List in
     * params, looked up again on each call, or null if there is none.
     */
    private ProblemResolver getContactProblemResolver(final ProblemResolver tempSolver, final Object[] params) {
        return new ProblemResolver() {
            @Override
            public Object resolve(String key, Map<String, Object> map) {
                if ("PROBLEM_GET_SMS_CONVERSATION".equals(key)) {
                    return getSmsConversation(params);
                } else {
                    if (tempSolver != null) {
                        return tempSolver.resolve(key, map);
                    }
                    return null;
                }
            }
        };
    }

    /**
     * Answers only PROBLEM_GET_SMS_EXCLUDE_IDS, with the ids of the chooser's message list; it
     * supplies no operate type, so that key and all others go to the caller's resolver.
     */
    private ProblemResolver getSelectAllAndExcludeSmsIdsResolver(final SmsChooseResult smsChooser,
            final ProblemResolver tempResolver) {
        return new ProblemResolver() {
            @Override
            public Object resolve(String key, Map<String, Object> params) {
                if (smsChooser.isSelectedAll() && "PROBLEM_GET_SMS_EXCLUDE_IDS".equals(key)) {
                    return getSmsIds(smsChooser.getSmsList());
                } else {
                    if (tempResolver != null) {
                        return tempResolver.resolve(key, params);
                    }
                    return null;
                }
            }

            // Builds a fresh list in message order on each call; an empty message list yields an
            // empty id list.
            private List<Integer> getSmsIds(List<Sms> list) {
                List<Integer> ids = new ArrayList<Integer>();
                for (Sms sms : list) {
                    ids.add(sms.getId());
                }
                return ids;
            }
        };
    }

    /**
     * Used when no SmsChooseResult is given: operate type 1 for backup, 3 for restore, plus the
     * shared isAutoTask flag. For a TaskID of neither kind the operate-type key returns null
     * without asking the caller's resolver.
     */
    private ProblemResolver getSelectAllSmsResolver(final TaskID taskId, final ProblemResolver tempResolver) {
        return new ProblemResolver() {
            @Override
            public Object resolve(String key, Map<String, Object> params) {
                if ("PROBLEM_GET_SMS_OPERATE_TYPE".equals(key)) {
                    if (taskId instanceof BackupTaskID) {
                        return 1;
                    } else if (taskId instanceof RestoreTaskID) {
                        return 3;
                    }
                } else if ("isAutoTask".equals(key)) {
                    return isAutoTask;
                } else {
                    if (tempResolver != null) {
                        return tempResolver.resolve(key, params);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Returns the first Integer in params, or 0 when the array is null or holds none; only the
     * value 1 changes the resolver choice.
     */
    private Integer getTaskType(Object[] params) {
        if (params != null) {
            for (Object param : params) {
                if (param instanceof Integer) {
                    return (Integer) param;
                }
            }
        }
        return 0;
    }

    private SmsChooseResult getSmsChooseResult(Object[] params) {
        if (params != null) {
            for (Object param : params) {
                if (param instanceof SmsChooseResult) {
                    return (SmsChooseResult) param;
                }
            }
        }
        return null;
    }

    /**
     * Expects a non-null params array; the first ProblemResolver found becomes the fallback for
     * keys the built resolvers do not handle.
     */
    private ProblemResolver getUIProblemResolver(Object[] params) {
        for (Object param : params) {
            if (param instanceof ProblemResolver) {
                return (ProblemResolver) param;
            }
        }
        return null;
    }

    /**
     * Returns the first List of any element type; the cast is unchecked, so a list of other
     * objects only fails when its elements are used.
     */
    @SuppressWarnings("unchecked")
    private List<SmsConversation> getSmsConversation(Object[] params) {
        if (params != null) {
            for (Object param : params) {
                if (param instanceof List<?>) {
                    return (List<SmsConversation>) param;
                }
            }
        }
        return null;
    }

    @Override
    public LCPSyncAPI startSync(Context context, ProgressListener progressListener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        return null;
    }

}
