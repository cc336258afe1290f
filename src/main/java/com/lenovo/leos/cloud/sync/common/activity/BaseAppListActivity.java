/*
 * Base screen for an expandable, selectable app list with a select-all button, an operation button
 * and a refresh button. onCreateBody binds the views and listeners, then reLoadListData puts the
 * screen in progress mode and calls the subclass's loadListData. setViewMode switches between the
 * list, loading, error and blank layouts. Selection changes arrive through onAppSelectChanged,
 * which keeps the select-all label, the operation button's enabled state and its text in step with
 * the adapter's selected count. Subclasses supply the layout, the data loading, the button text
 * and the operation itself.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.ExpandableAppListAdapter;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;

public abstract class BaseAppListActivity extends IOSActivity implements
        SelectableAppInfo.AppSelectListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Ids of the layouts that setViewMode shows or hides and that initBackground restyles.
     */
    public static final int APP_LIST_LAYOUT = R.id.app_list_layout;
    public static final int APP_BLANK_LAYOUT = R.id.app_blank_tab;
    public static final int OPERATION_LAYOUT = R.id.operation_layout;
    public static final int NETWORK_ERROR_LAYOUT = R.id.app_group_error_tab;
    public static final int NETWORK_LOADING_LAYOUT = R.id.app_loading_tab;
    
    /**
     * Modes accepted by setViewMode; any other value leaves every layout as it is.
     */
    public static final int VIEW_MODE_NORMAL = 0;
    public static final int VIEW_MODE_PROGRESS = 1;
    public static final int VIEW_MODE_NETWORK_ERROR = 2;
	/**
	 * Set by subclasses; the selection and click callbacks dereference it without a null check, so
	 * it must exist before they fire.
	 */
	protected ExpandableAppListAdapter adapter;
	protected ExpandableListView lv_applist;
	protected Button selectAllButton;
	protected Button operationButton;
	protected boolean isFirstVisit;
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes 256 and 257 reload the list whatever the result code is.
        if(requestCode==256 || requestCode==257){
        	reLoadListData();
        }
	}
	
	@Override
    protected void onCreateBody(final Bundle savedInstanceState) {
        // The subclass layout must supply android.R.id.list and all three buttons below, since
        // each lookup is used without a null check.
        setContentView(getChildViewId());
        lv_applist = (ExpandableListView) findViewById(android.R.id.list);
        lv_applist.setOnChildClickListener(this);
        lv_applist.setOnItemLongClickListener(this);
        lv_applist.setOnGroupClickListener(this);
        int[] buttons = new int[] { 
        		R.id.select_all_button,
                R.id.backup_button,
                R.id.app_list_refresh };
        for (int id : buttons) {
            View view = findViewById(id);
            if (id == R.id.select_all_button) {
                selectAllButton = (Button) view;
            }
            if (id == R.id.backup_button) {
                operationButton = (Button) view;
            }
            view.setOnClickListener(this);
        }
        // The label starts with a count of zero, before any data has loaded.
        updateButtonText(operationButton, 0);
        reLoadListData();
    }
	
	protected abstract void updateButtonText(final Button button, final int num);
	protected abstract void fillData(HttpResult result);
	protected abstract void loadListData();
	/**
	 * Progress mode comes first so the loading layout shows while loadListData runs. Nothing here
	 * leaves that mode, so the list stays hidden until setViewMode is called with another mode.
	 */
	protected void reLoadListData(){
        setViewMode(VIEW_MODE_PROGRESS);
        loadListData();
	}

	protected abstract int getChildViewId();
	protected abstract void executeOperation();
    protected void setViewMode(final int mode) {
        switch (mode) {
        case VIEW_MODE_NORMAL:
            setVisibility(lv_applist, View.VISIBLE);
            setVisibility(NETWORK_LOADING_LAYOUT, View.GONE);
            setVisibility(NETWORK_ERROR_LAYOUT, View.GONE);
            // The operation bar is shown only when the first child reports itself selectable, as
            // decided by hasSelectableItem.
            if (hasSelectableItem()) {
                setVisibility(OPERATION_LAYOUT, View.VISIBLE);
            } else {
                setVisibility(OPERATION_LAYOUT, View.GONE);
            }
            // With no adapter, the blank layout keeps whatever visibility it had before.
            if(adapter!=null){
            	if(adapter.getGroupCount()==0){
                	setVisibility(APP_BLANK_LAYOUT, View.VISIBLE);
                }else{
                	setVisibility(APP_BLANK_LAYOUT, View.GONE);
                }
            }
            break;
        case VIEW_MODE_PROGRESS:
            setVisibility(NETWORK_LOADING_LAYOUT, View.VISIBLE);
            setVisibility(lv_applist, View.GONE);
            setVisibility(APP_BLANK_LAYOUT, View.GONE);
            setVisibility(NETWORK_ERROR_LAYOUT, View.GONE);
            setVisibility(OPERATION_LAYOUT, View.GONE);
            break;
        case VIEW_MODE_NETWORK_ERROR:
            setVisibility(NETWORK_ERROR_LAYOUT, View.VISIBLE);
            setVisibility(APP_BLANK_LAYOUT, View.GONE);
            setVisibility(NETWORK_LOADING_LAYOUT, View.GONE);
            setVisibility(lv_applist, View.GONE);
            setVisibility(OPERATION_LAYOUT, View.GONE);
            break;
        }
    }
	
	protected void setOperationEnabled(final boolean enable) {
        operationButton.setEnabled(enable);
    }

	@Override
    public void onAppSelectChanged() {
        // Select-all state follows whether anything is selected, not whether everything is. For
        // example, 3 of 10 selected enables the operation button, sets select-all to true, shows
        // the cancel-all label and passes 3 to updateButtonText; 0 selected reverses all of it.
        final int selected = adapter.getSelectedCount();
        operationButton.setEnabled(selected > 0);
        if (selected == 0) {
        	adapter.setSelectAll(false);
            selectAllButton.setText(R.string.app_selectall_button_text);
        } else {
        	adapter.setSelectAll(true);
            selectAllButton.setText(R.string.app_cancelall_button_text);
        }
        updateButtonText(operationButton, selected);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.app_list_refresh:
            setVisibility(NETWORK_ERROR_LAYOUT, View.GONE);
            reLoadListData();
            break;
        case R.id.backup_button:
            // The button is disabled before executeOperation so a second tap cannot start it
            // again. It is re-enabled only through setOperationEnabled, onAppSelectChanged or
            // selectAllApp.
            setOperationEnabled(false);
            executeOperation();
            break;
        case R.id.select_all_button:
            toggleAllApp();
            break;
        default:
            super.onClick(v);
            break;
        }
    }
    
    protected boolean hasSelectableItem() {
        if (adapter == null)
            return false;
        if (adapter.getGroupCount() == 0)
            return false;
        // Decides from the first child of the first group alone, so a list whose first item is
        // unselectable hides the operation bar even when later items are selectable.
        return adapter.getChild(0, 0).isSelectable();
    }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		adapter.toggleSelect(v, groupPosition, childPosition);
		// Returning true marks the tap as handled after toggling that child's selection.
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true consumes group taps, so tapping a group header neither expands nor
		// collapses it.
		return true;
	}
	
	protected void showReminderDialog(int message,DialogInterface.OnClickListener yesListener) {
        FinishDialog exitDialog = new FinishDialog(this);
        exitDialog.setMessage(message);
        // Without a listener the dialog gets no positive button, only its message.
        if(yesListener != null){
        	exitDialog.setPositiveButton(R.string.exit_dialog_confirm, yesListener);
        }
        exitDialog.show();
    }


	protected void showContinueDialog(final DialogInterface.OnClickListener yesListener) {
        // The cast assumes createNetworkTipsDialog returns a ConfirmDialog; the confirm label and
        // yesListener go on its negative button.
        Dialogs.ConfirmDialog exitDialog = (Dialogs.ConfirmDialog) Dialogs.createNetworkTipsDialog(this);
        exitDialog.setTitle(R.string.dialog_coutesy_reminder);
        exitDialog.setMessage(R.string.backup_app_suggestion);
        exitDialog.setNegativeButton(R.string.exit_dialog_confirm, yesListener);
        exitDialog.show();
    }
	
	protected void toggleAllApp() {
        adapter.toggleAll();
	}
	
	protected void initBackground(){
		// An empty adapter gets the default bitmap background and a short toast, and a non-empty
		// one gets white; with no adapter the background is left unchanged.
		if(adapter!=null){
        	if(adapter.getGroupCount()==0){
            	findViewById(APP_LIST_LAYOUT).setBackgroundResource(R.drawable.app_default_bg_bitmap);
            	Toast.makeText(this, R.string.app_not_backuped_message, Toast.LENGTH_SHORT).show();
            }else{
            	findViewById(APP_LIST_LAYOUT).setBackgroundResource(R.color.white);
            }
        }
	}
	
	protected void showAuthenticationDialog(){
		LoginAuthenticator loginAuthenticator = new LoginAuthenticator(this);
		final AppBackupService service = AppBackupService.getInstance(this);
		// Normal mode is set before the login check, which hides the loading and error layouts.
		setViewMode(BaseAppListActivity.VIEW_MODE_NORMAL);
		loginAuthenticator.hasLogin(AppConstants.APP_RID, new LoginAuthenticator.Callback() {
			
			@Override
			public void onSuccess(String lpsust, String realmId) {
				// The token from a successful login is stored on the AppBackupService instance
				// before reLoadListData is called.
				service.setLpsust(lpsust);
				reLoadListData();
			}
			
			@Override
			public void onFail(int errCode, String errMsg) {
				processAuthFail(errCode, errMsg);
			}
		});
	}
	
	/**
	 * total drives both the button state and its label: a total of 0 leaves the operation button
	 * disabled with a count of 0, and any larger total enables it.
	 */
	protected void selectAllApp(final int total) {
		adapter.setSelectAll(true);
        selectAllButton.setText(R.string.app_cancelall_button_text);
        setOperationEnabled(total>0);
        updateButtonText(operationButton, total);
	}

}
