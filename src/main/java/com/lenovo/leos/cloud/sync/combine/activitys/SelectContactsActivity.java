/*
 * Shows a checkable list of contacts and returns the checked ones to the calling screen. onCreate
 * calls getAllContacts and then builds a SelectContactAdapter over the same items list. The
 * adapter's mChecked flags share positions with items, and the confirm button collects the items
 * whose flag is true. At least two must be checked before they are sent back with RESULT_OK under
 * the "items" extra; the top-bar back button returns RESULT_CANCELED instead.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.combine.model.SelectContactAdapter;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;

import java.util.ArrayList;

/**
 * 选择合并联系人列表
 */
public class SelectContactsActivity extends SingleTaskActivity{
	private ListView contactListView;
	/**
	 * Backing list shared with the adapter; its order must match the adapter's mChecked flags,
	 * which are indexed by position.
	 */
	private ArrayList<CheckItem> items = new ArrayList<CheckItem>();
	private MergeContactDao mergeContactDao;
	private Button comfirmButton;
	private SelectContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_contacts_layout);
		initMainTopBar();
		contactListView = (ListView) findViewById(R.id.contact_list);
		// Must run before the adapter is built, because the adapter sizes its mChecked flags from
		// this list when it is constructed.
		getAllContacts();
		adapter = new SelectContactAdapter(this, items);
		contactListView.setAdapter(adapter);
		comfirmButton = (Button) findViewById(R.id.comfirm_button);
		comfirmButton.setOnClickListener(comfirmListener );
	}
	 private View.OnClickListener comfirmListener = new View.OnClickListener() {
	         @Override
	            public void onClick(View v) {
	        	 	ArrayList<CheckItem> checkItems = new ArrayList<CheckItem>();
	        	 	// Walks the adapter's flags by index and takes the item at the same index from
	        	 	// items; flags [true, false, true] collect items 0 and 2.
	        	 	for (int i = 0; i < adapter.mChecked.size(); i++) {
	        	 	    if(adapter.mChecked.get(i)==true){
	        	 	    	checkItems.add(items.get(i));
	        	 	    }
	        	 	}
	        	 	// With fewer than two picks (none or one), the screen stays open and a toast
	        	 	// asks for at least two contacts.
	        	 	if (checkItems.size() > 1) {
	        	 		Intent intent = new Intent();
	            	 	// The list must hold Parcelable CheckItems to go into the intent; the
	            	 	// caller reads it back under the "items" key.
	            	 	intent.putParcelableArrayListExtra("items", checkItems);
	            	 	setResult(Activity.RESULT_OK, intent);
	            	 	finish();
					}else {
						Toast.makeText(SelectContactsActivity.this, R.string.at_least_select_two, Toast.LENGTH_SHORT).show();
					}
	         }
	     };
	

	private void getAllContacts() {
		// Obtains the merge DAO from the factory and keeps it in mergeContactDao.
		mergeContactDao = MergerContactDaoFactory.getMergeContactDao(this);
		
	}

	@Override
	protected void initMainTopBarTitle() {
		_mainTopBar.setTitle(R.string.select_contacts);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("items", items);
		// Result code 233 carries the whole items list under the same "items" key, not only the
		// checked entries.
		setResult(233, intent);
	}
	@Override
	protected void initLeftForMainTopBar() {
		_mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancelled result carries no intent data.
				SelectContactsActivity.this.setResult(Activity.RESULT_CANCELED);
				finish();
			}
		},R.string.app_operate_btn_text_return);
	}
	@Override
	protected void initMainTopBar() {
		super.initMainTopBar();
		
	}
	@Override
	protected void setCustomContentView() {
		
	}
	@Override
	protected void showAccountName(String userName) {
		
	}
	@Override
	protected void initStatisticsData() {
		
	}
	@Override
	protected void refreshCloudData() {
		
	}
	@Override
	protected void initSyncButton() {
		
	}

}
