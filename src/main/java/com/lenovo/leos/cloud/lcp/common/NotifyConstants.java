/*
 * String constants used as keys; the file only declares values and holds no logic.
 */
package com.lenovo.leos.cloud.lcp.common;

public class NotifyConstants {
    /**
     * Each key is matched by its string value, so every constant here keeps a distinct value.
     */
    public static final String KEY_UUID = "key_uuid";

    public static final String KEY_CHILD_UUID = "key_child_uuid";

    /**
     * Lookups use the string value, key_dest_file_id, not the field name; the same holds for the
     * source key below.
     */
    public static final String KEY_DEST_FILE_NAME = "key_dest_file_id";

    public static final String KEY_SOURCE_FILE_NAME = "key_source_file_id";

    public static final String KEY_FILE_NAME = "key_file_name";

    public static final String KEY_TOTAL_SIZE = "key_total_size";

    public static final String KEY_CURRENT_SIZE = "key_current_size";

    /**
     * Task keys share the key_task_ prefix, while the total, success and failed keys follow
     * without it.
     */
    public static final String KEY_TASK_UUID = "key_task_uuid";
    public static final String KEY_TASK_ID = "key_task_id";
    public static final String KEY_TASK_TIME = "key_task_time";
    public static final String KEY_TASK_PROGRESS = "key_task_progress";
    public static final String KEY_TASK_STATUS = "key_task_status";
    public static final String KEY_TASK_TASK_TYPE = "key_task_task_type";
    public static final String KEY_TASK_RESULT = "key_task_result";
    public static final String KEY_TASK_FINISH_TASKID = "key_task_finish_taskid";
    public static final String KEY_TASK_HOLDER_TYPE = "key_task_holder_type";
    public static final String KEY_TASK_GROUP = "key_task_group";
    public static final String KEY_TOTAL_TASK = "key_total_task";
    public static final String KEY_SUCCESS_TASK = "key_success_task";
    public static final String KEY_FAILED_TASK = "key_failed_task";

    /**
     * These three keys use upper-case values equal to their field names, unlike the lower-case
     * keys above.
     */
    public static final String KEY_IS_INSTALLING = "KEY_IS_INSTALLING";
    public static final String KEY_APP_INSTALL_INFO = "KEY_APP_INSTALL_INFO";
    public static final String KEY_APP_INSTALLER_RESULT_CODE = "KEY_APP_INSTALLER_RESULT_CODE";
}
