/*
 * Declares the contract for a task manager and the shared vocabulary its callers use: bundle keys,
 * module ids in int and string form, task types, statuses and broadcast actions. A caller starts a
 * task with module names, a type, a progress listener and app items. It may then cancel the task,
 * and it reads the overall status and the TaskInfo map. Constants in an interface are implicitly
 * public static final, so every implementer and caller reads one set of values.
 */
package com.lenovo.leos.cloud.sync.onekey.manager;

import com.lenovo.leos.cloud.sync.appv2.view.ListItem;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;

import java.util.List;
import java.util.Map;

public interface TaskManager {
    
    /**
     * String keys shared by the task code; keeping them here means the writer and the reader of a
     * value use the same literal.
     */
    public final static String TASK_TYPE_KEY = "taskTypeKey";
    
    public final static String TASK_MOD_INT_KEY = "taskModIntKey";
    
    public final static String TASK_VALUE_OPERATOR_TYPE = "operateType";
    
    public final static String TASK_VALUE_OPERATOR_KEYS = "operateKeys";
    
    public final static String TASK_VALUE_PROGRESS = "taskProgress";
    
    public final static String TASK_VALUE_IS_CANCELED = "task_iscanceled";
    
    public final static String TASK_VALUE_FLOW = "flow";
    
    public final static String TASK_VALUE_REAL_FLOW = "realFlow";
    
    public final static String TASK_VALUE_IS_FINISH = "task_isFinish";
        
    //存放task的ModKey
    public final static String TASK_VALUE_MODULE_KEY = "moduleKey";
    
    public final static String TASK_VALUE_PROGRESS_MSG = "message";
    
    public final static String TASK_VALUE_RESULT_MSG = "resultMessage";
    
    //int define.
    public final static int TASK_MOD_INT_NA = -1;
    /**
     * Numeric ids for the single data modules, 0 to 6; the matching string names are declared
     * further down.
     */
    public final static int TASK_MOD_INT_CONTACT = 0;
    public final static int TASK_MOD_INT_SMS = 1;
    public final static int TASK_MOD_INT_CALLLOG = 2;
    public final static int TASK_MOD_INT_APP = 3;
    public final static int TASK_MOD_INT_PHOTO = 4;
    public final static int TASK_MOD_INT_ONEKEY = 5;
    public final static int TASK_MOD_INT_MMS = 6;
    
    //chain task
    public final static int TASK_MOD_INT_CONTACT_SYNC = 11;
    /**
     * Ids from 8 up sit apart from the 0–6 range and are declared out of numeric order, so check
     * every value here before picking a new one.
     */
    public final static int TASK_MOD_INT_CONTACT_MERGE = 13;
    public final static int TASK_MOD_INT_CONTACT_SIM = 9;
    public final static int TASK_MOD_INT_CALENDAR = 8;
    
    public final static int TASK_MOD_INT_BAKCUP_ALL = 10; //所有备份项的总进度
    
    public final static int TASK_MOD_INT_APP_DATA = 12; // APP的数据备份

    public final static int TASK_MOD_INT_REPLACEMENT = 14;
    public final static int TASK_MOD_INT_CONTACT_RECOVER = 15;


    //mod type define.
    public final static String TASK_MOD_CONTACT_MERGE = "contactMerge";

    /**
     * String module names. MessageBuilderFactory matches five of them (contact, sms, calllog,
     * photo, app) to a message builder; any other name gets no builder.
     */
    public final static String TASK_MOD_CONTACT = "contact";
    public final static String TASK_MOD_SMS = "sms";
    public final static String TASK_MOD_CALLLOG = "calllog";
    public final static String TASK_MOD_APP = "app";
    public final static String TASK_MOD_PHOTO = "photo";
    public final static String TASK_MOD_ONEKEY = "onekey";
    public final static String TASK_MOD_MMS = "mms";
    
    public final static String TASK_MOD_CONTACT_SYNC = "contactSync";
    public final static String TASK_MOD_CONTACT_SIM = "contactSim";
    
    public final static String TASK_MOD_CONTACT_COVER = "contactCover";
    
    public final static String TASK_MOD_SDCARD = "sdcard";
    
    public final static String TASK_MOD_CALENDAR = "calendar";
    

    public final static String TASK_MOD_REPLACEMENT = "replacement";
    
    // task type define.
    public final static int TASK_TYPE_NA = 0;
    /**
     * BaseMessageBuilder tests only for TASK_TYPE_BACKUP, so every other type, restore included,
     * gets the restore wording there.
     */
    public final static int TASK_TYPE_BACKUP = 1;
    public final static int TASK_TYPE_RESTORE = 2;
    public final static int TASK_TYPE_SYNC = 3;
    public final static int TASK_TYPE_REVERT_CONTACT = 3;
    public final static int TASK_TYPE_OPERATE = 4;

    /**
     * FINISH is 0, so zero here is a real status and not an unset value; NONE is -1, outside the
     * 0–2 range of the other three.
     */
    public final static int TASK_STATUS_FINISH = 0;
    public final static int TASK_STATUS_DOING = 1;
    public final static int TASK_STATUS_CANCEL = 2;
    public final static int TASK_STATUS_NONE = -1;

    /**
     * Broadcast actions for progress, for one task finishing and for all tasks finishing; a sender
     * and its receivers must use these exact strings.
     */
    public final static String INTENT_ACTION_BROADCAST_PROGRESS = "com.lenovo.leos.cloud.sync.broadcast.TASK_PROGRESS";
    public final static String INTENT_ACTION_BROADCAST_FINISH = "com.lenovo.leos.cloud.sync.broadcast.TASK_FINISH";
    public final static String INTENT_ACTION_BROADCAST_ALL_FINISH = "com.lenovo.leos.cloud.sync.broadcast.TASK_ALL_FINISH";
    
    public final static int TASK_FINISH_PROGRESS_NUMBER = 100;
    

    
    /**
     * start task
     * 
     * @param runModules
     *            modules to run.
     * @param taskType
     *            TASK_TYPE_BACKUP or TASK_TYPE_RESTORE.
     * @param pListener
     *            process listener.
     * @param appLists
     *            app items.
     */
    public int start(String[] runModules, int taskType, ProgressListener pListener, List<ListItem> appLists);
    
    /**
     * Pairs with isCanceled, which a caller can check after calling cancel.
     */
    public void cancel();
    
    public boolean isCanceled();
    
    /**
     * 获取任务状态
     * @return 任务不存在返回TASK_STATUS_NONE；任务正常结束，返回TASK_STATUS_FINISH；任务被取消返回TASK_STATUS_CANCEL；任务还在进行中，返回TASK_STATUS_DOING;
     */
    public int getTaskStatus();
    
    public Map<String, TaskInfo> getTaskInfoMap();

}
