/*
 * Shows a screen of frequently asked questions: onCreateBody sets the layout and title, then binds
 * an ExpandableListView to a FaqListAdapter that also receives the list view itself.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.settings.view.FaqListAdapter;

public class CommonProblemActivity extends BaseActivity {
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_setting_common_problem);
        setTitle(R.string.setting_problems);
        
        ExpandableListView mListView = (ExpandableListView) this.findViewById(R.id.v4_faq_list);
        mListView.setAdapter(new FaqListAdapter(this, mListView));
    }
}
