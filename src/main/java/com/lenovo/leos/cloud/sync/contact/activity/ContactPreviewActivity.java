/*
 * Lists pending contact changes for a backup (flag "local") or a restore (any other flag) and lets
 * the user confirm. onCreateBody builds the title, list, blank page and bottom button, then checks
 * login; on success, startTask runs through WeakRunUtil. startTask fetches the local or cloud
 * change map, records its total in StatisticsInfoDataSource and passes a result code to
 * onTaskFinish. onTaskFinish, posted through ThreadUtil.runOnUiThread, shows the list, the blank
 * page or the network error view with a retry. The bottom button returns RESULT_OK with the flag
 * under "result".
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ContactPreviewActivity extends BaseActivity {
    public static final String LOCAL = "local";
    public static final String FLAG = "flag";
    /**
     * When true, the bottom confirm bar stays hidden even after changes load.
     */
    public static final String IS_BACKUP_TIP = "is_backup_tip";
    private Context context;
    private ListView listView;
    private View networkError;
    private View blankLayout;
    private RelativeLayout progressLayout;
    private TextView blankText;
    private ContactPreviewAdapter previewAdapter;
    /**
     * Read once from the FLAG extra; a missing flag is null, and LOCAL.equals(null) is false, so
     * it selects cloud mode.
     */
    private String flag;

    LoginAuthenticator loginAuthenticator;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_contact_preview_layout);
        context = this;
        flag = getIntent().getStringExtra(FLAG);
        initMaintopBar();
        initViews();
        initBlank();
        initTitleDesBar();
        loginAuthenticator = new LoginAuthenticator(this);
        prepareOperation();
    }

    /**
     * Only onSuccess starts the fetch. When the server is unreachable nothing happens, and after
     * onFail only a message appears; in both cases the progress layout stays visible.
     */
    private void prepareOperation() {
        loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String account, String ticket) {
                WeakRunUtil.execute(new Runnable() {
                    public void run() {
                        startTask();
                    }
                });
            }

            @Override
            public void onServerUnReachable() {
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                processAuthFail(errCode, errMsg);
            }
        });
    }

    /**
     * errCode 2 shows only the password message and errCode 1 only the network dialog; other
     * codes show errMsg if it is non-empty.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 2: wrong password, 1: network error
                if (errCode == 2) {
                    String errString = activity.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(ContactPreviewActivity.this, errString);
                } else if (errCode == 1) {
                    Utility.showNetDialog(activity);
                } else if (!TextUtils.isEmpty(errMsg)) {
                    ToastUtil.showMessage(ContactPreviewActivity.this, errMsg);
                }
            }
        });
    }

    /**
     * The result is 0 on success, 699 for an IOException and 2 for any other exception; modifyMap
     * stays null on failure. The statistics are updated only after a successful fetch, and the
     * elapsed time is logged.
     */
    private void startTask() {
        Map<String, List<PrepareOperationContact>> modifyMap = null;
        int result = 0;
        if (LOCAL.equals(flag)) {
            ContactPrepareService contactPrepareService = ContactPrepareService.getInterfaces();
            try {
                final long startTime = System.currentTimeMillis();
                modifyMap = contactPrepareService.getPrepareLocalMetadata(context);
                updateCount(modifyMap, "PREPARE_OPERATE_BACKUP");
                Log.d("startTask", "startTask time:" + (System.currentTimeMillis() - startTime));
            } catch (IOException e) {
                result = 699;
                LogUtil.e(e);
            } catch (Exception e) {
                e.printStackTrace();
                result = 2;
                LogUtil.e(e);
            }
        } else {
            ContactPrepareService contactPrepareService = ContactPrepareService.getInterfaces();
            try {
                final long startTime = System.currentTimeMillis();
                modifyMap = contactPrepareService.getPrepareCloudMetadata(context);
                updateCount(modifyMap, "PREPARE_OPERATE_RESTORE");
                Log.d("startTask", "startTask time:" + (System.currentTimeMillis() - startTime));
            } catch (IOException e) {
                e.printStackTrace();
                result = 699;
            } catch (Exception e) {
                e.printStackTrace();
                result = 2;
            }
        }
        onTaskFinish(result, modifyMap);
    }


    /**
     * Stores the total as a string under the given category key, then notifies listeners with 3.
     */
    private void updateCount(Map<String, List<PrepareOperationContact>> modifyMap, String category) {
        String count = getAllCount(modifyMap);
        StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(context);
        dataSource.getStatisticsData().put(category, count);
        dataSource.notifyDataChange(3);
    }

    /**
     * Sums the sizes of the "ptadd", "ptmodif" and "ptdelete" lists; a missing key counts as zero.
     * Example: 2 adds, 1 modify and no delete key give "3". A null map gives "" rather than "0".
     */
    private String getAllCount(Map<String, List<PrepareOperationContact>> stringListMap) {
        if (stringListMap == null) {
            return "";
        } else {
            int count = 0;
            List<PrepareOperationContact> pAddList = stringListMap.get("ptadd");
            List<PrepareOperationContact> pModifiList = stringListMap.get("ptmodif");
            List<PrepareOperationContact> pDeleteList = stringListMap.get("ptdelete");
            if (pAddList != null) {
                count += pAddList.size();
            }
            if (pModifiList != null) {
                count += pModifiList.size();
            }
            if (pDeleteList != null) {
                count += pDeleteList.size();
            }
            return String.valueOf(count);
        }
    }

    /**
     * With result 0, a positive total shows the list (plus the bottom bar unless IS_BACKUP_TIP is
     * set) and a total of zero shows the blank page. Results 699 and 2 show the network error
     * view. These are the only three values startTask produces.
     */
    private void onTaskFinish(final int result, final Map<String, List<PrepareOperationContact>> dataMap) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    int totalSize = getAllDataListSize(dataMap);
                    if (totalSize > 0) {
                        progressLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        if (!getIntent().getBooleanExtra(IS_BACKUP_TIP, false)) {
                            showBottomLayout(true);
                        }
                        bindListData(dataMap);
                    } else {
                        showBlank();
                    }
                } else if (result == 699 || result == 2) {
                    progressLayout.setVisibility(View.GONE);
                    showNewWorkErrorView();
                }
            }

            // Gives the same sum as getAllCount, but as an int for the empty-or-not decision.
            private int getAllDataListSize(Map<String, List<PrepareOperationContact>> stringListMap) {
                int count = 0;
                List<PrepareOperationContact> pAddList = stringListMap.get("ptadd");
                List<PrepareOperationContact> pModifiList = stringListMap.get("ptmodif");
                List<PrepareOperationContact> pDeleteList = stringListMap.get("ptdelete");
                if (pAddList != null) {
                    count += pAddList.size();
                }
                if (pModifiList != null) {
                    count += pModifiList.size();
                }
                if (pDeleteList != null) {
                    count += pDeleteList.size();
                }
                return count;
            }
        });
    }


    private void bindListData(Map<String, List<PrepareOperationContact>> dataMap) {
        previewAdapter = new ContactPreviewAdapter(this, dataMap);
        listView.setAdapter(previewAdapter);
    }

    /**
     * Confirms the previewed operation: the caller gets RESULT_OK and the mode flag under
     * "result", so it can tell backup from restore.
     */
    private class TipButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("result", flag);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void showBlank() {
        progressLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        blankLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each time this runs, the click listeners are set again, replacing earlier ones. Retry hides
     * the error, shows progress and calls startTask again directly, without repeating the login
     * check.
     */
    private void showNewWorkErrorView() {
        networkError.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.network_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkError.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                WeakRunUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        startTask();
                    }
                });
            }
        });
        ((TextView) findViewById(R.id.network_set)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworksUtil.opentNetworkSettingActivity(v.getContext());
            }
        });
    }

    /**
     * Initial state: progress visible and the error view hidden until onTaskFinish decides what to
     * show.
     */
    private void initViews() {
        listView = (ListView) findViewById(R.id.previewlist);
        networkError = findViewById(R.id.network_group_error_tab);
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.VISIBLE);
        networkError.setVisibility(View.GONE);
    }

    /**
     * Builds the title by appending the local or cloud label followed by the preview title.
     */
    private void initMaintopBar() {
        StringBuilder gh = new StringBuilder();
        if (LOCAL.equals(flag)) {
            Utility.appendLog(this, gh, new int[]{R.string.contact_flag_local});
        } else {
            Utility.appendLog(this, gh, new int[]{R.string.contact_flag_cloud});
        }
        Utility.appendLog(this, gh, new int[]{R.string.contact_preview_title});
        setTitle(gh.toString());
    }

    /**
     * The blank page stays hidden until showBlank; its text depends on the mode.
     */
    private void initBlank() {
        blankLayout = findViewById(R.id.blank_page);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) findViewById(R.id.all_blankpage);
        if (LOCAL.equals(flag)) {
            blankText.setText(R.string.contact_local_no_change);
        } else {
            blankText.setText(R.string.contact_cloud_no_change);
        }
    }

    /**
     * The button label follows the mode, but both labels use the same listener. The bar starts
     * hidden and only onTaskFinish shows it.
     */
    private void initTitleDesBar() {
        if (LOCAL.equals(flag)) {
            initBottomBtn(getString(R.string.contact_preview_button_backup), new TipButtonClickListener());
        } else {
            initBottomBtn(getString(R.string.contact_preview_button_restore), new TipButtonClickListener());
        }
        showBottomLayout(false);
    }
}
