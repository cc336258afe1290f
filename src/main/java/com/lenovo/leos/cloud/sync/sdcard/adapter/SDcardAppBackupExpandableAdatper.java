/*
 * Backs the expandable list of items that can be backed up to the SD card: contacts, SMS, call
 * log, calendar, installed apps and app data. The constructor sets the default check flags and
 * starts a background thread that counts local records. It then picks which group codes are shown
 * and starts the app and app data loaders. The worker threads fill the count fields and check
 * flags, while the app lists are assigned on the UI thread before notifyDataSetChanged is called.
 * isEnable and initGroupView map a display position through showGroupCode, so both show whatever
 * counts have arrived so far.
 */
package com.lenovo.leos.cloud.sync.sdcard.adapter;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.calendar.util.CalendarUtil;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SDcardAppBackupExpandableAdatper extends SDcardAppExpandableAdatper {

    /**
     * Counts are kept as the strings the query helpers return. Each stays null until the
     * background query sets it, and becomes "" when a zero count comes with no read permission, or
     * when SMS reports -1.
     */
    String contactLocalNumber = null;
    String calllogLocalNumber = null;
    String smsLocalNumber = null;
    String calendarLocalNumber = null;

    public SDcardAppBackupExpandableAdatper(Context context, List<LocalAppInfo> appList, List<LocalAppInfo> appDataList) {
        super(context, appList, appDataList);

        isRestore = false;
        // Group codes: 0 contact, 1 sms, 2 calllog, 3 mms, 4 calendar, 5 app, 6 app data
        hasCheckeds = new boolean[GROUP_ALL.length];
        // These are only starting values: updateNumber later overwrites flags 0, 1, 2 and, when
        // showCalendar is set, flag 4 from the real counts, and MMS (3) is never shown on this
        // side.
        hasCheckeds[0] = true;
        hasCheckeds[1] = true;
        hasCheckeds[2] = true;
        hasCheckeds[3] = false;
        hasCheckeds[4] = showCalendar;
        hasCheckeds[5] = false;
        hasCheckeds[6] = false;

        // This returns at once and counts on a separate thread, so the getters and initGroupView
        // may still see null right after construction.
        updateNumber();

        // showGroupCode maps a display position to a group code; for example, without calendar,
        // position 3 maps to code 5, the apps group.
        if (showCalendar) {
            showGroupCode = new int[] { 0, 1, 2, 4, 5, 6 };
        } else {
            showGroupCode = new int[] { 0, 1, 2, 5, 6 };
        }
        loadApp();
        loadAppData();
    }

    public String getContactLocalNumber() {
        return contactLocalNumber;
    }

    public String getCalllogLocalNumber() {
        return calllogLocalNumber;
    }

    public String getSmsLocalNumber() {
        return smsLocalNumber;
    }

    public String getCalendarLocalNumber() {
        return calendarLocalNumber;
    }

    /**
     * Takes a display position, not a group code. The app groups are always enabled, and the other
     * groups are enabled when isLessEqualZero rejects their count string. If a code has no case
     * below, localNumber stays null.
     */
    public boolean isEnable(int group) {
        int code = showGroupCode[group];
        if (code == 5 || code == 6) {
            return true;
        }

        String localNumber = null;
        switch (code) {
            case 0:
                localNumber = contactLocalNumber;
                break;
            case 1:
                localNumber = smsLocalNumber;
                break;
            case 2:
                localNumber = calllogLocalNumber;
                break;
            case 4:
                localNumber = calendarLocalNumber;
                break;
        }

        return !isLessEqualZero(localNumber);
    }

    private void updateNumber() {

        // Each count is written from this worker thread, while the UI thread may read the same
        // fields; the UI is told to redraw only once all the queries are done.
        new Thread(new Runnable() {

            @Override
            public void run() {
                calllogLocalNumber = CalllogUtil.doQueryLocalCalllogNumber(mContext);
                // A "0" with no read permission becomes "", so the label reads "()" rather than
                // claiming the call log is empty.
                if ("0".equals(calllogLocalNumber) && !PermissionHelper.isCalllogCanRead(mContext)) {
                    calllogLocalNumber = "";
                }
                hasCheckeds[2] = !isLessEqualZero(calllogLocalNumber);

                smsLocalNumber = SmsUtil.doQueryLocalSmsNumber();
                // -1 from the SMS query is turned into "" the same way, so it is never shown as a
                // count.
                if ("-1".equals(smsLocalNumber)) {
                    smsLocalNumber = "";
                }
                hasCheckeds[1] = !isLessEqualZero(smsLocalNumber);

                contactLocalNumber = ContactUtil.doQueryLocalContactNumber(mContext);
                if ("0".equals(contactLocalNumber) && !PermissionUtil.checkPermissionGranted(mContext,
                        "android.permission.READ_CONTACTS")) {
                    contactLocalNumber = "";
                }
                hasCheckeds[0] = !isLessEqualZero(contactLocalNumber);

                if (showCalendar) {
                    calendarLocalNumber = CalendarUtil.doQueryLocalCalendarNumber(mContext);
                    if ("0".equals(calendarLocalNumber) && !PermissionUtil.checkPermissionGranted(mContext,
                            "android.permission.READ_CALENDAR")) {
                        calendarLocalNumber = "";
                    }
                    hasCheckeds[4] = !isLessEqualZero(calendarLocalNumber);
                }

                // The redraw is posted to the UI thread because adapter notifications belong
                // there.
                ThreadUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        SDcardAppBackupExpandableAdatper.this.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * The base class builds the holder, and the count in parentheses is then written for codes 0,
     * 1, 2 and 4: "12" shows as "(12)", and null gives empty text. When call log is disabled in
     * Config, the call log group keeps the text from the base class.
     */
    @Override
    public NoChildGroupHolder initGroupView(int i, View view) {
        NoChildGroupHolder groupHolder = super.initGroupView(i, view);
        if (!Config.isCalllogEnabled()) {
            if (showGroupCode[i] == 2) {
                return groupHolder;
            }
        }

        switch (showGroupCode[i]) {
            case 0:
                groupHolder.getGroupText().setText(contactLocalNumber != null ? "(" + contactLocalNumber + ")" : "");
                break;
            case 1:
                groupHolder.getGroupText().setText(smsLocalNumber != null ? "(" + smsLocalNumber + ")" : "");
                break;
            case 2:
                groupHolder.getGroupText().setText(calllogLocalNumber != null ? "(" + calllogLocalNumber + ")" : "");
                break;
            case 4:
                groupHolder.getGroupText().setText(calendarLocalNumber != null ? "(" + calendarLocalNumber + ")" : "");
                break;
        }

        return groupHolder;
    }

    @Override
    protected void loadApp() {
        // The state is set to 0 before the query and to 1 on the UI thread when it succeeds. On
        // IOException nothing is posted, so the state stays at 0.
        setAppState(0, true);
        ThreadUtil.runOnNewThread(new Runnable() {

            @Override
            public void run() {
                AppManager manager = new AppManagerImpl(new HttpRequestMachine());
                try {
                    // false asks for installed apps only, while loadAppData passes true for app
                    // data.
                    final List<AppInfo> dataList = manager.queryLocalAppList(false);
                    final List<LocalAppInfo> appLists = convert2LocalApp(dataList);
                    ThreadUtil.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            appList = appLists;
                            setAppState(1, false);
                            notifyDataSetChanged();
                        }

                    });
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    @Override
    protected void loadAppData() {
        setAppDataState(0, true);
        ThreadUtil.runOnNewThread(new Runnable() {

            @Override
            public void run() {
                // 检查是否ROOT
                final boolean isRoot = RootUtils.getInstance().isRooted();
                // App data is only queried on a rooted device. Otherwise the list is left
                // unchanged and the state becomes 2. A query failure ends in state 3.
                List<LocalAppInfo> loaded = null;
                boolean failed = false;
                if (isRoot) {
                    AppManager manager = new AppManagerImpl(new HttpRequestMachine());
                    try {
                        final List<AppInfo> dataList = manager.queryLocalAppList(true);
                        loaded = convert2LocalApp(dataList);
                    } catch (IOException e) {
                        LogUtil.e(e);
                        failed = true;
                    }
                }
                // Final copies so the UI-thread runnable can capture the results.
                final List<LocalAppInfo> appDatas = loaded;
                final boolean queryFailed = failed;
                ThreadUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Like appList, this list is assigned on the UI thread.
                        if (appDatas != null) {
                            appDataList = appDatas;
                        }
                        setAppDataState(1, false);
                        // Assigned after setAppDataState, so it is the last value set for a
                        // non-rooted device or a failed query.
                        if (!isRoot) {
                            appDataState = 2;
                        } else if (queryFailed) {
                            appDataState = 3;
                        }
                        notifyDataSetChanged();
                    }

                });
            }
        });
    }

    /**
     * Sorts the given list in place with AppUtil.sort, then marks every item selectable and
     * unselected. Each element must be a LocalAppInfo for the cast to succeed. The caller's list
     * and items are changed, not copied.
     */
    private List<LocalAppInfo> convert2LocalApp(List<AppInfo> dataList) {
        AppUtil.sort(dataList);
        List<LocalAppInfo> appData = new ArrayList<LocalAppInfo>();
        for (AppInfo info : dataList) {
            info.setSelectable(true);
            info.setSelected(false);
            appData.add((LocalAppInfo) info);
        }
        return appData;
    }
}
