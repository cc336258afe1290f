/*
 * Shows the apps that LocalAppLoader.getLocalNewApps returns, or a blank message when it returns
 * none. onCreateBody sets the layout, initView hides every section, and loadPageData then reveals
 * either the list or the blank view. Loading runs synchronously on the UI thread, so the loading
 * view is shown and hidden within the same call.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppLoader;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.LocalNewAppListAdapter;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;

import java.util.List;

@Deprecated
public class LocalNewAppActivity extends BaseActivity {

    public static final String LOCAL_NEW_APPS = "localNewApps";

    private ListView listView;

    private TextView blankText;

    private View blankLayout;

    private View loadingLayout;


    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_app_list_layout);
        initView();
        loadPageData();
    }

    private void initView(){
        setTitle(R.string.local_new_apps);//本机新增应用统计界面
        listView = (ListView) findViewById(R.id.list);
        // Every section starts hidden, and loadPageData later makes exactly one of the list or the
        // blank view visible.
        listView.setVisibility(View.GONE);
        findViewById(R.id.network_group_error_tab).setVisibility(View.GONE);
        loadingLayout = findViewById(R.id.app_loading_tab);
        loadingLayout.setVisibility(View.GONE);
        blankLayout = findViewById(R.id.blank_tab);
        blankText = (TextView) findViewById(R.id.empty_text);
        blankText.setText(R.string.app_not_unbackup_message);
        blankLayout.setVisibility(View.GONE);

    }

    private void loadPageData(){
        loadingLayout.setVisibility(View.VISIBLE);
        // A null list and an empty list are both treated as "no apps" and show the blank view.
        List<AppInfo> localNewApps = LocalAppLoader.getLocalNewApps();
        if(localNewApps == null || localNewApps.size() == 0){
            loadingLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.VISIBLE);
        }else{
            // The adapter gets the application context, not the activity.
            listView.setAdapter(new LocalNewAppListAdapter(this.getApplicationContext(),localNewApps));
            loadingLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

    }
}
