/*
 * Keeps one process-wide cache of display counts and account details: local and cloud totals for
 * contacts, SMS, MMS, call logs, apps, photos and documents, plus user name, nickname, cloud space
 * and pending-change counts, all stored as strings under the DATA_KEY_* names. The public reload
 * and load methods hand the work to background threads via ThreadUtil or WeakRunUtil. The doLoad*
 * methods query the phone, the cloud modules or the account service, write one or more keys into
 * the shared map and then call notifyDataChange with a DATA_TYPE_* code. Every registered listener
 * receives that code along with a read-only view of the same map. Diff and bubble queries run in
 * inner Runnables stamped with a sequence number, and only the run holding the latest number may
 * publish, so a slow, older query cannot overwrite a newer one. The first getInstance call must
 * supply a non-null Context.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.service.CalllogPrepareService;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.service.SmsPrepareService;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.appv2.util.AppUtil;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.manager.DocCacheManager;
import com.lenovo.leos.cloud.sync.file.util.SearchSDCard;
import com.lenovo.leos.cloud.sync.mms.util.MmsUtil;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper;
import com.lenovo.leos.cloud.sync.wxapi.WeiXinUser;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.UkiInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StatisticsInfoDataSource {

    public static final String TAG = "StatisticsInfoDataSource";

    /**
     * Each value is a decimal count kept as a string. The two PREPARE_OPERATE keys hold the
     * pending contact backup and restore totals written by ContactBubbleQueryRunnable.
     */
    public static final String DATA_KEY_CONTACT_DIFF = "CONTACT_DIFF";
    public static final String DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL = "PREPARE_OPERATE_BACKUP";
    public static final String DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL = "PREPARE_OPERATE_RESTORE";

    /**
     * In the MODIFY_* keys, C_ entries come from the local modify-size result (opAdd, opUpdate,
     * opDelete) and S_ entries from the cloud result. The diff runnable writes only the DEL pair;
     * the bubble runnable writes all six.
     */
    public static final String DATA_KEY_CONTACT_HISTORY = "MODIFY_CONTACT_HISTORY";
    public static final String DATA_KEY_SMS_HISTORY = "MODIFY_SMS_HISTORY";
    public static final String DATA_KEY_MODIFY_C_DEL = "MODIFY_C_DEL";
    public static final String DATA_KEY_MODIFY_C_ADD = "MODIFY_C_ADD";
    public static final String DATA_KEY_MODIFY_C_DIFF = "MODIFY_C_DIFF";
    public static final String DATA_KEY_MODIFY_S_DEL = "MODIFY_S_DEL";
    public static final String DATA_KEY_MODIFY_S_ADD = "MODIFY_S_ADD";
    public static final String DATA_KEY_MODIFY_S_DIFF = "MODIFY_S_DIFF";
    public static final String DATA_KEY_CONTACTS_LOCAL = "CONTACTS_LOCAL";

    public static final String DATA_KEY_CONTACTS_REMOTE = "CONTACTS_REMOTE";
    public static final String DATA_KEY_CONTACTS_SIM = "CONTACTS_SIM";
    public static final String DATA_KEY_CONTACTS_TRIPLE = "CONTACTS_TRIPLE";
    public static final String DATA_KEY_USERNAME = "USERNAME";
    public static final String DATA_KEY_USERNICKNAME = "USERNICKNAME";
    public static final String DATA_KEY_USER_SPACE = "USER_SPACE";
    public static final String DATA_KEY_SMS_DIFF = "SMS_DIFF";
    public static final String DATA_KEY_CALLLOG_DIFF = "CALLLOG_DIFF";
    public static final String DATA_KEY_SMS_LOCAL = "SMS_LOCAL";
    public static final String DATA_KEY_SMS_REMOTE = "SMS_REMOTE";
    public static final String DATA_KEY_APP_LOCAL = "APP_LOCAL";
    public static final String DATA_KEY_APP_REMOTE = "APP_REMOTE";
    public static final String DATA_KEY_APP_DATA_REMOTE = "APP_DATA_REMOTE";
    public static final String DATA_KEY_COMBINE_LOCAL = "COMBINE_LOCAL";
    public static final String DATA_KEY_PHOTO_LOCAL = "PHOTO_LOCAL";
    public static final String DATA_KEY_PHOTO_REMOTE = "PHOTO_REMOTE";
    public static final String DATA_KEY_CALLLOG_LOCAL = "CALLLOG_LOCAL";
    public static final String DATA_KEY_CALLLOG_REMOTE = "CALLLOG_REMOTE";
    public static final String DATA_KEY_DOC_LOCAL = "DOC_LOCAL";
    public static final String DATA_KEY_DOC_REMOTE = "DOC_REMOTE";
    public static final String DATA_KEY_CALENDAR_LOCAL = "CALENDAR_LOCAL";
    public static final String DATA_KEY_CALENDAR_REMOTE = "CALENDAR_REMOTE";
    public static final String DATA_KEY_MMS_LOCAL = "MMS_LOCAL";
    public static final String DATA_KEY_MMS_REMOTE = "MMS_REMOTE";

    /**
     * Filled by doLoadPhoneCellInfo with whatever ContactUtil.syncQueryPhoneCell returns for the
     * numbers it was given.
     */
    public static final String DATA_KEY_PHONE_CELL = "PHONE_CELL";//电话联系人区号

    /**
     * These codes are the first argument of onDataChange, telling a listener which load just
     * finished. Value 14 is not defined. GENERAL is used for the first callback after registration
     * and for both document counts, since those keys have no code of their own. The nickname is
     * announced as USERACCOUNTNAME (22), not USERNAME.
     */
    public static final int DATA_TYPE_GENERAL = 0;
    public static final int DATA_TYPE_USERNAME = 1;
    public static final int DATA_TYPE_USER_SPACE = 2;
    public static final int DATA_TYPE_CONTACTBUBBLE = 3;
    public static final int DATA_TYPE_CONTACTDIFF = 4;
    public static final int DATA_TYPE_SMSDIFF = 5;
    public static final int DATA_TYPE_CALLLOGDIFF = 6;
    public static final int DATA_TYPE_CONTACTS_LOCAL = 7;
    public static final int DATA_TYPE_CONTACTS_SIM = 8;
    public static final int DATA_TYPE_CONTACTS_TRIPLE = 9;
    public static final int DATA_TYPE_SMS_LOCAL = 10;
    public static final int DATA_TYPE_APP_LOCAL = 11;
    public static final int DATA_TYPE_PHOTO_LOCAL = 12;
    public static final int DATA_TYPE_CALLLOG_LOCAL = 13;
    public static final int DATA_TYPE_CONTACTS_REMOTE = 15;
    public static final int DATA_TYPE_SMS_REMOTE = 16;
    public static final int DATA_TYPE_APP_REMOTE = 17;
    public static final int DATA_TYPE_APP_DATA_REMOTE = 18;
    public static final int DATA_TYPE_PHOTO_REMOTE = 19;
    public static final int DATA_TYPE_CALLLOG_REMOTE = 20;
    public static final int DATA_TYPE_PHONE_CELL = 21; //电话联系人区号
    public static final int DATA_TYPE_USERACCOUNTNAME = 22;
    public static final int DATA_TYPE_MMS_LOCAL = 23;
    public static final int DATA_TYPE_MMS_REMOTE = 24;

    /**
     * Created lazily by getInstance and never cleared, so the cache lives as long as the process.
     */
    private static StatisticsInfoDataSource single;
    /**
     * Keyed by an owner string. Adding a second listener under the same owner replaces the first,
     * and removal is by owner only.
     */
    private Map<String, DataChangeListener> listenerMap = Collections.synchronizedMap(new HashMap<String, DataChangeListener>());
    /**
     * Shared by every loader thread and by the main thread, where the nickname is written. A cloud
     * query that fails or runs while signed out usually stores "" rather than removing the key,
     * and the reloadEmpty* methods treat "" as missing.
     */
    private Map<String, String> statisticsData = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * A wrapper over statisticsData, not a copy. A listener that keeps it sees every later put,
     * but cannot write through it.
     */
    private Map<String, String> unmodifiedStatisticsData = Collections.unmodifiableMap(statisticsData);
    /**
     * Taken from the first getInstance call only. Contexts passed on later calls are ignored.
     */
    private Context context;

    private TaskInfoManager manager = new TaskInfoManager(ApplicationUtil.getAppContext());
    /**
     * Four request counters. Each is raised under the instance lock just before a query thread
     * starts, and that thread keeps its own value and compares it with the counter again before
     * publishing.
     */
    private int contactBubbleQuerySeq = 0;
    private int contactDiffQuerySeq = 0;
    private int smsDiffQuerySeq = 0;
    private int calllogDiffQuerySeq = 0;

    private StatisticsInfoDataSource(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so two first callers cannot build two instances. Calling getInstance(null)
     * before any instance exists throws IllegalArgumentException. Once an instance exists, null is
     * accepted and the existing instance is returned.
     */
    public static synchronized StatisticsInfoDataSource getInstance(Context context) {
        if (single == null && context == null) {
            throw new IllegalArgumentException("argument context must not be null!");
        }
        if (single == null) {
            single = new StatisticsInfoDataSource(context);
        }
        return single;
    }

    /**
     * The array goes straight to the varargs doLoadPhoneCellInfo. The query and its notification
     * happen off the caller's thread.
     */
    public void reloadPhoneCell(final String[] num) {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadPhoneCellInfo(num);
            }
        });
    }

    /**
     * Without internet access it returns at once: the cached USER_SPACE value stays and no
     * listener is notified.
     */
    public void reloadUserSpaceData() {
        if(!BackgroundDataTools.canConnectInternet() ){
            return;
        }
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadCloudUserSpace();
            }
        });
    }


    /**
     * Queries only the cloud total. A signed-out user ends up with "" under CONTACTS_REMOTE.
     */
    public void reloadCloudContactData() {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadCloudContactNumber();
            }
        });
    }

    /**
     * Both loads run one after the other on a single new thread, and each sends its own
     * notification, so listeners hear about the local count first.
     */
    public void reloadContactData() {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadLocalContactNumber();
                doLoadCloudContactNumber();
            }
        });
    }

    /**
     * After a contact sync: the prepare service is made anew (its cached checksum and maps go),
     * then the local, cloud and to-do contact counts are loaded again.
     */
    public void reloadContactDataClearPrepareOperate() {
        // Rebuilding the prepare service before the loads makes doLoadContactBubbleNumber compute
        // against fresh state. The bubble query runs on yet another thread, so its notification
        // may arrive after this thread has finished.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                ContactPrepareService.getInterfaces(true);
                doLoadLocalContactNumber();
                doLoadCloudContactNumber();
                doLoadContactBubbleNumber();
            }
        });
    }

    /**
     * Local MMS first, then cloud, each notified separately on the WeakRunUtil worker.
     */
    public void reloadMmsData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalMmsNumber();
                doLoadCloudMmsNumber();
            }
        });
    }

    /**
     * Runs only the local MMS count, off the caller's thread.
     */
    public void loadLocalMmsNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalMmsNumber();
            }
        });
    }

    /**
     * A null result from MmsUtil is stored as "", so listeners never read null for MMS_LOCAL.
     */
    private void doLoadLocalMmsNumber() {
        String size = MmsUtil.doQueryLocalMmsNumber(context);
        statisticsData.put(DATA_KEY_MMS_LOCAL, size == null ? "" : size);
        notifyDataChange(DATA_TYPE_MMS_LOCAL);
    }

    /**
     * Same null-to-"" rule for the cloud MMS count under MMS_REMOTE.
     */
    private void doLoadCloudMmsNumber() {
        String size = MmsUtil.doQueryCloudMmsNumber(context);
        statisticsData.put(DATA_KEY_MMS_REMOTE, size == null ? "" : size);
        notifyDataChange(DATA_TYPE_MMS_REMOTE);
    }

    /** Counts the documents on the phone's storage again and stores the count as DOC_LOCAL. */
    public void reloadDocData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // searchAll returns a map whose values are document lists. The counts of all lists
                // are added up, and a null list adds zero. For example, lists of 3, null and 2
                // give "5". An empty map stores "0".
                for (List<DocumentEntity> docs : SearchSDCard.getInstance().searchAll().values()) {
                    count += docs == null ? 0 : docs.size();
                }
                statisticsData.put(DATA_KEY_DOC_LOCAL, String.valueOf(count));
                // There is no document-specific type code, so listeners get GENERAL and must read
                // DOC_LOCAL themselves.
                notifyDataChange(DATA_TYPE_GENERAL);
            }
        });
    }

    /**
     * Local SMS count, then cloud SMS count, in that order on one worker run.
     */
    public void reloadSmsData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalSmsNumber();
                doLoadCloudSmsNumber();
            }
        });
    }

    /**
     * reloadApp and reloadAppData share the local app count. This one follows it with the cloud
     * app count (APP_REMOTE), while reloadAppData follows it with the cloud app-data count
     * (APP_DATA_REMOTE).
     */
    public void reloadApp() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalAppNumber();
                doLoadCloudAppNumber();
            }
        });
    }

    public void reloadAppData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalAppNumber();
                doLoadCloudAppDataNumber();
            }
        });
    }

    /**
     * Runs on the caller's thread. Both photo loads work through media query tasks with callbacks,
     * so the counts land whenever those callbacks fire. The cloud half does nothing while signed
     * out.
     */
    public void reloadPhotoData() {
        loadLocalPhotoNumber();
        loadCloudPhotoNumber();
    }

    /**
     * Only the cloud photo count. It leaves the previous value in place while signed out.
     */
    public void reloadCloudPhotoData() {
        loadCloudPhotoNumber();
    }

    /**
     * Local call-log count, then cloud, each notified separately.
     */
    public void reloadCalllogData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalCalllogNumber();
                doLoadCloudCalllogNumber();
            }
        });
    }

    /**
     * 刷新云端数据
     */
    public void reloadCloudData() {
        // Runs every cloud-facing load in one background task, in this order. doLoadUserNickName
        // returns before its answer arrives, and loadCloudPhotoNumber also reports through a
        // callback, so those two notifications can arrive after the later loads.
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadUsername();
                doLoadUserNickName();
                doLoadCloudUserSpace();
                doLoadCloudContactNumber();
                doLoadCloudSmsNumber();
                doLoadCloudCalllogNumber();
                doLoadCloudAppNumber();
                loadCloudPhotoNumber();
                doLoadCloudAppDataNumber();
            }
        });
    }

    /**
     * 刷新本地数据
     */
    public void reloadLocalData() {
        // Local counts only, but the user name and nickname are refreshed here as well. The photo
        // count arrives through its own callback.
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadUsername();
                doLoadUserNickName();
                doLoadLocalContactNumber();
                doLoadLocalSmsNumber();
                doLoadLocalCalllogNumber();
                doLoadLocalAppNumber();
                loadLocalPhotoNumber();
            }
        });
    }


    /**
     * 刷新首页数据
     */
    public void reloadMainData() {
        // One new thread runs all of these in sequence. doLoadContactBubbleNumber starts a further
        // thread, so the bubble notification is not ordered with respect to the SIM and triple
        // counts that follow it.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadUsername();
                doLoadUserNickName();

                // 刷新联系人信息
                doLoadLocalContactNumber();
                doLoadCloudContactNumber();
                doLoadContactBubbleNumber();
                doLoadCloudUserSpace();

                // 获取sim联系人数量
                doLoadSimContactNumber();
                doLoadTripleContactNumber();
            }
        });
    }

    /**
     * 首页新UI 刷新用户名、空间及差异数据
     */
    public void reloadV5MainData(final V5MainArgs args) {
        // args is read on the new thread, so a null args throws there, not in the caller. A false
        // flag still publishes "0" for that diff type, because each runnable handles load ==
        // false.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadCloudUserSpace();
                doLoadUsername();
                doLoadUserNickName();
                doLoadContactDiffNumber(args.loadContactDiff);
                doLoadSmsDiffNumber(args.loadSmsDiff);
                doLoadCalllogDiffNumber(args.loadCalllogDiff);
            }
        });
    }

    /**
     * Same connectivity guard as reloadUserSpaceData. Offline, nothing is refreshed and nothing is
     * notified.
     */
    public void reloadZuiSSData() {
        if(!BackgroundDataTools.canConnectInternet() ){
            return;
        }
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadCloudUserSpace();
                doLoadUsername();
                doLoadUserNickName();
            }
        });
    }

    /**
     * loading synchronously in background thread.
     */
    public void reloadData() {
        // Runs everything in one worker task: the bubble query, account details, all local counts,
        // then all cloud counts. The SMS and call-log loads, local and cloud, run only when Config
        // enables those features.
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                //预操作信息
                doLoadContactBubbleNumber();

                doLoadUsername();

                doLoadUserNickName();

                doLoadCloudUserSpace();

                //加载sim大量联系人数量
                doLoadTripleContactNumber();

                //加载手机本地联系人数量
                doLoadLocalContactNumber();

                //加载本地短信数量
                if (Config.isSmsEnabled()) {
                    doLoadLocalSmsNumber();
                }

                //加载本地通话记录数量
                if (Config.isCalllogEnabled()) {
                    doLoadLocalCalllogNumber();
                }

                //加载应用数量
                doLoadLocalAppNumber();

                //加载相册数量
                loadLocalPhotoNumber();

                //加载服务端联系人数量
                doLoadCloudContactNumber();

                //加载短信数量
                if (Config.isSmsEnabled()) {
                    doLoadCloudSmsNumber();
                }

                //加载通话记录数量
                if (Config.isCalllogEnabled()) {
                    doLoadCloudCalllogNumber();
                }

                // 加载应用数量
                doLoadCloudAppNumber();

                // 加载照片数量
                loadCloudPhotoNumber();

                // 加载应用数据
                doLoadCloudAppDataNumber();

            }
        });

    }

    /**
     * load contact bubble num
     */
    public synchronized void doLoadContactBubbleNumber() {
        // Until user verification has succeeded, the request is dropped without raising the
        // counter, so a bubble query already running can still publish.
        if (!VerifyUserHelper.INSTANCE.getVerifySuccess()) {
            LogUtil.d("DataSource", "doLoadContactBubbleNumber ignored");
            return;
        }
        // Two quick calls get numbers 1 and 2. If run 1 finishes last, getGlobalQuerySeq() already
        // returns 2 and run 1's results are discarded.
        final int querySeq = ++contactBubbleQuerySeq;
        ThreadUtil.runOnNewThread(new ContactBubbleQueryRunnable(querySeq));
    }

    /**
     * Synchronized on the same lock used for the increment, so a query thread reads the latest
     * counter value set by any other thread.
     */
    private synchronized int getGlobalQuerySeq() {
        return contactBubbleQuerySeq;
    }

    /**
     * load contact diff
     */
    public synchronized void doLoadContactDiffNumber(boolean load) {
        // Same verification guard as the bubble query. No contact diff is computed or reset until
        // verification succeeds.
        if (!VerifyUserHelper.INSTANCE.getVerifySuccess()) {
            LogUtil.d("DataSource", "doLoadContactBubbleNumber ignored");
            return;
        }
        // The counter is raised under the lock before the thread starts, giving each request a
        // unique, increasing number.
        final int querySeq = ++contactDiffQuerySeq;
        ThreadUtil.runOnNewThread(new ContactDiffQueryRunnable(querySeq, load));
    }

    private synchronized int getContactDiffNumberQuerySeq() {
        return contactDiffQuerySeq;
    }

    /**
     * load sms diff
     */
    public synchronized void doLoadSmsDiffNumber(boolean load) {
        // Unlike the contact requests, SMS diff requests have no verification guard.
        final int querySeq = ++smsDiffQuerySeq;
        ThreadUtil.runOnNewThread(new SmsDiffQueryRunnable(querySeq, load));
    }

    private synchronized int getSmsDiffNumberQuerySeq() {
        return smsDiffQuerySeq;
    }

    /**
     * load calllog diff
     */
    public synchronized void doLoadCalllogDiffNumber(boolean load) {
        // Call-log diff requests follow the same scheme, with their own counter.
        final int querySeq = ++calllogDiffQuerySeq;
        ThreadUtil.runOnNewThread(new CalllogDiffQueryRunnable(querySeq, load));
    }

    private synchronized int getCalllogDiffNumberQuerySeq() {
        return calllogDiffQuerySeq;
    }

    /**
     * Reads the cache directly and returns null if COMBINE_LOCAL has never been stored.
     */
    public String getLocalCombineNumber() {
        return statisticsData.get(DATA_KEY_COMBINE_LOCAL);
    }

	public void reloadEmptyCloudData() {
		WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
            	// Only keys whose value is null or "" are fetched again. A stored "0" or
            	// "not_found" counts as present, and a failed cloud query that stored "" is
            	// retried here.
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_USERNAME))){
            		doLoadUsername();
            	}
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_USERNICKNAME))){
            		doLoadUserNickName();
            	}
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_USER_SPACE))){
            		doLoadCloudUserSpace();
            	}
            	
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_CONTACTS_REMOTE))){
            		doLoadCloudContactNumber();
            	}
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_SMS_REMOTE))){
            		doLoadCloudSmsNumber();
            	}
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_CALLLOG_REMOTE))){
            		doLoadCloudCalllogNumber();
            	}
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_APP_REMOTE))){
            		doLoadCloudAppNumber();
            	}
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_APP_DATA_REMOTE))){
            		doLoadCloudAppDataNumber();
            	}
            	if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_PHOTO_REMOTE))){
            		loadCloudPhotoNumber();
            	}
            }
        });
	}

	public void reloadEmptyUserSpaceData() {
		// User space is also fetched again when it holds "not_found", the marker
		// doLoadCloudUserSpace writes when signed out or when the query gives nothing.
		String userSpace = statisticsData.get(DATA_KEY_USER_SPACE);
		if(TextUtils.isEmpty(userSpace) || "not_found".equals(userSpace)){
			loadCloudUserSpace();
		}
	}
	
	public void reloadEmptyCloudContactData() {
		// The emptiness check runs on the caller's thread, and only the fetch moves to the
		// background. Two quick calls can both see "" and start two fetches.
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_CONTACTS_REMOTE))){
    		loadCloudContactNumber();
    	}
	}
	
	public void reloadEmptyCloudCalllogData() {
		// Fetches the cloud call-log count only when none is cached.
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_CALLLOG_REMOTE))){
    		loadCloudCalllogNumber();
    	}
	}
	
	public void reloadEmptyCloudInfomationData() {
		// SMS and call-log counts are checked and fetched independently, so either one can be
		// refreshed without the other.
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_SMS_REMOTE))){
    		loadCloudSmsNumber();
    	}
		
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_CALLLOG_REMOTE))){
    		loadCloudCalllogNumber();
    	}
	}
	
	public void reloadEmptyCloudSmsData() {
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_SMS_REMOTE))){
    		loadCloudSmsNumber();
    	}
	}
	
	public void reloadEmptyCloudAppData() {
		// Checks APP_DATA_REMOTE, not APP_REMOTE. reloadEmptyCloudApp covers the other key.
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_APP_DATA_REMOTE))){
			loadCloudAppDataNumber();
    	}
	}
	
	public void reloadEmptyCloudApp() {
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_APP_REMOTE))){
			loadCloudAppNumber();
    	}
	}
	
	public void reloadEmptyCloudPhotoData() {
		// loadCloudPhotoNumber does nothing while signed out, so the key can stay empty across
		// repeated calls.
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_PHOTO_REMOTE))){
			loadCloudPhotoNumber();
    	}
	}
	
	public void reloadEmptyUsername() {
		// Runs doLoadUsername on a new thread when the cached name is null or empty.
		if(TextUtils.isEmpty(statisticsData.get(DATA_KEY_USERNAME))){
    		loadUsername();
    	}
	}

    /**
     * <b>function:</b> update local contact info
     *
     */
    public void doLoadLocalContactNumber() {
        // Stored exactly as ContactUtil returns it, with no null-to-"" mapping, unlike the SMS and
        // MMS loaders.
        String size = ContactUtil.doQueryLocalContactNumber(context);
        statisticsData.put(DATA_KEY_CONTACTS_LOCAL, size);
        notifyDataChange(DATA_TYPE_CONTACTS_LOCAL);

    }
    public void doLoadPhoneCellInfo(String...args){
    	// Runs synchronously on the caller's thread. reloadPhoneCell is the version that runs off
    	// the caller's thread.
    	String phoneCellInfo = ContactUtil.syncQueryPhoneCell(args);
    	statisticsData.put(DATA_KEY_PHONE_CELL, phoneCellInfo);
    	notifyDataChange(DATA_TYPE_PHONE_CELL);
    }

    private void doLoadSimContactNumber() {
        // The SIM contact count is stored as returned and announced as CONTACTS_SIM.
        statisticsData.put(DATA_KEY_CONTACTS_SIM, ContactUtil.doQuerySimContactNumber(context));
        notifyDataChange(DATA_TYPE_CONTACTS_SIM);
    }

    private void doLoadTripleContactNumber() {
        // The triple contact count is stored under CONTACTS_TRIPLE.
        statisticsData.put(DATA_KEY_CONTACTS_TRIPLE, ContactUtil.doQueryTripleContactNumber(context));
        notifyDataChange(DATA_TYPE_CONTACTS_TRIPLE);
    }

    public void loadLocalContactNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalContactNumber();
            }
        });
    }

    public void loadSimContactNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadSimContactNumber();
            }
        });
    }

    public void queryLocalChangeByVersion() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Passes null to the metadata manager. This method stores nothing and notifies no
                // listener.
                ContactMetadataManagerImpl.getInstance().queryLocalChangeByVersion(null);
            }
        });
    }


    private void doLoadLocalSmsNumber() {
        // Null from SmsUtil becomes "", unlike SmsDiffQueryRunnable, which stores the raw result.
        String size = SmsUtil.doQueryLocalSmsNumber();
        statisticsData.put(DATA_KEY_SMS_LOCAL, size == null ? "" : size);
        notifyDataChange(DATA_TYPE_SMS_LOCAL);
    }

    public void loadLocalSmsNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalSmsNumber();
            }
        });
    }

    public void doLoadUsername() {
        long start = System.currentTimeMillis();
        String username = null;
        // When the stored WeChat flag is set (default false), the WeChat nickname is used. If no
        // WeChat user info is available, an empty name is stored. Otherwise the account service's
        // user name is used.
        if(SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)){
            WeiXinUser weiXinUser = ThirdLoginHelper.getWeiXinUserInfo();
            if(weiXinUser != null){
                username = weiXinUser.getNickname();
            }else{
            	LogUtil.d("wxuserdebug", "ThirdLoginHelper.getWeiXinUserInfo() != null");
            	username = "";
            }
        }else{
            username = LsfWrapper.getUserName(context);
        }
        statisticsData.put(DATA_KEY_USERNAME, username);
        
        // The tracking service receives the user id only when it is non-empty, so a signed-out
        // state leaves any id set earlier in place.
        String userId = LsfWrapper.getUserId(context);
        if(!TextUtils.isEmpty(userId)){
			LcpConfigHub.init().getTrackService().setUserId(userId);
        }
        long end = System.currentTimeMillis();
        LogUtil.d("load username cost ", "" + (end - start));
        // USERNAME is announced only after the tracking id step, on whichever thread called this
        // method.
        notifyDataChange(DATA_TYPE_USERNAME);
    }

    public void loadUsername() {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadUsername();
            }
        });
    }

    public void loadUserNickName() {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadUserNickName();
            }
        });
    }



    public void doLoadUserNickName() {
            final long startTime = System.currentTimeMillis();
            // The call returns before the answer arrives. The listener posts to the main thread,
            // so the store and the USERACCOUNTNAME notification happen there, not on the loader
            // thread.
            LenovoIDApi.getUkiInfo(context, new OnUkiInfoListener() {
                @Override
                public void onResult(final UkiInfo ukiInfo) {
                    TheApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing UkiInfo or a null alias stores the fallback string
                            // resource, so the nickname key is never left empty by this path.
                            if (ukiInfo == null || ukiInfo.getAlias() == null) {
                                LogHelper.e(TAG, "ukiInfo is null");
                                statisticsData.put(DATA_KEY_USERNICKNAME,context.getResources().getString(R.string.v52_no_user_nick_name));
                            } else {
                                LogHelper.e(TAG, "ukiInfo.getAlias(): " + ukiInfo.getAlias());
                                String alias = ukiInfo.getAlias();
                                statisticsData.put(DATA_KEY_USERNICKNAME,alias);
                            }
                            long end = System.currentTimeMillis();
                            LogUtil.d("load usernickname cost ", "" + (end - startTime));
                            notifyDataChange(DATA_TYPE_USERACCOUNTNAME);
                        }
                    });
                }
            }, "contact.cloud.example");
    }

    private void doLoadLocalAppNumber() {
        // 查询前先通知界面
        if (statisticsData.containsKey(DATA_KEY_APP_LOCAL)) {
            notifyDataChange(DATA_TYPE_APP_LOCAL);
        }
        String size = AppUtil.doQueryLocalAppNumber();
        statisticsData.put(DATA_KEY_APP_LOCAL, size == null ? "" : size);
        notifyDataChange(DATA_TYPE_APP_LOCAL);
    }

    public void loadLocalAppNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalAppNumber();
            }
        });
    }


    public void loadLocalPhotoNumber() {
        // The callback's "data" entry is cast to int[], and its second element becomes the count.
        // For example, {5, 120} stores "120", and a null array stores "".
        TaskFactory.getLocalMediaQueryTask(context).getAlbumStatistics(new MediaQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(final Map<String, Object> result) {
                final int[] statistics = (int[]) result.get("data");
                String size = statistics == null ? "" : String.valueOf(statistics[1]);
                statisticsData.put(DATA_KEY_PHOTO_LOCAL, size);
                notifyDataChange(DATA_TYPE_PHOTO_LOCAL);
            }
        });
    }

    private void doLoadLocalCalllogNumber() {
        // The local call-log count is stored as returned, including null.
        statisticsData.put(DATA_KEY_CALLLOG_LOCAL, CalllogUtil.doQueryLocalCalllogNumber(context));
        notifyDataChange(DATA_TYPE_CALLLOG_LOCAL);
    }

    public void loadLocalCalllogNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalCalllogNumber();
            }
        });
    }


    private void doLoadCloudUserSpace() {
        String userSpace = null;
        // 清掉之前存储的空间大小

        SettingTools.saveString("user_space", userSpace);

        // Signed out: "not_found" is stored and announced without contacting the server.
        if (!LsfWrapper.isUserLogin(context)) {
            userSpace = "not_found";
        } else {
            String cachedUserSpace = userSpace;
            if (cachedUserSpace == null || "not_found".equals(cachedUserSpace)) {
                // The server is queried only when signed in. A non-null answer is saved to
                // settings and cached. A null answer becomes "not_found".
                userSpace = UserSpaceUtil.queryCloudUserSpace();

                if (userSpace != null) {
                    SettingTools.saveString("user_space", userSpace);
                } else {
                	 userSpace = "not_found";
				}
                
            } else {
                userSpace = cachedUserSpace;
            }
        }
        statisticsData.put(DATA_KEY_USER_SPACE, userSpace);
        notifyDataChange(DATA_TYPE_USER_SPACE);
    }

    public void loadCloudUserSpace() {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadCloudUserSpace();
            }
        });
    }

    public void doLoadCloudContactNumber() {
        int size = -1;
        // The count starts at -1. It stays -1 while signed out and ends up as "". Otherwise a
        // negative query result also becomes "", and 0 or more is stored as digits, for example 0
        // gives "0".
        if(LsfWrapper.isUserLogin()){
            // the cloud count comes from the lcp module's ContactUtil
            size = com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil.doQueryCloudContactNumber();
        }
        statisticsData.put(DATA_KEY_CONTACTS_REMOTE, size < 0 ? "" : String.valueOf(size));
        notifyDataChange(DATA_TYPE_CONTACTS_REMOTE);
    }

    public void loadCloudContactNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudContactNumber();
            }
        });
    }

    public void doLoadCloudSmsNumber() {
        // Same rule as the contact count: signed out or a negative cloud count both store "".
        boolean loginError= !(LsfWrapper.isUserLogin());
        String Sum = null;
        if (!loginError) {
            int SmS = SmsUtil.doQuerySmsCloudCount();
            Sum = SmS < 0 ? null : String.valueOf(SmS);
        }
        statisticsData.put(DATA_KEY_SMS_REMOTE, Sum == null ? "" : Sum);
        notifyDataChange(DATA_TYPE_SMS_REMOTE);
    }

    /** Asks the document server for the cloud document count (signed in only) as DOC_REMOTE. */
    public void doLoadCloudDocNumber() {
        String count = null;
        if (LsfWrapper.isUserLogin()) {
            // Queried only when signed in. A null or signed-out result is stored as "" and
            // announced as GENERAL.
            count = DocCacheManager.getCloudDocCount(context);
        }
        statisticsData.put(DATA_KEY_DOC_REMOTE, count == null ? "" : count);
        notifyDataChange(DATA_TYPE_GENERAL);
    }

    public void loadCloudSmsNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudSmsNumber();
            }
        });
    }

    public void doLoadCloudAppNumber() {
        boolean loginError = !(LsfWrapper.isUserLogin());
        String size = null;
        if (!loginError) {
            // When signed in and a cloud app count is already cached, listeners are told before
            // the slow query so they can show the old number.
            if (statisticsData.containsKey(DATA_KEY_APP_REMOTE)) {
                notifyDataChange(DATA_TYPE_APP_REMOTE);
            }
            size = AppUtil.doQueryCloudAppNumber(context);
        }
        // Signed out, or a null result from AppUtil, stores "" and still notifies APP_REMOTE.
        statisticsData.put(DATA_KEY_APP_REMOTE, size == null ? "" : size);
        notifyDataChange(DATA_TYPE_APP_REMOTE);
    }

    public void doLoadCloudAppDataNumber() {
        boolean loginError = !(LsfWrapper.isUserLogin());
        String size = null;
        if (!loginError) {
            size = AppUtil.doQueryCloudAppDataNumber(context);
        }
        // Same signed-out and null handling as the cloud app count, under APP_DATA_REMOTE.
        statisticsData.put(DATA_KEY_APP_DATA_REMOTE, size == null ? "" : size);
        notifyDataChange(DATA_TYPE_APP_DATA_REMOTE);
    }

    public void loadCloudAppNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudAppNumber();
            }
        });
    }

    public void loadCloudAppDataNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudAppDataNumber();
            }
        });
    }

    public void loadCloudPhotoNumber() {
        // Signed out: no query, no store, no notification, so any earlier PHOTO_REMOTE value
        // remains.
        if (LsfWrapper.isUserLogin(ApplicationUtil.getAppContext())){
			TaskFactory.getCloudMediaQueryTask(context).getAlbumStatistics(new MediaQueryTask.QueryCallBack() {
				@Override
				public void onCallBack(final Map<String, Object> result) {
					// As for local photos, the second element of the int[] is the count, and a
					// null array stores "".
					final int[] statistics = (int[]) result.get("data");
					String size = statistics == null ? "" : String.valueOf(statistics[1]);
					statisticsData.put(DATA_KEY_PHOTO_REMOTE, size);
					notifyDataChange(DATA_TYPE_PHOTO_REMOTE);
				}
			});
        }
    }


    public void doLoadCloudCalllogNumber() {
        int size = -1;
        // The -1 sentinel survives while signed out. Any negative value is stored as "".
        if (LsfWrapper.isUserLogin()) {
            size = CalllogUtils.doQueryCloudCalllogNumber();
        }
        statisticsData.put(DATA_KEY_CALLLOG_REMOTE, size < 0 ? "" : String.valueOf(size));
        notifyDataChange(DATA_TYPE_CALLLOG_REMOTE);
    }

    public void loadCloudCalllogNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudCalllogNumber();
            }
        });
    }

    public void addDataChangeListener(String owner, DataChangeListener l) {
        // The new listener is called once at once with GENERAL and the current data, on the
        // caller's thread, so it can show cached values without waiting. Other listeners are not
        // called.
        listenerMap.put(owner, l);
        notifyDataChange(l);

    }

    public void removeDataChangeListener(String owner) {
        // Removing an owner that was never added does nothing.
        listenerMap.remove(owner);
    }

    /**
     * Counts owners, not distinct listener objects.
     */
    public int getListenerSize() {
        return listenerMap.size();
    }

    /**
     * Listeners run on the caller's thread: the loader thread for most types, the main thread for
     * the nickname. One try wraps the whole loop, so an exception from one listener stops
     * delivery of this type to the listeners after it.
     */
    public void notifyDataChange(int type) {
        Collection<DataChangeListener> c;
        // Iterating the values of a synchronizedMap requires holding its lock. Copying under the
        // lock lets listeners add or remove themselves during delivery without a
        // ConcurrentModificationException.
        synchronized (listenerMap) {
            c = new ArrayList<DataChangeListener>(listenerMap.values());
        }
        // One try covers the whole loop, so an exception from one listener skips delivery to the
        // listeners after it.
        try {
            for (DataChangeListener l : c) {
                if (l != null) {
                    l.onDataChange(type, unmodifiedStatisticsData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike notifyDataChange(int), each listener here gets its own try, so one failure does not
     * stop the rest. It always sends GENERAL.
     */
    private void notifyDataChange(DataChangeListener... listeners) {
        for (DataChangeListener l : listeners) {
            try {
                if (l != null) {
                    l.onDataChange(DATA_TYPE_GENERAL, unmodifiedStatisticsData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live, writable map, not the read-only view. Anything a caller puts here is what
     * listeners see next.
     */
    public Map<String, String> getStatisticsData() {
        return statisticsData;
    }

    /**
     * Flags for reloadV5MainData. They default to false, and false makes the matching runnable
     * publish "0" instead of computing a diff.
     */
    public static class V5MainArgs {
        public boolean loadSmsDiff;
        public boolean loadContactDiff;
        public boolean loadCalllogDiff;
    }

    public interface DataChangeListener {

        /**
         * The map is the read-only live view, so values read later may already reflect newer
         * loads.
         */
        void onDataChange(int type, Map<String, String> statisticsData);
    }


    /**
     * check diff contact
     *
     */
    private final class ContactDiffQueryRunnable implements Runnable {
        /**
         * Shadows the outer counter. It holds the number this request was started with, for the
         * staleness check.
         */
        private int contactDiffQuerySeq = 0;
        private boolean load;

        public ContactDiffQueryRunnable(int contactDiffQuerySeq, boolean load) {
            this.contactDiffQuerySeq = contactDiffQuerySeq;
            this.load = load;
        }

        @Override
        public void run() {
            // Nothing is queried. "0" is published only if this is still the newest contact diff
            // request.
            if (!load) {
                ///set diff count to 0
                if (contactDiffQuerySeq == getContactDiffNumberQuerySeq()) {
                    statisticsData.put(DATA_KEY_CONTACT_DIFF, "0");
                    notifyDataChange(DATA_TYPE_CONTACTDIFF);
                }
                return;
            }
            String currentUser = LsfWrapper.getUserName(context);
            String lastSyncUser = SettingTools.readString("CONTACT_LAST_SYNC_USER", "");
            Long syncVersion = SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2", -1l);
            LogHelper.d(TAG, "contact diff-currentUser=" + currentUser + ",lastSyncUser:" + lastSyncUser + ",syncVersion:" + syncVersion);


            TaskResult localSizeResult = null;
            TaskResult cloudSizeResult = null;
            int diffcount = 0;
            //需要是同一个用户才比较
            if (!(TextUtils.isEmpty(currentUser) || TextUtils.isEmpty(lastSyncUser) || !currentUser.equalsIgnoreCase(lastSyncUser) || syncVersion < 1)) {
                // During a contact snapshot the run ends without publishing anything, not even
                // local or cloud counts.
                if (ContactSyncTask.isDoingSnapshot()) {
                    LogUtil.d(TAG, "###ContactSyncTask.isDoingSnapshot");
                    return;
                }
                ContactPrepareService service = ContactPrepareService.getInterfaces(true);
                try {
                    localSizeResult = service.getLocalModifySize(context);
                    cloudSizeResult = service.getCloudModifySize(context);
                    // A null result counts as zero: local 3 plus cloud 2 gives 5, and local 3 with
                    // a null cloud result gives 3. If the cloud call throws, diffcount stays 0
                    // even though localSizeResult was set.
                    diffcount = (localSizeResult != null ? localSizeResult.result : 0) + (cloudSizeResult != null ? cloudSizeResult.result : 0);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (java.lang.Error error) {

                }
            }
            //query local/cloud count
            int localCount = JavaTypeUtils.convertInteger(ContactUtil.doQueryLocalContactNumber(context));
            // "-1" marks signed out. Any non-negative cloud count replaces it as a decimal string.
            String cloudCount = "-1";
            if (LsfWrapper.isUserLogin()) {
                cloudCount = String.valueOf(com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil.doQueryCloudContactNumber());
            }
            //check sequence
            if (contactDiffQuerySeq == getContactDiffNumberQuerySeq()) {
                statisticsData.put(DATA_KEY_CONTACT_DIFF, String.valueOf(diffcount));
                // A negative local count is stored as "0".
                statisticsData.put(DATA_KEY_CONTACTS_LOCAL, localCount < 0 ? "0" : String.valueOf(localCount));
                // A negative cloud count, including the signed-out "-1", is stored as "0".
                // doLoadCloudContactNumber stores "" in the same case.
                statisticsData.put(DATA_KEY_CONTACTS_REMOTE, Long.valueOf(cloudCount) >= 0 ? String.valueOf(cloudCount) : "0");
                // Only the delete counts are written here. The add and update counts come from
                // ContactBubbleQueryRunnable.
                if(localSizeResult != null) {
                    statisticsData.put(DATA_KEY_MODIFY_C_DEL, String.valueOf(localSizeResult.opDelete));
                }
                if(cloudSizeResult != null) {
                    statisticsData.put(DATA_KEY_MODIFY_S_DEL, String.valueOf(cloudSizeResult.opDelete));
                }
                notifyDataChange(DATA_TYPE_CONTACTDIFF);
            }
            LogUtil.d(TAG, "contact diff=" + diffcount + ",local:" + localCount + ",cloud:" + cloudCount);
        }
    }

    /**
     * check diff sms
     *
     */
    private final class SmsDiffQueryRunnable implements Runnable {
        /**
         * The request number this SMS run was started with.
         */
        private int smsDiffQuerySeq = 0;
        private boolean load;

        public SmsDiffQueryRunnable(int smsDiffQuerySeq, boolean load) {
            this.smsDiffQuerySeq = smsDiffQuerySeq;
            this.load = load;
        }

        @Override
        public void run() {
            // With load false, SMS_DIFF is set to "0" if this request is still the newest, and the
            // counts are left alone.
            if (!load) {
                ///set diff count to 0
                if (smsDiffQuerySeq == getSmsDiffNumberQuerySeq()) {
                    statisticsData.put(DATA_KEY_SMS_DIFF, "0");
                    notifyDataChange(DATA_TYPE_SMSDIFF);
                }
                return;
            }

            int diffcount = 0;
            String currentUser = LsfWrapper.getUserName(context);
            // The only check is a non-empty user name. There is no last-sync user or version
            // check, unlike contacts.
            if (!TextUtils.isEmpty(currentUser)) {
                SmsPrepareService smsPrepareService = SmsPrepareService.getInterfaces(true);
                try {
                    // Any Exception or Error from the prepare service is logged, and diffcount
                    // stays 0.
                    diffcount = smsPrepareService.getDiffCount(context);
                } catch (Exception e1) {
                    LogUtil.w(e1);
                } catch (java.lang.Error error) {
                    LogUtil.w(error);
                }
            }
            //query local/cloud count
            String localCount = SmsUtil.doQueryLocalSmsNumber();

            String cloudCount = "-1";
            if (LsfWrapper.isUserLogin()) {
                cloudCount = String.valueOf(SmsUtil.doQuerySmsCloudCount());

            }
            //check sequence
            if (smsDiffQuerySeq == getSmsDiffNumberQuerySeq()) {
                statisticsData.put(DATA_KEY_SMS_DIFF, String.valueOf(diffcount));
                statisticsData.put(DATA_KEY_SMS_LOCAL, localCount);
                // A negative cloud count stores "" here, while the contact diff runnable stores
                // "0".
                statisticsData.put(DATA_KEY_SMS_REMOTE, Long.valueOf(cloudCount) >= 0 ? String.valueOf(cloudCount) : "");
                notifyDataChange(DATA_TYPE_SMSDIFF);
            }
            LogUtil.d(TAG, "sms diff=" + diffcount + ",local:" + localCount + ",cloud:" + cloudCount);
        }
    }

    /**
     * check diff calllog
     *
     */
    private final class CalllogDiffQueryRunnable implements Runnable {
        /**
         * The request number this call-log run was started with.
         */
        private int calllogDiffQuerySeq = 0;
        private boolean load;

        public CalllogDiffQueryRunnable(int calllogDiffQuerySeq, boolean load) {
            this.calllogDiffQuerySeq = calllogDiffQuerySeq;
            this.load = load;
        }

        @Override
        public void run() {
            // With load false, CALLLOG_DIFF is set to "0" if this request is still the newest.
            if (!load) {
                ///set diff count to 0
                if (calllogDiffQuerySeq == getCalllogDiffNumberQuerySeq()) {
                    statisticsData.put(DATA_KEY_CALLLOG_DIFF, "0");
                    notifyDataChange(DATA_TYPE_CALLLOGDIFF);
                }
                return;
            }

            int diffcount = 0;
            String currentUser = LsfWrapper.getUserName(context);
            // Like SMS, the diff needs only a non-empty user name.
            if (!TextUtils.isEmpty(currentUser)){
                CalllogPrepareService service = CalllogPrepareService.getInterfaces(true);
                try {
                    diffcount = service.getDiffCount(context);
                } catch (Exception e1) {
                    LogUtil.w(e1);
                } catch (java.lang.Error error) {
                    LogUtil.w(error);
                }
            }
            //query local/cloud count
            String localCount = CalllogUtil.doQueryLocalCalllogNumber(context);
            String cloudCount = "-1";
            if (LsfWrapper.isUserLogin()) {
                cloudCount = String.valueOf(CalllogUtils.doQueryCloudCalllogNumber());
            }
            //check sequence
            if (calllogDiffQuerySeq == getCalllogDiffNumberQuerySeq()) {
                statisticsData.put(DATA_KEY_CALLLOG_DIFF, String.valueOf(diffcount));
                statisticsData.put(DATA_KEY_CALLLOG_LOCAL, localCount);
                // A negative cloud count, or "-1" when signed out, becomes "".
                statisticsData.put(DATA_KEY_CALLLOG_REMOTE, Long.valueOf(cloudCount) >= 0 ? String.valueOf(cloudCount) : "");
                notifyDataChange(DATA_TYPE_CALLLOGDIFF);
            }
            LogUtil.d(TAG, "calllog diff=" + diffcount + ",local:" + localCount + ",cloud:" + cloudCount);
        }
    }

    /**
     * Queries the pending local and cloud contact changes in the background
     * and publishes them as the contact bubble counts.
     */
    private final class ContactBubbleQueryRunnable implements Runnable {
        /**
         * The request number given out by doLoadContactBubbleNumber, compared with the outer
         * counter before publishing.
         */
        private int contactBubbleQuerySeq = 0;
        public ContactBubbleQueryRunnable(int contactBubbleQuerySeq){
            this.contactBubbleQuerySeq = contactBubbleQuerySeq;
        }
        @Override
        public void run() {

            String backup = "0";
            String restore = "0";
            TaskResult localSizeResult = null;
            TaskResult cloudSizeResult = null;
            // These stay 0 and only appear in the final log line.
            int local=0;
            int cloud=0;
            String  currentUser = LsfWrapper.getUserName(context);
            String lastSyncUser = SettingTools.readString("CONTACT_LAST_SYNC_USER", "");
            Long syncVersion = SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2", -1l);
            LogHelper.d("","Notify-checkChange contact diff-syncVersion="+syncVersion+",currentUser="+currentUser);
            // The bubble needs a non-empty user name and a stored sync version of 0 or more. It
            // does not compare the last-sync user, unlike the contact diff.
            if (!TextUtils.isEmpty(currentUser)
                    && syncVersion >= 0) {

                // During a contact snapshot the run ends without publishing, leaving the previous
                // bubble counts.
                if (ContactSyncTask.isDoingSnapshot()) {
                    LogUtil.d(TAG, "###ContactSyncTask.isDoingSnapshot");
                    return;
                }

                //Contact
                ContactPrepareService service = ContactPrepareService.getInterfaces(true);
                // Local and cloud sizes are fetched in separate tries, so a failure on one side
                // still lets the other side's count be published.
                try {
                    localSizeResult = service.getLocalModifySize(context);

                } catch (Exception e1) {
                    LogUtil.w(TAG, "ContactBubbleQueryRunnable for local", e1);
                } catch (Error error) { 
                }

                try {
                    cloudSizeResult = service.getCloudModifySize(context);

                } catch (Exception e1) {
                    LogUtil.w(TAG, "ContactBubbleQueryRunnable for cloud", e1);
                } catch (Error error) {

                }

            } else {
                // In this branch, zeros are published at once without the sequence check. The
                // check below then runs with both results null, writes the zeros again and
                // notifies CONTACTBUBBLE a second time if this is still the newest request.
                statisticsData.put(DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL, backup);
                statisticsData.put(DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL, restore);
                notifyDataChange(DATA_TYPE_CONTACTBUBBLE);
            }
            // Only the newest request may write the bubble counts, so an earlier, slower run
            // cannot overwrite later numbers.
            if (contactBubbleQuerySeq == getGlobalQuerySeq()) {
                if(localSizeResult != null) {
                    // A present result writes the total and its add, update and delete parts. A
                    // null result zeroes only the total, so the older breakdown values stay in the
                    // map.
                    statisticsData.put(DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL, String.valueOf(localSizeResult.result));
                    statisticsData.put(DATA_KEY_MODIFY_C_ADD, String.valueOf(localSizeResult.opAdd));
                    statisticsData.put(DATA_KEY_MODIFY_C_DIFF, String.valueOf(localSizeResult.opUpdate));
                    statisticsData.put(DATA_KEY_MODIFY_C_DEL, String.valueOf(localSizeResult.opDelete));

                } else {
                    statisticsData.put(DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL, String.valueOf(0));
                }
                if(cloudSizeResult != null) {
                    // Cloud totals and breakdown fill the RESTORE and S_ keys, mirroring the local
                    // side.
                    statisticsData.put(DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL, String.valueOf(cloudSizeResult.result));
                    statisticsData.put(DATA_KEY_MODIFY_S_ADD, String.valueOf(cloudSizeResult.opAdd));
                    statisticsData.put(DATA_KEY_MODIFY_S_DIFF, String.valueOf(cloudSizeResult.opUpdate));
                    statisticsData.put(DATA_KEY_MODIFY_S_DEL, String.valueOf(cloudSizeResult.opDelete));
                } else {
                    statisticsData.put(DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL, String.valueOf(0));
                }
                notifyDataChange(DATA_TYPE_CONTACTBUBBLE);
            }
            // Always logs 0 and 0, because local and cloud are never assigned.
            LogUtil.d(TAG, "local=" + (local) + "  cloud=" + cloud);
        }
    }
}
