/*
 * Shows contacts from the cloud recycle bin in a searchable, selectable list and restores the ones
 * the user picks. initPageData asks ContactRecycleBinTask for the contacts, and
 * dataLoadingCallback stores them, builds the adapter and reports a state to stateChangeListener
 * on the UI thread. The search box filters the stored list into a display list. The two buttons
 * either start a restore of the selected contacts or toggle selection. recycleProgressListener
 * drives the progress dialog and reloads the list when a restore finishes.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.contact.adapter.ContactRecycleBinListAdapter;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask;
import com.lenovo.leos.cloud.sync.contact.task.ContactRecycleBinTask.RecycleCallback;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecycleBinFragment extends BaseFragment {
	private ListView mListView;
	private Button restoreButton, cancelButton;
	/**
	 * Full list from the last successful query; it is replaced on every reload and never filtered
	 * in place.
	 */
	private List<RecyclableContact> contactList;
	private ContactRecycleBinListAdapter adapter;
	private ContactRecycleBinTask recycleBinTask; 
	/**
	 * Either the same reference as contactList when no keyword is set, or a separate list holding
	 * only the matches.
	 */
	private List<RecyclableContact> displayContactList;
	/**
	 * Count taken from the query's "totalCount" entry and passed to onUpdateCount, rather than the
	 * size of contactList.
	 */
	private int contactsCount;
	private EditText searchText;
	
    /**
     * Narrows the activity's selection listener so the adapter can report how many contacts are
     * checked; the fragment uses it to relabel both buttons.
     */
    public interface OnSelectionChangedListener extends ContactRevertActivity.OnSelectionChangedListener {
        public void onSelectionChanged(final int count);
    }
	
    public static RecycleBinFragment newInstance() {
        return new RecycleBinFragment();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here because onAttach precedes onActivityCreated, so the task exists before
        // initPageData makes the first query.
        this.recycleBinTask = new ContactRecycleBinTask(mContext);
        Log.d("####", "fragment onAttach");
    }
    

	@Override
	protected void initPageData() {
	    if (stateChangeListener != null) {
            this.stateChangeListener.onStateChanged(1);
        }
	    // The callback may run off the UI thread, which is why dataLoadingCallback hops back with
	    // ThreadUtil. This method runs on first display and again after each restore finishes.
	    this.recycleBinTask.queryRecyclableContacts(0, null, dataLoadingCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
		View mBodyView = inflater.inflate(R.layout.contact_recycle_bin_list_fragment, container, false);
		mListView = (ListView)mBodyView.findViewById(R.id.contact_list);
		// When the view is rebuilt after a load has already produced an adapter, that adapter is
		// reattached. State 1 is still reported right after, the same value initPageData sends
		// before querying.
		if (adapter != null) {
			mListView.setAdapter(adapter);
            stateChangeListener.onStateChanged(0);
		}
		this.stateChangeListener.onStateChanged(1);
		// The loading dialog is shown while a restore is being cancelled and dismissed in
		// onFinish.
		loadingDialog = new LoadingDialog(mContext, R.string.cancel_dialog_text);
		initOperationLayout(mBodyView);
		initSearchLayout(mBodyView);
		return mBodyView;
	}
	
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPageData();
        Log.d("####", "fragment onActivityCreated");
    }

	private void initOperationLayout(View mBodyView) {
        LinearLayout operationLayout = (LinearLayout) mBodyView.findViewById(R.id.operation_layout);
        initOperationButton(operationLayout);
    }
    
    private void initOperationButton(LinearLayout operationLayout) {      
        // The restore action reuses the layout's backupButton id. Both buttons share one listener
        // that tells them apart by view id.
        restoreButton = (Button) operationLayout.findViewById(R.id.backupButton);
        cancelButton = (Button) operationLayout.findViewById(R.id.cancelButton);
        restoreButton.setText(R.string.recycle_bin_restore);
        cancelButton.setText(R.string.app_cancelall_button_text);
        restoreButton.setOnClickListener(onButtonClickListener);
        cancelButton.setOnClickListener(onButtonClickListener);
    } 
	
    private void setNewDisplayList() {
        // The runnable reads displayContactList when it runs, not when it is posted, so it shows
        // whatever list the field holds at that moment.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setContactList(displayContactList);
            }
        });
    }
    
	private void doSearch(String keyword) {
        if (adapter != null) {
            adapter.setKeyword(keyword);
            // With an empty keyword the display list falls back to the full list itself. It is
            // cleared first only when it is a separate filtered list, so the master list is never
            // emptied.
            if (keyword == null || keyword.equals("")) {
                if (displayContactList != null && displayContactList != contactList) {
                    displayContactList.clear();              
                }
                displayContactList = contactList;
                setNewDisplayList();
            } else {
                if (displayContactList == null || displayContactList.equals(contactList)) {
                    displayContactList = new ArrayList<RecyclableContact>();
                }
                displayContactList.clear();
                displayContactList = new ArrayList<RecyclableContact>();
                for (RecyclableContact recyclableContact : contactList) {
                    // Matching is a case-sensitive substring test on displayName, and contacts
                    // with no name are skipped. For example, keyword "an" keeps "Joan" but not
                    // "Anna".
                    if (recyclableContact.displayName != null && recyclableContact.displayName.contains(keyword)) {
                        displayContactList.add(recyclableContact);
                    }
                }
                setNewDisplayList();
            }
        }
    }
	   
    private void initSearchLayout(View mBodyView) { 
        searchText = (EditText) mBodyView.findViewById(R.id.recycle_bin_search_edit_text);
        searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                // Fires on every edit, so the list is refiltered per keystroke. Setting the text
                // to "" in onFinish also lands here and restores the full list.
                doSearch(s.toString());
            }
        });
    }    
	
    private RecycleCallback dataLoadingCallback = new RecycleCallback() {
        // Kept as a field of the anonymous class so the UI runnable below can read the value set
        // in onCallback.
        private int result;
        @Override
        public void onCallback(Map<String, Object> resultMap) {
            result = (Integer)resultMap.get("result");
            Log.d("###########", "result:" + result);
            
            // Only a result of 0 reads the count and list. An adapter is built only for a
            // non-empty list, and it starts with nothing selected.
            if (result == 0) {
                contactsCount = (Integer) resultMap.get("totalCount");
                contactList = (ArrayList<RecyclableContact>) resultMap.get("dataList");
                Log.d("###########", "contactList:" + contactList.size());
                if (contactList.size() != 0) {
                    adapter = new ContactRecycleBinListAdapter(mContext, contactList, selectionChangeListener);
                    adapter.selectByStatus(false);
                }
            }
            Log.d("###########", "adapter:" + adapter);
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result of -3 maps to state 4. A missing adapter or an empty list maps to
                    // state 5; the size check also covers an adapter left over from an earlier,
                    // non-empty load.
                    if (result == -3) {
                        stateChangeListener.onStateChanged(4);
                    } else if (adapter == null || contactList.size() == 0) {	
                        stateChangeListener.onStateChanged(5);
                    } else {	
                        // If the view does not exist yet, the adapter stays in the field and
                        // onCreateView attaches it later.
                        if (mListView != null) {
                            mListView.setAdapter(adapter);
                            stateChangeListener.onUpdateCount(contactsCount);
                            stateChangeListener.onStateChanged(0);
                        }
                    }	
                } 	
            });	
        }
    };
	
	private View.OnClickListener onButtonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Captures the adapter at click time, so a reload during the background check does not
            // change which selection gets restored.
            final ContactRecycleBinListAdapter recycleAdapter = adapter;
            if(v.getId() == restoreButton.getId()) {
                mContext.showLoginLoadingDialog(R.string.loading_dialog_text);
                // Reachability is checked on a background runnable, and every UI change is posted
                // back with ThreadUtil. An unreachable server hides the loading dialog and reports
                // state 4.
                WeakRunUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {	
                            if (Utility.isServerReachable(mContext) == false) {
                                ThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContext.hideLoginLoadingDialog();
                                        stateChangeListener.onStateChanged(4);
                                    }
                                });
                            } else {
                                ThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContext.hideLoginLoadingDialog();
                                        List<RecyclableContact> resultList = recycleAdapter.getSelectedContacts();
                                        // With nothing selected the restore button reads "cancel"
                                        // (see selectionChangeListener), so pressing it closes the
                                        // activity instead of restoring.
                                        if (resultList.size() <= 0) {
                                            mContext.finish();
                                        } else {
                                            showProgressDialog();
                                            recycleBinTask.recycleContacts(resultList, recycleProgressListener);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            
                        }
                    }
                });
            } else if (v.getId() == cancelButton.getId() && recycleAdapter != null) {
                // Acts as a toggle: any selection clears all of it, and no selection selects
                // everything. The labels set in selectionChangeListener match this.
                List<RecyclableContact> resultList = recycleAdapter.getSelectedContacts();
                if (resultList.size() > 0) {
                    recycleAdapter.selectByStatus(false);
                } else {
                    recycleAdapter.selectByStatus(true);
                }
            }
        }
	};
	    
    private OnSelectionChangedListener selectionChangeListener = new OnSelectionChangedListener() {
        @Override
        public void onSelectionChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, a count of 3 shows the restore text followed by "(3)" and
                    // offers cancel-all. A count of 0 shows cancel and offers select-all.
                    if (count == 0) {
                        restoreButton.setText(R.string.cancel);
                        cancelButton.setText(R.string.app_selectall_button_text);
                  } else {
                        restoreButton.setText(mContext.getString(R.string.recycle_bin_restore) + "(" + count + ")");
                        cancelButton.setText(R.string.app_cancelall_button_text);
                  }   
                }
            });
        } 
    };
    
    ProgressListener recycleProgressListener  = new ProgressListener() {	
        @Override
        public void onTransferProgress(int progress, int[] totalAndCount, Bundle extraData) {	
        }
        @Override
        public void onProgress(int progress, final int[] totalAndCount, Bundle extraData) {	
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is advanced with the first element of totalAndCount, not the
                    // progress argument.
                    progressDialog.changeProgress(totalAndCount[0]);
                }
            });
        }
        @Override
        public void onFinish(Bundle extraData) {
            // Built on the calling thread before the UI hop. The bundle is kept so the result
            // dialog gets the same extras.
            final TaskInfo taskinfo= TaskInfoBuilder.build(extraData, 0, 3);
            final Bundle bundle = extraData;
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Clearing the search first means the reload below is not shown through a
                    // stale filter.
                    searchText.setText("");
                    hideProgressDialog();
                    // The result dialog appears only for a result of 0. The list is reloaded in
                    // every case so restored contacts drop out of it.
                    if (taskinfo.result == 0) {
                        showResultDialog(taskinfo, bundle);
                    }
                    initPageData();
                }
            });
        }
    };
	
	@Override
	protected void initListeners() {
	    super.initListeners();
	    // Cancelling swaps the progress dialog for the loading dialog, which stays up until
	    // onFinish dismisses it.
	    progressCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.dismiss();
                loadingDialog.show();
                recycleBinTask.cancel();
            } 
        };
        
        resultDialogClick = new DialogInterface.OnClickListener() {            
            @Override
            public void onClick(DialogInterface dialog, int which) {             
                dialog.dismiss();
            }
        };
        
        successDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {	
                dialog.dismiss();
                // Only the negative button opens the system contacts list. NEW_TASK is set because
                // mContext starts the activity; if no app handles the view, a toast combines the
                // button title and the failure text.
                if(which == DialogInterface.BUTTON_NEGATIVE) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String actionTitle = getString(R.string.dialog_button_show_contact);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        String toastText = actionTitle + getString(R.string.dialog_fail_title);
                        Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
                    }
                } 		
            }
        };
        
        networkErrDialogClick= new DialogInterface.OnClickListener() {            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismisses first, then sends the user to network settings.
                Networks.opentNetworkSettingActivity(mContext);
            }
        };
        
        resultDialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };
	}
}
