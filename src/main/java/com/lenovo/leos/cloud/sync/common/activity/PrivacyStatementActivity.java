/*
 * Shows the privacy statement layout under a top bar with the privacy statement title and a left
 * button that finishes the activity. The other base-class hooks, from startTask to
 * setCustomContentView, are overridden as empty methods, so the screen starts no sync work.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;

public class PrivacyStatementActivity extends AbstractSyncActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_statement_layout);
        initMainTopBar();
    }

    @Override
    protected void initMainTopBarTitle()
    {
        // Base setup runs first so the title and visible left button set next apply on top of it.
        super.initMainTopBarTitle();
        _mainTopBar.setTitle(R.string.privacy_statement);
        _mainTopBar.visibilityLeftButton();
    }
    @Override
    protected void initLeftForMainTopBar()
    {
        super.initLeftForMainTopBar();
        _mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        }, R.string.top_bar_left_button);
    }

    @Override
    protected void startTask(String realm, String lpsust)
    {

    }

    @Override
    protected void initSyncButton()
    {

    }

    @Override
    protected void initStatisticsData()
    {

    }

    @Override
    protected void refreshCloudData()
    {

    }

    @Override
    protected void showAccountName(String userName)
    {

    }

    @Override
    protected void setCustomContentView()
    {
    }

}
