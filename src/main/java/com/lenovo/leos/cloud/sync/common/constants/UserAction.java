/*
 * Holds string constants for user-action tracking: quit values and a session key at the top level,
 * then event identifiers grouped by screen or data type in nested interfaces. Nested interfaces of
 * a class are implicitly static and their fields implicitly public static final, so ids are read
 * as, for example, UserAction.PHOTO.BACKUP. Most event ids share a V2_ prefix; the quit values,
 * slide state keys and merge-tip descriptions do not.
 */
package com.lenovo.leos.cloud.sync.common.constants;

public class UserAction {
    /**可按退出*/
    public static final String QUIT_BACK = "quit_back";
    /**
     * Lower-case values in the same style as QUIT_BACK, distinct from the upper-case event ids
     * below.
     */
    public static final String QUIT_HOME = "quit_home";
    public static final String QUIT_HOME_LONG = "quit_home_long";
    public static final String QUIT_TOP_BACK = "quit_top_back";
    /**用户退出方式*/
    public static final String QUIT_TYPE = "quit_type";
    
    /**用户最后操作的SessionKey*/
    public static final String SESSION_KEY = "session_key";

    public static interface BOTTON{
    	/**
    	 * Same text as SyncConstants.CANCEL, so the two strings compare equal even though they are
    	 * separate constants.
    	 */
    	public static final String CANCEL = "CANCEL";
    	/**最小化*/
    	public static final String MINIMIZE = "MINIMIZE";
    }
    
    public static interface MAIN{
        /**
         * The four slide ids share the V2_MAIN_SLIDE_ prefix.
         */
        public static final String SLIDE_CLICK = "V2_MAIN_SLIDE_CLICK";
        public static final String SLIDE_TO_LEFT = "V2_MAIN_SLIDE_TO_LEFT";
        public static final String SLIDE_TO_RIGHT = "V2_MAIN_SLIDE_TO_RIGHT";
        public static final String SLIDE_LEFT_RIGHT = "V2_MAIN_SLIDE_LEFT_RIGHT";
        
        /**
         * Plain lower-case keys rather than V2_ event ids, unlike the rest of this group.
         */
        public static final String SLIDE_BEFORE_STATE = "slide_before_state";
        public static final String SLIDE_AFTER_STATE  = "slide_after_state";
        
        /**安全锁自动锁定***/
        public static final String SAFE_LOCK = "V2_SAFE_LOCK";
    }

    public static interface APP{
    	public static final String BACKUP = "V2_APP_BACKUP";
    	public static final String RESTORE = "V2_APP_RESTORE";
    }
    
    /**
     * Values differ from APP's only by the DATA_ infix, for example V2_APP_BACKUP against
     * V2_APP_DATA_BACKUP.
     */
    public static interface APP_DATA{
    	public static final String BACKUP = "V2_APP_DATA_BACKUP";
    	public static final String RESTORE = "V2_APP_DATA_RESTORE";
    }
    
    public static interface PHOTO{
    	public static final String BACKUP = "V2_PHOTO_BACKUP";
    	public static final String RESTORE = "V2_PHOTO_RESTORE";
    }
    
    
    /**
     * All six ids share the V2_EXTERNAL_ prefix and end in _CLICK.
     */
    public static interface ACTIVITY{
    	public static final String MAIN_CLICK = "V2_EXTERNAL_MAIN_CLICK";
    	public static final String SYCSETTING_CLICK = "V2_EXTERNAL_SYCSETTING_CLICK";
    	public static final String BACKUP_ONEKEY_CLICK = "V2_EXTERNAL_BACKUP_ONEKEY_CLICK";
    	public static final String RESTORE_ONEKEY_CLICK = "V2_EXTERNAL_RESTORE_ONEKEY_CLICK";
    	public static final String SDCARD_BACKUP_ONEKEY_CLICK = "V2_EXTERNAL_SDCARD_BACKUP_ONEKEY_CLICK";
    	public static final String SDCARD_RESTORE_ONEKEY_CLICK = "V2_EXTERNAL_SDCARD_RESTORE_ONEKEY_CLICK";
    }
    
    
    /**
     * Contact ids mostly read V2_CONTACT_ followed by a screen and an action; the AUTOMERGETIP
     * click ids drop CONTACT_, and the DESC values carry no prefix.
     */
    public static interface CONTACT{
    	/**主界面 点击快速备份**/
    	public static final String MAIN_CLICK_BACKUP = "V2_CONTACT_MAIN_BACKUP_CLICK";
    	/**主界面 点击从云空间恢复**/
    	public static final String MAIN_CLICK_RESTORE = "V2_CONTACT_MAIN_RESTORE_CLICK";
    	/**主界面 点击导入SIM卡联系人**/
    	public static final String MAIN_CLICK_PATH_IMPORT_SIM ="V2_CONTACT_MAIN_IMPSIM_CLICK";
    	/**主界面 点击系统联系人查重**/
    	public static final String MAIN_CLICK_PATH_MERGE = "V2_CONTACT_MAIN_MERGE_CLICK";
    	/**主界面 点击联系人管理**/
    	public static final String MAIN_CLICK_PATH_CHECK_LOCAL = "V2_CONTACT_MAIN_CHECKLOCAL_CLICK";
    	/**主界面 点击查找联系人**/
    	public static final String MAIN_CLICK_PATH_FIND_CONTACT = "V2_CONTACT_MAIN_FINDCONTACT_CLICK";
    	/**主界面 点击云空间清理**/
    	public static final String MAIN_CLICK_CLOUD="V2_CONTACT_MAIN_CLOUD_CLICK";
    	
    	/**主界面 点击无痕升级***/
    	public static final String MAIN_CLICK_MANAGE="V2_CONTACT_MAIN_MANAGE_CLICK";
    	/**主界面 点击仅显示手机联系人***/
    	public static final String MAIN_CLICK_LOCAL="V2_CONTACT_MAIN_LOCAL_CLICK";
    	/**主界面 点击仅显示手机联系人选是***/
    	public static final String MAIN_CLICK_IMP_SIM_TIP_YES="V2_CONTACT_MAIN_IMPSIMTIP_YES_CLICK";
    	/**主界面 点击仅显示手机联系人选否***/
    	public static final String MAIN_CLICK_IMP_SIM_TIP_NO="V2_CONTACT_MAIN_IMPSIMTIP_NO_CLICK";
    	/**联系人详情侧边栏点击事件**/
    	public static final String TOGGLE_MENU_CLICK = "V2_CONTACT_TOGGLE_MENU_CLICK";
    	/**联系人主页面**/
    	public static final String MAIN_QUIT="V2_CONTACT_MAIN_QUIT";
    	/**账号页**/
    	public static final String ACCOUNT_PAGE_CLICK = "V2_CONTACT_ACCOUNT_PAGE_CLICK";
    	/**点击联系人管理，自动合并提示界面，点击返回事件**/
    	public static final String AUTOMERGETIP_CLICK_DUPLICATEFROMWHERE = "V2_AUTOMERGETIP_CLICK_DUPLICATEFROMWHERE";
    	/**点击联系人管理，自动合并提示界面，点击管头还原事件**/
    	public static final String AUTOMERGETIP_CLICK_DEEPCLEAN = "V2_AUTOMERGETIP_CLICK_DEEPCLEAN";
    	/**点击联系人管理，自动合并提示界面，点击查看详情事件**/
    	public static final String AUTOMERGETIP_CLICK_MERGEDETAIL = "V2_AUTOMERGETIP_CLICK_MERGEDETAIL";
    	
    	/**自动合并提示界面上显示自动合并的条目**/
    	public static final String AUTOMERGETIP_DESC_NOAUTOSIMMERGE = "DuplicateTip";
    	
    	/**
    	 * Each description with automatic merge repeats its counterpart behind an AutoMergeAnd
    	 * prefix, so NeedManul here pairs with AutoMergeAndNeedManul below.
    	 */
    	public static final String AUTOMERGETIP_DESC_NOAUTONEEDMANUAL = "NeedManul";
    	
    	/**
    	 * DuplicateTip behind the AutoMergeAnd prefix, the automatic-merge form of NOAUTOSIMMERGE.
    	 */
    	public static final String AUTOMERGETIP_DESC_AUTOSIMMERGE = "AutoMergeAndDuplicateTip";
    	
    	public static final String AUTOMERGETIP_DESC_AUTONEEDMANUAL = "AutoMergeAndNeedManul";
    	
    	/**
    	 * The only description without a NOAUTO counterpart.
    	 */
    	public static final String AUTOMERGETIP_DESC_AUTOALLCOMPLETE = "AutoMergeComplete";
    }
}
